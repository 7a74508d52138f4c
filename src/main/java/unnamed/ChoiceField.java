/*
 * Draws and drives a bottom soft-key bar with a left label (title) and a right label (text). Each
 * label may open a ListPanel menu; without a menu, selecting the label queues a
 * DeferredStringHandler with that label on SerialRunner. While one menu is open, the other label
 * shows CANCEL, and the replaced value is kept in savedTitle or savedText until restoreTitle or
 * applyPendingText puts it back. The bar's centre shows a notification badge or, depending on the
 * static mode that all instances share, a pressed button, a spinner or the shared ScreenManager.
 */
package unnamed;

import java.util.Vector;

public final class ChoiceField extends Widget {
    private String title;
    private String text;
    private String savedTitle;
    /**
     * Labels replaced by CANCEL while a menu is open; null means nothing is saved.
     */
    private String savedText;
    private ListPanel options;
    private ListPanel altOptions;
    private Callback callback;
    private String label;
    /**
     * Shared by every instance; paint checks it for 0, 3 and 4, and any other value leaves the
     * centre empty unless there are notifications.
     */
    private static byte mode;
    /**
     * Created lazily by paint in mode 3 and shared by all bars; it is stopped and dropped when the
     * mode leaves 3 or on onScroll.
     */
    private static Spinner spinner;
    /**
     * Cached position of the disabled button under the spinner, computed only when the spinner is
     * created.
     */
    private static short spinnerX;
    private static short spinnerY;
    /**
     * Set on key press and cleared by resetInputState; they choose which soft-key highlight paint
     * draws.
     */
    private boolean titleFocused;
    private boolean textFocused;
    private static ScreenManager screenManager;

    public ChoiceField(String p_title, String p_text, AppCanvas p_view, Callback p_callback) {
        super(p_view.height, (short) 0, false);
        altOptions = null;
        titleFocused = false;
        textFocused = false;
        options = null;
        init(p_title, p_text, null, null, p_view, p_callback);
    }

    public ChoiceField(String p_title, String p_text, Vector p_options, AppCanvas p_view, Callback p_callback) {
        super(p_view.height, (short) 0, false);
        altOptions = null;
        titleFocused = false;
        textFocused = false;
        options = null;
        init(p_title, p_text, p_options, null, p_view, p_callback);
    }

    public ChoiceField(String p_title, String p_text, String[] p_options, String[] p_altOptions, AppCanvas p_view, Callback p_callback) {
        super(p_view.height, (short) 0, false);
        altOptions = null;
        titleFocused = false;
        textFocused = false;
        options = null;
        Vector optionsVector = null;
        Vector altOptionsVector = null;
        if (p_options != null) {
            optionsVector = new Vector(p_options.length);
            for (byte b = 0; b < p_options.length; b++) {
                optionsVector.addElement(p_options[b]);
            }
        }
        if (p_altOptions != null) {
            altOptionsVector = new Vector(p_altOptions.length);
            for (byte b = 0; b < p_altOptions.length; b++) {
                altOptionsVector.addElement(p_altOptions[b]);
            }
        }
        init(p_title, p_text, optionsVector, altOptionsVector, p_view, p_callback);
    }

    public final String getText() {
        return text;
    }

    public final void setText(String p_text) {
        text = p_text;
        requestRepaint();
    }

    /**
     * Returns null when there is no left menu.
     */
    public final Vector getOptions() {
        if (options == null) {
            return null;
        }
        return options.getItems();
    }

    /**
     * Null removes the left menu; otherwise an existing panel keeps its identity and only its
     * items are replaced.
     */
    public final void setOptions(Vector p_options) {
        if (p_options != null) {
            if (options == null) {
                options = new ListPanel(super.screen, p_options, callback, this, true);
            } else {
                options.setItems(p_options);
            }
        } else {
            options = null;
        }
    }

    public final short getBarHeight() {
        // Uses the theme's title-bar image height, or the font height when the theme has none.
        return (short) (ThemeImages.getInstance().getTitleBarImage() == null ? font.getHeight() : ThemeImages.getInstance().getTitleBarImage().getHeight());
    }

    public static void setMode(byte p_mode) {
        mode = p_mode;
    }

    /**
     * The shared spinner and ScreenManager are moved to the new view too, so they paint on the
     * same screen as the bar.
     */
    protected final void attach(AppCanvas p_view) {
        super.attach(p_view);
        if (spinner != null) {
            spinner.attach(p_view);
        }
        screenManager.attach(p_view);
    }

    protected final String getLabel() {
        return label;
    }

    /**
     * Undoes the CANCEL swap on the left label; clearing savedTitle lets the next menu opening
     * save again.
     */
    protected final void restoreTitle() {
        if (savedTitle != null) {
            title = savedTitle;
            requestRepaint();
            savedTitle = null;
        }
    }

    protected final void applyPendingText() {
        if (savedText != null) {
            setText(savedText);
            savedText = null;
        }
    }

    protected final void paint(OffsetGraphics p_canvas) {
        // Recomputed on every paint so the bar stays pinned to the bottom even if the screen
        // height changes.
        super.y = (short) (ScreenUtil.screenHeight - getBarHeight());
        // Minus binds tighter than shift, so this centres the font in the bar: height 20 and font
        // 12 give y + 4.
        int textY = super.y + (super.height - font.getHeight() >> 1);
        Drawable titleBarImage = ThemeImages.getInstance().getTitleBarImage();
        if (titleBarImage == null) {
            p_canvas.setColor(15314237);
            p_canvas.fillRect(super.x, super.y, super.width, super.height);
        } else {
            titleBarImage.draw(p_canvas, super.x, super.y);
            // Highlight goes on the left for a focused title, right-aligned for a focused text,
            // and only when a title-bar image exists.
            if (titleFocused && title != null) {
                ThemeImages.getInstance().getSoftKeyImage(true).draw(p_canvas, super.x, super.y);
            } else if (textFocused && text != null) {
                Drawable softKeyImage = ThemeImages.getInstance().getSoftKeyImage(false);
                softKeyImage.draw(p_canvas, super.x + super.width - softKeyImage.getWidth(), super.y);
            }
        }
        p_canvas.setColor(0);
        if (title != null) {
            font.drawText(p_canvas, title, 1, textY);
        }
        if (text != null) {
            // The right label ends at the x given by super.screen.height.
            font.drawText(p_canvas, text, super.screen.height - font.stringWidth(text), textY);
        }
        // Dropping the spinner as soon as the mode leaves 3 means re-entering mode 3 builds and
        // positions a fresh one.
        if (mode != 3 && spinner != null) {
            spinner.stop();
            spinner = null;
        }
        // A pending notification count takes priority over every mode-specific centre drawing.
        if (AppCanvas.getNotificationCount() > 0) {
            screenManager.refreshBadge();
            Drawable buttonNormal = ThemeImages.getInstance().buttonNormal;
            int buttonX = super.x + (super.width - buttonNormal.getWidth() >> 1);
            int buttonY = super.y + (super.height - buttonNormal.getHeight() >> 1) + 1;
            buttonNormal.draw(p_canvas, buttonX, buttonY);
            TextRenderer smallFont = FontRegistry.getRegularSmallFont();
            String badgeText = String.valueOf(AppCanvas.getNotificationCount());
            // The count sits 2 pixels left of the button, vertically centred on it.
            smallFont.drawText(p_canvas, badgeText, buttonX - 2 - smallFont.stringWidth(badgeText), buttonY + (buttonNormal.getHeight() - smallFont.getHeight() >> 1));
        } else if (mode == 4) {
            // Spinners are created here only for their size; the locals shadow the static spinner
            // position and are never stored.
            short spinnerWidth = Spinner.create().getWidth();
            short spinnerHeight = Spinner.create().getHeight();
            Drawable buttonPressed = ThemeImages.getInstance().buttonPressed;
            // The combined block is half a spinner plus one button; for example, spinner 16 and
            // button 10 give 18, centred in a 20-high bar at offset 1.
            int buttonY = (spinnerHeight >> 1) + buttonPressed.getHeight();
            short spinnerX = (short) (super.x + (super.width - spinnerWidth >> 1));
            short spinnerY = (short) (super.y + (super.height - buttonY >> 1));
            buttonPressed.draw(p_canvas, (short) (spinnerX + (spinnerWidth >> 1) - (buttonPressed.getWidth() >> 1)), (short) (spinnerY + (spinnerHeight >> 1)));
        } else if (mode == 3) {
            Drawable buttonDisabled = ThemeImages.getInstance().buttonDisabled;
            // Position is computed once and kept in statics, so later paints reuse it without
            // recomputing.
            if (spinner == null) {
                spinner = Spinner.create();
                int buttonY = (spinner.getHeight() >> 1) + buttonDisabled.getHeight();
                spinner.x = (short) (super.x + (super.width - spinner.getWidth() >> 1));
                spinner.y = (short) (super.y + (super.height - buttonY >> 1));
                spinnerX = (short) (spinner.x + (spinner.getWidth() >> 1) - (buttonDisabled.getWidth() >> 1));
                spinnerY = (short) (spinner.y + (spinner.getHeight() >> 1));
                spinner.attach(super.screen);
                spinner.start();
            }
            buttonDisabled.draw(p_canvas, spinnerX, spinnerY);
            spinner.paint(p_canvas);
        } else if (mode == 0) {
            // The ScreenManager is drawn at the position computed by layoutCenter.
            screenManager.ensureCurrent();
            screenManager.paint(p_canvas);
        }
    }

    /**
     * Pressing only sets focus for the highlight; the action happens in onKeySelected, and every
     * key is reported as consumed.
     */
    protected final boolean onKeyPressed(int p_keyCode, int p_gameAction) {
        if (p_keyCode == AppCanvas.keyLeft && title != null) {
            titleFocused = true;
        } else if (p_keyCode == AppCanvas.keyRight && text != null) {
            textFocused = true;
        }
        return true;
    }

    protected final boolean onKeyReleased(int p_keyCode, int p_gameAction) {
        return true;
    }

    /**
     * Returns true only for the left or right key when that label is non-null; left opens options
     * and right opens altOptions, each falling back to the callback when its menu is empty.
     */
    protected final boolean onKeySelected(int p_keyCode, int p_gameAction) {
        boolean selected = false;
        if (p_keyCode == AppCanvas.keyLeft && title != null) {
            if (options == null || options.isEmpty()) {
                if (callback != null) {
                    SerialRunner.submit(new DeferredStringHandler(this, title));
                }
                selected = true;
            } else {
                // while the left menu is open, the right soft key shows cancel
                if (savedText == null) {
                    // The null check stops a second press from saving CANCEL as the original
                    // label.
                    savedText = text;
                    text = Localizer.getKey("CANCEL");
                }
                // The left menu is anchored at x 0 and the right one at screen.height, both ending
                // just above the bar.
                options.setScroll((short) 0, (short) (super.screen.bottomY - getBarHeight()));
                selected = true;
            }
        } else if (p_keyCode == AppCanvas.keyRight && text != null) {
            if (altOptions == null || altOptions.isEmpty()) {
                if (callback != null) {
                    SerialRunner.submit(new DeferredStringHandler(this, text));
                }
                selected = true;
            } else {
                // while the right menu is open, the left soft key shows cancel
                if (savedTitle == null) {
                    savedTitle = title;
                    title = Localizer.getKey("CANCEL");
                }
                altOptions.setScroll(super.screen.height, (short) (super.screen.bottomY - getBarHeight()));
                selected = true;
            }
        }
        return selected;
    }

    /**
     * p_paintY is used as the new width; the spinner is discarded so the next paint repositions it
     * for that width.
     */
    protected final void onScroll(short p_paintY, short p_paintBottom) {
        setWidth(p_paintY);
        if (spinner != null) {
            spinner.stop();
            spinner = null;
        }
        layoutCenter();
        if (options != null) {
            options.setBounds((short) 0, (short) (p_paintBottom - getBarHeight()), p_paintY, p_paintBottom);
        }
        if (altOptions != null) {
            altOptions.setBounds(super.screen.height, (short) (p_paintBottom - getBarHeight()), p_paintY, p_paintBottom);
        }
    }

    protected final void resetInputState() {
        titleFocused = false;
        textFocused = false;
        requestRepaint();
    }

    private void init(String p_title, String p_text, Vector p_options, Vector p_altOptions, AppCanvas p_selectionView, Callback p_callback) {
        // The bar attaches to FontRegistry's current screen first, then super.screen is
        // overwritten with the given view.
        attach(FontRegistry.getCurrentScreen());
        super.screen = p_selectionView;
        callback = p_callback;
        title = p_title;
        text = p_text;
        // label keeps the initial right text; setText never changes it.
        label = text;
        // Height must be set before layoutCenter, which centres vertically within it.
        super.height = getBarHeight();
        if (p_options != null) {
            options = new ListPanel(p_selectionView, p_options, p_callback, this, true);
        }
        if (p_altOptions != null) {
            altOptions = new ListPanel(p_selectionView, p_altOptions, p_callback, this, false);
        }
        screenManager.attach(super.screen);
        layoutCenter();
    }

    private void layoutCenter() {
        // Centres the width of the string 88:88 in the bold small font: width 240 and string width
        // 30 give x 105.
        screenManager.x = (short) (super.width - FontRegistry.getBoldSmallFont().stringWidth("88:88") >> 1);
        screenManager.y = (short) (ScreenUtil.screenHeight - super.height + (super.height - FontRegistry.getBoldSmallFont().getHeight() >> 1));
    }

    /**
     * Package-level access to the private callback for code outside this class.
     */
    static Callback getCallback(ChoiceField p_choiceField) {
        return p_choiceField.callback;
    }

    static {
        screenManager = ScreenManager.getInstance();
    }
}
