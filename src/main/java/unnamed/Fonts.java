/*
 * Central registry of the application's fonts, each fetched by name from a shared FontCache. Four
 * of them are preloaded when the class loads. The default regular and bold fonts are resolved
 * lazily from the AppSettings sort order, or set together through setDefaultSize. The two
 * name-mapping methods return a font of a neighbouring size for a given font name.
 */
package unnamed;

import com.quasalio.Midlet;

/**
 * Central access point for the application's fonts.
 */
public final class Fonts {
	private static TextFont defaultFont = null;
	/**
	 * Holds the default bold font, which is not always bold_small; it is resolved like
	 * defaultFont.
	 */
	private static TextFont boldSmallCache = null;

	private static FontCache cache = new FontCache();

	/**
	 * Read once from the configuration when the class loads.
	 */
	private static final boolean useNativeFonts =
		Midlet.getConfigurationPropertyBoolean("useNativeFonts");

	static {
		regularSmall();
		boldSmall();
		boldMedium();
		boldBig();
	}

	private Fonts() {
	}

	public static synchronized TextFont boldMedium() {
		return cache.getFont("bold_medium");
	}

	private static synchronized TextFont regularMedium() {
		return cache.getFont("regular_medium");
	}

	public static synchronized TextFont regularSmall() {
		return cache.getFont("regular_small");
	}

	public static synchronized TextFont boldSmall() {
		return cache.getFont("bold_small");
	}

	public static synchronized TextFont boldBig() {
		return cache.getFont("bold_big");
	}

	public static TextFont regularBig() {
		return cache.getFont("regular_big");
	}

	public static void setDefaultSize(byte sortOrder) {
		// Replaces both defaults at once, so later getters skip the settings lookup.
		defaultFont = regularFontForSize(sortOrder);
		boldSmallCache = boldFontForSize(sortOrder);
	}

	public static TextFont getDefaultFont() {
		if (defaultFont == null) {
			byte sortOrder = new AppSettings().getSortOrder();
			defaultFont = regularFontForSize(sortOrder);
		}
		return defaultFont;
	}

	public static TextFont getDefaultBoldFont() {
		if (boldSmallCache == null) {
			byte sortOrder = new AppSettings().getSortOrder();
			boldSmallCache = boldFontForSize(sortOrder);
		}
		return boldSmallCache;
	}

	public static TextFont getFontForSize() {
		// Maps the default bold font's name through fontByName, e.g. bold_small gives bold_medium.
		TextFont font = getDefaultBoldFont();
		String fontName = font.getName();
		return fontByName(fontName);
	}

	/**
	 * Maps a font name to another font; null for an unknown name.
	 */
	public static TextFont fontByName(String name) {
		// Regular names step up one size, capped at big; every bold name yields bold_medium.
		if ("regular_small".equals(name)) {
			return regularMedium();
		} else if ("regular_medium".equals(name)) {
			return regularBig();
		} else if ("regular_big".equals(name)) {
			return regularBig();
		} else if ("bold_small".equals(name)) {
			return boldMedium();
		} else if ("bold_medium".equals(name)) {
			return boldMedium();
		} else if ("bold_big".equals(name)) {
			return boldMedium();
		}
		return null;
	}

	/**
	 * Maps a font name to another font; null for an unknown name.
	 */
	public static TextFont boldFontByName(String name) {
		// Names step down one size, floored at small, and keep their weight: regular_big gives
		// regular_medium and bold_small gives bold_small.
		if ("regular_small".equals(name)) {
			return regularSmall();
		} else if ("regular_medium".equals(name)) {
			return regularSmall();
		} else if ("regular_big".equals(name)) {
			return regularMedium();
		} else if ("bold_small".equals(name)) {
			return boldSmall();
		} else if ("bold_medium".equals(name)) {
			return boldSmall();
		} else if ("bold_big".equals(name)) {
			return boldMedium();
		}
		return null;
	}

	private static TextFont regularFontForSize(byte sortOrder) {
		TextFont font;
		// Sort order 1 selects medium, 2 selects big, and any other value selects small;
		// boldFontForSize uses the same scheme.
		if (sortOrder == 1) {
			font = regularMedium();
		} else if (sortOrder == 2) {
			font = regularBig();
		} else {
			font = regularSmall();
		}
		return font;
	}

	private static TextFont boldFontForSize(byte sortOrder) {
		TextFont font;
		if (sortOrder == 1) {
			font = boldMedium();
		} else if (sortOrder == 2) {
			font = boldBig();
		} else {
			font = boldSmall();
		}
		return font;
	}

	static boolean useNativeFonts() {
		return useNativeFonts;
	}
}
