/*
 * A canvas whose paint method leaves its screen area untouched.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {

    protected final void paint(Graphics g) {
        // draws nothing
    }

}
