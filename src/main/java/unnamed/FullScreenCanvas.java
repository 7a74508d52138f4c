/*
 * Shows a full-screen canvas that passes painting, key events and size changes on to a
 * ScreenManager2 and tracks whether it is hidden.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class FullScreenCanvas extends Canvas {

	ScreenManager2 manager;
	Display display;
	/**
	 * Starts false and is updated only by the showNotify and hideNotify callbacks.
	 */
	boolean hidden = false;

	public FullScreenCanvas(ScreenManager2 fullScreen, Display display) {
		manager = fullScreen;
		this.display = display;
		// The canvas becomes the display's current screen as soon as it is constructed.
		show();
	}

	public final void show() {
		this.setFullScreenMode(true);
		display.setCurrent(this);
	}

	protected final void paint(Graphics graphics) {
		manager.paint(graphics);
	}

	protected final void showNotify() {
		hidden = false;
	}

	protected final void hideNotify() {
		hidden = true;
	}

	protected final void keyPressed(int keyCode) {
		manager.handleKey(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		manager.handleKeyReleased(keyCode);
	}

	/**
	 * Repeats go to handleKeyPressed, while the first press goes to handleKey.
	 */
	protected final void keyRepeated(int keyCode) {
		manager.handleKeyPressed(keyCode);
	}

	protected final void sizeChanged(int width, int height) {
		manager.resize(width, height);
	}
}
