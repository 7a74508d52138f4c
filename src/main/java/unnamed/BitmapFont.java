/*
 * Draws text with a bitmap font loaded from two resources: a text file whose first line gives the
 * pixel height and whose second line lists comma-separated per-character advances from character
 * 32 on, and a PNG holding the glyphs side by side in rows. glyphIndex maps each character to a
 * slot in the advance and glyph tables. The width and truncate methods sum advances over those
 * slots, and the draw methods blit each slot's ARGB pixels at the pen position, moving x by the
 * same advance.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BitmapFont implements TextRenderer {
    /**
     * One ARGB array per slot, advance × height pixels row by row; opaque black is ink, and every
     * other pixel becomes fully transparent white at load time.
     */
    private int[][] glyphs;
    private byte[] advances;
    private int height;
    private int lineSpacing;

    public BitmapFont(String fontName) {
        try {
            LineReader reader = new LineReader("/" + fontName + ".txt");
            height = lineSpacing = Integer.parseInt(reader.readLine());
            advances = readAdvances(reader.readLine());
            Image image = ThemeImages.loadImage("/" + fontName + ".png");
            glyphs = loadGlyphs(image, height, advances);
        } catch (Exception e) {
            // On a missing or malformed resource the stack trace is printed and fields keep
            // whatever was assigned before the failure.
            e.printStackTrace();
        }
    }

    public final int width(String text) {
        if (text == null) {
            return 0;
        }
        return width(text, 0, text.length());
    }

    public final int width(String text, int start, int length) {
        if (text == null) {
            return 0;
        }
        int total = 0;
        int end = start + length;
        int i = start;
        while (i < end) {
            total += advances[glyphIndex(text.charAt(i))];
            i++;
        }
        return total;
    }

    public final int width(char[] chars, int length) {
        if (chars == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < length; i++) {
            total += advances[glyphIndex(chars[i])];
        }
        return total;
    }

    public final int width(char c) {
        return advances[glyphIndex(c)];
    }

    public final int getHeight() {
        return height;
    }

    public final int getBaseline() {
        return lineSpacing;
    }

    public final void drawString(OffsetGraphics gfx, String text, int x, int y) {
        if (text == null) {
            return;
        }
        int textColor = gfx.graphics.getColor();
        // A current colour of 0 is black, which is already the ink colour of the stored glyphs, so
        // they are drawn as loaded; any other colour needs a recoloured copy per character.
        boolean useTextColor = textColor != 0;
        int length = text.length();
        if (useTextColor) {
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                drawChar(gfx, ch, x, y, textColor);
                x += advances[glyphIndex(ch)];
            }
        } else {
            for (int i = 0; i < length; i++) {
                int idx = glyphIndex(text.charAt(i));
                byte adv = advances[idx];
                gfx.drawPixels(glyphs[idx], adv, x, y, adv, height);
                x += adv;
            }
        }
    }

    public final void drawChar(OffsetGraphics gfx, char ch, int x, int y) {
        int textColor = gfx.graphics.getColor();
        if (textColor != 0) {
            drawChar(gfx, ch, x, y, textColor);
        } else {
            int idx = glyphIndex(ch);
            gfx.drawPixels(glyphs[idx], advances[idx], x, y, advances[idx], height);
        }
    }

    /**
     * Returns the longest prefix whose summed advance stays within maxWidth, or text itself when
     * all of it fits: with advances of 5 and maxWidth 12, the sums 5 and 10 fit and 15 does not,
     * so two characters are kept.
     */
    public final String truncate(String text, int maxWidth) {
        short accumulated = 0;
        int i = 0;
        int length = text.length();
        while (i < length) {
            char ch = text.charAt(i);
            accumulated += advances[glyphIndex(ch)];
            if (accumulated > maxWidth) {
                break;
            }
            i++;
        }
        return i == length ? text : text.substring(0, i);
    }

    /**
     * The buffer starts at 0, so only ink pixels receive the colour, forced to full alpha, and all
     * others stay transparent.
     */
    private void drawChar(OffsetGraphics gfx, char ch, int x, int y, int color) {
        int idx = glyphIndex(ch);
        int[] src = glyphs[idx];
        int[] dst = new int[src.length];
        int newColor = 0xFF000000 | color;
        for (int i = 0; i < dst.length; i++) {
            if (src[i] == -16777216) {
                dst[i] = newColor;
            }
        }
        gfx.drawPixels(dst, advances[idx], x, y, advances[idx], height);
    }

    private static int[][] loadGlyphs(Image image, int height, byte[] advances) {
        if (image == null) {
            return null;
        }
        // readAdvances always allocates 529 slots, and slots past the listed advances have advance
        // 0 and end up with empty arrays.
        int glyphCount = advances.length;
        int[][] result = new int[glyphCount][];
        result[0] = new int[advances[0] * height];
        int imageWidth = image.getWidth();
        short gx = 0;
        short gy = 0;
        // Control characters 0 to 31 get no pixels, which also replaces the slot 0 array allocated
        // above.
        for (int i = 0; i < 32; i++) {
            result[i] = new int[0];
        }
        // The space glyph is a blank transparent buffer that is not read from the image, so the
        // image starts with character 33.
        result[32] = new int[advances[32] * height];
        for (int i = 33; i < glyphCount; i++) {
            byte glyphWidth = advances[i];
            // A glyph that would pass the image's right edge is read from the start of the next
            // row, one font height lower.
            if (gx + glyphWidth > imageWidth) {
                gy += height;
                gx = 0;
            }
            result[i] = new int[glyphWidth * height];
            image.getRGB(result[i], 0, glyphWidth, gx, gy, glyphWidth, height);
            for (int p = 0; p < result[i].length; p++) {
                if (result[i][p] != -16777216) {
                    result[i][p] = 16777215;
                }
            }
            gx += advances[i];
        }
        return result;
    }

    private static byte[] readAdvances(String data) {
        Tokenizer tokenizer = new Tokenizer(data, ',');
        // Tokens fill slots from 32 on in order; the first 32 slots and any after the last token
        // stay 0.
        byte[] result = new byte[529];
        for (int i = 0; i < 32; i++) {
            result[i] = 0;
        }
        int idx = 32;
        while (tokenizer.hasMoreTokens()) {
            result[idx++] = (byte) Integer.parseInt(tokenizer.nextToken());
        }
        return result;
    }

    // Maps a character to its glyph slot; unknown characters fall back to the space glyph.
    private static final int glyphIndex(char ch) {
        // Two specific code points go to slots 127 and 128, and other characters above 128 shift
        // down by 32, so 200 lands in slot 168; 600 shifts to 568, past the table size of 529.
        int idx = ch;
        if (ch == 8629) {
            idx = 127;
        } else if (ch == 8364) {
            idx = 128;
        } else if (ch > 128) {
            idx = ch - 32;
        }
        if (idx >= 529) {
            idx = 32;
        }
        return idx;
    }
}
