// Stand-in for the phone's MIDP 2.0 PushRegistry, put ahead of MicroEmulator 2.0.4's on the
// classpath: MicroEmulator's registers nothing and lists nothing. This one keeps the suite's push
// connections (connection -> MIDlet class) while the emulator runs; only the members the program
// calls. No connection ever has input waiting here.
package javax.microedition.io;

import java.io.IOException;
import java.util.Hashtable;

public class PushRegistry {
    private static Hashtable connections = new Hashtable();

    public static void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException, IOException {
        connections.put(connection, midlet);
    }

    public static boolean unregisterConnection(String connection) {
        return connections.remove(connection) != null;
    }

    public static String[] listConnections(boolean available) {
        return available ? new String[0] : (String[]) connections.keySet().toArray(new String[0]);
    }
}
