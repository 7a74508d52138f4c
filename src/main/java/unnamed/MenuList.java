/*
 * A tab strip: each entry is a name that Configurable maps to a Form2, and only the selected tab's
 * screen is live. paint places the tabs so the selected one is visible, then sets that screen's
 * top offset and available height and paints it below the tabs. Some soft-key events switch tabs,
 * releasing the old screen and fetching the new one; others arm an edit mode that forwards keys to
 * the screen. Tab widths and scaled tab images are cached, and addItem and setPosition drop the
 * cache.
 */
package unnamed;

import java.util.Vector;

/** A component used to show a list of Forms to select similar to a tab view. */
public final class MenuList extends Item {
    private Vector items;
    private byte selected;
    private Form2 currentScreen;
    private boolean keyPending;
    private boolean editing;
    private Configurable configurable;
    /**
     * For each row: [0] is the left x, [1] the width including margin, [2] the text width.
     */
    private short rowLayout[][] = null;
    /**
     * [0] holds fill images used for the selected tab and [1] outline images used for the others;
     * the field is null when the theme has no fill image.
     */
    private Drawable icons[][] = null;

    public MenuList(Configurable configurable)  {
        super(true);
        items = new Vector(); selected = 0; editing = false; keyPending = false;
        this.configurable = configurable;
        currentScreen = configurable.getScreen();

        currentScreen.setFocusedOwner(this);
        currentScreen.focusItem(null);
        setFont(Display2.getBodyFont());
        short offset = (short)(font.getHeight() + 5);

        // Leaves room above the content for the tab row, which takes the font height plus 5
        // pixels.
        height = (short)(currentScreen.availableHeight - offset);
        width = Device.width;
    }

    public final void addItem(String item) {
        items.addElement(item);
        rowLayout = null;
        icons = null;
    }
    
    public final short getHeight3() {
        return height;
    }

    public final short getOffsetY() {
        return height;
    }

    public final boolean isFocusable() {
        return true;
    }

    protected final void paint(OffsetGraphics g) {
        
        short[][] rows = computeRows();
        Drawable[][] icons = computeIcons();        
        short rowRight = endOf(rows[selected]);
        short rowY = (short) (y + 5);
        byte start;
        short rowLeft;

        // draw the selected row at the right
        if (rowRight > Device.width) {
        	start = selected;
        	rowLeft = (short) (Device.width - 2);
        } else {
        	start = -1;
        	for (byte k = (byte) (rows.length - 1); k >= 0 && start == -1; k--) {
        		if (endOf(rows[k]) < Device.width) {
        			start = k;
        		}
        	}
        	// If no tab fits, start stays -1 and is raised to 0; if all tabs fit, start stays at
        	// the last tab.
        	if (start < rows.length - 1) {
        		start++;
        	}
        	rowLeft = endOf(rows[start]);
        }
        short activeX = 0;
        short activeWidth = 0;
        // Tabs are drawn right to left from start, each ending where the next one begins; tabs
        // after start are not drawn.
        for (byte j = start; j >= 0; j--) {
        	String text = (String) items.elementAt(j);

            if (j == selected) {
            	activeWidth = rows[j][1];
            	activeX = (short) (rowLeft - activeWidth);
            }

            if (icons == null) {
	                // fill the row
	                short boxWidth = rows[j][1];
	                short rowX = (short) (rowLeft - rows[j][1]);
	                short textX = (short) (rowX + 6 + 1);
	                g.setColor(j == selected? (currentScreen.getIcons() == null?
	                        14840581: 9850115): 16777215);
	                g.fillRoundRect(rowX, rowY - 2, boxWidth, font.getHeight() + 5, 10, 10);
	                g.setColor(j == selected? 9259011: 0);
	                g.drawRect(rowX, rowY - 2, boxWidth, font.getHeight() + 5, 10, 10);

	                // row label
	                g.setColor(0);
	                font.drawString(g, text, textX, rowY + 2);
            } else {
	                // fill the row
	                short rowX = (short) (rowLeft - computeRows()[j][1]);
	                // (image width - text width) >> 1 centers the label; an image 100 wide with
	                // text 60 wide gives an inset of 20.
	                short textX = (short) (rowX + (computeIcons()[1][j].getWidth() -
	                        computeRows()[j][2] >> 1));
	                if (j == selected) {
	                	g.setColor(16777215);
	                    (currentScreen.getIcons() == null? icons[0][j]: Device.tintImage(
	                            icons[0][j], 9850115, 16709465)).draw(g, rowX, rowY - 2);
	                } else {
	                	g.setColor(0);
		                icons[1][j].draw(g, rowX, rowY - 2);
	                }

	                // row label
	                font.drawString(g, text, textX, rowY + 5);
            }

            rowLeft -= rows[j][1];
        }
        
        // These must be set before currentScreen.paint so the content starts below the tabs; image
        // tabs are taller (font height plus 12), so they get 8 pixels instead of 4.
        currentScreen.topOffset = (short)(rowY + font.getHeight() + (icons == null? 4: 8));
        currentScreen.availableHeight = (short)(currentScreen.displayHeight -
                currentScreen.topOffset - 20);
        currentScreen.paint(g);

        // Separators per tab.
        g.setColor(9077892);
        // The separator runs under every tab except the selected one, leaving a gap from activeX
        // to activeX + activeWidth.
        g.fillRect(0, currentScreen.topOffset - 1,
        		activeX, 1);
        g.fillRect(activeX + activeWidth, currentScreen.topOffset - 1,
        		Device.width, 1);
    }
    
    protected final boolean handleKeyCommand(int keyCode, int type) {
	    if (keyCode == Form2.LEFT || keyCode == Form2.RIGHT) {
	        return false;
	    }
	    if (editing) {
	        // While editing, a soft-left event of type 1 or a soft-right event of type 6 leaves
	        // edit mode; any other key goes to the screen.
	        if (keyCode < 0 && currentScreen.isSoftKeyLeft() &&
	                type == 1) {
	            editing = false;
	            currentScreen.focusItem(null);
                hideCaret();
	        } else if (keyCode < 0 && currentScreen.isSoftKeyRight() &&
	                type == 6) {
	            editing = false;
	            currentScreen.focusItem(null);
                hideCaret();
	        } else {
	            currentScreen.handleKey(keyCode);
                hideCaret();
	        }
	    } else if (keyCode < 0 && type == 2) {
	        configurable.release((String) items.elementAt(selected),
	                currentScreen);
	        selected--;
	        if (selected < 0) {
	            selected = (byte) (items.size() - 1);
	        }
	        currentScreen = configurable.getScreen((String)
	                items.elementAt(selected));
	        currentScreen.setFocusedOwner(this);
	        currentScreen.focusItem(null);
            hideCaret();
	    } else if (keyCode < 0 && type == 5) {
	        configurable.release((String) items.elementAt(selected),
	                currentScreen);
	        selected++;
	        if (selected == items.size()) {
	            selected = 0;
	        }
	        currentScreen = configurable.getScreen((String)
	                items.elementAt(selected));
	        currentScreen.setFocusedOwner(this);
	        currentScreen.focusItem(null);
            hideCaret();
	    } else if (keyCode < 0 && type == 6) {
	        // Types 6 and 1 only arm keyPending; edit mode starts later, in handleKeyPress.
	        keyPending = currentScreen.isSelected();
            hideCaret();
	    } else if (keyCode < 0 && type == 1) {
	        keyPending = currentScreen.isSelectable();
            hideCaret();
	    }
	    return true;
    }

    protected final boolean handleKeyDown(int keyCode, int type) {
	    if (keyCode == Form2.LEFT || keyCode == Form2.RIGHT) {
	        return false;
	    }
        if (editing) {
            currentScreen.onKeyPressed(keyCode);
            hideCaret();
        }
	    return true;
    }

    protected final boolean handleKeyPress(int keyCode, int type) {
	    if (keyCode == Form2.LEFT || keyCode == Form2.RIGHT) {
	        return false;
	    }
        if (editing) {
            currentScreen.onKeyReleased(keyCode);
            hideCaret();
        }
	    // This check comes after the forwarding step, so the key that turns edit mode on is not
	    // itself sent to the screen.
	    if (keyPending) {
	        editing = true;
	        keyPending = false;
            hideCaret();
	    }
	    return true;
    }
    
    protected final void setPosition(short x, short y) {
        rowLayout = null;
        icons = null;
        setWidth(x);
        currentScreen.setPosition(x, y);
    }

    private short[][] computeRows() {
        if (rowLayout == null) {
            byte itemCount = (byte) items.size();
            short[][] rows = new short[itemCount][];
            short xAcum = (short) (x + 2);

            Drawable border = ThemeImages.getInstance().fillImage;
            // The tab margin is 12 without a fill image; otherwise it is 17% of the image width,
            // doubled. An image 40 wide gives 6, doubled to 12.
            short itemMargin = (border == null? 12: (short) (border.getWidth() * 17 / 100 << 1));

            for (byte j = 0; j < itemCount; j++) {
                String text = (String) items.elementAt(j);

                rows[j] = new short[3];
                rows[j][0] = xAcum;
                rows[j][2] = (short) font.getWidth(text);
                rows[j][1] = (short) (rows[j][2] + itemMargin);
                xAcum += rows[j][1];
            }

            rowLayout = rows;
        }
        return rowLayout;
    }

    private Drawable[][] computeIcons() {
        if (icons == null) {
            Drawable border = ThemeImages.getInstance().fillImage;
            Drawable[][] icons;
            // Without a fill image the cache stays null, so this check runs on every call and
            // paint draws plain boxes.
            if (border == null) {
                icons = null;
            } else {
                Drawable outline = ThemeImages.getInstance().outlineImage;
                short[][] rows = computeRows();

                icons = new Drawable[2][];
                icons[0] = new Drawable[rows.length];
                icons[1] = new Drawable[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    icons[0][i] = Device.scaleImage(border,
                            rows[i][1], font.getHeight() + 12);
                    icons[1][i] = Device.scaleImage(outline,
                            rows[i][1], font.getHeight() + 12);
                }
            }
            this.icons = icons;
        }
        return icons;
    }

    private static short endOf(short row[]) {
        return (short) (row[0] + row[1]);
    }
}
