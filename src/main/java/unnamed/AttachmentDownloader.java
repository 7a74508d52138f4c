/*
 * Saves the current item's attachment to a file when a folder path arrives through onError;
 * onStart does nothing and onCancel only refreshes the screen. The path string is shown as the
 * status text and used as the directory prefix for the file. A file name that does not yet exist
 * is picked under it, and SyncClient streams the attachment into that file while TransferProgress
 * shows progress. If the transfer fails, the file is deleted when a connection had been opened,
 * and the error goes to DataAdapter.report. The connection is closed in the finally block.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class AttachmentDownloader implements TextCallback {
   private final ActionHandler actions;

   public AttachmentDownloader(ActionHandler operations) {
      this.actions = operations;
   }

   public final void onStart(String url) {
   }

   public final void onError(String errorInfo) {
      FileConnection fc = null;
      try {
         this.actions.screen.refresh();
         this.actions.screen.showStatus(errorInfo);
         // Returns an open connection to a name with no existing file; the file itself is created
         // just below.
         fc = AttachmentDownloader.uniqueConnection(errorInfo, this.actions.item.name);
         SyncClient sync = SyncClient.getInstance();
         // Progress starts before the fetch and is cancelled only after the stream has been
         // written in full.
         TransferProgress.getInstance().restart(sync, "DOWNLOADING_ATTACHMENT", this.actions.screen);
         try {
            // The chosen name may be unused, and a FileConnection can only open an output stream
            // on a file that exists, so it is created first.
            if (!fc.exists()) {
               fc.create();
            }
            sync.fetchAttachment(this.actions.item.attachId, fc.openOutputStream());
            TransferProgress.getInstance().cancel();
            this.actions.screen.refresh();
         } catch (IOException ioe) {
            // Stream failures become code 70, the same code the name helpers throw, so every file
            // error is reported alike.
            throw new CodedException((byte) 70);
         }
      } catch (Throwable t) {
         // drop the partially written file
         if (fc != null) {
            try {
               fc.delete();
            } catch (Throwable ignored) {
            }
         }
         // Reports both wrapped CodedExceptions and any other Throwable through the same path.
         DataAdapter.report(t, this.actions.screen);
      } finally {
         // Runs on success and on failure; if fc is still null, the resulting exception is
         // swallowed by the empty catch.
         try {
            ((Connection) fc).close();
         } catch (Exception e) {
         }
      }

   }

   public final void onCancel() {
      this.actions.screen.refresh();
   }

   // appends "(2)", "(3)", ... to the name until no such file exists
   private static FileConnection uniqueConnection(String path, String baseFileName) {
      // Counting starts at 2. Example: if "report.pdf" exists, the next candidates are
      // "report(2).pdf", then "report(3).pdf", and so on.
      int index = 2;
      boolean unique = false;
      String extension = null;
      FileConnection conn = AttachmentDownloader.openConnection(path, baseFileName);
      String fileName = conn.getName();
      // The last dot splits the name, so "a.tar.gz" gives base "a.tar" and extension "gz". A name
      // with no dot takes the counter at its very end.
      int dot = fileName.lastIndexOf('.');
      boolean extensioned = dot != -1;
      String name = null;
      if (extensioned) {
         name = fileName.substring(0, dot);
         extension = fileName.substring(dot + 1, fileName.length());
      }

      try {
         while (!unique) {
            if (conn.exists()) {
               String str;
               if (extensioned)
                  str = name + '(' + index++ + ")." + extension;
               else
                  str = fileName + '(' + index++ + ')';
               ((Connection) conn).close();
               // The previous candidate was closed just above, so only one connection stays open
               // at a time.
               conn = (FileConnection) Connector.open(path + str);
            } else
               unique = true;
         }
      } catch (IOException ioe) {
         throw new CodedException((byte) 70);
      }
      return conn;
   }

   // falls back to an 8.3 style name when the full name cannot be opened
   private static FileConnection openConnection(String path, String name) {
      FileConnection fc = null;
      // The sanitized name is also the base for the shortened fallback below.
      name = StringUtils.sanitize(name);
      try {
         fc = (FileConnection) Connector.open(path + name);
      } catch (IOException ioe) {
         int dot = name.lastIndexOf('.');
         if (dot == -1) {
            // With no extension, the name is cut to its first 8 characters.
            name = name.substring(0, Math.min(8, name.length()));
         } else {
            String extension = name.substring(dot + 1, name.length());
            // The base keeps at most 8 minus the extension length characters. Example:
            // "holiday_photo.jpg" keeps 5 base characters and becomes "holid.jpg".
            name = name.substring(0, Math.min(dot, 5 - extension.length() + 3));
            name = name + '.' + extension;
         }
         try {
            fc = (FileConnection) Connector.open(path + name);
         } catch (IOException ioe2) {
            // A second failure is not retried further and surfaces as code 70.
            throw new CodedException((byte) 70);
         }
      }
      return fc;
   }
}
