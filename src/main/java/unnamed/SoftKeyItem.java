/*
 * Draws the bottom soft-key bar: left and right labels, an optional background sprite with a
 * pressed highlight, and a centre area. Depending on the static mode, the centre shows a points
 * count, a busy sprite, a spinner animation or a clock. Pressing a soft key only marks it.
 * Releasing it either opens that side's ItemList2 menu, replacing the opposite label with the
 * localized CANCEL, or posts a DeliverTask carrying the label. The spinner animation is static and
 * shared by all instances; render creates it lazily, and it is torn down when mode leaves 3 or the
 * bar is resized.
 */
package unnamed;

import java.util.Vector;

public final class SoftKeyItem extends FormItem {
   String leftLabel;
   String rightLabel;
   /**
    * These hold a label replaced by CANCEL while a menu is open. Non-null means the swap already
    * happened, so opening again does not save CANCEL over the original.
    */
   String leftLabelSaved;
   String rightLabelSaved;
   private ItemList2 leftMenu = null;
   private ItemList2 rightMenu = null;
   /**
    * Handed to both menus and used for plain presses; when it is null, a plain press is consumed
    * and nothing is posted.
    */
   ResultCallback callback;
   /**
    * When set, it is consulted on each right-key press to decide whether the right menu is
    * rebuilt.
    */
   private VectorFilter filter;
   String titleText;
   /**
    * Shared by every instance; render tests it against 0, 3 and 4 to choose the centre content.
    */
   public static byte mode;
   /**
    * Only one spinner animation runs across all bars. sharedPopupX and sharedPopupY cache where
    * the spinner sprite goes and are computed together with it.
    */
   private static FrameAnimation sharedAnimation;
   private static short sharedPopupX;
   private static short sharedPopupY;
   private boolean leftPressed = false;
   private boolean rightPressed = false;
   /**
    * Comes from MinuteTicker.getInstance, so every bar positions and reparents the same object.
    */
   private MinuteTicker ticker;

   public SoftKeyItem(String left, String right, ScreenManager screen, ResultCallback callback) {
      super(screen.screenWidth, (short)0, false);
      this.init(left, right, (Vector)null, (Vector)null, screen, callback);
   }

   public SoftKeyItem(String left, String right, Vector items, ScreenManager screen, ResultCallback callback) {
      super(screen.screenWidth, (short)0, false);
      this.init(left, right, items, (Vector)null, screen, callback);
   }

   public SoftKeyItem(String left, String right, String[] items, String[] rightItems, ScreenManager screen, ResultCallback callback) {
      this(left, right, items, rightItems, screen, callback, (VectorFilter)null);
   }

   /**
    * Copies each array into a Vector; a null array leaves that side without a menu.
    */
   public SoftKeyItem(String left, String right, String[] items, String[] rightItems, ScreenManager screen, ResultCallback callback, VectorFilter filter) {
      super(screen.screenWidth, (short)0, false);
      this.filter = filter;
      Vector leftVector = null;
      Vector rightVector = null;
      byte index;
      if (items != null) {
         leftVector = new Vector(items.length);

         for(index = 0; index < items.length; ++index) {
            leftVector.addElement(items[index]);
         }
      }

      if (rightItems != null) {
         rightVector = new Vector(rightItems.length);

         for(index = 0; index < rightItems.length; ++index) {
            rightVector.addElement(rightItems[index]);
         }
      }

      this.init(left, right, leftVector, rightVector, screen, callback);
   }

   public final void setRightLabel(String label) {
      this.rightLabel = label;
      this.notifyRepaint();
   }

   public final Vector getLeftItems() {
      return this.leftMenu == null ? null : this.leftMenu.getItems();
   }

   /**
    * Reuses an existing menu when there is one. Null removes the menu, so a later left release
    * posts the label instead of opening a menu.
    */
   public final void setLeftItems(Vector items) {
      if (items != null) {
         if (this.leftMenu == null) {
            this.leftMenu = new ItemList2(super.parent, items, this.callback, this, true);
         } else {
            this.leftMenu.setItems(items);
         }
      } else {
         this.leftMenu = null;
      }

   }

   /**
    * The bar is as tall as the background sprite when one is loaded, otherwise one font line.
    */
   public final short getHeight() {
      short height;
      if (IconCache.getInstance().getLogoIcon() == null) {
         height = (short)font.getLineHeight();
      } else {
         height = (short)IconCache.getInstance().getLogoIcon().getHeight2();
      }

      return height;
   }

   /**
    * The shared animation and the ticker draw on the same screen, so they are reparented as well.
    */
   protected final void setParent(ScreenManager screen) {
      super.setParent(screen);
      if (sharedAnimation != null) {
         sharedAnimation.setParent(screen);
      }

      this.ticker.setParent(screen);
   }

   protected final void render(GraphicsContext gc) {
      // Re-anchors the bar to the screen bottom on every frame before drawing.
      super.y = (short)(Screen.height - this.getHeight());
      // Vertical centre for the labels: half the slack between the bar height and the line height.
      int textY = super.y + (super.height - font.getLineHeight() >> 1);
      Sprite icon;
      if ((icon = IconCache.getInstance().getLogoIcon()) == null) {
         gc.setColor(15314237);
         gc.fillRect(super.x, super.y, super.width, super.height);
      } else {
         icon.draw(gc, super.x, super.y);
         // Only one highlight is drawn; the left one wins if both flags are set.
         if (this.leftPressed && this.leftLabel != null) {
            IconCache.getInstance().getListIcon(true).draw(gc, super.x, super.y);
         } else if (this.rightPressed && this.rightLabel != null) {
            Sprite pressed;
            (pressed = IconCache.getInstance().getListIcon(false)).draw(gc, super.x + super.width - pressed.getWidth(), super.y);
         }
      }

      gc.setColor(0);
      if (this.leftLabel != null) {
         font.drawString(gc, this.leftLabel, 1, textY, 20);
      }

      if (this.rightLabel != null) {
         // Right-aligns the right label to the screen width.
         font.drawString(gc, this.rightLabel, super.parent.screenWidth - font.stringWidth(this.rightLabel), textY, 20);
      }

      // Leaving mode 3 stops and drops the shared animation, so re-entering it recomputes its
      // placement.
      if (mode != 3 && sharedAnimation != null) {
         sharedAnimation.stop();
         sharedAnimation = null;
      }

      // A positive points count overrides every mode: the clock is stopped and the count is drawn
      // to the left of the centred icon.
      if (ScreenManager.getPoints() > 0) {
         this.ticker.stop();
         Sprite countIcon = IconCache.getInstance().scrollThumb;
         int x1 = super.x + (super.width - countIcon.getWidth() >> 1);
         int y1 = super.y + (super.height - countIcon.getHeight2() >> 1) + 1;
         countIcon.draw(gc, x1, y1);
         TextFont smallFont = Fonts.regularSmall();
         String count = String.valueOf(ScreenManager.getPoints());
         smallFont.drawString(gc, count, x1 - 2 - smallFont.stringWidth(count), y1 + (countIcon.getHeight2() - smallFont.getLineHeight() >> 1), 20);
      } else {
         short startX;
         short startY;
         // Places the sprite where mode 3 puts the spinner, but starts no animation.
         if (mode == 4) {
            short frameWidth = FrameAnimation.getInstance().getWidth();
            short frameHeight = FrameAnimation.getInstance().getHeightShort();
            Sprite busy = IconCache.getInstance().scrollTrack;
            int totalHeight = (frameHeight >> 1) + busy.getHeight2();
            startX = (short)(super.x + (super.width - frameWidth >> 1));
            startY = (short)(super.y + (super.height - totalHeight >> 1));
            busy.draw(gc, (short)(startX + (frameWidth >> 1) - (busy.getWidth() >> 1)), (short)(startY + (frameHeight >> 1)));
         } else if (mode == 3) {
            Sprite spinner = IconCache.getInstance().scrollEnd;
            // Placement is computed once, when the animation is created; later frames reuse the
            // cached position.
            if (sharedAnimation == null) {
               int totalHeight = ((sharedAnimation = FrameAnimation.getInstance()).getHeightShort() >> 1) + spinner.getHeight2();
               sharedAnimation.x = (short)(super.x + (super.width - sharedAnimation.getWidth() >> 1));
               sharedAnimation.y = (short)(super.y + (super.height - totalHeight >> 1));
               sharedPopupX = (short)(sharedAnimation.x + (sharedAnimation.getWidth() >> 1) - (spinner.getWidth() >> 1));
               sharedPopupY = (short)(sharedAnimation.y + (sharedAnimation.getHeightShort() >> 1));
               sharedAnimation.setParent(super.parent);
               sharedAnimation.start();
            }

            spinner.draw(gc, sharedPopupX, sharedPopupY);
            sharedAnimation.render(gc);
         } else if (mode == 0) {
            // start is called on every frame in mode 0; other mode values leave the centre empty.
            this.ticker.start();
            this.ticker.render(gc);
         }
      }
   }

   /**
    * Only records the press for the highlight and consumes every key; the action runs in
    * handleKeyReleased.
    */
   protected final boolean handleKeyPressed(int key, int unused) {
      if (key == ScreenManager.keyLeft && this.leftLabel != null) {
         this.leftPressed = true;
      } else if (key == ScreenManager.keyRight && this.rightLabel != null) {
         // The right menu's items go to filter.accept, or null when there is no right menu. If
         // accept returns true, the menu is recreated or refreshed from that same Vector, or
         // removed when it was null.
         if (this.filter != null) {
            Vector items = this.rightMenu == null ? null : this.rightMenu.getItems();
            if (this.filter.accept(items)) {
               if (items != null) {
                  if (this.rightMenu == null) {
                     this.rightMenu = new ItemList2(super.parent, items, this.callback, this, false);
                  } else {
                     this.rightMenu.setItems(items);
                  }
               } else {
                  this.rightMenu = null;
               }
            }
         }

         this.rightPressed = true;
      }

      return true;
   }

   protected final boolean handleKeyRepeated(int key, int unused) {
      return true;
   }

   /**
    * Returns true only for a soft key whose label is set. Other keys are left unhandled here,
    * unlike the press and repeat handlers, which consume every key.
    */
   protected final boolean handleKeyReleased(int key, int unused) {
      boolean handled = false;
      if (key == ScreenManager.keyLeft && this.leftLabel != null) {
         if (this.leftMenu != null && !this.leftMenu.isEmpty()) {
            // Saves only once, so reopening while the label is already swapped keeps the original.
            if (this.rightLabelSaved == null) {
               this.rightLabelSaved = this.rightLabel;
               this.rightLabel = Localizer.findKey("CANCEL");
            }

            // The left menu opens at x 0 just above the bar; the right menu below is given the
            // screen width as x.
            this.leftMenu.setViewport((short)0, (short)(super.parent.screenHeight - this.getHeight()));
            handled = true;
         } else {
            if (this.callback != null) {
               // The callback does not run inside the key handler; a DeliverTask with this bar and
               // the label is queued on RunnableQueue.
               RunnableQueue.post(new DeliverTask(this, this.leftLabel));
            }

            handled = true;
         }
      } else if (key == ScreenManager.keyRight && this.rightLabel != null) {
         if (this.rightMenu != null && !this.rightMenu.isEmpty()) {
            if (this.leftLabelSaved == null) {
               this.leftLabelSaved = this.leftLabel;
               this.leftLabel = Localizer.findKey("CANCEL");
            }

            this.rightMenu.setViewport(super.parent.screenWidth, (short)(super.parent.screenHeight - this.getHeight()));
            handled = true;
         } else {
            if (this.callback != null) {
               RunnableQueue.post(new DeliverTask(this, this.rightLabel));
            }

            handled = true;
         }
      }

      return handled;
   }

   /**
    * Drops the shared animation so mode 3 re-centres it for the new width. It then re-places the
    * clock and both menus just above the bar.
    */
   protected final void setSize(short width, short height) {
      this.setWidth(width);
      if (sharedAnimation != null) {
         sharedAnimation.stop();
         sharedAnimation = null;
      }

      this.layoutHeader();
      if (this.leftMenu != null) {
         this.leftMenu.setBounds((short)0, (short)(height - this.getHeight()), width, height);
      }

      if (this.rightMenu != null) {
         this.rightMenu.setBounds(super.parent.screenWidth, (short)(height - this.getHeight()), width, height);
      }

   }

   /**
    * Clears both pressed flags so the highlights vanish on the next repaint.
    */
   protected final void reset() {
      this.leftPressed = false;
      this.rightPressed = false;
      this.notifyRepaint();
   }

   /**
    * height is set from getHeight before layoutHeader, which centres the clock vertically within
    * it. titleText keeps the initial right label.
    */
   private void init(String left, String right, Vector leftItems, Vector rightItems, ScreenManager screen, ResultCallback listener) {
      this.setFont(Fonts.getDefaultFont());
      super.parent = screen;
      this.callback = listener;
      this.leftLabel = left;
      this.rightLabel = right;
      this.titleText = this.rightLabel;
      super.height = this.getHeight();
      if (leftItems != null) {
         this.leftMenu = new ItemList2(screen, leftItems, listener, this, true);
      }

      if (rightItems != null) {
         this.rightMenu = new ItemList2(screen, rightItems, listener, this, false);
      }

      this.ticker = MinuteTicker.getInstance();
      this.ticker.setParent(super.parent);
      this.layoutHeader();
   }

   /**
    * Centres the clock horizontally by the width of a sample time string in the small bold font.
    * Vertically it is centred within the bar at the bottom of the screen.
    */
   private void layoutHeader() {
      this.ticker.x = (short)(super.width - Fonts.boldSmall().stringWidth("88:88") >> 1);
      this.ticker.y = (short)(Screen.height - super.height + (super.height - Fonts.boldSmall().getLineHeight() >> 1));
   }
}
