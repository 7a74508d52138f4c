package unnamed;

import java.io.File;
import java.util.HashMap;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Test helper: MicroEmulator's headless device, with a MIDlet whose Display the tests use. */
public class Emulator extends MIDlet {
    static Emulator midlet;

    public static synchronized Display display() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Emulator.class.getName()});
            for (int i = 0; midlet == null && i < 100; i++) {
                Thread.sleep(50);
            }
        }
        return Display.getDisplay(midlet);
    }

    /**
     * The phone's file system (JSR-75): MicroEmulator's, over target/test-phone of this machine with
     * the one root root1/, as the start command sets it. Returns that folder.
     */
    public static File fileSystem() {
        File phone = new File("target/test-phone");
        new File(phone, "root1").mkdirs();
        HashMap config = new HashMap();
        config.put("fsRoot", phone.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        return phone;
    }

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
