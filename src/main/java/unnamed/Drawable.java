/*
 * Sized paintable items that expose an image and copy themselves.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface Drawable {
    int getWidth();
    int getHeight();
    void draw(OffsetGraphics offsetGraphics, int i, int j);
    Image getImage();
    Drawable copy();
}
