package unnamed;

import com.quasalio.Midlet;

public final class AdManager {
	private static AdManager instance = null;
	/**
	 * Minutes between automatic refreshes; -1 means unset and falls back to 3, giving 180,000 ms.
	 */
	private static final int refreshMinutes = (Midlet.getConfigurationPropertyInt("ad_refresh_time") != -1) ? Midlet.getConfigurationPropertyInt("ad_refresh_time") : 3;
	private static final String channel = Midlet.getConfigurationProperty("channel");
	private AdImage imageResource = null;
	private long lastRefresh = -1;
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
	public final AdImage getImage() {
		return this.imageResource;
	}
	/**
	 * Refreshes this cached on-demand advertisement (blocking action).
	 */
	public final synchronized void refresh() {
		try {
			// Stamped before the request, so a failed refresh also holds off the next automatic
			// one.
			this.lastRefresh = System.currentTimeMillis();
			AdManager self = this;
			ServerConnection connection = new ServerConnection();
			String imei = System.getProperty("com.nokia.imei");
			imei = (imei != null) ? imei : System.getProperty("phone.imei");
			// Tries three vendor property names in turn; imei may still be null.
			imei = (imei != null) ? imei : System.getProperty("com.nokia.mid.imei");
			
			String digest = null;
			// The current path is sent only when the ad has a description, otherwise null.
			if (self.imageResource != null && self.imageResource.hasDescription()) {
				digest = self.imageResource.getPath();
			}
			AdImage image = connection.fetchImage(digest, ResourceRequest.getBaseUrl(), "img", imei, channel);
			image.load();
			self.imageResource = image;
			MainScreen main = MainScreen.getInstance();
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
			AdManager self = this;
			TaskQueue.getInstance().submit (new AdRefreshTask(self));
	    }
	}
	
	/**
	 * Sets the scale of all ads
	 * 
	 * @param scale the scale
	 */
	public final void setScale(byte scale) {
		AdImage.setDefaultScale(scale);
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
	public static byte[] fetch(String key) {
		ResourceRequest request = new ResourceRequest(key);
		byte[] data;
		try {
			data = request.fetch();
		}catch (Exception e) {
			// Every fetch failure is reported as code 80.
			throw new AppException((byte) 80);
		}
		return data;
	}
	
	
	
	

}
