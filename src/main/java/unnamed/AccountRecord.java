package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent mail model.
 */
public final class AccountRecord extends RecordStateStore {

    /**
     * load() must read these four in the same order toBytes() writes them.
     */
    String sender, recipient, subject, body;

    public AccountRecord() {
        ensureRecordSlots((short) 7);
    }

    public final short getType() {
        return 7;
    }

    public final void load(byte[] raw) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(raw);
        DataInputStream dataIn = new DataInputStream(is);
        sender = dataIn.readUTF();
        recipient = dataIn.readUTF();
        subject = dataIn.readUTF();
        body = dataIn.readUTF();
        dataIn.close();
        is.close();
    }

    /**
     * All four fields must be non-null. Each one is limited to 65535 encoded bytes by writeUTF.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(os);
        dataOut.writeUTF(sender);
        dataOut.writeUTF(recipient);
        dataOut.writeUTF(subject);
        dataOut.writeUTF(body);
        byte[] out = os.toByteArray();
        dataOut.close();
        os.close();

        return out;
    }
}
