package unnamed;

import com.quasalio.Midlet;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Predictive-input dictionaries. The catalogue rows come from the server's 'm' answer, stored in
 * Dictionary (record 5); each row holds four strings: [0] name on the server, [1] as the server sends it,
 * [2] title, [3] local file ("" when not installed). The chosen row feeds WordPredictor.
 */
public final class Dictionary2 {
   private static String[] defaultAccount = null;
   private static String language = null;

   public static String[] create(String name, String version, String title, String file) {
      return new String[]{name, version, title, file};
   }

   /**
    * The stored catalogue, one String[4] per dictionary.
    */
   public static Vector getAccounts() {
      String[][] rows = new Dictionary().entries;
      Vector accounts = new Vector(rows.length);
      for(int i = 0; i < rows.length; ++i) {
         accounts.addElement(rows[i]);
      }

      return accounts;
   }

   public static String[] findAccount(String title) {
      Vector accounts = getAccounts();
      for(int i = 0; i < accounts.size(); ++i) {
         String[] a = (String[])accounts.elementAt(i);
         if(a[2].equals(title)) {
            return a;
         }
      }

      return null;
   }

   public static String[] getDefaultAccount() {
      return defaultAccount;
   }

   /**
    * An installed dictionary is loaded at once.
    */
   public static void setDefaultAccount(String[] account) {
      defaultAccount = account;
      if(account[3].length() > 0) {
         loadDictionary(account[3]);
      }

   }

   public static String[] getDictionaryInfo() {
      return defaultAccount;
   }

   /**
    * The language of the texts when its dictionary file is installed, or null.
    */
   public static String[] getEntries() {
      String locale = Localizer.getLanguage();
      if(search("dict" + locale + ".txt").length > 1) {
         return new String[]{locale};
      }

      return null;
   }

   public static void setLanguage(String locale) {
      language = locale;
   }

   public static String getDefaultLocale() {
      return language != null ? language : Localizer.getLanguage();
   }

   public static void load(String locale) {
      if(WordPredictor.getInstance() == null) {
         loadDictionary(search("dict" + locale + ".txt")[0]);
      }

   }

   /**
    * URLs of the file on every file-system root, followed by the same name as a resource of the
    * application, which is always last.
    */
   public static String[] search(String fileName) {
      Vector urls = new Vector();
      try {
         Enumeration roots = FileSystemRegistry.listRoots();
         while(roots.hasMoreElements()) {
            String url = "file:///" + roots.nextElement() + fileName;
            FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
            if(fc.exists()) {
               urls.addElement(url);
            }

            fc.close();
         }
      } catch (Exception e) {
      }

      urls.addElement("/" + fileName);
      String[] result = new String[urls.size()];
      urls.copyInto(result);
      return result;
   }

   /**
    * A file: URL is read through FileConnection, anything else as a resource; a dictionary that
    * is not there leaves the predictor as it was.
    */
   public static void loadDictionary(String url) {
      InputStream in = null;
      FileConnection fc = null;
      try {
         if(url.startsWith("file:")) {
            fc = (FileConnection)Connector.open(url, Connector.READ);
            in = fc.openInputStream();
         } else {
            in = Dictionary2.class.getResourceAsStream(url);
         }

         if(in != null) {
            StringBuffer text = new StringBuffer();
            byte[] buf = new byte[1024];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int n;
            while((n = in.read(buf)) > 0) {
               out.write(buf, 0, n);
            }

            in.close();
            text.append(new String(out.toByteArray(), "UTF-8"));
            WordPredictor.load(text.toString());
         }

         if(fc != null) {
            fc.close();
         }
      } catch (java.io.IOException e) {
         try {
            if(in != null) {
               in.close();
            }
         } catch (java.io.IOException e2) {
         }
         try {
            if(fc != null) {
               fc.close();
            }
         } catch (java.io.IOException e2) {
         }
      }

   }

   /**
    * Shows progress while the dictionary's download address is asked from the server.
    */
   public static void openInBrowser(String name) {
      TransferProgress.getInstance().begin(SyncClient.getInstance(), "CONNECTING", ScreenManager.getCurrent());
      RunnableQueue.post(new ActionTask(name));
   }

   public static void openUrl(String name) {
      Midlet.openBrowser(SyncClient.getInstance().getAccountValue(name));
   }
}
