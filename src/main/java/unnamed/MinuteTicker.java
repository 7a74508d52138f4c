/*
 * A singleton form item that draws the current time of day with the default font, or the bold
 * default on wide screens. A background thread sleeps until the next full minute, then once a
 * minute, and after each sleep asks the current screen to redraw when isCanvasVisible reports
 * false. start and stop share the lock with the thread's exit check.
 */
package unnamed;

import java.util.Calendar;

public final class MinuteTicker extends FormItem implements Runnable {
	private static MinuteTicker instance = null;

	private final Object lock = new Object();
	private boolean stopRequested = false;
	private Thread thread = null;

	private MinuteTicker() {
		super((short) 0, (short) 0, false);
		font = Screen.isWideScreen() ? Fonts.getDefaultBoldFont() : Fonts.getDefaultFont();
	}

	public static MinuteTicker getInstance() {
		if (instance == null) {
			instance = new MinuteTicker();
		}
		return instance;
	}

	public final void start() {
		// Clearing the flag before the null check lets a start issued during the last sleep keep
		// the running thread alive instead of starting a second one.
		synchronized (lock) {
			stopRequested = false;
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	public final void stop() {
		synchronized (lock) {
			stopRequested = true;
		}
	}

	public final void run() {
		Calendar date = Calendar.getInstance();
		// The first sleep ends on a minute boundary: at second 45 it sleeps 15 seconds, and at
		// second 0 it sleeps a full minute.
		int seconds = 60 - date.get(Calendar.SECOND);
		tick(seconds * 1000);

		while (true) {
			tick(60 * 1000);
			boolean stop;
			// The stop flag is checked only after each tick, so stopping takes up to a minute; the
			// thread is cleared under the lock so a later start creates a new one.
			synchronized (lock) {
				stop = stopRequested;
				if (stop) {
					thread = null;
				}
			}
			if (stop) {
				break;
			}
		}
	}

	private static void tick(int millis) {
		// Any throwable, including an interrupt during the sleep, is ignored and the loop carries
		// on.
		try {
			Thread.sleep(millis);
			ScreenManager screen = ScreenManager.getCurrent();
			if (screen != null) {
				if (!ScreenManager.isCanvasVisible()) {
					screen.requestRedraw();
				}
			}
		} catch (Throwable e) {
		}
	}

	protected final void render(GraphicsContext context) {
		String text = TimeFormat.formatTimeOfDay(System.currentTimeMillis());
		font.drawString(context, text, x, y, 20);
	}
}
