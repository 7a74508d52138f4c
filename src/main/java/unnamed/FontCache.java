/*
 * Builds TextFont objects by name and keeps up to four of them. The most recently returned font is
 * always in slot 0. A lookup scans the slots by name. On a hit, the found font swaps places with
 * slot 0. On a miss, the font is built either from a native MIDP font or from an ImageFont, pushed
 * in at the front, and the last slot's font is dropped.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class FontCache {
    /**
     * Four slots. A null entry is an empty slot.
     */
    private TextFont[] cache = new TextFont[4];

    public FontCache() {
    }

    public final TextFont getFont(String fontName) {
        int i = 0;
        TextFont result = null;
        // On a hit, continue skips i++, so i keeps the position of the hit, and the result == null
        // test ends the loop.
        while (i < cache.length && result == null) {
            if (cache[i] != null && fontName.equals(cache[i].getName())) {
                result = cache[i];
                continue;
            }
            i++;
        }
        if (result == null) {
            TextFont newFont = null;
            if (Fonts.useNativeFonts()) {
                Font midpFont = null;
                // These are MIDP Font constants: face 0 is system, style 0 is plain and 1 is bold,
                // and size 8 is small, 0 is medium and 16 is large.
                if ("regular_small".equals(fontName)) {
                    midpFont = Font.getFont(0, 0, 8);
                } else if ("bold_small".equals(fontName)) {
                    midpFont = Font.getFont(0, 1, 8);
                } else if ("regular_medium".equals(fontName)) {
                    midpFont = Font.getFont(0, 0, 0);
                } else if ("bold_medium".equals(fontName)) {
                    midpFont = Font.getFont(0, 1, 0);
                } else if ("regular_big".equals(fontName)) {
                    midpFont = Font.getFont(0, 0, 16);
                } else if ("bold_big".equals(fontName)) {
                    midpFont = Font.getFont(0, 1, 16);
                }
                if (midpFont != null) {
                    newFont = new FontMetricsAdapter(fontName, midpFont);
                }
            } else if ("bold_big".equals(fontName)) {
                ImageFont metrics;
                if ((metrics = new ImageFont("bold_big")).isEmpty()) {
                    newFont = new FontMetricsAdapter("bold_big", Font.getFont(0, 1, 16));
                } else {
                    newFont = metrics;
                }
            } else {
                newFont = new ImageFont(fontName);
            }

            // Each entry shifts one slot to the right, the one in slot 3 is dropped, and the new
            // font goes into slot 0. In native mode, a name not listed above leaves newFont null,
            // and that null is what gets stored and returned.
            for (int slot = cache.length - 1; slot > 0; slot--) {
                cache[slot] = cache[slot - 1];
            }
            cache[0] = newFont;
            result = cache[0];
        } else {
            // This is a swap, not a move to the front. For example, a hit at slot 2 in [A,B,C,D]
            // gives [C,B,A,D].
            TextFont fontInstance = cache[0];
            cache[0] = cache[i];
            cache[i] = fontInstance;
        }

        return result;
    }
}
