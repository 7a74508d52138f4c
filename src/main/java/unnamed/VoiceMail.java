package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A recorded voice mail (AMR). The recording goes through output into the RMS store named
 * accountId and is read back from there; the name is "VoiceMail..._n", n being the number of the
 * recording in its mail.
 */
public final class VoiceMail implements Persistable {
    /**
     * Name of the RMS store holding the recording.
     */
    String accountId;
    String name;
    OutputStream output = null;

    /**
     * Used before readFrom, which fills the store and the name.
     */
    public VoiceMail() {
    }

    public VoiceMail(String account, int number) {
        this.name = "VoiceMail" + Long.toString(System.currentTimeMillis(), 36) + '_' + number;
        this.accountId = Integer.toHexString(account.hashCode()) + '_' + this.name;
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeUTF(accountId);
        dos.writeUTF(name);
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        accountId = din.readUTF();
        name = din.readUTF();
    }

    public final String getName() {
        return name;
    }

    public final InputStream openStream() {
        return new AttachmentInputStream(accountId);
    }

    /**
     * The number of recorded bytes: what was written through output in this session, else the sum
     * of the store's record sizes (0 before recording). The store being written is not opened
     * again, since closing it would end the recording.
     */
    public final long getSize() {
        if (output instanceof RmsOutputStream) {
            return ((RmsOutputStream) output).bytesWritten;
        }
        RecordStore store = null;
        long size = 0;
        try {
            store = RecordStore.openRecordStore(accountId, false);
            int next = store.getNextRecordID();
            for (int id = 1; id < next; id++) {
                try {
                    size += store.getRecordSize(id);
                } catch (Exception deleted) {
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            throw new CodedException((byte) 64);
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return size;
    }

    public final String getType() {
        return name;
    }

    /**
     * Plays the recording in the player panel.
     */
    public final void display(ScreenManager screen) {
        int seconds = SoundPlayer.play(openStream(), "audio/amr", -1, true);
        AudioPlayer.getInstance().start(screen, "PLAYING", (byte) 1, seconds < 8 ? -1 : seconds,
                SoundPlayer.getVolumeControl(), new PlayerCommandHandler(screen));
    }

    /**
     * Deletes the recordings that no mail in Drafts or Outbox holds any more.
     */
    public static void update() {
        Vector kept = new Vector();
        collect(new EntryStore("Drafts"), kept);
        collect(new EntryStore("Outbox"), kept);
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].indexOf("_VoiceMail") != -1 && !kept.contains(stores[i])) {
                    try {
                        RecordStore.deleteRecordStore(stores[i]);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private static void collect(EntryStore store, Vector kept) {
        int count = store.count();
        if (count > 0) {
            Vector records = store.loadEntries(0, count - 1);
            for (int i = 0; i < records.size(); i++) {
                // the list holds the records' headers only; their attachments are read in full
                store.loadEntry((MailRecord) records.elementAt(i));
                Vector parts = ((MailRecord) records.elementAt(i)).attachments;
                for (int j = 0; parts != null && j < parts.size(); j++) {
                    if (parts.elementAt(j) instanceof VoiceMail) {
                        kept.addElement(((VoiceMail) parts.elementAt(j)).accountId);
                    }
                }
            }
        }
    }
}
