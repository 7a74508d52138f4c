/*
 * Shows one image as a clickable widget, sized from the image or, with a null image, from the
 * inherited fields, and paints it at a clamped vertical offset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWidget extends ClickableWidget {
    private Image image;

    public ImageWidget(Image image) {
        this.image = image;
        // With a null image the inherited width is kept.
        this.width = this.getImageWidth();
    }

    public final short getImageWidth() {
        return this.image == null ? this.width : (short) this.image.getWidth();
    }

    public final short getImageHeight() {
        return this.image == null ? this.height : (short) this.image.getHeight();
    }

    public final short getDisplayHeight() {
        return this.getImageHeight();
    }

    public final void attach(ScreenManager2 parent) {
        super.attach(parent);
    }

    public final void reset() {
    }

    public final void paint(OffsetGraphics page) {
        if (this.image != null) {
            short srcX = (short) (this.x > 0 ? this.x : 0);
            if (srcX < 0) {
                srcX = 0;
            }

            short srcY = (short) (0 + (this.offsetY + this.y));
            // Keeps -srcY at most imageHeight - height: image 100 high, widget 40 high and srcY
            // -80 give 120 > 100, so srcY becomes -60.
            if (-srcY + this.height > this.image.getHeight()) {
                srcY = (short) (-(this.image.getHeight() - this.height));
            }

            page.drawImage(this.image, srcX, srcY);
        }
    }
}
