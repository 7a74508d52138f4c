/*
 * Keeps the screen size in shared static fields and builds images by working on ARGB pixel arrays
 * for an LCDUI full-screen canvas. init must run first: it measures the screen and makes the
 * default background, and the size, row and background helpers read the fields it sets. The image
 * helpers read pixels with getRGB, transform the int arrays and rebuild images with
 * createRGBImage, wrapped as ImageDrawable. stretchPanel scales each slice through copyRegion and
 * scaleDrawable. drawTitleRow lays out and draws a bubble from scaled theme pieces and a mirrored
 * or flipped pointer.
 */
package unnamed;

import com.quasalio.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ScreenUtil {
    /**
     * Set by init. rotateIfMatches swaps this field with screenHeight.
     */
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Overlay made by init at the size measured there.
     */
    private static Image defaultBackground;
    /**
     * Created lazily by getBackground at the size current on its first matching call, and never
     * rebuilt afterwards.
     */
    private static Image fullBackground;
    /**
     * Read once from the configuration. isMatchingScreen treats -1 as unset.
     */
    private static final short configWidth = (short) Midlet.getConfigurationPropertyInt("swl");
    private static final short configHeight = (short) Midlet.getConfigurationPropertyInt("shl");

    
    public static void init(Display display) {
        BlankCanvas canvas = new BlankCanvas();
        Displayable displayable = canvas;
        ((Canvas) canvas).setFullScreenMode(true);
        display.setCurrent(displayable);
        screenWidth = (short) displayable.getWidth();
        screenHeight = (short) displayable.getHeight();
        defaultBackground = createBlankImage(screenWidth, screenHeight);
    }

    
    // semi-transparent black overlay
    private static Image createBlankImage(short width, short height) {
        int[] pixels = new int[width * height];
        int length = pixels.length;

        for (int i = 0; i < length; ++i)
            pixels[i] = 1610612736;

        // Passing true keeps the alpha channel, so the overlay stays see-through.
        return Image.createRGBImage(pixels, width, height, true);
    }


    /**
     * Counts the regular-font rows that fit in half the screen height less 4 px, capped at max.
     * For example, height 320 and font height 16 give (160 - 4) / 16 = 9 rows, and a max of 5
     * returns 5.
     */
    public static int maxRows(int max) {
        int rows;
        if ((rows = ((screenHeight >> 1) - 4) / FontRegistry.getRegularFont().getFontHeight()) > max)
            return max;
        else
            return rows;
    }

    public static boolean isTall() {
        if (screenHeight > 220)
            return true;
        else
            return false;
    }

    public static boolean isWideScreen() {
        if (screenWidth > 200)
            return true;
        else
            return false;
    }


    /**
     * If getGameAction throws, for example on a key code the device rejects, the raw key code is
     * returned instead of a game action.
     */
    public static int getGameActionSafe(Canvas canvas, int keyCode) {
        int gameAction;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Throwable e) {
            gameAction = keyCode;
        }
        return gameAction;
    }


    /**
     * The two black copies are offset by (-1,-1) and (+1,0) and are drawn first, so the white text
     * drawn last sits on top of them.
     */
    public static void drawShadowedText(OffsetGraphics g, short x, short y, String text, TextRenderer font) {
        g.setColor(0);
        font.draw(g, text, x - 1, y - 1);
        font.draw(g, text, x + 1, y);
        g.setColor(16777215);
        font.draw(g, text, x, y);
    }


    public static void fillBand(OffsetGraphics g, int color, short y, short height) {
        g.setColor(color);
        g.fillRect(0, y, screenWidth, height);
    }

    // nearest-neighbour scaling
    public static Drawable scaleDrawable(Drawable source, int width, int height) {
        // Reads the source pixels, then picks one source pixel per destination pixel using integer
        // steps plus remainder accumulators. Neither the source nor the result is combined from
        // several pixels.
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        int[] src = new int[srcWidth * srcHeight];
        source.getImage().getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] dst = new int[width * height];
        // A full row of columns advances srcIndex by width*colStep + colRemainder = srcWidth,
        // which lands it at the next source row. rowStep then skips the remaining rows of the
        // vertical step. When downscaling 4x4 to 2x2, colStep is 2 and rowStep is 4, so the
        // samples are src[0], src[2], src[8] and src[10].
        int rowStep = srcHeight / height * srcWidth - srcWidth;
        int rowRemainder = srcHeight % height;
        int colStep = srcWidth / width;
        int colRemainder = srcWidth % width;
        int dstIndex = 0;
        int srcIndex = 0;
        int rowAcc = 0;
        int row = height;

        while (row > 0) {
            int colAcc = 0;
            int col = width;

            while (col > 0) {
                dst[dstIndex++] = src[srcIndex];
                srcIndex += colStep;
                // Carries the fractional column step. Upscaling 2 columns to 4 gives colStep 0 and
                // colRemainder 2, so the picks are columns 0, 0, 1, 1.
                if ((colAcc += colRemainder) >= width) {
                    colAcc -= width;
                    ++srcIndex;
                }

                --col;
            }

            srcIndex += rowStep;
            if ((rowAcc += rowRemainder) >= height) {
                rowAcc -= height;
                srcIndex += srcWidth;
            }

            --row;
        }

        return new ImageDrawable(Image.createRGBImage(dst, width, height, true));
    }

    // stretches the middle part while keeping the left and right borders
    public static Drawable stretchPanel(Drawable source, int innerWidth, int border, int outHeight) {
        // Cuts the source into a left strip border pixels wide, the middle, and a right strip. The
        // strips keep their width and the middle is scaled to innerWidth, with all three scaled to
        // outHeight. A source 30 wide with border 5 has a middle of 20. With innerWidth 100, the
        // output is 110 wide.
        Image image;

        int width = (image = source.getImage()).getWidth();
        int height = image.getHeight();
        int outWidth = innerWidth + (border << 1);
        int[] src = new int[width * height];
        image.getRGB(src, 0, width, 0, 0, width, height);
        int middleSrcWidth = width - (border << 1);
        int[] dst = new int[outWidth * outHeight];
        copyRegion(src, width, 0, border, height, dst, outWidth, 0, border, outHeight);
        copyRegion(src, width, border, middleSrcWidth, height, dst, outWidth, border, innerWidth, outHeight);
        copyRegion(src, width, middleSrcWidth + border, border, height, dst, outWidth, innerWidth + border, border, outHeight);
        return new ImageDrawable(Image.createRGBImage(dst, outWidth, outHeight, true));
    }

    /**
     * Copies a full-height strip of columns starting at srcX, scales it to dstRegionWidth x
     * dstHeight, and writes it into dst at column dstX starting at row 0. Callers must keep both
     * regions inside their arrays.
     */
    private static void copyRegion(int[] src, int srcWidth, int srcX, int regionWidth, int regionHeight, int[] dst, int dstWidth, int dstX, int dstRegionWidth, int dstHeight) {
        int[] region = new int[regionWidth * regionHeight];
        int col = 0;

        int row;
        while (col < regionWidth) {
            row = 0;

            while (row < regionHeight) {
                region[row * regionWidth + col] = src[row * srcWidth + col + srcX];
                ++row;
            }

            ++col;
        }

        Image image = Image.createRGBImage(region, regionWidth, regionHeight, true);
        Drawable scaled = scaleDrawable(new ImageDrawable(image), dstRegionWidth, dstHeight);
        int[] scaledPixels = new int[dstRegionWidth * dstHeight];
        scaled.getImage().getRGB(scaledPixels, 0, dstRegionWidth, 0, 0, dstRegionWidth, dstHeight);

        for (col = 0; col < dstRegionWidth; ++col)
            for (row = 0; row < dstHeight; ++row)
                dst[row * dstWidth + col + dstX] = scaledPixels[row * dstRegionWidth + col];

    }


    /**
     * Clamps a channel sum to the 0..255 range.
     */
    private static int clampAdd(int a, int b) {
        int sum;
        if ((sum = a + b) > 255)
            sum = 255;
        else if (sum < 0)
            sum = 0;

        return sum;
    }


    /**
     * Clamps a channel difference to the 0..255 range.
     */
    private static int clampSub(int a, int b) {
        int diff;
        if ((diff = a - b) > 255)
            diff = 255;
        else if (diff < 0)
            diff = 0;

        return diff;
    }

    /**
     * Returns null for a null drawable. Otherwise it returns a new image with tinted pixels.
     */
    public static Drawable tintImage(Drawable drawable, int addColor, int subColor) {
        if (drawable == null)
            return null;
        else {
            Image image;
            int width = (image = drawable.getImage()).getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);

            for (int y = 0; y < height; ++y) {
                boolean mark = false;

                for (int x = 0; x < width; ++x) {
                    int index = x + y * width;
                    // Once a pixel in a row is tinted, the following pixels in the left half are
                    // tinted too, even when not fully opaque. From x = width/2 on, only fully
                    // opaque pixels are tinted.
                    mark = mark && x < width / 2;
                    int original;
                    int result;
                    // opaque pixels: subtract subColor, then add addColor per channel; white pixels become addColor
                    if (pixels[index] != -1 && (mark || (pixels[index] & -16777216) == -16777216)) {
                        mark = true;
                        // Alpha is kept and each colour channel becomes clamp(clamp(c - sub) +
                        // add). For example, red 128 with sub red 16 and add red 32 gives 144.
                        // Opaque white (-1) skips this branch and is replaced by addColor as a
                        // whole.
                        pixels[index] = (result = (original = pixels[index]) & -16777216 | clampSub((16711680 & original) >> 16, (16711680 & subColor) >> 16) << 16 | clampSub((65280 & original) >> 8, (65280 & subColor) >> 8) << 8 | clampSub(255 & original, 255 & subColor)) & -16777216 | clampAdd((16711680 & result) >> 16, (16711680 & addColor) >> 16) << 16 | clampAdd((65280 & result) >> 8, (65280 & addColor) >> 8) << 8 | clampAdd(255 & result, 255 & addColor);
                    } else if (pixels[index] == -1)
                        pixels[index] = addColor;
                }
            }

            return new ImageDrawable(Image.createRGBImage(pixels, width, height, true));
        }
    }


    /**
     * If the current size equals the given width by height, the two dimensions are swapped and
     * true is returned. From 240x320, rotateIfMatches(320, 240) gives 320x240, and repeating that
     * call returns false.
     */
    public static boolean rotateIfMatches(int height, int width) {
        if (screenWidth == -1)
            return false;
        else {
            boolean changed = false;

            if (screenWidth == width && screenHeight == height) {
                screenWidth = (short) height;
                screenHeight = (short) width;
                changed = true;
            }

            return changed;
        }
    }


    /**
     * With no configured size, this only checks for landscape (width strictly greater than
     * height). Otherwise width and height must equal the configured pair exactly.
     */
    public static boolean isMatchingScreen() {
        if (configWidth == -1) {
            if (screenWidth > screenHeight)
                return true;
            else
                return false;
        } else if (screenWidth == configWidth && screenHeight == configHeight)
            return true;
        else
            return false;
    }


    /**
     * Screens that match get a lazily built overlay. Others get the one built at init size.
     */
    public static Image getBackground() {
        if (isMatchingScreen()) {
            if (fullBackground == null)
                fullBackground = createBlankImage(screenWidth, screenHeight);

            return fullBackground;
        } else
            return defaultBackground;
    }


    // draws a speech-bubble panel pointing at (width, y); returns the inner area {x, y, width, height}
    public static short[] drawTitleRow(OffsetGraphics g, short width, short y, short iconWidth, short rowHeight, short maxRight, short panelHeight) {
        // The top and bottom edge pieces are scaled to iconWidth wide, and the side pieces are
        // scaled to rowHeight tall. A null g only computes the returned rectangle without drawing.
        ThemeImages theme = ThemeImages.current();
        Drawable topScaled = scaleDrawable(theme.tabEighth, iconWidth, theme.tabEighth.getHeight());
        Drawable bottomScaled = scaleDrawable(theme.tabSecond, iconWidth, theme.tabSecond.getHeight());
        Drawable leftScaled = scaleDrawable(theme.tabFourth, theme.tabFourth.getWidth(), rowHeight);
        Drawable rightScaled = scaleDrawable(theme.tabFifth, theme.tabFifth.getWidth(), rowHeight);
        short startX = 0;

        // The panel is centred under the pointer x. With x 100, pointer width 10, iconWidth 60 and
        // side width 4, startX is 100 - 5 - 30 - 4 = 61.
        if (width - ((theme.tabSixth.getWidth() >> 1) + (iconWidth >> 1) + leftScaled.getWidth()) > 0)
            startX = (short) (width - (theme.tabSixth.getWidth() >> 1) - (iconWidth >> 1) - leftScaled.getWidth());

        if (startX <= 0)
            startX = 1;
        else if (startX + iconWidth + leftScaled.getWidth() + rightScaled.getWidth() >= maxRight)
            startX = (short) (maxRight - iconWidth - leftScaled.getWidth() - rightScaled.getWidth() - 1);

        short startY;
        int upward;
        // A pointer in the lower half puts the panel above y. Otherwise the panel goes below y,
        // upward is 1 and the pointer image is flipped vertically.
        if (y > panelHeight >> 1) {
            startY = (short) (y - rowHeight - theme.tabSixth.getHeight() - topScaled.getHeight());
            upward = 0;
        } else {
            startY = (short) (y + theme.tabSixth.getHeight() - topScaled.getHeight() - 1);
            upward = 1;
        }

        if (g != null) {
            theme.tabSeventh.draw(g, startX, startY);
            topScaled.draw(g, startX + theme.tabSeventh.getWidth(), startY);
            theme.tabNinth.draw(g, startX + iconWidth + theme.tabSeventh.getWidth(), startY);
            leftScaled.draw(g, startX, startY + theme.tabSeventh.getHeight());
            rightScaled.draw(g, startX + 2 + iconWidth + theme.tabSeventh.getWidth(), startY + theme.tabSeventh.getHeight());
            theme.tabFirst.draw(g, startX, startY + theme.tabSeventh.getHeight() + rowHeight);
            bottomScaled.draw(g, startX + theme.tabSeventh.getWidth(), startY + theme.tabSeventh.getHeight() + rowHeight);
            theme.tabThird.draw(g, startX + iconWidth + theme.tabSeventh.getWidth(), startY + theme.tabSeventh.getHeight() + rowHeight);
            Image image = theme.tabSixth.getImage();
            // Shift binds looser than +, so this compares against (startX + iconWidth) >> 1. Left
            // of that, the pointer is drawn unmirrored at x. Otherwise it moves left by its own
            // width, no further than the left side's inner edge, and is mirrored.
            if (width < startX + iconWidth >> 1) {
                if (upward != 0)
                    image = flipVertical(image);
            } else {
                if ((width -= image.getWidth()) < startX + leftScaled.getWidth())
                    width = (short) (startX + leftScaled.getWidth());
                // mirror the pointer horizontally
                Image source=image;
                int imageWidth = image.getWidth();
                int imageHeight = source.getHeight();
                int[] pixels = new int[imageWidth * imageHeight];
                source.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                int[] flipped = new int[pixels.length];
                int srcX = imageWidth - 1;

                int dstX;
                // Walks the source columns from right to left and writes each one down the rows
                // into the mirrored column imageWidth - 1 - srcX.
                while (srcX >= 0) {
                    int srcIndex = srcX;
                    dstX = imageWidth - (srcX + 1);
                    for (int row = 0; row < imageHeight; ++row) {
                        flipped[dstX] = pixels[srcIndex];
                        srcIndex += imageWidth;
                        dstX += imageWidth;
                    }
                    --srcX;
                }
                image= Image.createRGBImage(flipped, imageWidth, imageHeight, true);
                if (upward != 0)
                    image = flipVertical(image);
            }

            // The flipped pointer hangs from y. The unflipped one ends at y.
            if (upward != 0)
                g.drawImage(image, width, y);
            else
                g.drawImage(image, width, y - image.getHeight());

        }

        // The inner rectangle starts inside the left side and top corner. Its width is the top
        // row's total width minus both sides, and its height is rowHeight.
        return new short[]{(short) (startX + theme.tabFourth.getWidth()), (short) (startY + theme.tabSeventh.getHeight()), (short) (iconWidth + (theme.tabSeventh.getWidth() + theme.tabNinth.getWidth()) - (theme.tabFourth.getWidth() + theme.tabFifth.getWidth())), rowHeight};
    }


    /**
     * Copies rows bottom-up into a new array, giving an upside-down copy with alpha kept.
     */
    private static Image flipVertical(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] flipped = new int[pixels.length];
        int index = 0;

        for (int i = height - 1; i >= 0; --i)
            for (int j = 0; j < width; ++j)
                flipped[index++] = pixels[j + i * width];

        return Image.createRGBImage(flipped, width, height, true);
    }
}
