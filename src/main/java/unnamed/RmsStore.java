/*
 * Wraps one MIDP record store and turns most failures into CodedException code 64. Each public
 * call opens the store through openStore and calls closeStore(false) in finally. closeStore(false)
 * only closes when the rms_close_each_time property is true; otherwise the handle stays open
 * between calls. Records are built by reflection from a Class that implements Record. When
 * deletion fails twice, deleteStore switches to a name with the next numeric suffix.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RmsStore {
   /**
    * Actual RMS name: baseName plus an optional numeric suffix, changed by deleteStore when
    * deletion fails.
    */
   private String storeName;
   private String baseName;
   private RecordStore store = null;
   /**
    * Per-record byte limit used by writeRecord; -1 disables the check.
    */
   private int maxSize;
   /**
    * Only openStore and closeStore change this flag.
    */
   private boolean closed = true;
   /**
    * Read once when the class loads.
    */
   private static boolean closeEachTime = Midlet.getConfigurationPropertyBoolean("rms_close_each_time");

   public RmsStore(String name) {
      this(name, -1);
   }

   public RmsStore(String name, int maxSize) {
      this.baseName = name;
      int index = StringUtils.maxSuffix(name, RecordStore.listRecordStores());
      // Index -1 gives the bare name; otherwise the suffix is appended, e.g. "mail" and 2 give
      // "mail2".
      this.storeName = name + (index == -1?"":"" + index);

      try {
         this.openStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
         // A store that cannot be opened is deleted, or replaced by a suffixed name if deletion
         // fails.
         this.deleteStore();
      } finally {
         this.closeStore(false);
      }

      this.maxSize = maxSize;
   }

   public final Record getRecord(int recordId, Class recordClass) {
      Record record = null;

      try {
         this.openStore();
         record = decodeRecord(this.store.getRecord(recordId), recordClass);
      } catch (InvalidRecordIDException e) {
         ;
      } catch (Exception e) {
         e.printStackTrace();
         throw new CodedException((byte)64, "Error in selectByRecordId");
      } finally {
         this.closeStore(false);
      }

      return record;
   }

   public final byte[] getRecordBytes(int recordId) {
      byte[] data = null;

      try {
         this.openStore();
         data = this.store.getRecord(recordId);
      } catch (InvalidRecordIDException e) {
         ;
      } catch (Exception e) {
         e.printStackTrace();
         throw new CodedException((byte)64, "Error in selectByRecordId");
      } finally {
         this.closeStore(false);
      }

      return data;
   }

   /**
    * The enumeration belongs to the open handle, so it is usable only while the store stays open,
    * which holds when rms_close_each_time is false.
    */
   public final RecordEnumeration enumerateRecords() {
      try {
         this.openStore();
         return this.store.enumerateRecords(null, null, false);
      } catch (Exception e) {
         e.printStackTrace();
         throw new CodedException((byte)64, "Error in selectByRecordId");
      } finally {
         this.closeStore(false);
      }
   }

   public final Vector selectAll(Class recordClass) {
      Vector records = new Vector();

      try {
         this.openStore();
         RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            // Each record becomes a new recordClass instance; one decode failure aborts the whole
            // call with code 64.
            records.addElement(decodeRecord(enumeration.nextRecord(), recordClass));
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw new CodedException((byte)64, "Error in selectAll");
      } finally {
         this.closeStore(false);
      }

      return records;
   }

   public final int insert(Record record) {
      try {
         this.openStore();
         // Returns writeRecord's status: 0 for added, -2 for too large or store full, -1 for any
         // other failure.
         return this.writeRecord(this.store, record);
      } catch (Exception e) {
         e.printStackTrace();
         throw new CodedException((byte)64, "Error in insert");
      } finally {
         this.closeStore(false);
      }
   }

   /**
    * Returns the status of the last record only, so an earlier -1 or -2 is overwritten; an empty
    * vector returns -1.
    */
   public final int insertAll(Vector records) {
      int status = -1;

      try {
         this.openStore();
         int count = records.size();

         for(int index = 0; index < count; ++index) {
            status = this.writeRecord(this.store, (Record)records.elementAt(index));
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw new CodedException((byte)64, "Error in addAll");
      } finally {
         this.closeStore(false);
      }

      return status;
   }

   public final void delete(int recordId) {
      try {
         this.openStore();
         this.store.deleteRecord(recordId);
      } catch (Exception e) {
         e.printStackTrace();
         throw new CodedException((byte)64, "Error in delete");
      } finally {
         this.closeStore(false);
      }

   }

   /**
    * Returns 0 only when the first delete succeeds; if it fails, the result is -1 even when the
    * retry succeeds.
    */
   public final int deleteStore() {
      int status = -1;

      try {
         this.closeStore(true);
         RecordStore.deleteRecordStore(this.storeName);
         status = 0;
      } catch (Exception e) {
         try {
            this.closeStore(true);
            RecordStore.deleteRecordStore(this.storeName);
         } catch (Exception retryError) {
            // switch to a store name with the next numeric suffix
            int suffix;
            try {
               // The suffix after baseName is parsed and incremented: "mail2" gives 3, while bare
               // "mail" leaves an empty string that fails parsing and gives 1.
               suffix = Integer.parseInt(this.storeName.substring(this.baseName.length()));
               ++suffix;
            } catch (NumberFormatException parseError) {
               suffix = 1;
            }

            this.storeName = this.baseName + suffix;

            try {
               // Opening with create=true makes the new store exist; errors here are ignored.
               this.openStore();
               this.closeStore(true);
            } catch (Exception openError) {
               ;
            }

            return -1;
         }
      }

      return status;
   }

   private void openStore() throws RecordStoreException {
      // Does nothing when already open, so repeated calls share one handle.
      if(this.closed) {
         try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
            this.closed = false;
         } catch (RecordStoreException e) {
            new StringBuffer().append("Cannot open Database with name: ").append(this.storeName).append(". Ex: ").append(e.getMessage()).toString();
            throw e;
         }
      }
   }

   public final void closeStore(boolean force) {
      // If closing throws, closed stays false and the next openStore reuses the existing handle.
      if((force || closeEachTime) && !this.closed) {
         try {
            this.store.closeRecordStore();
            this.closed = true;
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * recordClass needs a public no-argument constructor and must implement Record, or newInstance
    * or the cast throws.
    */
   private static Record decodeRecord(byte[] data, Class recordClass) throws IOException, IllegalAccessException, InstantiationException {
      Record record;
      (record = (Record)recordClass.newInstance()).deserialize(data);
      return record;
   }

   private int writeRecord(RecordStore target, Record record) {
      int status;
      try {
         int limit = Math.min(target.getSizeAvailable(), this.maxSize);
         // The record id is fetched before adding, so serialize embeds the id this record will
         // receive.
         byte[] data = record.serialize(target.getNextRecordID());
         // Unless maxSize is -1, data must be smaller than both maxSize and the free space: with
         // maxSize 1000 and 600 bytes free, 600 bytes give -2.
         if(this.maxSize != -1 && data.length >= limit) {
            return -2;
         }

         target.addRecord(data, 0, data.length);
         status = 0;
      } catch (RecordStoreFullException e) {
         status = -2;
      } catch (Exception e) {
         status = -1;
         e.printStackTrace();
      }

      return status;
   }
}
