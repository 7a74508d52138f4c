/*
 * Holds one user account (username, password and the enabled, remember and secure flags) and
 * converts it to and from a byte record of type 2 through RecordStateStore. The constructor loads
 * the stored record at once. load reads the fields in the same order that serialize writes them.
 * save blanks the credentials for the write unless enabled is set, then restores them in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persisted user account.
 */
public final class AccountRecord2 extends RecordStateStore {
    /**
     * Account username (full login)
     */
    public String username = "";

    /**
     * Account secret
     */
    public String password = "";

    /**
     * Whether the credentials are kept when saving
     */
    public boolean enabled = false;

    /**
     * Remember flag
     */
    public boolean remember = true;

    /**
     * Specifies whether the secure connection is used
     */
    public boolean secure = false;

    /**
     * Constructs an account instance and loads it from record store.
     */
    public AccountRecord2() {
        // Uses the same type number that getRecordType returns, so the account reads back the
        // record it saves.
        loadRecord((short) 2);
    }

    public final short getRecordType() {
        return 2;
    }

    /**
     * Changes the fields in memory only; nothing is persisted until save is called.
     */
    public final void setCredentials(String password, boolean remember) {
        this.password = password;
        this.remember = remember;
    }

    public final void load(byte[] record) throws IOException {
        ByteArrayInputStream bis;
        DataInputStream dis;
        bis = new ByteArrayInputStream(record);
        dis = new DataInputStream(bis);

        username = dis.readUTF();
        password = dis.readUTF();
        enabled = dis.readBoolean();

        // Records that end after the enabled flag make this read throw, and secure then defaults
        // to false instead of failing the whole load.
        try {
            secure = dis.readBoolean();
        } catch (Exception e) {
            secure = false;
        }
        dis.close();
        bis.close();
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(bos);

        dataOutputStream.writeUTF(username);
        dataOutputStream.writeUTF(password);
        // The remember flag is never written, so after a reload it keeps its default of true.
        dataOutputStream.writeBoolean(enabled);
        dataOutputStream.writeBoolean(secure);
        byte[] result = bos.toByteArray();
        dataOutputStream.close();
        bos.close();

        return result;
    }

    public final void save() {
        // The values are copied aside so that blanking them for the stored record does not wipe
        // the account the running code still uses.
        String memPassword = password;
        String memUser = username;
        if (!enabled) {
            // do not persist credentials unless enabled
            username = "";
            password = "";
        }
        super.save();
        username = memUser;
        password = memPassword;

    }
}
