/*
 * Draws a full-width dialog whose height defaults to half the screen, at least 68 pixels, with its
 * bottom edge on the screen's bottom. paint fills an optional grey title bar, then a white body,
 * then the text that the subclass returns from getMessage, and then places the soft key along the
 * bottom. Key presses, repeats and releases all go to the soft key, so these handlers expect one
 * to have been set with setSoftKeys. setSize applies the same height rule to a new screen size.
 */
package unnamed;

/**
 * A text dialog with an optional title bar and soft key, anchored to the bottom of the screen
 */
public abstract class DialogPanel extends CenteredDialog {
    String title;
    protected SoftKeyItem softKey;

    public DialogPanel() {
        // Example: a 320-pixel screen gives 160; a 100-pixel screen gives 50, which is raised to
        // 68.
        this((short) Math.max(Screen.height / 2, 68));
    }

    public DialogPanel(final short height) {
        super(Screen.width, height, true);

        x = 0;
        // Places the dialog so its bottom edge meets the bottom of the screen.
        y = (short) (Screen.height - height);

        setFont(Fonts.getDefaultFont());
    }

    public final void setSoftKeys(final SoftKeyItem item) {
        // The new soft key takes the dialog's current focus state before it replaces any earlier
        // key.
        item.setFocused(focused);
        softKey = item;
    }

    protected abstract String getMessage();

    protected final void paint(final GraphicsContext g) {
        final short xPos = x;
        final short yPos = y;

        final TextFont font = Fonts.getDefaultFont();
        // The title bar is one line plus 4 pixels tall. The body starts below this height even
        // when no title is drawn.
        final short toolbarHeight = (short) (font.getLineHeight() + 4);

        // Title
        if (title != null) {
            // Background
            g.setColor(0xDCDADA);
            g.fillRect(xPos, yPos, width, toolbarHeight);

            // Wraps the title to the width minus 10 pixels on each side and shows only its first
            // line.
            final TextLabel label = new TextLabel(title, (short) (width - 20), font);
            g.setColor(0x000000);
            font.drawString(g, label.getFirstLine(), xPos + 10, yPos + ((toolbarHeight - font.getBaseline()) >> 1), 20);
        }

        final short bodyY = (short) (yPos + toolbarHeight);

        // Body background
        g.setColor(0xFFFFFF);
        // The body fill stops short of the soft key's height, which leaves the bottom strip for
        // the soft key to draw.
        g.fillRect(0, bodyY, width, height - toolbarHeight -
                (softKey == null ? 0 : softKey.height));

        // Content
        drawText(g, getMessage(), bodyY, toolbarHeight);

        if (softKey != null) {
            // The soft key is pinned to the screen bottom on every paint, so it follows changes in
            // screen height.
            softKey.y = (short) (Screen.height - softKey.height);
            softKey.render(g);
        }
    }

    protected boolean handleKeyPressed(final int keyCode, final int gameAction) {
        return softKey.handleKeyPressed(keyCode, gameAction);
    }

    protected boolean handleKeyRepeated(final int keyCode, final int gameAction) {
        return softKey.handleKeyRepeated(keyCode, gameAction);
    }

    protected boolean handleKeyReleased(final int keyCode, final int gameAction) {
        return softKey.handleKeyReleased(keyCode, gameAction);
    }

    protected void drawText(final GraphicsContext g, final String text, final short yPos, final short toolbarHeight) {
        final TextFont font = Fonts.regularSmall(); // Small font for the dialog body
        g.setColor(0x000000);
        createLabel(text, yPos, toolbarHeight, font).render(g);
    }

    protected TextLabel createLabel(final String text, final short yPos, final short toolbarHeight, final TextFont font) {
        final TextLabel label = new TextLabel((short) (x + 10), (short) 0,
                text, (short) (width - 20), font);
        label.altFont = true;
        label.reversed = true;
        // Centres the label in the space below the title bar, with 20 pixels held back. Example:
        // height 160, toolbar 16 and a label 40 tall give (160 - 40 - 16 - 20) >> 1 = 42 pixels
        // below yPos.
        label.y = (short) (yPos + ((height - label.height - toolbarHeight - 20) >> 1));
        return label;
    }

    protected final void setParent(final ScreenManager screen) {
        super.setParent(screen);

        if (softKey != null) {
            softKey.setParent(screen);
        }
    }

    protected void setSize(final short width, final short height) {
        setWidth(width);
        // Uses the constructor's rule: half the given height, at least 68. y then puts the
        // dialog's bottom on the given height.
        setHeight((short) Math.max(height / 2, 68));
        y = (short) (height - this.height);

        if (softKey != null) {
            softKey.setSize(width, height);
        }
    }
}
