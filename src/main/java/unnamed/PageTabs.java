/*
 * Draws a row of titled tabs above a PageView and routes keys either to the tab row or into the
 * page. Each title is a key into an ItemStore: switching tabs first saves the current page's
 * values with loadValues, then builds the next page with buildPage, takes ownership of it and
 * clears its focus. Tab positions and scaled tab images are computed lazily and cached, and addTab
 * and setSize drop both caches. Key handling moves through three states: on the tab row, pending
 * entry after a focus move, and inside the page.
 */
package unnamed;

import java.util.Vector;

public final class PageTabs extends FormItem {

   private Vector tabs;
   private byte selected;
   /**
    * True while keys go to the page rather than to the tab row.
    */
   private boolean inContent;
   /**
    * Set when a press on the tab row moved page focus, and the next key release turns it into
    * inContent.
    */
   private boolean pending;
   private short[][] tabLayout;
   private Sprite[][] tabIcons;
   private ItemStore store;
   private PageView page;

   public PageTabs(ItemStore defaultStore) {
      super(true);
      this.tabs = new Vector();
      this.tabLayout = null;
      this.tabIcons = null;
      this.selected = 0;
      this.inContent = false;
      this.pending = false;
      this.store = defaultStore;
      this.page = defaultStore.getPage();
      this.page.setOwner(this);
      this.page.setFocusedItem((FormItem)null);
      this.setFont(Fonts.getDefaultFont());
      short tabHeight = (short)(this.font.getLineHeight() + 5);

      // This item takes the page's visible height less the tab row.
      this.height = (short)(this.page.viewHeight - tabHeight);
      this.width = Screen.width;
   }

   public final void addTab(String title) {
      this.tabs.addElement(title);
      // Adding a tab invalidates both caches, so the next paint recomputes them.
      this.tabLayout = null;
      this.tabIcons = null;
   }

   public final short getHeight() {
      return this.height;
   }

   public final short getHeightShort() {
      return this.height;
   }

   public final boolean isInteractive() {
      return true;
   }

   protected final void paint(GraphicsContext g) {
      short[][] layout = this.computeTabLayout();
      Sprite[][] icons = this.buildTabIcons();
      short selectedRight = tabRight(layout[this.selected]);
      short y = (short)(this.y + 5);
      byte index;
      short right;

      // Choose the rightmost tab to draw and its right edge; tabs are then drawn right to left
      if(selectedRight > Screen.width) {
         // A selected tab that ends past the screen edge is drawn right-aligned at width - 2,
         // which pushes earlier tabs off the left.
         index = this.selected;
         right = (short)(Screen.width - 2);
      } else {
         // Otherwise drawing starts at the last tab ending inside the screen plus the tab after
         // it, which is drawn partly clipped. For example, with three 50-pixel tabs on a 120-pixel
         // screen at x = 0, the right edges are 52, 102 and 152, tab 1 is the last inside, so
         // drawing starts at tab 2 with right edge 152. If no tab fits, lastVisible stays -1 and
         // drawing starts at tab 0.
         byte lastVisible = -1;

         for(byte i = (byte)(layout.length - 1); i >= 0 && lastVisible == -1; --i) {
            if(tabRight(layout[i]) < Screen.width) {
               lastVisible = i;
            }
         }

         index = lastVisible;
         if(lastVisible < layout.length - 1) {
            ++index;
         }

         right = tabRight(layout[index]);
      }

      // The selected tab's span is remembered so the line under the row can leave a gap beneath
      // it.
      short selectedEnd = 0;
      short selectedStart = 0;

      for(; index >= 0; --index) {
         String title = (String)this.tabs.elementAt(index);
         if(index == this.selected) {
            selectedStart = (short)(right - layout[index][1]);
            selectedEnd = (short)(selectedStart + layout[index][1]);
         }

         if(icons == null) {
            this.drawIconlessTab(g, title, index, right, y);
         } else {
            this.drawTabWithIcon(g, title, index, right, y);
         }

         // Each tab's left edge becomes the next tab's right edge.
         right -= layout[index][1];
      }

      // The page starts below the tab row, 4 pixels lower without images and 8 with them, and its
      // view height leaves 20 pixels at the bottom.
      this.page.scrollOffset = (short)(y + this.font.getLineHeight() + (icons == null?4:8));
      this.page.viewHeight = (short)(this.page.screenHeight - this.page.scrollOffset - 20);
      this.page.paint(g);
      g.setColor(9077892);
      g.drawLine(0, this.page.scrollOffset - 1, selectedStart, this.page.scrollOffset - 1);
      g.drawLine(selectedEnd, this.page.scrollOffset - 1, Screen.width, this.page.scrollOffset - 1);
   }

   protected final boolean handleKeyPressed(int code, int param) {
      // Left and right key codes are left unhandled (false), and every other key is consumed.
      if(code != ScreenManager.keyLeft && code != ScreenManager.keyRight) {
         if(this.inContent) {
            // When focus is on the page\'s first or last item, up or down hands focus back to the
            // tab strip instead of the page.
            if(code < 0 && this.page.isFocusAtFirst() && param == 1) {
               this.inContent = false;
               this.page.setFocusedItem((FormItem)null);
               this.notifyRepaint();
            } else if(code < 0 && this.page.isFocusAtLast() && param == 6) {
               this.inContent = false;
               this.page.setFocusedItem((FormItem)null);
               this.notifyRepaint();
            } else {
               this.page.handleKey(code);
               this.notifyRepaint();
            }
         } else if(code < 0 && param == 2) {
            // The outgoing tab's values are saved before the page is replaced, and param 2 steps
            // to the previous tab, wrapping from the first to the last.
            this.store.loadValues((String)this.tabs.elementAt(this.selected), this.page);
            if(--this.selected < 0) {
               this.selected = (byte)(this.tabs.size() - 1);
            }

            this.page = this.store.buildPage((String)this.tabs.elementAt(this.selected));
            this.page.setOwner(this);
            this.page.setFocusedItem((FormItem)null);
            this.notifyRepaint();
         } else if(code < 0 && param == 5) {
            this.store.loadValues((String)this.tabs.elementAt(this.selected), this.page);
            // Param 5 steps to the next tab, wrapping from the last to the first.
            if(++this.selected == this.tabs.size()) {
               this.selected = 0;
            }

            this.page = this.store.buildPage((String)this.tabs.elementAt(this.selected));
            this.page.setOwner(this);
            this.page.setFocusedItem((FormItem)null);
            this.notifyRepaint();
         } else if(code < 0 && param == 6) {
            // Outside the content, up and down only arm entry. Focus moves into the page on
            // the next key release.
            this.pending = this.page.moveFocusNext();
            this.notifyRepaint();
         } else if(code < 0 && param == 1) {
            this.pending = this.page.moveFocusPrev();
            this.notifyRepaint();
         }

         return true;
      } else {
         return false;
      }
   }

   protected final boolean handleKeyRepeated(int code, int param) {
      if(code != ScreenManager.keyLeft && code != ScreenManager.keyRight) {
         if(this.inContent) {
            this.page.handleKeyRepeated(code);
            this.notifyRepaint();
         }

         return true;
      } else {
         return false;
      }
   }

   protected final boolean handleKeyReleased(int code, int param) {
      if(code != ScreenManager.keyLeft && code != ScreenManager.keyRight) {
         // inContent is tested before pending is applied, so the release that completes entry is
         // not passed to the page.
         if(this.inContent) {
            this.page.handleKeyReleased(code);
            this.notifyRepaint();
         }

         if(this.pending) {
            this.inContent = true;
            this.pending = false;
            this.notifyRepaint();
         }

         return true;
      } else {
         return false;
      }
   }

   protected final void setSize(short xDiff, short yDiff) {
      // A resize drops the cached positions and images, so both are rebuilt from the current
      // geometry on the next paint.
      this.tabLayout = null;
      this.tabIcons = null;
      this.setWidth(xDiff);
      this.page.setSize(xDiff, yDiff);
   }

   private void drawIconlessTab(GraphicsContext g, String titleText, byte i, short right, short y) {
      short[][] layout = this.computeTabLayout();
      short left = (short)(right - layout[i][1]);
      short width = layout[i][1];
      // The text starts 7 pixels to the right of the tab's left edge.
      short x = (short)(left + 6 + 1);
      if(i == this.selected) {
         // The fill colour changes while an item of the page has focus.
         if(this.page.getFocusedItem() == null) {
            g.setColor(15314237);
         } else {
            g.setColor(9850115);
         }
      } else {
         g.setColor(16777215);
      }

      // The rounded box spans the line height plus 5 and starts 2 pixels above the text row.
      g.fillRoundRect(left, y - 2, width, this.font.getLineHeight() + 5, 10, 10);
      if(i == this.selected) {
         g.setColor(9259011);
      } else {
         g.setColor(0);
      }

      g.drawRoundRect(left, y - 2, width, this.font.getLineHeight() + 5, 10, 10);
      g.setColor(0);
      this.font.drawString(g, titleText, x, y + 2, 20);
   }

   private void drawTabWithIcon(GraphicsContext g, String titleText, byte i, short right, short y) {
      Sprite[][] icons = this.buildTabIcons();
      short[][] layout = this.computeTabLayout();
      short left = (short)(right - layout[i][1]);
      short textWidth = layout[i][2];
      // The title is centred on the tab image, offset by half the difference between the image and
      // text widths.
      short x = (short)(left + (icons[1][i].getWidth() - textWidth >> 1));
      if(i == this.selected) {
         g.setColor(16777215);
         // The selected tab uses the first image set, and the other tabs use the second.
         Sprite sprite = icons[0][i];
         // While an item of the page has focus, the selected tab's image is recoloured.
         if(this.page.getFocusedItem() != null) {
            sprite = Screen.recolorImage(icons[0][i], 9850115, 16709465);
         }

         sprite.draw(g, left, y - 2);
      } else {
         g.setColor(0);
         Sprite sprite = icons[1][i];
         sprite.draw(g, left, y - 2);
      }

      this.font.drawString(g, titleText, x, y + 5, 20);
   }

   // Per tab: [0] left edge, [1] width including padding, [2] text width
   private short[][] computeTabLayout() {
      // Padding is 12 without an inbox icon and otherwise twice 17% of its width, so a 100-pixel
      // icon gives 34. Tabs are laid out edge to edge from x + 2.
      if(this.tabLayout == null) {
         byte length = (byte)this.tabs.size();
         this.tabLayout = new short[length][];
         Sprite icon = IconCache.getInstance().inboxIcon;
         short padding;
         if(icon == null) {
            padding = 12;
         } else {
            padding = (short)((icon.getWidth() * 17 / 100) << 1);
         }

         short x = (short)(this.x + 2);

         for(byte i = 0; i < length; ++i) {
            String title = (String)this.tabs.elementAt(i);
            this.tabLayout[i] = new short[3];
            this.tabLayout[i][0] = x;
            this.tabLayout[i][2] = (short)this.font.stringWidth(title);
            this.tabLayout[i][1] = (short)(this.tabLayout[i][2] + padding);
            x += this.tabLayout[i][1];
         }
      }

      return this.tabLayout;
   }

   private Sprite[][] buildTabIcons() {
      // Without an inbox icon the cache stays null and is retried on every call, and the tabs are
      // painted without images.
      if(this.tabIcons == null) {
         Sprite inbox = IconCache.getInstance().inboxIcon;
         if(inbox == null) {
            this.tabIcons = null;
         } else {
            Sprite outbox = IconCache.getInstance().outboxIcon;
            short[][] layout = this.computeTabLayout();
            Sprite[][] icons = new Sprite[2][];
            icons[0] = new Sprite[layout.length];
            icons[1] = new Sprite[layout.length];

            for(int i = 0; i < layout.length; ++i) {
               // Each tab gets both images scaled to its own width and to the line height plus 12.
               icons[0][i] = Screen.scaleSprite(inbox, layout[i][1], this.font.getLineHeight() + 12);
               icons[1][i] = Screen.scaleSprite(outbox, layout[i][1], this.font.getLineHeight() + 12);
            }

            this.tabIcons = icons;
         }
      }

      return this.tabIcons;
   }

   private static short tabRight(short[] tab) {
      return (short)(tab[0] + tab[1]);
   }
}
