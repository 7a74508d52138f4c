package unnamed;

import com.quasalio.Midlet;

public final class AdManager {
	private static AdManager instance = null;
	/**
	 * Minutes between automatic refreshes; -1 means unset and falls back to 3, giving 180,000 ms.
	 */
	private static final int refreshMinutes = (Midlet.getConfigurationPropertyInt("ad_refresh_time") != -1) ? Midlet.getConfigurationPropertyInt("ad_refresh_time") : 3;
	private static final String channel = Midlet.getConfigurationProperty("channel");
	private ImageResource imageResource = null;
	private long lastRefresh = -1;
	private boolean enabled = true;
	/**
	 * Gets the instance of this class
	 * 
	 * @return this ad handler.
	 */
	public static AdManager getInstance() {
		if (instance == null)
			instance = new AdManager();
		return instance;
	}
	/**
	 * Gets the image resource of this advertise (contained in the ad).
	 * 
	 * @return the image of this ad.
	 */
	public final ImageResource getImage() {
		return this.imageResource;
	}
	/**
	 * Gets the ad to show, or null while there is none or ads are hidden.
	 */
	public final ImageResource getCurrentAd() {
		return this.enabled ? this.imageResource : null;
	}
	/**
	 * Hides or shows the ad. Hiding it (on restore) shows it again after SplashDelay's wait.
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled)
			new Thread(new SplashDelay(this)).start();
	}
	/**
	 * Shows the ad again.
	 */
	public final void showAd() {
		this.enabled = true;
		ScreenManager.getCurrent().requestRedraw();
	}
	/**
	 * Pauses the refreshes while the ad's page is open; unpausing asks for a due refresh.
	 */
	public final void setPaused(boolean paused) {
		if (!paused)
			requestRefresh(false);
	}
	/**
	 * Refreshes this cached on-demand advertisement (blocking action).
	 */
	public final synchronized void refresh() {
		try {
			// Stamped before the request, so a failed refresh also holds off the next automatic
			// one.
			this.lastRefresh = System.currentTimeMillis();
			SyncClient connection = SyncClient.getInstance();
			String imei = System.getProperty("com.nokia.imei");
			imei = (imei != null) ? imei : System.getProperty("phone.imei");
			// Tries three vendor property names in turn; imei may still be null.
			imei = (imei != null) ? imei : System.getProperty("com.nokia.mid.imei");
			
			String digest = null;
			// The current path is sent only when the ad has a description, otherwise null.
			if (this.imageResource != null && this.imageResource.getDescription() != null) {
				digest = this.imageResource.getPath();
			}
			ImageResource image = connection.createFolder(digest, HttpFetcher.getUserAgent(), "img", imei, channel);
			image.load();
			this.imageResource = image;
			ScreenManager main = ScreenManager.getCurrent();
			main.requestRedraw();
		}catch (Exception e) {
			// leave current ad intact.
		}
	}
	/**
	 * Asynchronously requests a refresh.
	 */
	public final void requestRefresh(boolean force) {
	    // The time is set before queueing, so repeated calls inside the window queue only one
	    // task.
	    if (System.currentTimeMillis() - lastRefresh > refreshMinutes * 60 * 1000 || force) {
	        this.lastRefresh = System.currentTimeMillis();
			WorkerThread.acquire().post(new AdRefreshTask(this));
	    }
	}
	
	/**
	 * Sets the scale of all ads
	 * 
	 * @param scale the scale
	 */
	public final void setScale(byte scale) {
		ImageResource.setDefaultScale(scale);
		if (this.imageResource != null) {
			this.imageResource.setScale(scale);
		}
	}
	/**
	 * Fetches the given key from the backend.
	 * 
	 * @param key the key to fetch
	 * @return the fetched data
	 */
	public static byte[] readResource(String key) {
		HttpFetcher request = new HttpFetcher(key);
		byte[] data;
		try {
			data = request.fetch();
		}catch (Exception e) {
			// Every fetch failure is reported as code 80.
			throw new CodedException((byte) 80);
		}
		return data;
	}
	/**
	 * Frees memory before a resource is read.
	 */
	public static void reset() {
		System.gc();
	}
	
	
	
	

}
