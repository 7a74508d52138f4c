/*
 * Sprite that draws a filled box with a black outline and has no backing image; its size and color
 * depend on the style code.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ButtonBox implements Sprite {
   private int width;
   private int height;
   private short style;

   public ButtonBox(int width, int height, short style) {
      this.style = style;
      // Style 2 enlarges both sides by half with integer division, e.g. 20x10 becomes 30x15 and
      // 5x5 becomes 7x7.
      if(style == 2) {
         this.width = width * 3 / 2;
         this.height = height * 3 / 2;
      } else {
         this.width = width;
         this.height = height;
      }

   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight2() {
      return this.height;
   }

   public final void draw(GraphicsContext g, int x, int y) {
      // Style 0 gets one fill color and every other style another; the fill is inset by one pixel
      // so the outline drawn after it stays visible.
      g.setColor(this.style == 0?15705877:15294982);
      g.fillRect(x + 1, y + 1, this.width - 2, this.height - 2);
      g.setColor(-16777216);
      g.drawRect(x, y, this.width, this.height);
   }

   public final Image getImage() {
      return null;
   }

   public final Sprite getScaled() {
      // The already adjusted size is passed back in, so a style-2 box grows by half again on each
      // call, e.g. 30x15 becomes 45x22.
      return new ButtonBox(this.width, this.height, this.style);
   }
}
