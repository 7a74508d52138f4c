package unnamed;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * Loads localized strings for the currently selected language and provides translations using a key.
 * 
 */
public final class Localizer {
	/**
	 * Null until load is first called, so findKey and getKey throw NullPointerException before then.
	 */
	private static PropertyLoader store;
	private static String language = "en";

	/**
	 * Loads the requested property file from resources. Maintains a reference to the property file to access the data afterwards.
	 * 
	 * @param language language code
	 * @param encoding file encoding
	 */
	public static void load(String language, String encoding) {
		// The language is recorded even when loading fails.
		Localizer.language = language;
		InputStream stream = null;
	        try {
	            // A new store replaces the old one before reading, so a failed load keeps no
	            // strings of the previous language.
	            store = new PropertyLoader();
	            // Example: language "de" reads the resource "/de.prop".
	            stream = store.getClass().getResourceAsStream("/" + language + ".prop");
	            store.load(stream, encoding);
	        } catch (Throwable e) {
	            e.printStackTrace();
	        } finally {
	            if (stream != null) {
	                try {
	                    stream.close();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	}

	/**
	 * @return current language code
	 */
	public static String getLanguage() {
		return language;
	}

	/**
	 * Gets the value corresponding to the provided key, using internal resource bundle.
	 * 
	 * @param key name that identifies the property
	 * @return property value
	 */
	public static String findKey(String key) {
	    String result = (String) store.properties.get(key);
		return result;
	}

	/**
	 * Gets the key corresponding to the provided value, using internal resource bundle. Performs linear search through the store data.
	 * 
	 * @param searched value to search for
	 * @return property key
	 */
	public static String getKey(String searched) {
	    // A null value has no key.
	    if (searched == null) {
	        return null;
	    }
        String result = null;
        Enumeration keys = store.properties.keys();
        // Stops at the first matching key in enumeration order.
        while (keys.hasMoreElements() && result == null) {
            String key = (String) keys.nextElement();
            if (searched == store.properties.get(key)) {
                result = key;
            }
        }
        return result;
	}

	/*
	 * Private constructor prohibits creating the static class.
	 */
	private Localizer() {
	}
}
