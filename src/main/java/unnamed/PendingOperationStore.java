/*
 * Keeps a queue of pending operations in an RMS record store named per user, and replays them
 * against a SyncClient. enqueue serializes an entry under the store's next record id and adds it.
 * processAll reads each record, picks the entry class from a type tag, runs it, and then deletes
 * it. count mirrors the record total and is changed under the instance lock. A processing flag
 * makes a call that finds a pass in progress return at once.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Per-user record store of operations replayed through SyncClient. count tracks the number of
 * records.
 */
public final class PendingOperationStore {
   private static PendingOperationStore instance = null;
   private int count;
   private RecordStore store = null;
   private String storeName = null;
   private static final Boolean falseFlag;
   private static final Boolean trueFlag;
   /**
    * Always holds one of the two shared Boolean constants, and processAll switches it to trueFlag
    * for the length of a pass.
    */
   private Boolean processing = falseFlag;

   static {
      new RecordIdComparator();
      Boolean falseValue = new Boolean(false);
      falseFlag = falseValue;
      Boolean trueValue = new Boolean(true);
      trueFlag = trueValue;
   }

   public static synchronized PendingOperationStore getInstance() {
      if(instance == null) {
         instance = new PendingOperationStore();
      }

      return instance;
   }

   public PendingOperationStore() {
      this("PENDING_OPS");
   }

   private PendingOperationStore(String name) {
      // The username-plus-name string is replaced by the hex of its hashCode, which is at most 8
      // characters, within RMS's 32-character name limit. For example, a hash of 255 gives "ff".
      this.storeName = (new StringBuffer()).append(Midlet.getInstance().getUsername()).append("-").append(name).toString();
      this.storeName = Integer.toHexString(this.storeName.hashCode());

      try {
         this.store = RecordStore.openRecordStore(this.storeName, true);
         // count starts from the records left by earlier runs, not from zero.
         this.count = this.store.getNumRecords();
      } catch (RecordStoreException e) {
         (new StringBuffer()).append("Cannot open RmsPendingOps RecordStore with name: ").append(this.storeName).append(". Ex: ").append(e.getMessage()).toString();
         // The RecordStoreException leaves unchecked, so the first getInstance call can throw it.
         throw sneakyThrow(e);
      }
   }

   public final synchronized void enqueue(SortableRecord entry) {
      try {
         // The key is set before serializing, so the stored bytes carry the id that addRecord will
         // use. processAll later deletes by this key, and the synchronized method keeps another
         // enqueue from taking the same id.
         entry.key = this.store.getNextRecordID();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         entry.write(out);
         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         this.store.addRecord(data, 0, data.length);
         ++this.count;
      } catch (Exception e) {
         throw sneakyThrow(e);
      }
   }

   public final void processAll(SyncClient client) {
      try {
         synchronized(this.processing) {
            if(this.processing.booleanValue()) {
               return;
            }

            this.processing = trueFlag;
         }

         RecordEnumeration records = null;
         try {
            records = this.store.enumerateRecords(null, null, false);

            while(records.hasNextElement()) {
               byte[] data = records.nextRecord();
               ByteArrayInputStream bytes = new ByteArrayInputStream(data);
               DataInputStream in;
               (in = new DataInputStream(bytes)).readInt();
               String type = in.readUTF();
               SortableRecord entry;
               if("d".equals(type)) {
                  entry = new DeleteMessageCommand();
               } else {
                  if(!"n".equals(type)) {
                     throw new ClassCastException("Pending Operation unknow");
                  }

                  entry = new TableRecord();
               }

               // With no mark set, reset rewinds to byte 0, so entry.read parses the whole record,
               // including the int and the tag.
               in.reset();
               entry.read(in);
               in.close();
               bytes.close();
               SortableRecord executed = entry;
               // A record is deleted only after process returns. A failure keeps it and the
               // remaining records for the next pass.
               entry.process(client);
               this.store.deleteRecord(executed.key);
               synchronized(this) {
                  --this.count;
               }
            }
         } finally {
            // Even when a record fails, the enumeration is released and the flag is cleared, so a
            // later call can run again.
            if(records != null) {
               records.destroy();
            }

            synchronized(this.processing) {
               this.processing = falseFlag;
            }
         }
      } catch (Exception e) {
         throw sneakyThrow(e);
      }

   }

   public final int size() {
      return this.count;
   }

   // Rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original exception propagates unchanged. The
      // RuntimeException return type lets callers write "throw sneakyThrow(e)".
      throw (T) thrown;
   }
}
