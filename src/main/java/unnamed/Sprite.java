package unnamed;

import javax.microedition.lcdui.Image;

/**
 * nextFrame returns another Sprite, so frames can be chained.
 */
public interface Sprite {
    int getWidth();

    int getHeight2();

    void render(GraphicsContext graphics, int x, int y);

    Image getImage();

    Sprite nextFrame();
}
