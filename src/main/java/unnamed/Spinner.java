/*
 * Shared animated busy indicator. start resets to the first frame and submits this object to the
 * background worker, but only when no animation loop is already running. run sleeps delayMs,
 * advances the frame with wrap-around and asks the screen manager to repaint, and it exits after
 * stop sets stopped. paint draws the current frame at the widget's position.
 */
package unnamed;

public final class Spinner extends Widget implements Runnable {

	private static final Boolean FALSE = new Boolean(false);
	
	private static final Boolean TRUE = new Boolean(true);
	
	private short delayMs;
	
	private boolean stopped;
	
	private Drawable[] frames;
	
	private byte frameIndex;
	
	private Boolean state;
	
	private static Spinner instance;
	
	static {
		ThemeImages.initImages();
		new Spinner(null, (short) 100);
		// getInstance returns this theme-frame spinner, which steps every 250 ms. Its size comes
		// from the first frame.
		instance = new Spinner(ThemeImages.initImages().frames, (short) 250);
	}
	
	
	private Spinner(Drawable[] frames, short delay) {
		super((short) 0, (short) 0, false);		
		state = FALSE;
		this.delayMs = delay;
		this.frames = frames;
		if (frames != null) {
			this.width = (short) frames[0].getWidth();
			this.height = (short) frames[0].getHeight();
		}
		this.stopped = true;				
	}
	
	
	public static Spinner getInstance() {
		return instance;
	}

	
	public synchronized final void start() {
		this.frameIndex = 0;
		this.stopped = false;
		synchronized (state) {
			// state records whether a run loop is active, so repeated start calls restart from
			// frame 0 without queueing a second loop.
			if (!this.state.booleanValue()) {
				this.state = Spinner.TRUE;
				BackgroundWorker2.get().submit(this);
			} 
		}
		
	}
	
	
	

	
	public synchronized final void stop() {		
		this.stopped = true;
		this.screen = null;				
	}


	public final void run() {
		if (frames != null) {
			while (true) {
				synchronized (state) {
					if (this.stopped) {
						// Clearing state on exit lets the next start submit a new loop.
						this.state = Spinner.FALSE;
						break;						
					}
				}
				try {
					Thread.sleep(delayMs);
					this.frameIndex++;
					if (this.frameIndex == frames.length) {
						this.frameIndex = 0;
					}
					ScreenManager2.getInstance().repaint2();
				} catch (Exception _ex) {
				}
			}
		}
	}
	

	protected final void paint(OffsetGraphics g) {
		try {
			// Drawing failures, such as missing frames, are swallowed, so painting never throws.
			frames[frameIndex].draw(g, super.x, super.y);
		} catch (Exception _ex) {
		}
	}
	
}
