package unnamed;

import javax.microedition.lcdui.Image;

/**
 * getScaled returns another Sprite, the landscape variant.
 */
public interface Sprite {
    int getWidth();

    int getHeight2();

    void draw(GraphicsContext graphics, int x, int y);

    Image getImage();

    Sprite getScaled();
}
