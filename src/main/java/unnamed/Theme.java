/*
 * Draws a horizontal progress bar from two one-pixel-wide column images built from colour arrays
 * on first use. The empty track is tiled into an off-screen buffer, which is reused until the
 * requested width changes. The fill is then drawn over it column by column for the completed
 * share, and an outline is added.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Theme {

    /**
     * Reading the fill image here creates it when the class loads; the bar is as tall as that
     * image.
     */
    public static final short barHeight = (short)getFillImage().getHeight();

    private static Image trackImage;
    private static Image fillImage;

    private static Image buffer;

    /**
     * Draws a progress bar; the empty track is cached
     * in a buffer of the requested width
     * @param width desired width
     * @param progress current amount
     * @param total total amount
     */
    public static void drawBar(final GraphicsContext gc, 
                               final int x, final int y,
                               final int width,
                               final int progress, final int total)
    {
        // The buffer is rebuilt only when the width changes, so repeated drawing at one width
        // reuses the tiled track.
        if (buffer == null || buffer.getWidth() != width) {
            Image trackImage = getTrackImage();
            
            buffer = Image.createImage(width, trackImage.getHeight());
            fillColumns(new GraphicsContext(buffer.getGraphics()), 0, 0, width, trackImage);
        }

        gc.drawImage(buffer, x, y);
        
        // A total of 0 fills no columns, which avoids dividing by zero.
        if (total == 0) {
            fillColumns(gc, x, y, 0, getFillImage());
        } else {
            if (total <= 0) {
                fillColumns(gc, x, y, (width * progress) / total, getTrackImage());
            } else {
                // Long arithmetic keeps width times progress from overflowing. Example: width 200,
                // progress 30 and total 120 fill 50 columns.
                fillColumns(gc, x, y, (int) (((long) width * progress) / total), getFillImage());
            }
        }

        gc.setColor(0xffa106);
        gc.drawRect(x, y, width, barHeight);
    }

    private static void fillColumns(final GraphicsContext gc,
                                    final int x, final int y,
                                    final int width,
                                    final Image image)
    {
        // Draws the column image once per pixel; a width of 0 or less draws nothing.
        for (int i = 0; i < width; i++) {
            gc.drawImage(image, x + i, y);
        }
    }

    private static Image getFillImage() {
        if (fillImage == null) {
            int[] track = new int[] {
                0xffe8c2,
                0xffe6bd,
                0xffe3b4,
                0xffe0af,
                0xffe0af,
                0xffe0af,
                0xffe0af,
                0xffe0af,
                0xffc970,
                0xffcb76,
                0xffcd7b,
                0xffce7f,
                0xffd186,
                0xffd289,
                0xffd48f,
                0xffd590,
                0xffd590
            };
            
            // One pixel wide, as tall as the array, and without alpha.
            fillImage = Image.createRGBImage(track, 1, track.length, false);
        }

        return fillImage;
    }

    private static Image getTrackImage() {
        if (trackImage == null) {
            int[] track = new int[] {
                0x1040403,
                0xFFFFFF,
                0xFBFBFB,
                0xF7F7F7,
                0xF7F7F7,
                0xF7F7F7,
                0xF7F7F7,
                0xF4F4F4,
                0xEBEBEB,
                0xEBEBEB,
                0xEBEBEB,
                0xEBEBEB,
                0xEBEBEB,
                0xEBEBEB,
                0xEBEBEB,
                0xEBEBEB,
                0xEBEBEB
            };
            
            trackImage = Image.createRGBImage(track, 1, track.length, false);
        }

        return trackImage;
    }
}
