/*
 * Lets the user walk the device file system through the FileConnection API. It shows either the
 * roots plus shortcut folders taken from system properties, or the contents of one directory. The
 * constructor splits a start path into a directory and an entry name, then loads that directory
 * with the entry preselected. openEntry descends into a child and goUp climbs to the parent,
 * reloading it with the child just left selected. currentPath holds the URL of the shown listing,
 * and the next URL is built from it, so every load updates it. A listing failure surfaces as a
 * CodedException.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser extends PagedItemList {
   private FilePickerScreen picker;
   /**
    * Must end with a separator: openEntry appends names to it directly, and goUp searches
    * backwards from its second-to-last character.
    */
   public String currentPath;
   /**
    * Passed to every BrowserEntry it creates; the short constructor sets it to false.
    */
   private boolean showFiles;

   public FileBrowser(short size, FilePickerScreen picker) {
      this(size, false, (String)null, picker);
   }

   public FileBrowser(short size, boolean showFiles, String path, FilePickerScreen picker) {
      super(size);
      this.picker = picker;
      this.showFiles = showFiles;
      if (path != null && !"".equals(path)) {
         String dir;
         String name;
         if (path.endsWith("/")) {
            dir = path;
            name = null;
         } else {
            dir = path.substring(0, path.lastIndexOf(47) + 1);
            name = path.substring(path.lastIndexOf(47) + 1);
         }
         this.loadDirectory(dir, name);
      } else {
         this.loadRoots((String)null);
      }
   }

   /**
    * The name is appended unchanged, so it needs the trailing separator that list gives directory
    * entries.
    */
   public final void openEntry(String name) {
      this.loadDirectory(this.currentPath + name, (String)null);
   }

   /**
    * Returns true only when already at the roots, where there is nowhere higher to go; otherwise
    * it reloads the parent and returns false.
    */
   public final boolean goUp() {
      if ("file:///".equals(this.currentPath)) {
         return true;
      } else {
         int lastSlash = this.currentPath.lastIndexOf(47, this.currentPath.length() - 2);
         String name = this.currentPath.substring(lastSlash + 1);
         this.currentPath = this.currentPath.substring(0, lastSlash + 1);
         if ("file:///".equals(this.currentPath)) {
            this.loadRoots(name);
            this.notifyRepaint();
         } else {
            this.loadDirectory(this.currentPath, name);
         }

         return false;
      }
   }

   /**
    * Opens the path read-only and lists every entry, hidden ones included. items holds one leading
    * BrowserEntry built from the picker alone, then directories in listing order, then files.
    * selectName is matched only against directories, and selected is offset by one for the leading
    * entry. currentPath, items and title change only after a successful listing.
    */
   private void loadDirectory(String path, String selectName) {
      int selected = 0;
      FileConnection conn = null;

      try {
         conn = (FileConnection)Connector.open(path, 1);
         Enumeration enumeration = conn.list("*", true);
         Vector items = new Vector();
         items.addElement(new BrowserEntry(this.picker));
         int dirCount = 0;
         while (enumeration.hasMoreElements()) {
            String entryName = (String)enumeration.nextElement();
            BrowserEntry entry = new BrowserEntry(this.picker, entryName, this.showFiles);
            if (entryName.endsWith("/")) {
               // directories follow the first entry and come before the files
               items.insertElementAt(entry, dirCount + 1);
               if (entryName.equals(selectName)) {
                  selected = dirCount + 1;
               }
               ++dirCount;
            } else {
               items.addElement(entry);
            }
         }

         this.currentPath = path;
         this.setItems(items, (int)selected);
         this.title = path.substring("file:///".length() - 1);
         this.notifyRepaint();
      } catch (IOException e) {
         // The finally block still closes the connection, and errors from closing are ignored.
         throw new CodedException((byte)70);
      } finally {
         if (conn != null) {
            try {
               conn.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Items are the registry roots in listed order, followed by whichever of the six directory
    * properties below are set. selectName can match a root or a shortcut path; when several match,
    * the last one wins.
    */
   private void loadRoots(String selectName) {
      Vector items = new Vector();
      int selected = 0;

      Enumeration roots = FileSystemRegistry.listRoots();
      while (roots.hasMoreElements()) {
         String root = (String)roots.nextElement();
         items.addElement(new BrowserEntry(this.picker, root, this.showFiles));
         if (root.equals(selectName)) {
            selected = items.size() - 1;
         }
      }

      Vector shortcuts = new Vector();
      String[] photos;
      if ((photos = getDirectoryEntry("fileconn.dir.photos")) != null) {
         shortcuts.addElement(photos);
      }

      String[] videos;
      if ((videos = getDirectoryEntry("fileconn.dir.videos")) != null) {
         shortcuts.addElement(videos);
      }

      String[] graphics;
      if ((graphics = getDirectoryEntry("fileconn.dir.graphics")) != null) {
         shortcuts.addElement(graphics);
      }

      String[] tones;
      if ((tones = getDirectoryEntry("fileconn.dir.tones")) != null) {
         shortcuts.addElement(tones);
      }

      String[] recordings;
      if ((recordings = getDirectoryEntry("fileconn.dir.recordings")) != null) {
         shortcuts.addElement(recordings);
      }

      String[] privateDir;
      if ((privateDir = getDirectoryEntry("fileconn.dir.private")) != null) {
         shortcuts.addElement(privateDir);
      }

      Enumeration shortcutEntries = shortcuts.elements();
      while (shortcutEntries.hasMoreElements()) {
         String[] dir = (String[])shortcutEntries.nextElement();
         items.addElement(new BrowserEntry(this.picker, dir[0], dir[1], this.showFiles));
         if (dir[0].equals(selectName)) {
            selected = items.size() - 1;
         }
      }

      this.currentPath = "file:///";
      this.setItems(items, (int)selected);
      // Unlike loadDirectory this does not repaint; goUp does that after calling it.
      this.title = "/";
   }

   private static String[] getDirectoryEntry(String key) {
      String[] entry = null;
      String property;
      if ((property = System.getProperty(key)) != null) {
         (entry = new String[2])[0] = property.substring("file:///".length());
         entry[1] = System.getProperty(key + ".name");
      }

      return entry;
   }
}
