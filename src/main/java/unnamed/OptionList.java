/*
 * A pop-up list of strings. It is sized to the widest option, with one font line per option. The
 * first paint places it through Screen.drawToolbar and caches the box and each option's text
 * origin. The list acts on key release and repeat. The selection wraps around at both ends.
 * Choosing an option posts the callback with the chosen string and closes the list, and any other
 * handled key just closes it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class OptionList extends CenteredDialog {
    private String[] options;
    private ResultCallback callback;
    private short selected = 0;
    /**
     * For each option, the x and y where its text is drawn. These are computed on the first paint
     * only and kept after closing.
     */
    private short[][] optionBounds;
    /**
     * The box returned by drawToolbar, read here as x, y, width and height. Null means the list is
     * not yet placed, and closeOptions resets it to null so the next paint places the list again.
     */
    private short[] bounds;
    /**
     * The requested position, which is passed to drawToolbar.
     */
    private short left;
    private short top;

    public OptionList(short x, short y, ScreenManager parent,
                      String[] options, ResultCallback callback) {
        super(parent, (short) 0, (short) 0, true);
        showOnEntry = false;
        this.callback = callback;
        this.options = options;
        left = x;
        top = y;
        // An underlined bold-big font is replaced by the default font.
        setFont(Fonts.boldBig().isUnderlined() ? Fonts.getDefaultFont() : Fonts.boldBig());
    }

    public final void setFont(TextFont f) {
        super.setFont(f);
        // For example, three options at line height 20 give a height of 60, with width set by the
        // widest string.
        width = 0;
        byte len = (byte) options.length;
        for (byte i = 0; i < len; i++) {
            width = (short) Math.max(width, font.stringWidth(options[i]));
        }
        height = (short) (len * getOptionHeight());
    }

    protected final void paint(GraphicsContext g) {
        // drawToolbar runs only while bounds is null, so the list is placed once per opening.
        if (bounds == null) {
            bounds = Screen.drawToolbar(g, left, top, width, height,
                    parent.screenWidth, parent.screenHeight);
            short x = bounds[0];
            short y = bounds[1];
            short numOptions = (short) options.length;
            if (optionBounds == null) {
                optionBounds = new short[numOptions][2];
                short optionHeight = getOptionHeight();
                // The text is inset 2 px, and the selection band below subtracts those 2 px again
                // so it starts at the box edge.
                x = (short) (x + 2);

                for (byte i = 0; i < options.length; i++) {
                    optionBounds[i][0] = x;
                    optionBounds[i][1] = y;
                    y += optionHeight;
                }
            }
            this.x = bounds[0];
            this.y = bounds[1];
        }

        g.setColor(16777215);
        g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        g.setColor(0);

        byte len = (byte) options.length;
        for (byte i = 0; i < len; i++) {
            // The selected row gets a band as wide as the box. Its text is drawn in 16777215, and
            // the colour is then set back to 0 for the next row.
            if (selected == i) {
                g.setColor(15955474);
                g.fillRect(optionBounds[i][0] - 2, optionBounds[i][1],
                        bounds[2], getOptionHeight());
                g.setColor(16777215);
            }
            // Anchor 20 is TOP | LEFT in MIDP Graphics, so the string's top-left corner sits at
            // the stored origin.
            font.drawString(g, options[i], optionBounds[i][0], optionBounds[i][1],
                    20);
            g.setColor(0);
        }
    }

    /**
     * A repaint is requested only when the key was handled.
     */
    protected final boolean handleKeyReleased(int keyCode, int gameAction) {
        boolean result;
        if (result = handleNavigation(keyCode, gameAction)) {
            notifyRepaint();
        }
        return result;
    }

    protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
        boolean result;
        if (result = handleNavigation(keyCode, gameAction)) {
            notifyRepaint();
        }
        return result;
    }

    /**
     * Key presses are consumed without changing the selection; the key acts on release.
     */
    protected final boolean handleKeyPressed(int keyCode, int gameAction) {
        return true;
    }

    private boolean handleNavigation(int keyCode, int gameAction) {
        boolean handled = false;
        // Only negative key codes are handled. DOWN moves forward, UP moves back, FIRE chooses,
        // and any other closes the list.
        if (keyCode < 0) {
            // For example, DOWN on the last option goes back to 0, and UP on option 0 goes to the
            // last one.
            if (gameAction == Canvas.DOWN) {
                selected++;
                if (selected == options.length) {
                    selected = 0;
                }
                handled = true;
            } else if (gameAction == Canvas.UP) {
                selected--;
                if (selected < 0) {
                    selected = (byte) (options.length - 1);
                }
                handled = true;
            } else if (gameAction == Canvas.FIRE) {
                if (selected != -1) {
                    // The callback goes through RunnableQueue rather than being called directly,
                    // so it does not run inside this key handler.
                    RunnableQueue.post(new DeferredCall(callback, options[selected]));
                    closeOptions();
                }
                handled = true;
            } else {
                closeOptions();
                handled = true;
            }
        }
        return handled;
    }

    private short getOptionHeight() {
        return (short)font.getLineHeight();
    }

    /**
     * Clearing bounds makes the next paint recompute the position.
     */
    private void closeOptions() {
        removeFromScreen();
        bounds = null;
    }


}
