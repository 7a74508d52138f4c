/*
 * Shows a full-screen canvas as soon as it is constructed, then passes painting, key presses,
 * releases, repeats and size changes to the ScreenManager it holds. Every forwarded call, and both
 * show and hide, swallow any Throwable, so a failure in the screen never propagates back to the
 * platform. showNotify and hideNotify keep the public hidden flag in step with visibility. They
 * also tell the Midlet to activate and maximize the application, or to deactivate it.
 */
package unnamed;

import com.quasalio.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen <code>Canvas</code> that forwards painting and key events to an
 * <code>ScreenManager</code>.
 */
public final class MainCanvas extends Canvas {

    ScreenManager screen;

    private Display display;

    public boolean hidden = false;

    public MainCanvas(ScreenManager form, Display display) {
        screen = form;
        this.display = display;
        show();
    }

    public final void hide() {
        try {
            // In MIDP, passing null to setCurrent asks the platform to move the MIDlet to the
            // background.
            display.setCurrent(null);
        } catch (Throwable t) {
        }
    }

    public final void show() {
        try {
            MainCanvas.this.setFullScreenMode(true);
            display.setCurrent(MainCanvas.this);
        } catch (Throwable t) {
        }
    }

    protected final void paint(Graphics g) {
        try {
            screen.paint(g);
        } catch (Throwable t) {
        }
    }

    protected final void showNotify() {
        hidden = false;
        Midlet.getInstance().activeApplication();
        Midlet.getInstance().maximizeApp();
    }

    protected final void hideNotify() {
        hidden = true;
        Midlet.getInstance().desactiveApplication();
    }

    protected final void keyPressed(int keyCode) {
        try {
            screen.handleKey(keyCode);
        } catch (Throwable t) {
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            screen.handleKeyReleased(keyCode);
        } catch (Throwable t) {
        }
    }

    protected final void keyRepeated(int keyCode) {
        try {
            screen.handleKeyRepeated(keyCode);
        } catch (Throwable t) {
        }
    }

    protected final void sizeChanged(int w, int h) {
        try {
            screen.checkResize(w, h);
        } catch (Throwable t) {
        }
    }

}
