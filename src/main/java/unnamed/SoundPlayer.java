/*
 * Manages one static media Player shared by the whole application and guarded by a one-permit
 * semaphore, taken by close, pause, resume, getVolumeControl and startPlayer. startPlayer stops
 * any open player, or refuses when replace is false. It then builds a new one from a locator or
 * stream, realizes, prefetches and starts it, and returns the duration in whole seconds. The
 * package accessors hand the lock, player and loop count to other classes in the package. readFile
 * copies at most 100 KB of a file into a SoundData record and returns its content type.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   /**
    * One permit, so only one thread at a time works with the shared player.
    */
   private static Semaphore lock = new Semaphore(1);
   private static Player player = null;
   /**
    * Loop count requested for the current player; set in startPlayer and read through getLoops.
    */
   private static int loops;
   private static PlaybackListener listener = null;

   public static int play(String locator, int loopCount) {
      // A locator request always replaces an open player.
      return startPlayer(locator, null, null, loopCount, true);
   }

   public static int play(InputStream stream, String contentType, int loopCount, boolean replace) {
      return startPlayer(null, stream, contentType, loopCount, replace);
   }

   public static void close() {
      lock.acquire();

      try {
         // State 0 is Player.CLOSED, so a player that is already closed is left untouched.
         if(player != null && player.getState() != 0) {
            player.stop();
            player.close();
            player = null;
         }
      } catch (MediaException e) {
         // Media errors while stopping are ignored; the lock is still released.
         ;
      } finally {
         lock.release();
      }

   }

   public static void pause() {
      lock.acquire();

      try {
         if(player != null && player.getState() != 0) {
            player.stop();
         }
      } catch (MediaException e) {
         ;
      } finally {
         lock.release();
      }

   }

   public static void resume() {
      lock.acquire();

      try {
         if(player != null && player.getState() != 0) {
            player.start();
         }
      } catch (MediaException e) {
         ;
      } finally {
         lock.release();
      }

   }

   public static VolumeControl getVolumeControl() {
      VolumeControl control = null;
      lock.acquire();

      try {
         if(player != null && player.getState() != 0) {
            // Returns null if there is no open player, it has no volume control, or the lookup
            // throws.
            control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
         }
      } catch (Exception e) {
         ;
      } finally {
         lock.release();
      }

      return control;
   }

   private static int startPlayer(String locator, InputStream stream, String contentType, int loopCount, boolean replace) {
      int duration;
      try {
         lock.acquire();
         if(player != null && player.getState() != 0) {
            if(!replace) {
               // An open player is kept and -1 returned, the same value as an unknown duration;
               // finally still releases the lock.
               return -1;
            }

            player.stop();
            player.close();
         }

         loops = loopCount;
         if(locator != null) {
            player = Manager.createPlayer(locator);
         } else {
            player = Manager.createPlayer(stream, contentType);
         }

         // Realized and prefetched before start so the duration is known. IO errors become code 70
         // and any other error code 71.
         player.realize();
         player.prefetch();
         listener = new PlaybackListener();
         player.addPlayerListener(listener);
         long micros = player.getDuration();
         // Duration is in microseconds, with -1 for unknown: 3,500,000 gives 3 seconds, truncated.
         duration = micros == -1L?-1:(int)(micros / 1000000L);
         player.start();
         if(loopCount != -1) {
            // For any loop count other than -1, a ConnectionCloser is posted to a worker thread.
            WorkerThread.acquire().post(new ConnectionCloser());
         }
      } catch (IOException e) {
         throw new CodedException((byte)70);
      } catch (Exception e) {
         throw new CodedException((byte)71);
      } finally {
         lock.release();
      }

      return duration;
   }

   public static String readFile(String url) {
      FileConnection connection = null;
      InputStream input = null;
      try {
         // Mode 1 is Connector.READ; a directory is rejected with code 1.
         if((connection = (FileConnection)Connector.open(url, 1)).isDirectory()) {
            throw new CodedException((byte)1);
         } else {
            // The type is probed first through a separate, throwaway player on the same URL.
            String contentType = getContentType(url);
            // A larger file is cut to its first 102400 bytes.
            int size = (int)Math.min(connection.fileSize(), 102400L);
            byte[] data = new byte[size];
            input = connection.openInputStream();
            int offset = 0;

            int read;
            // read may return fewer bytes than asked, so it loops until size bytes arrive or the
            // stream ends.
            while(offset < size) {
               read = input.read(data, offset, size - offset);
               if(read == -1) {
                  break;
               }

               offset += read;
            }

            if(offset < size) {
               // Early end of file becomes this IOException, which the catch turns into code 70.
               throw new IOException("EOF reached");
            } else {
               // The bytes are kept only in the saved SoundData; the caller gets just the content
               // type.
               new SoundData(data).save();
               return contentType;
            }
         }
      } catch (IOException e) {
         throw new CodedException((byte)70);
      } finally {
         if(input != null) {
            try {
               input.close();
            } catch (IOException e) {
               ;
            }
         }

         if(connection != null) {
            try {
               connection.close();
            } catch (IOException e) {
               ;
            }
         }
      }
   }

   private static String getContentType(String url) {
      Player probe = null;
      try {
         (probe = Manager.createPlayer(url)).realize();
         String contentType = probe.getContentType();
         probe.close();
         return contentType;
      } catch (IOException e) {
         throw new CodedException((byte)70);
      } catch (Exception e) {
         throw new CodedException((byte)71);
      } finally {
         if(probe != null) {
            // Closes the probe on every path, including errors.
            probe.close();
         }
      }
   }

   static int getLoops() {
      return loops;
   }

   static Semaphore getLock() {
      return lock;
   }

   static Player getPlayer() {
      return player;
   }

   static Player clearPlayer() {
      // Clears the shared player and always returns null.
      player = null;
      return null;
   }
}
