/*
 * A widget that shows one Image. Its width and height come from the image when one is set, and
 * from the inherited fields otherwise. Painting clamps the offsets so the image is not drawn above
 * the item's bottom edge.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageItem extends ScrollableWidget {
    private Image image;

    public ImageItem(Image image) {
        this.image = image;
        this.width = getWidth();
    }

    /**
     * The image width is cast to short. With no image, the stored width is returned unchanged.
     */
    public final short getWidth() {
        if (image == null) {
            return width;
        }
        else {
            return ((short)image.getWidth());
        }
    }

    public final short getHeightShort()
    {
        if (image == null) {
            return height;
        }
        else {
            return ((short)image.getHeight());
        }
    }

    /**
     * Delegates to getHeightShort, so the height follows the image whenever one is present.
     */
    public final short getHeight()
    {
        return getHeightShort();
    }

    public final void setParent(ScreenManager parent) {
        super.setParent(parent);
    }

    /**
     * There is nothing to lay out, because the size comes from the image itself.
     */
    public final void layoutContent() {
    }

    public final void paint(GraphicsContext g) {
        if (image != null) {
            short horizontalViewOffset = 0;
            // A negative x is drawn at 0, and a positive x is used as is.
            if(this.x > 0)
                horizontalViewOffset = this.x;

            if(horizontalViewOffset < 0)
                horizontalViewOffset = 0;

            short verticalViewOffset = 0;
            verticalViewOffset = (short)(0 + (y + ((FormItem) this).y));

            // If the space below the offset is taller than the image, the offset becomes height
            // minus image height, so the image's bottom meets the item's bottom. For example,
            // height 100, offset 10 and image 50 give 100 - 50 = 50.
            if ((this.height - verticalViewOffset) > image.getHeight()) {
                verticalViewOffset = (short) (image.getHeight() - this.height);
                verticalViewOffset = (short) -verticalViewOffset;
            }

            g.drawImage(image, horizontalViewOffset, verticalViewOffset);
        }
    }
}
