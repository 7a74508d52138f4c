/*
 * Stores login details as a record of type 2: user name, server URL, a remember flag and an
 * encrypted flag. serialize and deserialize use one fixed order of fields. save clears the user
 * name and server URL around the inherited save when rememberCredentials is false, then puts the
 * in-memory values back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LoginSettings extends BaseRecord {
    public String userName = "";
    public String serverUrl = "";
    public boolean rememberCredentials = false;
    /**
     * autoConnect is not part of the stored bytes, so deserialize leaves it at whatever the object
     * already held.
     */
    public boolean autoConnect = true;
    public boolean encrypted = false;

    public LoginSettings() {
        setType(getType());
    }

    public final short getType() {
        return 2;
    }

    public final void setServer(String server, boolean connect) {
        serverUrl = server;
        autoConnect = connect;
    }

    public final void deserialize(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(bais);
        userName = dataStream.readUTF();
        serverUrl = dataStream.readUTF();
        rememberCredentials = dataStream.readBoolean();
        try {
            encrypted = dataStream.readBoolean();
        } catch (Exception e) {
            encrypted = false;
        }
        dataStream.close();
        bais.close();
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(baos);
        dataStream.writeUTF(userName);
        dataStream.writeUTF(serverUrl);
        dataStream.writeBoolean(rememberCredentials);
        dataStream.writeBoolean(encrypted);
        byte[] result = baos.toByteArray();
        dataStream.close();
        baos.close();
        return result;
    }

    /**
     * With rememberCredentials false, the record is saved with empty user name and server URL,
     * while this object holds its original values again once save returns.
     */
    public final void save() {
        String originalUserName = userName;
        String originalServerUrl = serverUrl;
        if (!rememberCredentials) {
            userName = "";
            serverUrl = "";
        }
        super.save();
        userName = originalUserName;
        serverUrl = originalServerUrl;
    }
}
