package unnamed;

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

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
