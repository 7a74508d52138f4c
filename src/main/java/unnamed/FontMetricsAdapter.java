/*
 * Adapts an LCDUI Font to the TextFont interface, so the rest of the program can measure and draw
 * text through one type. Null strings or arrays measure as zero width and draw nothing. Drawing
 * first sets this font on the shared GraphicsContext and then shifts the coordinates by that
 * context's offsets. The stored name is used only to look up related fonts through Fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class FontMetricsAdapter implements TextFont {
	private String name;
	private Font font;

    public FontMetricsAdapter(String fontName, Font lcduiFont) {
        name = fontName;
        font = lcduiFont;
    }

    public final int stringWidth(String text) {
        if (text == null)
            return 0;
        else
            return font.stringWidth(text);
    }

    /**
     * Measures the first length characters. Font.substringWidth throws if length runs past the end
     * of the text.
     */
    public final int substringWidth(String text, int length) {
        if (text == null)
            return 0;
        else
            return font.substringWidth(text, 0, length);
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final int charsWidth(char chars[], int length) {
        if (chars == null)
            return 0;
        else
            return font.charsWidth(chars, 0, length);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    public final void drawChar(GraphicsContext context, char ch, int x, int y) {
        // The context is shared by every font, so the font is set on each call before drawing.
        context.setFont(font);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner of the
        // character.
        context.graphics.drawChar(ch, x + context.offsetX, y + context.offsetY, 20);
    }

    public final void drawString(GraphicsContext context, String text, int x, int y, int anchor) {
        if (text == null)
            return;
        context.setFont(font);
        context.graphics.drawString(text, x + context.offsetX, y + context.offsetY, anchor);
    }

    /**
     * Longest prefix whose width stays within maxWidth. Example: 6-wide characters and maxWidth =
     * 20 give 3 characters. A null text throws.
     */
    public final String truncate(String text, int maxWidth) {
        short width = 0;
        int length = text.length();
        int j;
        // Character j is added to width before the comparison, so the empty loop stops at the
        // first character that would overflow. That character's index is also the number of
        // characters that fit.
        for (j = 0; j < length && (width += font.charWidth(text.charAt(j))) <= maxWidth; j++)
            ;
        if (j == length)
            return text;
        else
            return text.substring(0, j);
    }

    /**
     * Measures from the end. Example: 6-wide characters and maxWidth = 20 stop at the fourth
     * character from the end, and the returned tail starts at that character.
     */
    public final String wrap(String text, int maxWidth) {
        short width = 0;
        int j;
        // Mirrors truncate from the last character backwards, so j stops at the first character
        // from the end that overflows, or at -1 when the whole text fits.
        for (j = text.length() - 1; j >= 0 && (width += font.charWidth(text.charAt(j))) <= maxWidth; j--)
            ;
        if (j == -1)
            return text;
        else
            return text.substring(j, text.length());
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

    /**
     * True only when no LCDUI font was supplied.
     */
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
