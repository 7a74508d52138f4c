/*
 * Keeps a single per-user store of address words and feeds them, with a fixed set of common mail
 * domains, into a WordPredictor used for suggestions. addContact splits the input into tokens,
 * lowercases them, and adds each new one to the predictor. It also queues the token in a pending
 * vector, and commit writes that vector to the RMS store and empties it. A semaphore guards the
 * pending vector between these two methods.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

public final class ContactStore {
   private static ContactStore instance = null;
   private Vector contacts;
   private String storeName;
   private WordPredictor domains;
   private Semaphore lock = new Semaphore(1);

   private ContactStore() {
      this.contacts = new Vector();
      this.storeName = "";
      this.storeName += Midlet.getInstance().getUsername();
      this.storeName += "-";
      this.storeName += "epush-contacts";
      // The store name is the hex hash of username plus "-epush-contacts", so each username gets
      // its own record store.
      this.storeName = Integer.toHexString(this.storeName.hashCode());
      // Must run after storeName is set, because load opens the store by that name.
      this.domains = this.load();
   }

   public static ContactStore getInstance() {
      if (instance == null)
         instance = new ContactStore();
      return instance;
   }

   public static WordPredictor createDomains() {
      // Returns a predictor holding only the default domains, without anything loaded from the
      // user's store.
      WordPredictor list = new WordPredictor(4);
      ContactStore.addDefaultDomains(list);
      return list;
   }

   public final void addContact(String str) {
      Tokenizer tok = new Tokenizer(str, ", ");
      int len;
      while (tok.hasMoreTokens()) {
         str = tok.nextToken();
         str = str.trim();
         str = str.toLowerCase();
         len = str.length();
         if (len > 0)
            if (!this.domains.isExactMatch(str)) {
               this.domains.addWord(str);
               // Only the vector append is locked; the predictor update above happens outside the
               // lock.
               this.lock.acquire();
               this.contacts.addElement(new TextRecord(str));
               this.lock.release();
            }
      }

   }

   public final WordPredictor getDomains() {
      return this.domains;
   }

   public final void commit() {
      this.lock.acquire();
      RmsStore store = new RmsStore(this.storeName);
      store.insertAll(this.contacts);
      store.closeStore(true);
      // Clearing after the insert means the next commit writes only words added since this one.
      this.contacts.removeAllElements();
      this.lock.release();
   }

   private WordPredictor load() {
      RmsStore store = new RmsStore(this.storeName);
      WordPredictor domains = new WordPredictor(5);
      Vector records = store.selectAll(TextRecord.recordClass);
      int size = records.size();

      for(int i = 0; i < size; ++i) {
         TextRecord record = (TextRecord)records.elementAt(i);
         domains.addWord(record.text);
      }
      store.closeStore(true);

      // The defaults are added only to the predictor and never to the pending vector, so they are
      // not written to the store.
      ContactStore.addDefaultDomains(domains);
      return domains;
   }

   private static void addDefaultDomains(WordPredictor list) {
      list.addWord("gmail.com");
      list.addWord("yahoo.com");
      list.addWord("hotmail.com");
      list.addWord("yahoo.co.id");
      list.addWord("ymail.com");
      list.addWord("yahoo.co.in");
      list.addWord("live.com");
      list.addWord("rediffmail.com");
      list.addWord("hotmail.co.uk");
      list.addWord("yahoo.co.uk");
   }
}
