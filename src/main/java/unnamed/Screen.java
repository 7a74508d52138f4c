/*
 * Holds the screen size in statics and provides drawing and image helpers built on the MIDP Canvas
 * and Image APIs. init must run first: it measures a full-screen blank canvas and builds the
 * semi-transparent default background, and the other methods read width and height. The image
 * helpers read ARGB pixel arrays with getRGB and rebuild them with createRGBImage. scaleSprite
 * resizes by nearest-neighbour sampling, expand stretches the middle of an image while copyRegion
 * scales each part, and recolorImage shifts colour channels. drawToolbar places an icon grid
 * around a point, draws it when given a context, and returns four geometry values.
 */
package unnamed;

import com.quasalio.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class Screen {
    public static short width;
    public static short height;
    private static Image fullBackground;
    private static Image defaultBackground;
    /**
     * These come from the midlet's configuration properties. A splitWidth of -1 makes isLandscape
     * compare width with height instead.
     */
    private static final short splitWidth = (short) Midlet.getConfigurationPropertyInt("swl");
    private static final short splitHeight = (short) Midlet.getConfigurationPropertyInt("shl");

    public static void init(Display display) {
        final Canvas canvas = new BlankCanvas();
        // Full-screen mode is set before measuring, so the size covers the whole display.
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);

        width = (short) canvas.getWidth();
        height = (short) canvas.getHeight();
        defaultBackground = createBlankImage(width, height);
    }

    private static Image createBlankImage(short width, short height) {
        final int[] pixels = new int[width * height];
        for (int i = 0, len = pixels.length; i < len; ++i) {
            // Black at alpha 0x60; the true flag passed to createRGBImage keeps that alpha.
            pixels[i] = 0x60000000; // Semi-transparent
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static int limitToRows(final int rows) {
        // Clamp to the rows that fit into half of the screen
        final int maxRows = ((height >> 1) - 4) / Fonts.getFontForSize().getLineHeight();
        return maxRows > rows ? rows : maxRows;
    }

    public static boolean isTall() {
        return height > 220;
    }

    public static boolean isWideScreen() {
        return width > 200;
    }

    public static int getGameActionSafe(final Canvas canvas, final int keyCode) {
        // Starts as the raw key code, so that code is returned when getGameAction throws, for
        // example for a key code the canvas does not map.
        int gameAction = keyCode;

        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Throwable t) {
            // Fall back to the raw key code
        }

        return gameAction;
    }

    public static void drawShadowedText(final GraphicsContext g, final short x, final short y, final String text, final TextFont font) {
        g.setColor(0x000000); // Black
        // Two black copies, offset up-left and right, form the shadow before the white text is
        // drawn over them.
        font.drawString(g, text, x - 1, y - 1, 20);
        font.drawString(g, text, x + 1, y, 20);

        g.setColor(0xFFFFFF); // White
        font.drawString(g, text, x, y, 20);
    }

    public static void fillBackground(final GraphicsContext g, final int color, final short y, final short height) {
        g.setColor(color);
        g.fillRect(0, y, width, height);
    }

    public static Sprite scaleSprite(final Sprite src, final int newWidth, final int newHeight) {
        if (src == null) return null;
        final int currentWidth = src.getWidth();
        final int currentHeight = src.getHeight2();

        final int[] pixels = new int[currentWidth * currentHeight];
        src.getImage().getRGB(pixels, 0, currentWidth, 0, 0, currentWidth, currentHeight);

        final int[] newPixels = new int[newWidth * newHeight];

        // Steps through the source by the integer ratio and carries the remainder,
        // Bresenham-style. Example: 10 source columns scaled to 4 give a step of 2 and a remainder
        // of 2. errX goes 2, 4 (reset with one extra step), 2, 4, so columns 0, 2, 5 and 7 are
        // sampled.
        final int intAcX, intAcY;
        intAcX = currentWidth / newWidth;
        intAcY = currentHeight / newHeight;
        final int intErrX, intErrY;
        intErrX = currentWidth % newWidth;
        intErrY = currentHeight % newHeight;
        int errY = 0;
        int currentIndex = 0, newIndex = 0;
        for (int y = newHeight; y > 0; --y) {
            int errX = 0;
            for (int x = newWidth; x > 0; --x) {
                newPixels[newIndex++] = pixels[currentIndex];
                currentIndex += intAcX; //Add the integer part in this direction X
                errX += intErrX; //Add the error in this direction X
                if (errX >= newWidth) { //if error is bigger or equal to convert pixels
                    errX -= newWidth;
                    currentIndex++;//retard an additional position the origin vector X
                }
            }
            // Across a row, the column pass advances exactly one source row: newWidth times the
            // quotient plus one extra step per unit of remainder. This line then adds the
            // remaining intAcY - 1 rows, or steps back one row when intAcY is 0.
            currentIndex += currentWidth * intAcY - currentWidth; //skip the whole source rows in Y
            errY += intErrY; //add error Y
            if (errY >= newHeight) { //If this error is greater than scaled window, then
                errY -= newHeight;
                currentIndex += currentWidth; //retard an additional position in the origin vector Y
            }
        }

        return new ImageWrapper(Image.createRGBImage(newPixels, newWidth, newHeight, true));
    }

    public static Sprite expand(final Sprite src, final int toLength, final int splitX, final int newHeight) {
        final Image img = src.getImage();
        final int imgWidth = img.getWidth();
        final int imgHeight = img.getHeight();

        // Break down the source image into logical partitions
        final int newWidth = toLength + (splitX << 1); // Final extent to lengthen along X
        final int[] rgb = new int[imgWidth * imgHeight];
        img.getRGB(rgb, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        final int partition1Width = splitX; // Left
        final int partition2Width = imgWidth - (splitX << 1); // Middle
        final int partition3Width = splitX; // Right

        final int partition3StartX = partition2Width + splitX;

        final int[] newRGB = new int[newWidth * newHeight];
        // All three parts are scaled to newHeight; the two ends keep their width.
        copyRegion(rgb, imgWidth, 0, partition1Width, imgHeight, newRGB, newWidth, 0, splitX, newHeight);
        copyRegion(rgb, imgWidth, splitX, partition2Width, imgHeight, newRGB, newWidth, splitX, toLength, newHeight);
        // The right part starts after the left end and the stretched middle.
        copyRegion(rgb, imgWidth, partition3StartX, partition3Width, imgHeight, newRGB, newWidth, toLength + splitX, splitX, newHeight);

        return new ImageWrapper(Image.createRGBImage(newRGB, newWidth, newHeight, true));
    }

    private static void copyRegion(final int[] fullRegionRgb,
                                   final int srcWidth, final int xOffset, final int regionWidth, final int regionHeight,
                                   final int[] fullTargetRgb,
                                   final int destWidth, final int destXOffset, final int newRegionWidth, final int newRegionHeight) {
        // Copies the region into its own array so it can be scaled as a separate image.
        int[] rgb = new int[regionWidth * regionHeight];

        for (int x = 0; x < regionWidth; ++x) {
            for (int y = 0; y < regionHeight; ++y) {
                rgb[x + y * regionWidth] = fullRegionRgb[x + xOffset + y * srcWidth];
            }
        }

        final Image region = Image.createRGBImage(rgb, regionWidth, regionHeight, true);
        Sprite imageWrapper = new ImageWrapper(region);
        Sprite resized = Screen.scaleSprite(imageWrapper, newRegionWidth, newRegionHeight);
        int[] regionRgb = new int[newRegionWidth * newRegionHeight];
        resized.getImage().getRGB(regionRgb, 0, newRegionWidth, 0, 0, newRegionWidth, newRegionHeight);

        // Copy into appropriate position
        for (int x = 0; x < newRegionWidth; ++x) {
            for (int y = 0; y < newRegionHeight; ++y) {
                // Writes the scaled region into the target at destXOffset, stepping rows by
                // destWidth. The target must be at least newRegionHeight rows tall.
                fullTargetRgb[x + destXOffset + y * destWidth] = regionRgb[x + y * newRegionWidth];
            }
        }
    }

    public static Sprite recolorImage(final Sprite src, final int newColor, final int secondaryColor) {
        if (src == null) return null;
        final Image img = (src).getImage();
        final int width = img.getWidth();
        final int height = img.getHeight();

        final int[] rawPixels = new int[width * height];

        img.getRGB(rawPixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; ++y) {
            boolean changed = false;
            for (int x = 0; x < width; ++x) {
                final int index = x + y * width;
                // Once a pixel in a row has been recoloured, later non-white pixels in the left
                // half of that row are recoloured as well, even when partly transparent. From the
                // middle of the row on, only fully opaque pixels qualify.
                changed = changed && x < (width / 2);
                if ((rawPixels[index] != 0xFFFFFFFF &&
                        (changed || (rawPixels[index] & 0xFF000000) == 0xFF000000))) {
                    // Works per channel. Example: red 0x80 with secondary 0x20 and new 0x40 gives
                    // 0x80 - 0x20 = 0x60, then + 0x40 = 0xA0. Each result is clamped to 0..255,
                    // and alpha is kept.
                    changed = true;

                    // Subtract the secondary color
                    rawPixels[index] = rawPixels[index] & 0xFF000000 |
                            (subClamped((rawPixels[index] & 0x00FF0000) >> 16, (secondaryColor & 0x00FF0000) >> 16) << 16) |
                            (subClamped((rawPixels[index] & 0x0000FF00) >> 8, (secondaryColor & 0x0000FF00) >> 8) << 8) |
                            (subClamped(rawPixels[index] & 0x000000FF, secondaryColor & 0x000000FF));

                    // 0XAARRGGBB
                    rawPixels[index] = (rawPixels[index] & 0xFF000000) |
                            (addClamped((rawPixels[index] & 0x00FF0000) >> 16, (newColor & 0x00FF0000) >> 16) << 16) |
                            (addClamped((rawPixels[index] & 0x0000FF00) >> 8, (newColor & 0x0000FF00) >> 8) << 8) |
                            (addClamped(rawPixels[index] & 0x000000FF, newColor & 0x000000FF));
                } else if (rawPixels[index] == 0xFFFFFFFF) {
                    // Opaque white becomes newColor exactly as given, including its alpha byte.
                    rawPixels[index] = newColor;
                }
            }
        }

        return new ImageWrapper(Image.createRGBImage(rawPixels, width, height, true));
    }

    /**
     * The stored size takes the new width and height only when it holds them turned. A stored
     * width of -1 returns false without changing anything.
     */
    public static boolean swapDimensions(final int width, final int height) {
        if (Screen.width == -1) return false;

        boolean success = false;
        if (Screen.width == height && Screen.height == width) {
            Screen.width = (short) width;
            Screen.height = (short) height;
            success = true;
        }

        return success;
    }

    public static boolean isLandscape() {
        // With no configured split size, any screen wider than it is tall counts as landscape.
        // With one, only that exact size counts.
        if (splitWidth == -1) {
            if (width > height) return true;
        } else {
            if (width == splitWidth && height == splitHeight) return true;
        }

        return false;
    }

    public static Image getBackground() {
        if (Screen.isLandscape()) {
            if (fullBackground == null) {
                // Built the first time landscape is seen, at the size at that moment. Later size
                // changes reuse it.
                fullBackground = createBlankImage(width, height);
            }

            return fullBackground;
        }

        return defaultBackground;
    }

    public static short[] drawToolbar(final GraphicsContext g, final short x, final short y,
                                      final short toolbarItemWidth, final short toolbarHeight,
                                      final short rightClamp, final short yClamp) {
        final IconCache icons = IconCache.getInstance();
        // Voice and about icons are scaled to the item width; save and print icons are scaled to
        // the toolbar height.
        final Sprite voiceIcon = scaleSprite(icons.voiceIcon, toolbarItemWidth, icons.voiceIcon.getHeight2());
        final Sprite aboutIcon = scaleSprite(icons.aboutIcon, toolbarItemWidth, icons.aboutIcon.getHeight2());
        final Sprite saveIcon = scaleSprite(icons.saveIcon, icons.saveIcon.getWidth(), toolbarHeight);
        final Sprite printIcon = scaleSprite(icons.printIcon, icons.printIcon.getWidth(), toolbarHeight);
        short newX = 0;
        // Places the grid left of x by half the zoom-in icon, half an item and the save icon. It
        // falls back to 0 when that would not be positive.
        if (x - (icons.zoomInIcon.getWidth() >> 1) - (toolbarItemWidth >> 1) - saveIcon.getWidth() > 0) {
            newX = (short) (x - (icons.zoomInIcon.getWidth() >> 1) - (toolbarItemWidth >> 1) - saveIcon.getWidth());
        }
        // Keep the toolbar within its bounds
        if (newX <= 0) {
            newX = 1;
        } else if (newX + toolbarItemWidth + saveIcon.getWidth() + printIcon.getWidth() >= rightClamp) {
            newX = (short) (rightClamp - toolbarItemWidth - saveIcon.getWidth() - printIcon.getWidth() - 1);
        }
        int newY = 0;
        boolean isTop = true;
        // When y is below the middle of yClamp, the grid goes above the point and isTop becomes
        // false. Otherwise the grid goes below the point.
        if (y > yClamp >> 1) {
            newY = (short) (y - toolbarHeight - icons.zoomInIcon.getHeight2() - voiceIcon.getHeight2());
            isTop = false;
        } else {
            newY = (short) (y + icons.zoomInIcon.getHeight2() - voiceIcon.getHeight2() - 1);
        }
        // Draw only when passed with a graphics context
        if (g != null) {
            icons.zoomOutIcon.draw(g, newX, newY);
            voiceIcon.draw(g, newX + icons.zoomOutIcon.getWidth(), newY);
            icons.listenIcon.draw(g, newX + toolbarItemWidth + icons.zoomOutIcon.getWidth(), newY);
            saveIcon.draw(g, newX, newY + icons.zoomOutIcon.getHeight2());
            printIcon.draw(g, newX + 2 + toolbarItemWidth + icons.zoomOutIcon.getWidth(), newY + icons.zoomOutIcon.getHeight2());
            icons.helpIcon.draw(g, newX, newY + icons.zoomOutIcon.getHeight2() + toolbarHeight);
            aboutIcon.draw(g, newX + icons.zoomOutIcon.getWidth(), newY + icons.zoomOutIcon.getHeight2() + toolbarHeight);
            icons.exitIcon.draw(g, newX + toolbarItemWidth + icons.zoomOutIcon.getWidth(), newY + icons.zoomOutIcon.getHeight2() + toolbarHeight);
            short newToolbarXPos = x;
            Image toolbar = icons.zoomInIcon.getImage();
            // Parsed as x < ((newX + toolbarItemWidth) >> 1), because + binds tighter than >>,
            // which binds tighter than <. In this case the zoom-in image is not mirrored, only
            // flipped when isTop.
            if (x < newX + toolbarItemWidth >> 1) {
                if (isTop) toolbar = flipVertical(toolbar);
            } else {
                // Otherwise the image is right-aligned to x, kept no further left than just past
                // the save icon, and mirrored horizontally.
                newToolbarXPos -= toolbar.getWidth();
                if (newToolbarXPos < newX + saveIcon.getWidth()) newToolbarXPos = (short) (newX + saveIcon.getWidth());
                // Mirror horizontally
                final Image srcImg = toolbar;
                final int w = toolbar.getWidth();
                final int h = srcImg.getHeight();
                final int[] rgb = new int[w * h];
                srcImg.getRGB(rgb, 0, w, 0, 0, w, h);
                final int[] tempRgb = new int[rgb.length];
                // Each column is copied to column w - 1 - column.
                for (int column = w - 1; column >= 0; --column) {
                    int oldIndex = column;
                    // Example with w = 4: column 3 goes to 0 and column 0 goes to 3.
                    int index = w - (column + 1);
                    for (int row = 0; row < h; ++row) {
                        tempRgb[index] = rgb[oldIndex];
                        oldIndex += w;
                        index += w;
                    }
                }
                final Image newImg = Image.createRGBImage(tempRgb, w, h, true);
                toolbar = newImg;
                if (isTop) toolbar = flipVertical(toolbar);
            }
            // With isTop, the image hangs down from y; otherwise its bottom edge rests on y.
            if (isTop) {
                g.drawImage(toolbar, newToolbarXPos, y);
            } else {
                g.drawImage(toolbar, newToolbarXPos, y - toolbar.getHeight());
            }
        }
        // Returns x after the save icon, y below the first row, a width and the toolbar height.
        // The x and width use the unscaled save and print widths.
        return new short[]{(short) (newX + icons.saveIcon.getWidth()),
                (short) (newY + icons.zoomOutIcon.getHeight2()),
                (short) (toolbarItemWidth + (icons.zoomOutIcon.getWidth() + icons.listenIcon.getWidth()) -
                        (icons.saveIcon.getWidth() + icons.printIcon.getWidth())),
                toolbarHeight};
    }

    private static Image flipVertical(final Image src) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        final int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        final int[] tempRgb = new int[rgb.length];
        int index = 0;
        // Reads rows bottom-up and writes them top-down.
        for (int y = h - 1; y >= 0; --y) {
            for (int x = 0; x < w; ++x) {
                tempRgb[index++] = rgb[x + y * w];
            }
        }

        return Image.createRGBImage(tempRgb, w, h, true);
    }

    private static int addClamped(final int base, final int add) {
        // Clamps a channel sum to 0..255; for example, 200 + 100 gives 255.
        int sum = base + add;
        if (sum > 255) {
            sum = 255;
        } else if (sum < 0) {
            sum = 0;
        }
        return sum;
    }

    private static int subClamped(final int base, final int sub) {
        // Clamps a channel difference to 0..255; for example, 30 - 50 gives 0.
        int diff = base - sub;
        if (diff > 255) {
            diff = 255;
        } else if (diff < 0) {
            diff = 0;
        }
        return diff;
    }
}
