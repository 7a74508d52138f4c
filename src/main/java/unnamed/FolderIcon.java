/*
 * Header item that renders a folder's title bar once into an off-screen Image, then just blits
 * that image on paint, with an optional label drawn over it at the right edge. createIcon picks
 * the localized title from the type byte (2 draft, 0 sent, 4 search, 3 outbox, any other value
 * incoming) and sets the height from IconCache metrics. When IconCache has nav icons, it draws one
 * icon per entry with the current type highlighted, plus arrows or cursor and scroll sprites at
 * the sides. Without nav icons it draws only the title between two triangles.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FolderIcon extends FormItem {
   String label;
   private Image icon;
   private short textY;
   private short[] badgeX;
   private byte folderType;

   public FolderIcon(byte type) {
      // Starts at the screen width and height 20; createIcon then replaces the height with one
      // taken from the icon metrics.
      super(Screen.width, (short)20, false);
      this.icon = this.createIcon(type);
   }

   public final short getHeight() {
      return this.height;
   }

   public final void setParent(ScreenManager parent) {
      super.setParent(parent);
      // Only the width is updated here; the cached image keeps the size it was built with until
      // setSize creates it again.
      this.width = parent.screenWidth;
   }

   protected final void paint(GraphicsContext g) {
      g.drawImage(this.icon, this.x, this.y);
      if(this.label != null) {
         g.setColor(0);
         int textTop;
         // Example: with height 30 and baseline 12, compact mode puts the label at y 9 (vertically
         // centred); otherwise it goes at y 18, one baseline above the bottom.
         if(isCompactMode()) {
            textTop = this.height - this.font.getBaseline() >> 1;
         } else {
            textTop = this.height - this.font.getBaseline();
         }

         // The label is right-aligned with a 5-pixel margin.
         this.font.drawString(g, this.label, this.width - this.font.stringWidth(this.label) - 5, textTop, 20);
      }

   }

   protected final void setSize(short width, short height) {
      super.setWidth(width);
      // The passed height has no effect: it is set to 20, and createIcon then sets it again from
      // the icons.
      super.setHeight((short)20);
      this.icon = this.createIcon(this.folderType);
   }

   private Image createIcon(byte type) {
      this.folderType = type;
      this.setFont(Fonts.getDefaultBoldFont());
      String text;
      String labelText;
      if(type == 2) {
         text = "DRAFT_FOLDER";
         labelText = Localizer.findKey(text);
      } else if(type == 0) {
         text = "SENT_FOLDER";
         labelText = Localizer.findKey(text);
      } else if(type == 4) {
         text = "SEARCH_FOLDER";
         labelText = Localizer.findKey(text);
      } else if(type == 3) {
         labelText = Localizer.findKey(Screen.isWideScreen()?"OUTBOX_FOLDER":"OUTBOX_FOLDER_SMALL");
      } else {
         text = Screen.isWideScreen()?"INCOMING_FOLDER":"INCOMING_FOLDER_SMALL";
         labelText = Localizer.findKey(text);
      }

      IconCache icons;
      // Search (type 4) and compact mode use the mail icon's height. Otherwise the height is the
      // baseline, plus the first nav icon's height, plus 1.
      if((icons = IconCache.getInstance()).navIcons != null && type != 4) {
         this.height = (short)(1 + this.font.getBaseline() + icons.navIcons[0].getHeight2());
      } else {
         this.height = (short)icons.getMailIcon().getHeight2();
      }

      Image image = Image.createImage(this.width, this.height);
      GraphicsContext g = new GraphicsContext(image.getGraphics());
      icons.getMailIcon().draw(g, 0, 0);
      if(type == 4) {
         this.font.drawString(g, labelText, 32, 1, 20);
      } else if(isCompactMode()) {
         // Example: height 20 and baseline 10 give arrowY 11. The title is drawn at y 5, and both
         // triangles span y 5 to 17.
         short arrowY = (short)(6 + (this.height - this.font.getBaseline() >> 1));
         this.font.drawString(g, labelText, 24, arrowY - 6, 20);
         g.setColor(0);
         g.fillTriangle(12, arrowY, 18, arrowY - 6, 18, arrowY + 6);
         // The title starts at x 24, so the right arrow's tip sits 12 pixels past the title's end.
         short rightArrowX = (short)(12 + (24 + this.font.stringWidth(labelText)));
         g.fillTriangle(rightArrowX, arrowY, rightArrowX - 6, arrowY - 6, rightArrowX - 6, arrowY + 6);
      } else {
         this.textY = (short)(1 + this.font.getBaseline() - 1);
         // badgeX records the x of each nav icon; textY is the row where the icons start.
         this.badgeX = new short[icons.navIcons.length];
         short iconX;
         if(icons.cursorIcon == null) {
            short arrowY = (short)(this.textY + (icons.navIcons[0].getHeight2() - 6 >> 1));
            g.setColor(0);
            g.fillTriangle(2, arrowY, 8, arrowY - 6, 8, arrowY + 6);
            iconX = 5;
         } else {
            icons.cursorIcon.draw(g, 2, this.textY + (this.height - this.textY >> 2));
            iconX = (short)(2 + icons.cursorIcon.getWidth());
         }

         this.font.drawString(g, labelText, iconX + (icons.navIcons[0].getWidth() >> 1), 1, 20);
         byte iconCount = (byte)icons.navIcons.length;

         for(byte i = 0; i < iconCount; ++i) {
            // The highlight sprite is drawn before the current folder's nav icon, so it lies
            // underneath it, offset 2 pixels left and 1 down. This assumes the type values match
            // the nav icon indexes.
            if(i == type) {
               icons.navIcon.draw(g, iconX - 2, this.textY + 1);
            }

            Sprite sprite;
            (sprite = icons.navIcons[i]).draw(g, iconX, this.textY);
            this.badgeX[i] = iconX;
            // Icons are spaced by their own width plus 3 pixels.
            iconX += sprite.getWidth() + 3;
         }

         if(icons.scrollIcon == null) {
            short arrowX = (short)(iconX + 3);
            short arrowY = (short)(this.textY + (icons.navIcons[0].getHeight2() - 6 >> 1));
            g.setColor(0);
            g.fillTriangle(arrowX, arrowY, arrowX - 6, arrowY - 6, arrowX - 6, arrowY + 6);
         } else {
            icons.scrollIcon.draw(g, iconX + 3, this.textY + (this.height - this.textY >> 2));
         }

         // A fixed name is right-aligned on the first row.
         this.font.drawString(g, "Mailora", this.width - this.font.stringWidth("Mailora"), 1, 20);
      }

      return image;
   }

   private static boolean isCompactMode() {
      // Compact mode means IconCache has no nav icons loaded. This is checked on each call rather
      // than stored.
      return IconCache.getInstance().navIcons == null;
   }
}
