/*
 * Viewer that walks a list of image attachments and shows each one through an ImageMessageBox,
 * along with zoom, rotation and position labels. Key releases change the list position, the zoom
 * level (12 steps) or the rotation (4 steps), then call reloadImage, which posts run to the
 * RunnableQueue. run downloads the image or takes a local one, and on failure restores the last
 * saved zoom and rotation. Held keys only move the settings and show a two-line hint, and the next
 * release confirms it and loads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ImageViewer extends FormItem implements Runnable
{
    private ListStore            list;
    private AttachmentItem      current;
    private ScreenManager ctx;
    private ImageMessageBox      imageBox;
    /**
     * List index saved before each left or right move; a load failing with code 62 after an
     * earlier success shrinks the list back to this size.
     */
    private int             pendingIndex;
    /**
     * Set by keepView; moving to another image then keeps the current zoom and rotation instead of
     * resetting them to index 3 and 0.
     */
    private boolean         preserveView;
    /**
     * Becomes true after the first successful load and decides how a code 62 failure is handled.
     */
    private boolean imageLoaded;
    /**
     * Index into zoomLabels, 0 to 11; 3 is the starting level.
     */
    private byte zoomIndex;
    private byte rotationIndex;
    /**
     * Settings in effect before the latest change; run restores them when a load fails, so the
     * labels keep matching the image still on screen.
     */
    private byte savedZoom;
    
    private byte savedRotation;
    /**
     * Zoom index to fetch ahead after the next load, or -1 for none.
     */
    private byte prefetchIndex;
    /**
     * Item to fetch ahead after the next load; it takes precedence over prefetchIndex.
     */
    private AttachmentItem pendingItem;
    /**
     * First hint line, showing the value before a held-key sequence; null whenever no hint is
     * active.
     */
    private String currentLabel;
    private String hintText;
    private boolean showingHint;
    /**
     * Time of the last handled key repeat, used for the 500 ms throttle.
     */
    private long lastKeyTime;
    private static final String[] zoomLabels = new String[] { "Zoom: 25%", "Zoom: 50%", "Zoom: 75%", "Zoom: 100%", "Zoom: 125%", "Zoom: 150%", "Zoom: 175%", "Zoom: 200%", "Zoom: 225%", "Zoom: 250%", "Zoom: 275%", "Zoom: 300%" };
    private static final String[] rotateLabels = new String[] { "Rotate: 0", "Rotate: 90", "Rotate: 180", "Rotate: 270" };

    public ImageViewer(final ScreenManager screenManager, final ListStore list) {
        super(true);
        this.prefetchIndex = -1;
        this.pendingItem = null;
        this.imageLoaded = false;
        this.zoomIndex = 3;
        this.rotationIndex = 0;
        this.savedZoom = this.zoomIndex;
        this.savedRotation = this.rotationIndex;
        this.hintText = null;
        this.currentLabel = null;
        this.showingHint = false;
        this.lastKeyTime = System.currentTimeMillis();
        this.ctx = screenManager;
        this.list = list;
        this.imageBox = new ImageMessageBox();
    }

    public final void keepView() {
        this.preserveView = true;
    }

    public final void select(final int currentIndex) {
        this.list.setIndex(currentIndex);
        this.reloadImage();
    }

    public final void setList(final ListStore list) {
        this.list = list;
    }

    public final void setParent(final ScreenManager screenManager) {
        super.setParent(screenManager);
        this.imageBox.setParent(screenManager);
    }

    public final void run() {
        try {
            Image finalImage;
            // Remote attachments are downloaded at the current zoom and rotation, sized to the
            // screen; local ones already hold their image.
            if (!this.current.isLocal) {
                finalImage = this.loadImage(this.current.attachId, this.zoomIndex, this.rotationIndex);
            }
            else {
                finalImage = ((ImageAttachment)this.current.attachment).image;
            }
            if (finalImage == null) {
                throw new CodedException((byte)61);
            }
            this.imageBox.setContent(finalImage, this.current.label, ImageViewer.zoomLabels[this.zoomIndex], ImageViewer.rotateLabels[this.rotationIndex], this.positionLabel());
            this.imageLoaded = true;
            // Fetching ahead happens once per load: a pending neighbour wins over a zoom level,
            // and each is cleared as soon as it is requested.
            if (AppSettings.getInstance().isSound()) {
                if (this.pendingItem != null) {
                    SyncClient.getInstance().fetchImageAsync(this.pendingItem.attachId, this.zoomIndex, this.rotationIndex, Screen.width, Screen.height);
                    this.pendingItem = null;
                }
                else if (this.prefetchIndex != -1) {
                    SyncClient.getInstance().fetchImageAsync(this.current.attachId, this.prefetchIndex, this.rotationIndex, Screen.width, Screen.height);
                    this.prefetchIndex = -1;
                }
            }
        }
        catch (Throwable t) {
            // Undoing the failed settings means later labels and keys start from the last values
            // that loaded.
            this.zoomIndex = this.savedZoom;
            this.rotationIndex = this.savedRotation;
            if (t instanceof CodedException) {
                // Code 62 is not reported: before any image has loaded the manager is refreshed,
                // and afterward the list is cut back to pendingIndex and the progress display is
                // cancelled.
                if (((CodedException)t).code == 62) {
                    if (this.imageLoaded) {
                        this.list.setSize(this.pendingIndex);
                        TransferProgress.getInstance().cancel();
                    }
                    else {
                        this.ctx.refresh();
                    }
                }
                else {
                    DataAdapter.report(t, super.parent);
                    this.imageBox.setText(this.current.label, ImageViewer.zoomLabels[this.zoomIndex], ImageViewer.rotateLabels[this.rotationIndex], this.positionLabel());
                }
                return;
            }
            DataAdapter.report(t, super.parent);
            this.imageBox.setText(this.current.label, ImageViewer.zoomLabels[this.zoomIndex], ImageViewer.rotateLabels[this.rotationIndex], this.positionLabel());
        }
    }

    protected final void render(final GraphicsContext graphicsContext) {
        this.imageBox.render(graphicsContext);
        if (this.showingHint) {
            final short midY;
            // The hint puts the old value one bold line above the screen middle and the new value
            // at the middle.
            drawCenteredText(graphicsContext, this.currentLabel, (short)((midY = (short)(Screen.height >> 1)) - Fonts.boldBig().getLineHeight()));
            drawCenteredText(graphicsContext, this.hintText, midY);
        }
    }

    /**
     * Passes the key to the message box's release handler and claims it only when the box handles
     * it, repainting in that case.
     */
    protected final boolean acceptsKey(final int keyCode, final int gameAction) {
        boolean handled;
        if (handled = this.imageBox.handleKeyReleased(keyCode, gameAction)) {
            this.notifyRepaint();
        }
        return handled;
    }

    protected final boolean handleKeyRepeated(final int keyCode, final int gameAction) {
        final long now = System.currentTimeMillis();
        // Repeats within 500 ms of the last handled one are dropped but still reported as
        // handled.
        if (now - this.lastKeyTime < 500L) {
            return true;
        }
        this.lastKeyTime = now;
        if (keyCode == ScreenManager.keyLeft || keyCode == ScreenManager.keyRight) {
            // Captured only on the first key of a hint sequence; it stays until a key release
            // clears it.
            if (this.currentLabel == null) {
                this.currentLabel = Localizer.findKey("CURRENT") + ' ' + this.positionLabel();
            }
            if (!this.preserveView) {
                this.zoomIndex = 3;
                this.rotationIndex = 0;
            }
            this.pendingIndex = this.list.getIndex();
            // Left only calls trim; right advances twice, keeps the item it reaches as the one to
            // fetch ahead, then calls trim.
            if (keyCode == ScreenManager.keyLeft) {
                this.list.trim();
            }
            else {
                this.list.advance();
                this.list.advance();
                this.pendingItem = (AttachmentItem)this.list.getCurrent();
                this.list.trim();
            }
            this.hintText = this.positionLabel();
            this.showingHint = true;
        }
        else if (FormItem.isAltKey8(keyCode) || FormItem.isAltKey2(keyCode)) {
            if (this.currentLabel == null) {
                this.savedZoom = this.zoomIndex;
                this.currentLabel = Localizer.findKey("CURRENT") + ' ' + ImageViewer.zoomLabels[this.zoomIndex];
            }
            // Held zoom keys wrap around: key 8 steps down from 0 to 11, and key 2 steps up from
            // 11 to 0 and queues the level above it, so zoom 10 becomes 11 with 0 queued.
            if (FormItem.isAltKey8(keyCode)) {
                --this.zoomIndex;
                if (this.zoomIndex < 0) {
                    this.zoomIndex = 11;
                }
            }
            else {
                ++this.zoomIndex;
                if (this.zoomIndex > 11) {
                    this.zoomIndex = 0;
                }
                this.prefetchIndex = (byte)(this.zoomIndex + 1);
                if (this.prefetchIndex > 11) {
                    this.prefetchIndex = 0;
                }
            }
            this.hintText = ImageViewer.zoomLabels[this.zoomIndex];
            this.showingHint = true;
        }
        else if (FormItem.isAltKey4(keyCode) || FormItem.isAltKey6(keyCode)) {
            if (this.currentLabel == null) {
                this.savedRotation = this.rotationIndex;
                this.currentLabel = Localizer.findKey("CURRENT") + ' ' + ImageViewer.rotateLabels[this.rotationIndex];
            }
            // Key 4 turns forward and key 6 turns back, both wrapping around the four rotation
            // labels.
            if (FormItem.isAltKey4(keyCode)) {
                if (++this.rotationIndex > 3) {
                    this.rotationIndex = 0;
                }
            }
            else if (--this.rotationIndex < 0) {
                this.rotationIndex = 3;
            }
            this.hintText = ImageViewer.rotateLabels[this.rotationIndex];
            this.showingHint = true;
        }
        else {
            // Other held keys go to the message box, and this method still claims them.
            this.imageBox.handleKeyRepeated(keyCode, gameAction);
        }
        this.notifyRepaint();
        return true;
    }

    protected final boolean handleKeyReleased(final int keyCode, final int gameAction) {
        // While a hint shows, any key release only confirms it: the hint clears and the chosen
        // settings load.
        if (this.showingHint) {
            this.currentLabel = null;
            this.showingHint = false;
            this.reloadImage();
            this.notifyRepaint();
            return true;
        }
        // Saved before the change so that a failed load falls back to the settings in effect now.
        this.savedZoom = this.zoomIndex;
        this.savedRotation = this.rotationIndex;
        if (keyCode == ScreenManager.keyLeft || keyCode == ScreenManager.keyRight) {
            if (!this.preserveView) {
                this.zoomIndex = 3;
                this.rotationIndex = 0;
            }
            this.pendingIndex = this.list.getIndex();
            if (keyCode == ScreenManager.keyLeft) {
                this.list.trim();
            }
            else {
                this.list.advance();
                this.list.advance();
                this.pendingItem = (AttachmentItem)this.list.getCurrent();
                this.list.trim();
            }
            this.reloadImage();
        }
        else if (FormItem.isAltKey8(keyCode)) {
            // On release, zoom stops at either end instead of wrapping; at 0, key 8 leaves it at 0
            // and loads nothing.
            if (--this.zoomIndex < 0) {
                this.zoomIndex = 0;
            }
            else {
                this.reloadImage();
            }
        }
        else if (FormItem.isAltKey2(keyCode)) {
            if (++this.zoomIndex > 11) {
                this.zoomIndex = 11;
            }
            else {
                // The level above is queued except at the top: 3 to 4 queues 5, and 10 to 11
                // queues none.
                this.prefetchIndex = ((this.zoomIndex == 11) ? -1 : ((byte)(this.zoomIndex + 1)));
                this.reloadImage();
            }
        }
        else if (FormItem.isAltKey4(keyCode)) {
            if (++this.rotationIndex > 3) {
                this.rotationIndex = 0;
            }
            this.reloadImage();
        }
        else if (FormItem.isAltKey6(keyCode)) {
            if (--this.rotationIndex < 0) {
                this.rotationIndex = 3;
            }
            this.reloadImage();
        }
        else if (gameAction == Canvas.FIRE) {
            // FIRE cycles the box's mode through 0, 1 and 2 without reloading the image.
            if (++this.imageBox.mode > 2) {
                this.imageBox.mode = 0;
            }
            this.imageBox.notifyRepaint();
            this.notifyRepaint();
        }
        else if (this.imageBox.handleKeyReleased(keyCode, gameAction)) {
            this.notifyRepaint();
        }
        else {
            // A key nobody handles still counts as handled, after the manager has been asked to
            // refresh.
            this.ctx.refresh();
        }
        return true;
    }

    protected final void setBounds(final short width, final short select) {
        this.setWidth(width);
        // The second argument is taken as the list index to select, which also starts loading that
        // image.
        this.select(select);
        this.imageBox.setPosition(width, select);
    }

    private void reloadImage() {
        // The current item is captured before posting, so run loads the item that was current when
        // the key was handled.
        this.current = (AttachmentItem)this.list.getCurrent();
        RunnableQueue.post(this);
    }

    private String positionLabel() {
        // Position is one-based over the list's capacity: index 0 of 5 gives "1/5".
        return new StringBuffer().append(this.list.getIndex() + 1).append("/").append(this.list.capacity()).toString();
    }

    private static void drawCenteredText(final GraphicsContext graphicsContext, final String text, final short y) {
        final TextFont boldBig;
        // The text is drawn twice, the second pass in color 0 one pixel down and right, so an edge
        // of each color shows against any part of the image.
        final short x = (short)(Screen.width - (boldBig = Fonts.boldBig()).stringWidth(text) >> 1);
        graphicsContext.setColor(16777215);
        boldBig.drawString(graphicsContext, text, x, y, 20);
        graphicsContext.setColor(0);
        boldBig.drawString(graphicsContext, text, x + 1, y + 1, 20);
    }

    /**
     * Shows a download progress display around the blocking fetch; an IllegalArgumentException
     * becomes the same code 61 as a missing image.
     */
    private Image loadImage(final String url, final int zoom, final int rotation) {
        try {
            final SyncClient client = SyncClient.getInstance();
            TransferProgress.getInstance().restart(client, "DOWNLOADING_IMAGE", super.parent);
            final Image image = client.fetchImage(url, zoom, rotation, Screen.width, Screen.height);
            TransferProgress.getInstance().cancel();
            return image;
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            throw new CodedException((byte)61);
        }
    }
}
