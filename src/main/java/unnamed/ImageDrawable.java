package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Wraps an Image as a Drawable that reports the image's size and draws it at a given position, and
 * builds a scaled copy the width of the screen on first request.
 */
public final class ImageDrawable implements Drawable {
    private Image image;

    private Drawable scaled;

    public ImageDrawable(Image image) {
        this.scaled = null;
        this.image = image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final void draw(OffsetGraphics g, int x, int y) {
        g.drawImage(image, x, y);
    }

    public final Image getImage() {
        return image;
    }

    public final Drawable getScaled() {
        // The image is scaled once to screen width at its original height, then cached for later
        // calls.
        if (scaled == null) {
            scaled = ScreenUtil.scaleImage(this, ScreenUtil.screenWidth, image.getHeight());
        }
        return scaled;
    }
}
