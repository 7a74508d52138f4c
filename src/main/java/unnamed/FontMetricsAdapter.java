package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Adapts an LCDUI Font to TextFont. Null strings or arrays measure 0 wide and draw nothing.
 */
final class FontMetricsAdapter implements TextFont {
	private String name;
	private Font font;

    public FontMetricsAdapter(String s, Font font1) {
        name = s;
        font = font1;
    }

    public final int stringWidth(String s) {
        if (s == null)
            return 0;
        else
            return font.stringWidth(s);
    }

    public final int substringWidth(String s, int i) {
        if (s == null)
            return 0;
        else
            return font.substringWidth(s, 0, i);
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final int charsWidth(char ac[], int i) {
        if (ac == null)
            return 0;
        else
            return font.charsWidth(ac, 0, i);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    public final void drawChar(GraphicsContext screencontext, char c, int i, int j) {
        screencontext.setFont(font);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The point is shifted by the context offset.
        screencontext.graphics.drawChar(c, i + screencontext.offsetX, j + screencontext.offsetY, 20);
    }

    public final void drawString(GraphicsContext screencontext, String s, int i, int j, int k) {
        if (s == null)
            return;
        screencontext.setFont(font);
        screencontext.graphics.drawString(s, i + screencontext.offsetX, j + screencontext.offsetY, k);
    }

    /**
     * Longest prefix whose width stays within i. Example: 6-wide characters and i = 20 give 3
     * characters. A null s throws.
     */
    public final String truncate(String s, int i) {
        short width = 0;
        int k = s.length();
        int j;
        for (j = 0; j < k && (width += font.charWidth(s.charAt(j))) <= i; j++)
            ;
        if (j == k)
            return s;
        else
            return s.substring(0, j);
    }

    /**
     * Measures from the end. Example: 6-wide characters and i = 20 stop at the fourth character
     * from the end, and the returned tail starts at that character.
     */
    public final String wrap(String s, int i) {
        short width = 0;
        int j;
        for (j = s.length() - 1; j >= 0 && (width += font.charWidth(s.charAt(j))) <= i; j--)
            ;
        if (j == -1)
            return s;
        else
            return s.substring(j, s.length());
    }

    /**
     * Returns the baseline position; getLineHeight() gives the full height.
     */
    public final int getBaseline() {
        return font.getBaselinePosition();
    }

    public final TextFont getNextSize() {
        return Fonts.fontByName(name);
    }

    public final TextFont getPlainVariant() {
        return Fonts.boldFontByName(name);
    }

    public final String getName() {
        return name;
    }

    public final boolean isEmpty() {
        if (font == null)
            return true;
        else
            return false;
    }

    public final boolean isUnderlined() {
        return true;
    }
}
