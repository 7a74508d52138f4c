/*
 * Wraps a MIDP Graphics and shifts all drawing by an accumulated offset, so callers can draw in
 * local coordinates after translate. Shapes, lines and triangles only have their points shifted.
 * drawImage and drawRGB also cut away whatever falls left of x = 0 before drawing. Font and color
 * pass straight through.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsContext {
   /**
    * Running sum of every translate call; nothing here resets it after construction.
    */
   int offsetX;
   int offsetY;
   Graphics graphics;

   public GraphicsContext(Graphics graphics) {
      this.graphics = graphics;
      this.offsetX = 0;
      this.offsetY = 0;
   }

   public final void translate(int dx, int dy) {
      this.offsetX += dx;
      this.offsetY += dy;
   }

   /**
    * After shifting, an image lying wholly left of 0 is skipped. One lying partly left of 0 is
    * replaced by a copy of its visible columns drawn at x 0, anchored top left (20 is TOP | LEFT).
    */
   public final void drawImage(Image image, int x, int y) {
      x += this.offsetX;
      y += this.offsetY;
      if(-x >= image.getWidth()) {
         return;
      }

      // Clip the part left of the origin into a new image
      if(x < 0) {
         int visibleWidth;
         // Example: width 50 at x -20 gives a 30-column copy read from column 20 of the source.
         int[] pixels = new int[(visibleWidth = image.getWidth() + x) * image.getHeight()];
         image.getRGB(pixels, 0, visibleWidth, -x, 0, visibleWidth, image.getHeight());
         image = Image.createRGBImage(pixels, visibleWidth, image.getHeight(), true);
         x = 0;
      }

      this.graphics.drawImage(image, x, y, 20);
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY);
   }

   public final void drawRGB(int[] rgb, int scanlength, int x, int y, int width, int height) {
      x += this.offsetX;
      y += this.offsetY;
      // Same left-edge clipping as drawImage, done by hand: width 40 at x -10 copies source
      // columns 10 to 39 of each row into a 30-wide buffer drawn at x 0. Both paths draw with
      // alpha processing on.
      if(x < 0) {
         if(-x > width) {
            return;
         }

         int visibleWidth;
         int[] clipped = new int[(visibleWidth = width + x) * height];
         int rowOffset = 0 / scanlength;
         int columnOffset = 0 % scanlength;

         for(int column = 0; column < visibleWidth; ++column) {
            for(int row = 0; row < height; ++row) {
               clipped[visibleWidth * row + column] = rgb[(row + rowOffset) * scanlength + column - x + columnOffset];
            }
         }

         this.graphics.drawRGB(clipped, 0, visibleWidth, 0, y, visibleWidth, height, true);
      } else {
         this.graphics.drawRGB(rgb, 0, scanlength, x, y, width, height, true);
      }
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x + this.offsetX, y + this.offsetY, width, height);
   }

   public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      this.graphics.drawRoundRect(x + this.offsetX, y + this.offsetY, width, height, arcWidth, arcHeight);
   }

   public final void setFont(Font font) {
      this.graphics.setFont(font);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x + this.offsetX, y + this.offsetY, width, height);
   }

   public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      this.graphics.fillRoundRect(x + this.offsetX, y + this.offsetY, width, height, arcWidth, arcHeight);
   }

   public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      this.graphics.fillTriangle(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY, x3 + this.offsetX, y3 + this.offsetY);
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final String toString() {
      return (new StringBuffer()).append("dx: ").append(this.offsetX).append(" dy: ").append(this.offsetY).toString();
   }
}
