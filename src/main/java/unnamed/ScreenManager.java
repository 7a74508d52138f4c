/*
 * Runs one form-style screen on a single shared MainCanvas: rows of ItemContainers hold FormItems,
 * a stack of CenteredDialog layers sits on top, and an optional soft-key bar sits at the bottom.
 * repaint2 points the shared canvas at this manager, so the screen that last called it is the one
 * painted and the one whose handleKey, handleKeyRepeated and handleKeyReleased receive input. With
 * no layers, keys go to the focused item, and unconsumed arrows move focus with wrap-around; with
 * layers, keys go to a layer chosen from the top of the stack. paint draws the background and the
 * containers, vertically centred by computeContentHeight, then the soft keys and the layers, then
 * the shared key buffer or the status popup. contentHeight uses -1 as a recompute marker, and the
 * first container created by init must exist before addItem is called.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ScreenManager {
	/**
	 * Raw key codes read from the midlet configuration when the class loads; the key handlers
	 * compare incoming codes against keyLeft and keyRight to route presses to the soft keys.
	 */
	public static final int keyLeft = Midlet.getConfigurationPropertyInt("key_left");
    public static final int keyRight = Midlet.getConfigurationPropertyInt("key_right");
    public static final int keyDelete = Midlet.getConfigurationPropertyInt("key_delete");
    public static final int keyCall = Midlet.getConfigurationPropertyInt("key_call");
    /**
     * ItemContainer rows in top-to-bottom order; addItem always appends to the last one, and the
     * focus searches walk them in this order.
     */
    private Vector containers;
    public SoftKeyItem softKeys = null;
    private FormItem currentItem;
    /**
     * Set once the first enabled item has been given focus, so items added later do not take it;
     * changeFocus never resets it.
     */
    private boolean hasCurrent;
    /**
     * CenteredDialogs in stacking order with the topmost last; key routing and getActiveLayer scan
     * from the end.
     */
    private Vector layers;
    /**
     * Reused in paint as a one-shot flag: when true and the active layer has showOnEntry, the
     * screen background image is drawn under it once and the flag is cleared.
     */
    private boolean modal;
    private boolean layoutDirty = false;
    /**
     * While true, paint skips the base content unless skipPaint is set, so only the active layer
     * and those above it are redrawn.
     */
    private boolean inputLocked;
    private int backColor;
    private Sprite backSprite;
    protected short screenHeight;
    public short screenWidth;
    protected short scrollOffset = 0;
    /**
     * Height of the laid-out content, or -1 when it must be recomputed by computeContentHeight.
     */
    private short contentHeight;
    /**
     * Screen height left for content: screenHeight minus scrollOffset minus the soft-key bar
     * height.
     */
    protected short viewHeight;
    public static int points = 0;
    /**
     * Stays -1 until the first positive addPoints call stores MessageStore2's max id.
     */
    public static long maxIdSnapshot = -1;
    public static CodedException lastException = null;
    private PageTabs pageTabs = null;
    /**
     * Static, so the key buffer and the status popup are shared by every screen that is painted.
     */
    private static TextLabel2 keyBuffer = new TextLabel2();
    private static UndoSnapshot popup = new UndoSnapshot();
    /**
     * Marks a dismissal queued by onLayerDone while a key event is in progress, to be run at the
     * end of handleKeyReleased.
     */
    private boolean pendingClose = false;
    private CenteredDialog transientLayer;
    /**
     * False from handleKey until the end of handleKeyReleased; onLayerDone checks it to decide
     * whether to defer.
     */
    private boolean idle = true;
    /**
     * Set by dismissTransient so the next paint redraws the base content even while input is
     * locked or a modal layer remains.
     */
    private boolean skipPaint = false;
    /**
     * Used by requestRedraw to walk up to the screen owned by a PageTabs; checkResize ignores
     * screens that have a parent.
     */
    private ScreenManager parent = null;
    public ScreenManager child;
    /**
     * Created by the first ScreenManager's init and shared by every later one.
     */
    public static MainCanvas mainCanvas;

    public ScreenManager() {
        init();
    }

    /**
     * Can be called again to reset a screen. Only the first call creates the MainCanvas and the
     * PollLoop singleton. setAlignment creates the initial row so that addItem has a container,
     * and viewHeight is computed with whatever softKeys holds at that point.
     */
    public final void init() {
        if (mainCanvas == null) {
            mainCanvas = new MainCanvas(this, Midlet.getDisplay());
        }
        layers = new Vector(2);
        currentItem = null;
        hasCurrent = false;
        containers = new Vector();
        setAlignment((byte) 2);
        backColor = 0xffffff;
        screenHeight = Screen.height;
        screenWidth = Screen.width;
        contentHeight = -1;
        viewHeight = computeViewHeight();
        if (PollLoop.instance == null) {
        	PollLoop.instance = new PollLoop();
        }
    }

    /**
     * Returns null when the Display is showing some other Displayable than the shared canvas.
     */
    public static ScreenManager getCurrent() {
        Displayable current = Midlet.getDisplay().getCurrent();
        if (current instanceof MainCanvas) {
            return ((MainCanvas) current).screen;
        }
        return null;
    }

    public void refresh() {
        update(true);
    }

    /**
     * Makes this screen the current one, as refresh does.
     */
    public void show() {
        refresh();
    }

    /**
     * Walks up the parent chain, repainting at each step, until it reaches a screen with a
     * PageTabs owner; that owner is also told to repaint. A root with no owner only gets the
     * canvas repaint. Example: a child whose parent has tabs repaints twice, then notifies the
     * tabs.
     */
    public final void requestRedraw() {
        ScreenManager walker = this;
        while (walker.pageTabs == null) {
            if (walker.parent == null) {
                mainCanvas.repaint();
                return;
            }
            mainCanvas.repaint();
            walker = walker.parent;
        }
        mainCanvas.repaint();
        walker.pageTabs.notifyRepaint();
    }

    public static short getScreenWidth() {
        return (short) mainCanvas.getWidth();
    }

    /**
     * A rotation is detected when the stored width equals the canvas height and the stored height
     * equals the canvas width. Example: stored 240x320 while the canvas reports 320x240 triggers
     * setSize(320, 240). It then fills contentHeight if needed, resets the deferred-close state,
     * optionally clears layers and makes this screen current.
     */
    public final void update(boolean clear) {
    	boolean turned = screenWidth == mainCanvas.getHeight() && screenHeight == mainCanvas.getWidth();
        if (turned) {
            setSize((short) mainCanvas.getWidth(), (short) mainCanvas.getHeight());
        }
        if (contentHeight == -1) {
            contentHeight = computeContentHeight();
        }
        pendingClose = false;
        idle = true;
        if (clear) {
            clearLayers();
        }
        repaint2();
    }

    public void refreshChild() {
        child.refresh();
    }

    public final void setBackground(Sprite sprite) {
        backSprite = sprite;
    }

    public final void setBackground(int color) {
        backColor = color;
    }

    public final boolean isCurrent() {
        if (this == mainCanvas.screen) {
            return true;
        }
        return false;
    }

    /**
     * Returns false before any canvas exists, otherwise the canvas's own hidden flag.
     */
    public static boolean isCanvasVisible() {
        if (mainCanvas == null) {
            return false;
        }
        return mainCanvas.hidden;
    }

    /**
     * The item goes into the last row. container.add may hand back a different item, and focus is
     * given to that returned item if no item has had focus yet and it is enabled.
     * Vector.lastElement throws NoSuchElementException if every container has been removed.
     */
    public final void addItem(FormItem item) {
        ItemContainer container = (ItemContainer) containers.lastElement();
        FormItem resolved = container.add(item);
        if (!hasCurrent && resolved.isEnabled()) {
            resolved.setFocused(true);
            currentItem = resolved;
            hasCurrent = true;
        }
        contentHeight = -1;
    }

    public final Object newRow() {
        return setAlignment((byte) 2);
    }

    /**
     * Starts a new row of the given type; later addItem calls fill it. The returned handle works
     * with indexOfContainer, removeContainer and insertContainer positions.
     */
    public final Object setAlignment(byte type) {
        ItemContainer container = new ItemContainer(this, type);
        containers.addElement(container);
        return container;
    }

    /**
     * Vector.insertElementAt throws ArrayIndexOutOfBoundsException when index is greater than the
     * number of rows.
     */
    public final Object insertContainer(int index, Vector items) {
        ItemContainer container = new ItemContainer(this, (byte) 2, items);
        containers.insertElementAt(container, index);
        contentHeight = -1;
        return container;
    }

    public final int indexOfContainer(Object container) {
        return containers.indexOf(container);
    }

    /**
     * The cached contentHeight is left as is here; invalidateContentHeight clears it.
     */
    public final void removeContainer(Object container) {
        containers.removeElement(container);
    }

    /**
     * The view height depends on the soft-key bar height, so it is recomputed whenever the bar
     * changes.
     */
    public final void setSoftKeys(SoftKeyItem keys) {
        softKeys = keys;
        viewHeight = computeViewHeight();
    }

    public final void setOwner(PageTabs tabs) {
        pageTabs = tabs;
    }

    public final void setParent(ScreenManager screen) {
        parent = screen;
    }

    /**
     * Counts only non-Spacer items across all rows in order. Example: rows [Spacer, A] and [B]
     * give getItem(0) = A, getItem(1) = B and getItem(2) = null.
     */
    public final FormItem getItem(int index) {
        int count = 0;
        int size = containers.size();
        for (int i = 0; i < size; i++) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            for (byte j = 0; j < container.count; j++) {
                FormItem item = container.items[j];
                if (!(item instanceof Spacer)) {
                    if (count == index) {
                        return item;
                    }
                    count++;
                }
            }
        }
        return null;
    }

    public final ScreenManager getChild() {
        return child;
    }

    public final void showDialog(CenteredDialog dialog) {
        // Non-modal dialogs lock input, so the base stops repainting under them; modal dialogs
        // leave input unlocked.
        showDialog(dialog, dialog.modal ? false : true);
    }

    /**
     * Stores the lock and modal flags for the next paint, pushes the dialog on top unless it is
     * already in the stack, and gives it this screen as parent.
     */
    public final void showDialog(CenteredDialog dialog, boolean lockInput) {
        inputLocked = lockInput;
        modal = dialog.modal;
        
        boolean alreadyPresent = false;
        for (int i = layers.size() - 1; i >= 0; i--) {
        	CenteredDialog ld = getLayer(i);
            if (ld == dialog) {
                alreadyPresent = true;
                break;
            }
        }
        
        if (!alreadyPresent) {
            layers.addElement(dialog);
            dialog.setParent(this);
        }
        
        requestRedraw();
    }

    public final void clearAll() {
        clearLayers();
        inputLocked = false;
    }

    /**
     * While a key event is being handled (idle false), the dismissal is deferred to the end of
     * handleKeyReleased. pendingClose stops it from being queued twice. On the UI worker it runs
     * at once, since the key release may already have passed its deferred close.
     */
    public final void onLayerDone() {
        inputLocked = false;
        if (!pendingClose) {
            if (idle || !RunnableQueue.isOffWorkerThread()) {
                dismissTransient();
            } else {
                pendingClose = true;
            }
        }
    }

    /**
     * Any previous transient layer is removed first. onLayerDone then removes the new one from the
     * layers: right away when idle, or after the current key release otherwise.
     */
    public final void setTransientLayer(CenteredDialog dialog) {
        if (transientLayer != null) {
            dismissTransient();
        }
        transientLayer = dialog;
        onLayerDone();
    }

    public final boolean hasLayers() {
        if (layers.size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean containsLayer(CenteredDialog dialog) {
        if (layers.indexOf(dialog) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Both show a MessageDialog titled with the localized "ERROR" entry.
     */
    public final void reportError(String message) {
        showErrorDialog(message);
    }

    public final void showErrorDialog(String message) {
        MessageDialog.show(this, Localizer.findKey("ERROR"), message);
    }

    public static int getPoints() {
        return points;
    }

    /**
     * Adds to the points total shared by all screens. The first positive delta calls getInbox
     * before reading getMaxId. The canvas is hidden first if its hidden flag is set, then shown,
     * and this screen becomes current.
     */
    public void addPoints(int delta) {
        points += delta;
        if (maxIdSnapshot == -1 && delta > 0) {
            MessageStore2.getInbox();
            maxIdSnapshot = MessageStore2.getMaxId();
        }
        if (mainCanvas.hidden) {
            mainCanvas.hide();
        }
        mainCanvas.show();
        repaint2();
    }

    /**
     * Stores the exception in the shared static field; refresh clears the layers and makes this
     * screen current.
     */
    public void setException(CodedException exception) {
        lastException = exception;
        refresh();
    }

    public final void selectLeftSoftKeyMenu() {
        // SoftKeyItem.mode is static and shared by every soft-key bar; 3 is the value this code
        // uses for the left menu.
        SoftKeyItem.mode = 3;
        if (softKeys != null) {
            softKeys.notifyRepaint();
        }
    }

    public final void selectRightSoftKeyMenu() {
        SoftKeyItem.mode = 4;
        if (softKeys != null) {
            softKeys.notifyRepaint();
        }
    }

    public final void selectDefaultSoftKeys() {
        SoftKeyItem.mode = 0;
        if (softKeys != null) {
            softKeys.notifyRepaint();
        }
    }

    /**
     * paint shows the captured text for about one second after the popup's timestamp, and only
     * when the key buffer draws nothing.
     */
    public final void showStatus(String text) {
        popup.capture(text);
        requestRedraw();
    }

    /**
     * Sets the shared key buffer text; paint draws it on whichever screen is current, and a
     * successful draw hides the status popup.
     */
    public static void pushChars(char[] chars, int count) {
        keyBuffer.setText(chars, count);
    }

    /**
     * Calls nextFont on every item in every row (refreshItems calls previousFont), then redraws.
     */
    public final void resetItems() {
        int size = containers.size();
        for (int i = 0; i < size; i++) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            for (byte j = 0; j < container.count; j++) {
                container.items[j].nextFont();
            }
        }
        requestRedraw();
    }

    public final void refreshItems() {
        int size = containers.size();
        for (int i = 0; i < size; i++) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            for (byte j = 0; j < container.count; j++) {
                container.items[j].previousFont();
            }
        }
        requestRedraw();
    }

    protected static Display getDisplay() {
        return Midlet.getDisplay();
    }

    /**
     * Starts from the view height. Each row's height counts toward the used height only when
     * collectPending returns true, and collectPending also fills the vector. If the vector is
     * non-empty, the leftover space is split evenly among the collected items and the result is
     * the full view height. Example: view 300, two counted rows of 100 and 80, two collected
     * items: each gets (300-180)/2 = 60 and 300 is returned. Integer division drops any remainder,
     * and the gap goes negative when used exceeds the view. Byte counters assume at most 127 rows.
     */
    public final short computeContentHeight() {
        short totalHeight = computeViewHeight();
        short used = 0;
        Vector focusableItems = new Vector();
        byte size = (byte) containers.size();
        for (byte i = 0; i < size; i++) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            short resolved = container.getHeight();
            boolean hasFocusable = container.collectPending(focusableItems, resolved);
            if (hasFocusable) {
                used = (short) (used + resolved);
            }
        }
        byte focusCount = (byte) focusableItems.size();
        if (focusCount > 0) {
            short gap = (short) ((totalHeight - used) / focusCount);
            for (byte k = 0; k < focusCount; k++) {
                FormItem item = (FormItem) focusableItems.elementAt(k);
                item.setHeight(gap);
            }
            used = totalHeight;
        }
        return used;
    }

    /**
     * Forces the next paint to redraw the base content even under a modal layer.
     */
    public final void setLayoutDirty() {
        layoutDirty = true;
        requestRedraw();
    }

    public final void invalidateContentHeight() {
        contentHeight = -1;
    }

    protected final void paint(Graphics graphics) {
        paint(new GraphicsContext(graphics));
    }

    /**
     * Layers are drawn in two passes around the active (topmost modal) layer, so the base and the
     * layers beneath it can be skipped while the active layer and everything above it are still
     * redrawn.
     */
    public void paint(GraphicsContext gc) {
        CenteredDialog activeLayer = getActiveLayer();
        // The base is redrawn when skipPaint is set, or when input is unlocked and either the
        // layout is dirty or no modal layer exists.
        if (skipPaint || (!inputLocked && (layoutDirty || !hasModal()))) {
            skipPaint = false;
            // With input unlocked this leaves layoutDirty true, so the next paint redraws the base
            // again; it becomes false only on a skipPaint pass with input locked and a modal layer
            // present.
            layoutDirty = !inputLocked || !hasModal();
            // Arms the one-shot background draw for an active showOnEntry layer after a full base
            // repaint.
            modal = true;
            Screen.fillBackground(gc, backColor, scrollOffset, viewHeight);
            if (backSprite != null) {
                if (Screen.isLandscape()) {
                    backSprite.getScaled().draw(gc, 0, scrollOffset);
                } else {
                    backSprite.draw(gc, 0, scrollOffset);
                }
            }
            if (contentHeight == -1) {
                contentHeight = computeContentHeight();
            }
            // Centres the content in the view: the shift binds looser than the minus, so this is
            // (viewHeight - contentHeight) / 2 + scrollOffset. Example: view 300, content 200,
            // scroll 20 gives 70.
            short yOffset = (short) ((viewHeight - contentHeight >> 1) + scrollOffset);
            // Each row starts where the previous one did plus the height of the previous row's
            // first item; an empty row adds 0.
            short[] offsets = new short[containers == null ? 0 : containers.size()];
            byte count = (byte) offsets.length;
            for (byte i = 0; i < count; i++) {
                offsets[i] = yOffset;
                ItemContainer container = (ItemContainer) containers.elementAt(i);
                yOffset = (short) (yOffset + (container.count > 0 ? container.items[0].getHeightShort() : (short) 0));
            }
            count = (byte) offsets.length;
            // Rows with interactive items are laid out first and the others second, so the second
            // group is drawn over the first where they overlap.
            for (byte i = 0; i < count; i++) {
                ItemContainer container = (ItemContainer) containers.elementAt(i);
                if (container.hasInteractive()) {
                    container.layout(gc, offsets[i], screenWidth);
                }
            }
            count = (byte) offsets.length;
            for (byte i = 0; i < count; i++) {
                ItemContainer container = (ItemContainer) containers.elementAt(i);
                if (!container.hasInteractive()) {
                    container.layout(gc, offsets[i], screenWidth);
                }
            }
            if (softKeys != null) {
                softKeys.x = 0;
                softKeys.render(gc);
            }
            // Draws the layers below the active one and stops when it reaches it; with no active
            // layer, every layer is drawn here.
            boolean found = false;
            int size = layers.size();
            for (int i = 0; i < size && !found; i++) {
                CenteredDialog layer = getLayer(i);
                if ((found = (layer == activeLayer)) == false) {
                    layer.render(gc);
                }
            }
        }
        if (activeLayer != null) {
            if (modal && activeLayer.showOnEntry) {
                gc.drawImage(Screen.getBackground(), 0, 0);
                modal = false;
            }
            boolean found = false;
            int size = layers.size();
            for (int i = 0; i < size; i++) {
                CenteredDialog layer = getLayer(i);
                // found latches true at the active layer, so the active layer and every layer
                // above it are rendered.
                if ((found = (found ? true : layer == activeLayer)) == true) {
                    layer.render(gc);
                }
            }
        }
        // A key buffer that paints something suppresses the status popup for this frame.
        if (!keyBuffer.paint(gc)) {
            GraphicsContext overlay = gc;
            UndoSnapshot popupState = popup;
            // The popup text expires 1000 ms after its timestamp and is cleared here, so later
            // frames skip it.
            if (popup.text != null && System.currentTimeMillis() - popupState.timestamp > 1000L) {
                popupState.text = null;
            }
            if (popupState.text != null) {
                overlay.setColor(0xffffff);
                Sprite icon = IconCache.getInstance().toggleIcons;
                // Without the toggle icon sprite, a 32-wide rounded box is drawn centred at the
                // bottom, taller for the two-line "No auto" text. Example: a popup width of 240
                // gives left = (240-32)>>1 = 104. Anchor 20 is Graphics.TOP | LEFT.
                if (icon == null) {
                    int boxHeight = "No auto".equals(popupState.text) ? 32 : 24;
                    int boxWidth = 32;
                    int left = popupState.screenWidth - boxWidth >> 1;
                    int top = popupState.screenHeight - boxHeight;
                    overlay.setColor(15440672);
                    overlay.fillRoundRect(left, top, 32, boxHeight + 10, 15, 15);
                    overlay.setColor(6962965);
                    overlay.drawRoundRect(left, top, 32, boxHeight + 10, 15, 15);
                    overlay.setColor(0);
                    if ("No auto".equals(popupState.text)) {
                        TextFont font = Fonts.regularSmall();
                        int textLeft = left + (boxWidth - font.stringWidth("No") >> 1);
                        font.drawString(overlay, "No", textLeft, popupState.screenHeight - (font.getLineHeight() << 1) + 3, 20);
                        textLeft = left + (boxWidth - font.stringWidth("auto") >> 1);
                        font.drawString(overlay, "auto", textLeft, popupState.screenHeight - font.getLineHeight(), 20);
                    } else {
                        TextFont font = Fonts.getFontForSize();
                        int textLeft = left + (boxWidth - font.stringWidth(popupState.text) >> 1);
                        font.drawString(overlay, popupState.text, textLeft, popupState.screenHeight - font.getLineHeight() - 2, 20);
                    }
                } else {
                    // With the icon, it is centred at the bottom and the text is centred within
                    // iconWidth * 31 / 43 from its left edge; for example, a 43-wide icon gives
                    // 31.
                    int iconWidth = icon.getWidth();
                    int iconHeight = icon.getHeight2();
                    int baseX = popupState.screenWidth - iconWidth >> 1;
                    icon.draw(overlay, baseX, popupState.screenHeight - iconHeight);
                    int iconInnerWidth = iconWidth * 31 / 43;
                    overlay.setColor(0);
                    if ("No auto".equals(popupState.text)) {
                        TextFont font = Fonts.regularSmall();
                        int textLeft = baseX + (iconInnerWidth - font.stringWidth("No") >> 1);
                        font.drawString(overlay, "No", textLeft, popupState.screenHeight - (font.getLineHeight() << 1) + 3, 20);
                        textLeft = baseX + (iconInnerWidth - font.stringWidth("auto") >> 1);
                        font.drawString(overlay, "auto", textLeft, popupState.screenHeight - font.getLineHeight(), 20);
                    } else {
                        TextFont font = Fonts.getFontForSize();
                        int textLeft = baseX + (iconInnerWidth - font.stringWidth(popupState.text) >> 1);
                        font.drawString(overlay, popupState.text, textLeft, popupState.screenHeight - font.getLineHeight() - 2, 20);
                    }
                }
            }
        }
    }

    /**
     * A larger offset shrinks the view height, and the content height is marked for recomputation.
     */
    protected final void setScrollOffset(short offset) {
        scrollOffset = offset;
        viewHeight = computeViewHeight();
        contentHeight = -1;
    }

    public final void setFocusedItem(FormItem item) {
        changeFocus(item);
    }

    protected final void focusPrevItem() {
        FormItem prev = findPrevFocus();
        if (prev != null) {
            changeFocus(prev);
        }
    }

    protected final void focusNextItem() {
        FormItem next = findNextFocus();
        if (next != null) {
            changeFocus(next);
        }
    }

    /**
     * Scans rows from last to first for the last focusable item and reports whether it is the
     * focused one. An empty row passes -1 to findFocusableBefore.
     */
    protected final boolean isFocusAtLast() {
        FormItem last = null;
        byte i = (byte) (containers.size() - 1);
        while (i >= 0 && last == null) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            byte count = container.count;
            last = container.findFocusableBefore((byte) (count - 1));
            i--;
        }
        if (last != null && currentItem == last) {
            return true;
        }
        return false;
    }

    protected final boolean isFocusAtFirst() {
        FormItem first = null;
        byte i = 0;
        byte size = (byte) containers.size();
        while (i < size && first == null) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            first = container.findFocusableAfter((byte) 0);
            i++;
        }
        if (first != null && currentItem == first) {
            return true;
        }
        return false;
    }

    /**
     * Focus is not moved: the next candidate is only made visible, and the result tells whether
     * one exists. moveFocusPrev mirrors this backwards.
     */
    protected final boolean moveFocusNext() {
        FormItem next = findNextFocus();
        if (next != null) {
            next.setVisible(true);
        }
        if (next != null) {
            return true;
        }
        return false;
    }

    protected final boolean moveFocusPrev() {
        FormItem prev = findPrevFocus();
        if (prev != null) {
            prev.setVisible(true);
        }
        if (prev != null) {
            return true;
        }
        return false;
    }

    protected final FormItem getFocusedItem() {
        return currentItem;
    }

    /**
     * Tries a Slider's inner TextEditor, then the focused item itself, then a LabeledWrapper's
     * editField, with later matches overwriting earlier ones. Any Throwable is swallowed and
     * whatever was found so far, possibly null, is returned.
     */
    protected final TextEditor getEditor() {
        TextEditor editor = null;
        try {
            FormItem inner;
            if (currentItem instanceof Slider && (inner = ((Slider) currentItem).getInnerItem()) instanceof TextEditor) {
                editor = (TextEditor) inner;
            }
            if (currentItem instanceof TextEditor) {
                editor = (TextEditor) currentItem;
            } else if (currentItem instanceof LabeledWrapper) {
                editor = ((LabeledWrapper) currentItem).editField;
            }
        } catch (Throwable ignored) {
        }
        return editor;
    }

    /**
     * When RunnableQueue is busy, only focused items or layers receive the key. idle is cleared
     * here and restored only at the end of handleKeyReleased. With layers present, the active
     * modal layer takes the key; otherwise the topmost eligible layer does.
     */
    protected void handleKey(int keyCode) {
        boolean motion = false;
        if (RunnableQueue.isBusy()) {
            motion = true;
        }
        // Marks a key event in progress, so onLayerDone defers until handleKeyReleased ends.
        idle = false;
        int mapped = Screen.getGameActionSafe(mainCanvas, keyCode);
        if (!hasLayers()) {
            if (currentItem != null && (!motion || currentItem.isFocused())) {
                // Negative key codes the focused item does not consume move focus: UP and LEFT go
                // back, RIGHT and DOWN go forward.
                if (!currentItem.handleKeyPressed(keyCode, mapped) && keyCode < 0) {
                    if (mapped == Canvas.UP || mapped == Canvas.LEFT) {
                        focusPrevItem();
                    } else if (mapped == Canvas.DOWN || mapped == Canvas.RIGHT) {
                        focusNextItem();
                    }
                }
            }
            // Soft keys see the press after the focused item has, and only when they exist and the
            // queue is not busy.
            if (keyCode == keyLeft || keyCode == keyRight) {
                if (!motion && softKeys != null) {
                    softKeys.handleKeyPressed(keyCode, mapped);
                    requestRedraw();
                    return;
                }
                return;
            }
            return;
        }
        FormItem target = getActiveLayer();
        for (int i = layers.size() - 1; i >= 0 && target == null; i--) {
            FormItem layer = getLayer(i);
            if (!motion || (motion && layer.isFocused())) {
                target = layer;
            }
        }
        if (target != null) {
            target.handleKeyPressed(keyCode, mapped);
        }
    }

    /**
     * Repeats go only to the focused item or to the topmost eligible layer; they never move focus,
     * reach the soft keys or touch idle.
     */
    protected final void handleKeyRepeated(int keyCode) {
        boolean motion = false;
        if (RunnableQueue.isBusy()) {
            motion = true;
        }
        int mapped = Screen.getGameActionSafe(mainCanvas, keyCode);
        if (!hasLayers()) {
            if (currentItem != null) {
                if (!motion || currentItem.isFocused()) {
                    currentItem.handleKeyRepeated(keyCode, mapped);
                    return;
                }
                return;
            }
            return;
        }
        boolean handled = false;
        for (int i = layers.size() - 1; i >= 0 && !handled; i--) {
            FormItem layer = getLayer(i);
            if (!motion || (motion && layer.isFocused())) {
                handled = true;
                layer.handleKeyRepeated(keyCode, mapped);
            }
        }
    }

    /**
     * Unlike handleKey, the layer branch picks the topmost eligible layer without preferring the
     * active modal one. A close deferred by onLayerDone during this key cycle runs after the
     * release has been delivered.
     */
    protected final void handleKeyReleased(int keyCode) {
        boolean motion = false;
        if (RunnableQueue.isBusy()) {
            motion = true;
        }
        int mapped = Screen.getGameActionSafe(mainCanvas, keyCode);
        if (!hasLayers()) {
            if (currentItem != null && (!motion || currentItem.isFocused())) {
                currentItem.handleKeyReleased(keyCode, mapped);
            }
            if (keyCode == keyLeft || keyCode == keyRight) {
                if (!motion && softKeys != null) {
                    softKeys.handleKeyReleased(keyCode, mapped);
                    requestRedraw();
                }
            }
        } else {
            boolean handled = false;
            for (int i = layers.size() - 1; i >= 0 && !handled; i--) {
                FormItem layer = getLayer(i);
                if (!motion || (motion && layer.isFocused())) {
                    handled = true;
                    layer.handleKeyReleased(keyCode, mapped);
                }
            }
        }
        if (pendingClose) {
            pendingClose = false;
            dismissTransient();
        }
        idle = true;
    }

    /**
     * This assignment is what isCurrent and getCurrent report.
     */
    public final void repaint2() {
        mainCanvas.screen = this;
        mainCanvas.repaint();
    }

    /**
     * Only top-level screens react, and only to a swap of the stored dimensions while the canvas
     * is shown or hidden or the app is minimized.
     */
    protected final void checkResize(int width, int height) {
        if (pageTabs != null || parent != null) {
            return;
        }
        if (screenWidth == height && screenHeight == width && (mainCanvas.isShown() || Midlet.getInstance().isMinimized() || mainCanvas.hidden)) {
            Screen.swapDimensions(width, height);
            setSize((short) width, (short) height);
        }
    }

    /**
     * Propagates the size to rows, layers and soft keys, recomputes both heights at once, marks
     * the layout dirty and re-arms the showOnEntry background when layers exist.
     */
    protected final void setSize(short width, short height) {
        screenWidth = width;
        screenHeight = height;
        byte size = (byte) containers.size();
        for (byte i = 0; i < size; i++) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            container.resize(screenWidth, screenHeight);
        }
        for (int i = layers.size() - 1; i >= 0; i--) {
            CenteredDialog layer = getLayer(i);
            layer.setSize(screenWidth, screenHeight);
        }
        if (softKeys != null) {
            softKeys.setSize(screenWidth, screenHeight);
        }
        viewHeight = computeViewHeight();
        contentHeight = computeContentHeight();
        layoutDirty = true;
        modal = hasLayers();
        requestRedraw();
    }

    /**
     * Example: a 320 high screen with offset 0 and a 30 high soft-key bar gives 290.
     */
    protected final short computeViewHeight() {
        return (short) (screenHeight - scrollOffset - (softKeys == null ? (short) 0 : softKeys.getHeight()));
    }

    /**
     * A null item clears focus; setting the already focused item does nothing, so no redraw
     * happens.
     */
    private void changeFocus(FormItem item) {
        if (currentItem == item) {
            return;
        }
        if (currentItem != null) {
            currentItem.setFocused(false);
        }
        if (item != null) {
            item.setFocused(true);
        }
        currentItem = item;
        requestRedraw();
    }

    // Returns {container index, item index} of the focused item, or {0, -1} if none.
    private byte[] findFocusIndex() {
        if (currentItem == null) {
            return new byte[] {0, -1};
        }
        byte i = 0;
        byte controlNode = 0;
        boolean match = false;
        byte size = (byte) containers.size();
        while (i < size && !match) {
            ItemContainer container = (ItemContainer) containers.elementAt(i);
            FormItem target = currentItem;
            byte j = 0;
            while (j < container.count && !match) {
                if (container.items[j] == target) {
                    match = true;
                }
                j++;
            }
            // After the inner loop j is one past the match, so j - 1 is its index, or -1 when the
            // item is not in this row; i has also advanced, hence i - 1 below. Example: an item at
            // row 1, index 2 gives {1, 2}.
            controlNode = (byte) (match ? j - 1 : -1);
            i++;
            match = controlNode != -1;
        }
        if (!match) {
            return new byte[] {0, -1};
        }
        return new byte[] {(byte) (i - 1), controlNode};
    }

    /**
     * Searches the rest of the current row, then later rows from their start, then wraps from row
     * 0 up to and including the current row. With no focus, {0, -1} makes it start at item 0 of
     * row 0. elementAt throws when there are no rows.
     */
    private FormItem findNextFocus() {
        byte[] index = findFocusIndex();
        byte i = index[0];
        byte j = index[1];
        FormItem next = ((ItemContainer) containers.elementAt(i)).findFocusableAfter((byte) (j + 1));
        if (next == null) {
            for (byte k = (byte) (i + 1); k < containers.size() && next == null; k++) {
                next = ((ItemContainer) containers.elementAt(k)).findFocusableAfter((byte) 0);
            }
        }
        if (next == null) {
            for (byte k = 0; k < containers.size() && k <= i && next == null; k++) {
                next = ((ItemContainer) containers.elementAt(k)).findFocusableAfter((byte) 0);
            }
        }
        return next;
    }

    /**
     * Mirrors findNextFocus backwards, wrapping from the last row down to the current one. With no
     * focus, -2 is passed to findFocusableBefore.
     */
    private FormItem findPrevFocus() {
        byte[] index = findFocusIndex();
        byte i = index[0];
        byte j = index[1];
        FormItem prev = ((ItemContainer) containers.elementAt(i)).findFocusableBefore((byte) (j - 1));
        if (prev == null) {
            for (byte k = (byte) (i - 1); k >= 0 && prev == null; k--) {
                ItemContainer container = (ItemContainer) containers.elementAt(k);
                prev = container.findFocusableBefore((byte) (container.count - 1));
            }
        }
        if (prev == null) {
            for (byte k = (byte) (containers.size() - 1); k >= 0 && k >= i && prev == null; k--) {
                ItemContainer container = (ItemContainer) containers.elementAt(k);
                prev = container.findFocusableBefore((byte) (container.count - 1));
            }
        }
        return prev;
    }

    private boolean hasModal() {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (getLayer(i).modal) {
                return true;
            }
        }
        return false;
    }

    private CenteredDialog getLayer(int index) {
        return (CenteredDialog) layers.elementAt(index);
    }
    
    /**
     * Without a transient layer every layer is removed; otherwise only the transient one is.
     * skipPaint makes the next paint redraw the base so the removed layer disappears.
     */
    public void dismissTransient() {
    	if (transientLayer == null) {
    		clearLayers();
    	} else {
	        layers.removeElement(transientLayer);
	        transientLayer = null;
    	}
        skipPaint = true;
        requestRedraw();
    }

    /**
     * The topmost modal layer, or null; it takes key presses first and splits the two
     * layer-drawing passes in paint.
     */
    private CenteredDialog getActiveLayer() {
        for (int i = layers.size() - 1; i >= 0; i--) {
        	CenteredDialog layer = getLayer(i);
            if (layer.modal) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Removes every layer, modal or not.
     */
    private void clearLayers() {
        for (int i = layers.size() - 1; i >= 0; i--) {
            getLayer(i);
        }
        layers.removeAllElements();
    }
}
