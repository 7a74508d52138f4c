/*
 * Keeps one mail account's protocol, username, server host and password in record 7 of the state
 * store that BaseRecord manages. The constructor loads that record at once. deserialize runs only
 * when the stored bytes are non-empty, so a fresh record leaves all four fields null. serialize
 * writes the strings with writeUTF, and BaseRecord.save stores the result back under getType.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent mail model.
 */
public final class AccountSettings extends BaseRecord {

    /**
     * deserialize() must read these four in the same order serialize() writes them.
     */
    String protocol, username, serverHost, password;

    public AccountSettings() {
        setType((short) 7);
    }

    public final short getType() {
        return 7;
    }

    /**
     * True once all four strings have been read from the stored record.
     */
    public final boolean isComplete() {
        return protocol != null && username != null && serverHost != null && password != null;
    }

    public final void deserialize(byte[] raw) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(raw);
        DataInputStream dataIn = new DataInputStream(is);
        protocol = dataIn.readUTF();
        username = dataIn.readUTF();
        serverHost = dataIn.readUTF();
        password = dataIn.readUTF();
        dataIn.close();
        is.close();
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(os);
        // writeUTF throws NullPointerException on a null string, so all four fields must be set
        // before save.
        dataOut.writeUTF(protocol);
        dataOut.writeUTF(username);
        dataOut.writeUTF(serverHost);
        dataOut.writeUTF(password);
        byte[] out = os.toByteArray();
        dataOut.close();
        os.close();

        return out;
    }
}
