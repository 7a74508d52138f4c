/*
 * Manages one full-screen form: rows of widgets laid out vertically, keyboard focus among them, an
 * optional choice field below the rows, a stack of popup dialogs and a short-lived toast bubble,
 * all drawn on one static canvas. A screen attaches itself to that canvas, and the canvas routes
 * paint and key events back into paintScreen and the handleKey methods. Layout is cached in
 * contentHeight (-1 means stale) and availableHeight, and these are recomputed when items,
 * offsets, size or the choice field change. The paused, dirty, layoutDirty and skipPaint flags
 * decide whether the form is redrawn or only the dialogs above it. A dialog close requested during
 * a key press is deferred through idle and pendingClose until the key is released.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ScreenManager2 {

    /**
     * Key codes are read from the midlet configuration when the class loads. handleKey and
     * handleKeyReleased compare raw key codes against keyLeft and keyRight to route those keys to
     * the choice field.
     */
    public static final int keyLeft;
    public static final int keyRight;
    public static final int keyDelete;
    public static final int keyCall;
    /**
     * Holds ItemLayout rows in top-to-bottom order. init always adds one row, so addItem has a
     * last row to append to.
     */
    private Vector rows;
    /**
     * The height of this field is subtracted in computeAvailableHeight. Assign it through
     * setChoiceField so availableHeight is recomputed.
     */
    public ChoiceField choiceField = null;
    private Widget focusedItem;
    /**
     * Makes sure only the first focusable widget passed to addItem gets focus automatically. Later
     * focus changes go through setFocusItem.
     */
    private boolean focusAssigned;
    /**
     * Open PopupBase dialogs, oldest first. Modal lookup and key dispatch scan from the end, so
     * the most recently shown dialog wins.
     */
    private Vector dialogs;
    /**
     * set when the screen has to be cleared before the modal dialog is painted
     */
    private boolean dirty;
    /**
     * When set, paintScreen repaints the form even while a modal dialog is open.
     */
    private boolean layoutDirty = false;
    /**
     * While true, the form under the dialogs is not repainted. showDialog sets it, and
     * closeDialogs and onResume clear it.
     */
    private boolean paused;
    private int bgColor;
    private Drawable background;
    protected short width;
    public short height;
    protected short topOffset = 0;
    /**
     * Total height of all rows, or -1 when it must be recomputed. addItem, insertRow and
     * setTopOffset reset it, and refreshLayout and paintScreen rebuild it lazily.
     */
    private short contentHeight;
    protected short availableHeight;
    /**
     * Adds up the key values passed to onKeyPressed, so it is a sum rather than a count of
     * presses.
     */
    public static int actionCount = 0;
    /**
     * -1 means the id has not been loaded yet. onKeyPressed fills it once, from MessageStore.
     */
    public static long lastReceivedId = -1;
    public static LocalizedException lastError = null;

    static {

        // This static initializer runs on class load, so the midlet configuration must be readable
        // before any screen is first used.
        keyLeft = Midlet.getConfigurationPropertyInt("key_left");
        keyRight = Midlet.getConfigurationPropertyInt("key_right");
        keyDelete = Midlet.getConfigurationPropertyInt("key_delete");
        keyCall = Midlet.getConfigurationPropertyInt("key_call");
    }
    /**
     * menu to use for handling changes (requesting full layout)
     */
    private MenuList menu = null;

    public static int getActionCount() {
        return actionCount;
    }
    /**
     * Both renderers are static and shared by every screen. A toast or character display started
     * on one screen is drawn by whichever screen the canvas is painting.
     */
    static private CharArrayRenderer charRenderer;
    private static Checkpoint checkpoint;
    static {
        charRenderer = new CharArrayRenderer();
        checkpoint = new Checkpoint();
    }
    /**
     * Set by onResume when a dialog pop is requested while a key is still being handled.
     * handleKeyReleased consumes it and pops the dialog.
     */
    private boolean pendingClose = false;
    /**
     * The single dialog that popDialog removes. When it is null, popDialog clears every dialog
     * instead.
     */
    private PopupBase dialog;
    /**
     * Stays false from handleKey until handleKeyReleased finishes. onResume uses it to decide
     * whether to pop now or defer.
     */
    private boolean idle = true;
    /**
     * Forces one full repaint of the form on the next paint, even while paused or behind a modal
     * dialog. popDialog sets it.
     */
    private boolean skipPaint = false;
    private ScreenManager2 parent = null;
    public ScreenManager2 nested;
    /**
     * One canvas shared by all screens, created by the first init call. Its screen field names the
     * screen it currently paints.
     */
    protected static FullScreenCanvas canvas;

    public ScreenManager2() {
        init();
    }

    /**
     * Rebuilds the screen from scratch: empty dialog stack, no focus, and one row with alignment
     * 2, the same as the no-argument addDefaultRow. It also creates the RefreshTimer singleton if
     * it does not exist yet.
     */
    public final void init() {
        if (canvas == null) {
            canvas = new FullScreenCanvas(this, Midlet.getDisplay());
        }
        dialogs = new Vector(2);
        focusedItem = null;
        focusAssigned = false;
        rows = new Vector();
        addDefaultRow((byte) 2);
        bgColor = 0xffffff;
        width = ScreenUtil.defaultWidth;
        height = ScreenUtil.defaultHeight;
        // -1 marks the content height as stale, so the first refreshLayout or paint computes it.
        contentHeight = -1;
        availableHeight = computeAvailableHeight();
        if (RefreshTimer.instance == null) {
            RefreshTimer.instance = new RefreshTimer();
        }
    }

    /**
     * Returns null when the display shows something other than a FullScreenCanvas.
     */
    public static ScreenManager2 getCurrentScreen() {
        Displayable d;
        if ((d = Midlet.getDisplay().getCurrent()) instanceof FullScreenCanvas) {
            return ((FullScreenCanvas) d).screen;
        }
        return null;
    }

    /**
     * Closes all dialogs as part of the relayout, because it passes true.
     */
    public void refresh() {
        refreshLayout(true);
    }

    /**
     * repaints the canvas and lets the menu of this or an enclosing screen
     * repaint as well.
     */
    public final void repaint2() {
        // Follows parent links upward until it reaches a screen that has a menu, requesting a
        // repaint of the shared canvas at each step. If no screen in the chain has a menu, only
        // the canvas is repainted.
        ScreenManager2 screen;
        for (screen = this; screen.menu == null; screen = screen.parent) {
            if (screen.parent == null) {
                ((Canvas) canvas).repaint();
                return;
            }
            ((Canvas) canvas).repaint();
        }
        ((Canvas) canvas).repaint();
        // The menu found on this or an enclosing screen is told to repaint after the canvas
        // repaint request.
        screen.menu.repaintCanvas();
    }

    public static short getScreenWidth() {
        return (short) ((Displayable) canvas).getWidth();
    }

    public final void refreshLayout(boolean clearDialogs) {
        if (height == ((Displayable) canvas).getHeight() && width == ((Displayable) canvas).getWidth()) {
            setSize((short) ((Displayable) canvas).getWidth(), (short) ((Displayable) canvas).getHeight());
        }
        // The content height is rebuilt here only when earlier changes marked it stale.
        if (contentHeight == -1) {
            contentHeight = computeContentHeight();
        }
        // Resetting these flags drops any dialog close that was deferred from an earlier key
        // press.
        pendingClose = false;
        idle = true;
        if (clearDialogs) {
            clearDialogs();
        }
        // Makes this screen the one the shared canvas paints, then requests a repaint.
        attach();
    }

    public void refreshNested() {
        nested.refresh();
    }

    public final void setBackground(Drawable d) {
        background = d;
    }

    public final void setBgColor(int color) {
        bgColor = color;
    }

    /**
     * @return whether this screen is the one currently shown on the canvas
     */
    public final boolean isCurrent() {
        if (this == canvas.screen) {
            return true;
        }
        return false;
    }

    public static boolean isDisplayed() {
        return canvas.active;
    }

    /**
     * The row's addItem may return a different widget than the one passed in. The returned widget
     * is the one that may receive the initial focus. Items are always appended to the last row,
     * and the cached content height is invalidated.
     */
    public final void addItem(Widget it) {
        it = ((ItemLayout) rows.lastElement()).addItem(it);
        if (!focusAssigned && it.isFocusable()) {
            it.setFocused(true);
            focusedItem = it;
            focusAssigned = true;
        }
        contentHeight = -1;
    }

    public final void addDefaultRow() {
        addDefaultRow((byte) 2);
    }

    public final void addDefaultRow(byte alignment) {
        rows.addElement(new ItemLayout(this, alignment));
    }

    public final void insertRow(Vector items) {
        // The new row is inserted at index 3. Vector.insertElementAt throws if the index exceeds
        // the size, so at least three rows must already exist.
        rows.insertElementAt(new ItemLayout(this, (byte) 2, items), 3);
        contentHeight = -1;
    }

    public final void setChoiceField(ChoiceField choiceField) {
        this.choiceField = choiceField;
        // Recomputed because the choice field's height is subtracted from the space left for rows.
        availableHeight = computeAvailableHeight();
    }

    public final void setMenu(MenuList m) {
        this.menu = m;
    }

    public final void setParent(ScreenManager2 parent) {
        this.parent = parent;
    }

    /**
     * Counts widgets across all rows in order, skipping Spacer instances. For example, with rows
     * [A, Spacer, B] and [C], pos 0 gives A, 1 gives B, 2 gives C, and 3 gives null.
     */
    public final Widget itemAt(int pos) {
        int count = 0;
        int rowCount = rows.size();
        for (int i = 0; i < rowCount; i++) {
            ItemLayout row = (ItemLayout) rows.elementAt(i);
            byte itemCount = row.itemCount;
            for (byte j = 0; j < itemCount; j++) {
                Widget it;
                if (!((it = row.items[j]) instanceof Spacer)) {
                    if (count == pos) {
                        return it;
                    }
                    count++;
                }
            }
        }
        return null;
    }

    /**
     * opens dialog box; a non-modal dialog pauses the screen behind it
     */
    public final void openDialog(PopupBase dialog) {
        // Passes !dialog.modal as the paused flag, so the screen is paused behind a non-modal
        // dialog and not behind a modal one.
        showDialog(dialog, !dialog.modal);
    }

    /**
     * The identity scan keeps the same dialog from being added to the stack or shown twice. When
     * the dialog is already open, only the paused and dirty flags are updated and the screen
     * repainted. dirty follows modal, so a modal dialog gets its background fill on the next
     * paint.
     */
    public final void showDialog(PopupBase dialog, boolean paused) {
        this.paused = paused;
        dirty = dialog.modal;
        boolean shown = false;
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogAt(i) == dialog) {
                shown = true;
                break;
            }
        }
        if (!shown) {
            dialogs.addElement(dialog);
            dialog.show(this);
        }
        repaint2();
    }

    public final void closeDialogs() {
        clearDialogs();
        paused = false;
    }

    /**
     * When no key is being handled (idle), the dialog is popped at once. Otherwise the pop is
     * deferred through pendingClose until handleKeyReleased finishes the current key. If a close
     * is already pending, nothing more happens.
     */
    public final void onResume() {
        paused = false;
        if (!pendingClose) {
            if (idle) {
                popDialog();
            } else {
                pendingClose = true;
            }
        }
    }

    /**
     * Any previously set dialog is popped first. The new one is then stored, and onResume removes
     * it immediately or at the next key release.
     */
    public final void setDialog(PopupBase d) {
        if (dialog != null) {
            popDialog();
        }
        dialog = d;
        onResume();
    }

    public final boolean hasDialogs() {
        return dialogs.size() > 0;
    }

    public final boolean containsDialog(PopupBase dialog) {
        return dialogs.indexOf(dialog) >= 0;
    }

    public final void reportError(String text) {
        showError(text);
    }

    public final void showError(String error) {
        // Shows the message under the localized "ERROR" title using MessageDialog on this screen.
        MessageDialog.show(this, Localizer.findKey("ERROR"), error);
    }

    public void onKeyPressed(int key) {
        actionCount += key;
        // Loads the last received message id once, on the first key value greater than zero, while
        // it is still -1.
        if (lastReceivedId == -1 && key > 0) {
            MessageStore.ensureLoaded();
            lastReceivedId = MessageStore.getLastReceivedId();
        }
        if (canvas.active) {
            canvas.display.setCurrent(null);
        }
        canvas.repaintCanvas();
        attach();
        // Restores the application if it is minimized after the key is handled.
        if (Midlet.getInstance().isMinimized()) {
            Midlet.getInstance().maximizeApp();
        }
    }

    /**
     * The error is stored in a static field shared by all screens. refresh then relayouts and
     * closes any open dialogs.
     */
    public void setLastError(LocalizedException e) {
        lastError = e;
        refresh();
    }

    /**
     * Each of the three menu events sends ChoiceField a different code, then asks the choice field
     * to repaint if this screen has one.
     */
    public final void fireMenuOpen() {
        ChoiceField.notifyMenu((byte) 3);
        if (choiceField != null) {
            choiceField.requestRepaint();
        }
    }

    public final void fireMenuClose() {
        ChoiceField.notifyMenu((byte) 4);
        if (choiceField != null) {
            choiceField.requestRepaint();
        }
    }

    public final void fireMenuReset() {
        ChoiceField.notifyMenu((byte) 0);
        if (choiceField != null) {
            choiceField.requestRepaint();
        }
    }

    /**
     * The text goes into the shared checkpoint. paintScreen hides it again one second after it was
     * set.
     */
    public final void showToast(String text) {
        checkpoint.set(text);
        repaint2();
    }

    public static void showChars(char[] str, int time) {
        charRenderer.draw(str, time);
    }

    protected static Display getDisplay() {
        return Midlet.getDisplay();
    }

    /**
     * Sums the heights of rows whose collect returns true; collect also gathers flexible widgets
     * into flex. Any flexible widgets share the leftover space equally, with integer division, and
     * the total becomes the full available height. Example: available 300, fixed rows 200, two
     * flexible widgets: each gets 50 and 300 is returned. With leftover 101, each gets 50 and one
     * pixel stays unused.
     */
    public final short computeContentHeight() {
        short h = computeAvailableHeight();
        short total = 0;
        Vector flex = new Vector();
        byte rowCount = (byte) rows.size();
        for (byte i = 0; i < rowCount; i++) {
            ItemLayout row = (ItemLayout) rows.elementAt(i);
            short rh = row.getRowHeight();
            if (row.collect(flex, rh)) {
                total += rh;
            }
        }
        byte flexCount;
        if ((flexCount = (byte) flex.size()) > 0) {
            short fillY = (short) ((h - total) / flexCount);
            for (byte i = 0; i < flexCount; i++) {
                ((Widget) flex.elementAt(i)).setHeight(fillY);
            }
            total = h;
        }
        return total;
    }

    /**
     * when called requests full relayout on next paint()
     */
    public final void invalidateLayout() {
        // Also repaints, so the relayout happens without waiting for another event.
        layoutDirty = true;
        repaint2();
    }

    protected final void paint(Graphics gFull) {
        // All screen drawing goes through OffsetGraphics wrapped around the canvas Graphics.
        paintScreen(new OffsetGraphics(gFull));
    }

    protected final void paintScreen(OffsetGraphics g) {
        Midlet.getInstance().maximizeApp();
        PopupBase modalDialog = activeDialog();
        /*
         * a paused screen, or one covered by a modal dialog, keeps its cached
         * content and only repaints the dialogs on top
         */
        if (skipPaint || (!paused && (layoutDirty || !hasModalDialog()))) {
            skipPaint = false;
            // Stays true unless the screen is paused with a modal dialog open, so later paints
            // keep redrawing the form.
            layoutDirty = !paused || !hasModalDialog();
            // Set so the modal dialog's background fill runs again over the freshly painted form.
            dirty = true;
            ScreenUtil.paintBackground(g, bgColor, topOffset, availableHeight);
            if (background != null) {
                if (ScreenUtil.isMatchingScreen()) {
                    background.getTinted().draw(g, 0, topOffset);
                } else {
                    background.draw(g, 0, topOffset);
                }
            }
            if (contentHeight == -1) {
                contentHeight = computeContentHeight();
            }
            // Centers the content vertically inside the available area. Example: availableHeight
            // 280, contentHeight 200 and topOffset 20 give y = 40 + 20 = 60.
            short y = (short) (((availableHeight - contentHeight) >> 1) + topOffset);
            short[] rowOffsets = new short[rows == null ? 0 : rows.size()];
            byte rowCount = (byte) rowOffsets.length;
            for (byte i = 0; i < rowCount; i++) {
                rowOffsets[i] = y;
                ItemLayout row = (ItemLayout) rows.elementAt(i);
                // The next row starts below this one by its first item's getOffsetY. An empty row
                // adds nothing.
                y += row.itemCount > 0 ? row.items[0].getOffsetY() : 0;
            }
            rowCount = (byte) rowOffsets.length;
            // visible rows are painted first, the remaining ones afterwards
            for (byte i = 0; i < rowCount; i++) {
                ItemLayout row = (ItemLayout) rows.elementAt(i);
                if (row.isVisible()) {
                    row.paint(g, rowOffsets[i], height);
                }
            }
            for (byte i = 0; i < rowCount; i++) {
                ItemLayout row = (ItemLayout) rows.elementAt(i);
                if (!row.isVisible()) {
                    row.paint(g, rowOffsets[i], height);
                }
            }
            if (choiceField != null) {
                ((Widget) choiceField).x = 0;
                choiceField.paint(g);
            }
            boolean activePassed = false;
            // Paints dialogs from the bottom of the stack up to, but not including, the topmost
            // modal dialog. When there is no modal dialog, every dialog is painted here.
            for (int i = 0, len = dialogs.size(); i < len && !activePassed; i++) {
                Widget dialog = dialogAt(i);
                if (!(activePassed = dialog == modalDialog)) {
                    dialog.paint(g);
                }
            }
        }
        // The topmost modal dialog and everything above it are painted on every call, even when
        // the form itself was skipped.
        if (modalDialog != null) {
            // The background is filled once after dirty was set, and only for a modal dialog with
            // defaultEnabled.
            if (dirty && modalDialog.defaultEnabled) {
                g.fillBackground(ScreenUtil.getScreenWidth(), 0, 0);
                dirty = false;
            }
            boolean activePassed = false;
            for (int i = 0, len = dialogs.size(); i < len; i++) {
                Widget dialog = dialogAt(i);
                if (!(activePassed = activePassed || dialog == modalDialog)) {
                    continue;
                }
                dialog.paint(g);
            }
        }
        // The toast is drawn only when charRenderer.draw returns false.
        if (!charRenderer.draw(g)) {
            // toast bubble, hidden one second after it was set
            Checkpoint cp = checkpoint;
            if (cp.text != null && System.currentTimeMillis() - cp.shownAt > 1000L) {
                cp.text = null;
            }
            if (cp.text != null) {
                g.setColor(16777215);
                Drawable bubble;
                // Without a skin image, a 32 by 34 rounded bubble is centered on cp.width and the
                // text is centered within its 32 pixels. "No auto" is split over two lines in the
                // small font.
                if ((bubble = Skin.getInstance().toastBackground) == null) {
                    int left = (cp.width - 32) >> 1;
                    int top = cp.baseline - 24;
                    g.setColor(15440672);
                    g.fillRoundRect(left, top, 32, 34, 15, 15);
                    g.setColor(6962965);
                    g.drawRoundRect(left, top, 32, 34, 15, 15);
                    g.setColor(0);
                    if ("No auto".equals(cp.text)) {
                        BitmapFont font = Fonts.getSmall();
                        font.drawString(g, "No", left + ((32 - font.stringWidth("No")) >> 1),
                                cp.baseline - (font.getHeight() << 1) + 3);
                        font.drawString(g, "auto", left + ((32 - font.stringWidth("auto")) >> 1),
                                cp.baseline - font.getHeight());
                    } else {
                        BitmapFont font = Fonts.getDefault();
                        font.drawString(g, cp.text, left + ((32 - font.stringWidth(cp.text)) >> 1),
                                cp.baseline - font.getHeight() - 2);
                    }
                } else {
                    int bubbleWidth = bubble.getWidth();
                    int bubbleHeight = bubble.getHeight();
                    // With a skin image, text is centered within the left 31/43 of the bubble's
                    // width. For example, a 43 pixel wide bubble gives a 31 pixel text area
                    // starting at its left edge.
                    int left = (cp.width - bubbleWidth) >> 1;
                    bubble.draw(g, left, cp.baseline - bubbleHeight);
                    g.setColor(0);
                    if ("No auto".equals(cp.text)) {
                        BitmapFont font = Fonts.getSmall();
                        font.drawString(g, "No", left + ((bubbleWidth * 31 / 43 - font.stringWidth("No")) >> 1),
                                cp.baseline - (font.getHeight() << 1) + 3);
                        font.drawString(g, "auto", left + ((bubbleWidth * 31 / 43 - font.stringWidth("auto")) >> 1),
                                cp.baseline - font.getHeight());
                    } else {
                        BitmapFont font = Fonts.getDefault();
                        font.drawString(g, cp.text, left + ((bubbleWidth * 31 / 43 - font.stringWidth(cp.text)) >> 1),
                                cp.baseline - font.getHeight() - 2);
                    }
                }
            }
        }
    }

    /**
     * sets the y-offset from which the screen content is laid out and
     * recalculates the available height.
     */
    protected final void setTopOffset(short offset) {
        // The content height is marked stale because the area it is centered in has changed.
        topOffset = offset;
        availableHeight = computeAvailableHeight();
        contentHeight = -1;
    }

    public final void focusItem(Widget item) {
        // Moves focus directly to the given widget, and repaints unless it already had focus.
        setFocusItem(item);
    }

    protected final void focusPrevious() {
        Widget item;
        if ((item = previousFocusable()) != null) {
            setFocusItem(item);
        }
    }

    protected final void focusNext() {
        Widget item;
        if ((item = nextFocusable()) != null) {
            setFocusItem(item);
        }
    }

    /**
     * @return whether the focused item is the last selectable item of the
     *         screen
     */
    protected final boolean isAtEnd() {
        // Scans rows from the bottom for the last selectable widget. Returns true only when that
        // widget has focus, and false when no widget is selectable.
        byte rowOffset;
        Widget item = null;
        for (rowOffset = (byte) (rows.size() - 1); rowOffset >= 0 && item == null; rowOffset--) {
            ItemLayout row = (ItemLayout) rows.elementAt(rowOffset);
            item = row.previousSelectable((byte) (row.itemCount - 1));
        }
        if (item != null && focusedItem == item) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors isAtEnd: finds the first selectable widget from the top and checks whether it has
     * focus.
     */
    protected final boolean isAtStart() {
        byte rowOffset;
        Widget item = null;
        byte rowCount = (byte) rows.size();
        for (rowOffset = 0; rowOffset < rowCount && item == null; rowOffset++) {
            item = ((ItemLayout) rows.elementAt(rowOffset)).nextSelectable((byte) 0);
        }
        if (item != null && focusedItem == item) {
            return true;
        }
        return false;
    }

    /**
     * Marks the next focusable widget as selected without moving focus. Returns whether such a
     * widget was found.
     */
    protected final boolean selectNext() {
        Widget item;
        if ((item = nextFocusable()) != null) {
            item.setSelected(true);
        }
        if (item != null) {
            return true;
        }
        return false;
    }

    protected final boolean selectPrevious() {
        Widget item;
        if ((item = previousFocusable()) != null) {
            item.setSelected(true);
        }
        if (item != null) {
            return true;
        }
        return false;
    }

    protected final Widget getFocusedItem() {
        return focusedItem;
    }

    /**
     * A focused TextEditor or CompositePanel editor takes precedence over an EditorHolder's
     * editor. If any Throwable is caught, whatever was found before it is returned, which may be
     * null.
     */
    protected final TextEditor getTextEditor() {
        TextEditor ed = null;
        try {
            Widget editor;
            if (focusedItem instanceof EditorHolder
                    && (editor = ((EditorHolder) focusedItem).getEditor()) instanceof TextEditor) {
                ed = (TextEditor) editor;
            }
            if (focusedItem instanceof TextEditor) {
                ed = (TextEditor) focusedItem;
            } else if (focusedItem instanceof CompositePanel) {
                ed = ((CompositePanel) focusedItem).editor;
            }
        } catch (Throwable th) {
            // no editor available
        }
        return ed;
    }

    /**
     * Without dialogs, the focused widget gets the key; while SerialRunner is active, it gets it
     * only if it is selected. A negative key code the widget does not process moves focus: UP or
     * LEFT to the previous widget, DOWN or RIGHT to the next. The configured left and right keys
     * then go to the choice field. With dialogs, the topmost modal dialog receives the key.
     * Failing that, the topmost dialog receives it, or the topmost selected one in serial mode.
     */
    protected void handleKey(int keyCode) {
        boolean ss = SerialRunner.isActive();
        idle = false;
        int gameAction = ScreenUtil.mapKey(canvas, keyCode);
        if (!hasDialogs()) {
            if (focusedItem != null && (!ss || focusedItem.isSelected())) {
                boolean processed = focusedItem.onKey(keyCode, gameAction);
                if (!processed && keyCode < 0) {
                    if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                        focusPrevious();
                    } else if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT) {
                        focusNext();
                    }
                }
            }
            if (keyCode == keyLeft || keyCode == keyRight) {
                if (!ss && choiceField != null) {
                    choiceField.onKey(keyCode, gameAction);
                    repaint2();
                    return;
                }
            }
        } else {
            Widget target = activeDialog();
            for (int i = dialogs.size() - 1; i >= 0 && target == null; i--) {
                Widget candidate = dialogAt(i);
                if (!ss || (ss && candidate.isSelected())) {
                    target = candidate;
                }
            }
            if (target != null) {
                target.onKey(keyCode, gameAction);
            }
        }
    }

    /**
     * Uses the same routing as handleKey, but without the modal preference, the focus movement or
     * the choice field. Only the first matching dialog from the top receives the press.
     */
    protected final void handleKeyPressed(int keyCode) {
        boolean ss = SerialRunner.isActive();
        int mappedKey = ScreenUtil.mapKey(canvas, keyCode);
        if (!hasDialogs()) {
            if (focusedItem != null && (!ss || focusedItem.isSelected())) {
                focusedItem.onKeyPressed(keyCode, mappedKey);
                return;
            }
        } else {
            boolean handled = false;
            for (int i = dialogs.size() - 1; i >= 0 && !handled; i--) {
                Widget dialog = dialogAt(i);
                if (!ss || (ss && dialog.isSelected())) {
                    handled = true;
                    dialog.onKeyPressed(keyCode, mappedKey);
                }
            }
        }
    }

    /**
     * After dispatching, this runs any dialog pop deferred by onResume during the key press, then
     * marks the screen idle again.
     */
    protected void handleKeyReleased(int keyCode) {
        boolean ss = SerialRunner.isActive();
        int mappedKey = ScreenUtil.mapKey(canvas, keyCode);
        if (!hasDialogs()) {
            if (focusedItem != null && (!ss || focusedItem.isSelected())) {
                focusedItem.onKeyReleased(keyCode, mappedKey);
            }
            if (keyCode == keyLeft || keyCode == keyRight) {
                if (!ss && choiceField != null) {
                    choiceField.onKeyReleased(keyCode, mappedKey);
                    repaint2();
                }
            }

        } else {
            boolean handled = false;
            for (int i = dialogs.size() - 1; i >= 0 && !handled; i--) {
                Widget dialog = dialogAt(i);
                if (!ss || (ss && dialog.isSelected())) {
                    handled = true;
                    dialog.onKeyReleased(keyCode, mappedKey);
                }
            }
        }
        if (pendingClose) {
            pendingClose = false;
            popDialog();
        }
        idle = true;
    }

    /**
     * makes this screen the one shown by the canvas and repaints it
     */
    private void attach() {
        canvas.screen = this;
        ((Canvas) canvas).repaint();
    }

    protected final void resize(int width, int height) {
        // Only a top-level screen, with neither a menu nor a parent, reacts to canvas size
        // changes.
        if (this.menu == null && this.parent == null) {
            if (this.height == height && this.width == width
                    && (((Displayable) canvas).isShown() || Midlet.getInstance().isMinimized() || canvas.active)) {
                ScreenUtil.updateSize(width, height);
                setSize((short) width, (short) height);
            }
        }
    }

    /**
     * Passes the new size to every row, dialog and the choice field, then recomputes both heights
     * and forces a full repaint. dirty is set only when dialogs are open, so a modal background
     * gets refilled.
     */
    protected final void setSize(short height, short width) {
        this.height = height;
        this.width = width;
        byte rowCount = (byte) rows.size();
        for (byte i = 0; i < rowCount; i++) {
            ItemLayout row = (ItemLayout) rows.elementAt(i);
            row.setSize(this.height, this.width);
        }
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            dialogAt(i).setSize(this.height, this.width);
        }
        if (choiceField != null) {
            choiceField.setSize(this.height, this.width);
        }
        availableHeight = computeAvailableHeight();
        contentHeight = computeContentHeight();
        layoutDirty = true;
        dirty = hasDialogs();
        repaint2();
    }

    protected final short computeAvailableHeight() {
        return (short) (this.width - topOffset - (choiceField == null ? 0 : choiceField.getHeight3()));
    }

    /**
     * Does nothing when the widget already has focus. A null item clears focus without focusing
     * anything new.
     */
    private void setFocusItem(Widget item) {
        if (focusedItem == item) {
            return;
        }
        if (focusedItem != null) {
            focusedItem.setFocused(false);
        }
        if (item != null) {
            item.setFocused(true);
        }
        focusedItem = item;
        repaint2();
    }

    /**
     * Returns {row, index} of the focused widget, or {0, -1} when nothing is focused or it is in
     * no row, so a search starts before item 0 of row 0. Both loops advance past the match, hence
     * the minus-one corrections. Example: focus at row 1, index 2 ends with itemOffset 3 and
     * rowOffset 2, returning {1, 2}.
     */
    private byte[] findFocusIndex() {
        if (focusedItem == null) {
            return new byte[]{0, -1};
        }
        byte rowOffset = 0;
        byte itemOffset = 0;
        boolean found = false;
        byte rowCount = (byte) rows.size();
        for (; rowOffset < rowCount && !found;) {
            ItemLayout row = (ItemLayout) rows.elementAt(rowOffset);
            boolean foundItem = false;
            itemOffset = 0;
            for (; itemOffset < row.itemCount && !foundItem;) {
                if (row.items[itemOffset] == focusedItem) {
                    foundItem = true;
                }
                itemOffset++;
            }
            rowOffset++;
            itemOffset = (byte) (foundItem ? itemOffset - 1 : -1);
            found = itemOffset != -1;
        }
        if (!found) {
            return new byte[]{0, -1};
        }
        return new byte[]{(byte) (rowOffset - 1), itemOffset};
    }

    /**
     * Searches the rest of the current row, then the following rows, then wraps to row 0 through
     * the current row. Because the wrap rescans the current row from index 0, it can return the
     * focused widget itself when that is the only selectable one.
     */
    private Widget nextFocusable() {
        byte coord[] = findFocusIndex();
        byte rowOffset = coord[0];
        byte itemOffset = coord[1];
        Widget item;
        if ((item = ((ItemLayout) rows.elementAt(rowOffset)).nextSelectable((byte) (itemOffset + 1))) == null) {
            byte rowCount;
            for (rowOffset = (byte) (rowOffset + 1), rowCount = (byte) rows.size(); rowOffset < rowCount && item == null; rowOffset++) {
                item = ((ItemLayout) rows.elementAt(rowOffset)).nextSelectable((byte) 0);
            }
        }
        if (item == null) {
            for (rowOffset = 0, itemOffset = (byte) rows.size(); rowOffset < itemOffset && rowOffset <= coord[0] && item == null; rowOffset++) {
                item = ((ItemLayout) rows.elementAt(rowOffset)).nextSelectable((byte) 0);
            }
        }
        return item;
    }

    /**
     * Mirrors nextFocusable: searches earlier items of the current row, then earlier rows, then
     * wraps from the last row back down to the current row.
     */
    private Widget previousFocusable() {
        byte coord[] = findFocusIndex();
        byte rowOffset = coord[0];
        byte itemOffset = coord[1];
        Widget item;
        if ((item = ((ItemLayout) rows.elementAt(rowOffset)).previousSelectable((byte) (itemOffset - 1))) == null) {
            for (rowOffset = (byte) (rowOffset - 1); rowOffset >= 0 && item == null; rowOffset--) {
                ItemLayout row = (ItemLayout) rows.elementAt(rowOffset);
                item = row.previousSelectable((byte) (row.itemCount - 1));
            }
        }
        if (item == null) {
            rowOffset = (byte) (rows.size() - 1);
            itemOffset = coord[0];
            for (; rowOffset >= 0 && rowOffset >= itemOffset && item == null; rowOffset--) {
                ItemLayout row = (ItemLayout) rows.elementAt(rowOffset);
                item = row.previousSelectable((byte) (row.itemCount - 1));
            }
        }
        return item;
    }

    private boolean hasModalDialog() {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (((PopupBase) dialogAt(i)).modal) {
                return true;
            }
        }
        return false;
    }

    private PopupBase dialogAt(int i) {
        return ((PopupBase) dialogs.elementAt(i));
    }

    /**
     * Removes only the dialog set by setDialog and calls its onShow; with none set, every dialog
     * is cleared. skipPaint forces the form to repaint fully where the dialog was.
     */
    public void popDialog() {
        if (dialog == null) {
            clearDialogs();
        } else {
            dialogs.removeElement(dialog);
            dialog.onShow();
            dialog = null;
        }
        skipPaint = true;
        repaint2();
    }

    /**
     * Returns the topmost modal dialog. Non-modal dialogs above it do not count.
     */
    private PopupBase activeDialog() {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            PopupBase dialog;
            if ((dialog = (PopupBase) dialogAt(i)).modal) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Calls onShow on each dialog from the top of the stack down, before emptying the stack.
     */
    private void clearDialogs() {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            ((PopupBase) dialogAt(i)).onShow();
        }
        dialogs.removeAllElements();
    }

}
