/*
 * A single shared dialog that shows a transfer's progress bar and status message. begin resets the
 * counters and fills the static cancelAction with the service. It then adds a Cancel soft key,
 * sets the title and parent, and posts a DelayedLogout to a worker. The read and write updates set
 * the current count and keep the largest count seen, and the bar draws one against the other.
 * complete hides the dialog once per transfer, and stopTransfer removes it and clears both flags.
 */
package unnamed;

public final class TransferProgress extends DialogPanel {
    /**
     * active runs from startTransfer until stopTransfer. finished is set by complete and cleared
     * only by stopTransfer.
     */
    private boolean active = false;
    private boolean finished = false;
    /**
     * The last reported byte count, or -1 when only a status text is shown.
     */
    private int size;
    private String statusText;
    /**
     * The shared cancel handler. startTransfer writes the service into it, so it must be assigned
     * before begin is called.
     */
    public static ConnectCallback cancelAction;
    private static TransferProgress instance = null;
    /**
     * The largest count seen in this transfer, used as the bar's total.
     */
    private int maxBytes = 0;
    /**
     * Two small bold line heights plus Theme.barHeight plus 110 px.
     */
    private static final short DEFAULT_WIDTH = (short) ((Fonts.boldSmall().getBaseline() << 1) +
            Theme.barHeight + 110);

    private TransferProgress() {
        super(DEFAULT_WIDTH);
        setFocused(true);
        size = -1;
        setFont(Fonts.boldSmall());
    }

    public static TransferProgress getInstance() {
        if (instance == null) {
            instance = new TransferProgress();
        }
        return instance;
    }

    /**
     * After this, the next getInstance builds a fresh dialog.
     */
    public static void clearInstance() {
        instance = null;
    }

    public final void begin(SyncClient service, String titleKey, ScreenManager owner) {
        startTransfer(service, owner, Localizer.findKey(titleKey));
    }

    /**
     * Calls initToolbarButtons and then starts exactly as begin does.
     */
    public final void restart(SyncClient service, String titleKey, ScreenManager owner) {
        IconCache.getInstance().initToolbarButtons();
        begin(service, titleKey, owner);
    }

    /**
     * Resizes to the parent's screen first, and setSize puts the bottom edge at the screen height.
     */
    public final void hide() {
        if (parent != null) {
            setSize(parent.screenWidth, parent.screenHeight);
        }
        super.hide();
    }

    public final synchronized void cancel() {
        stopTransfer(false);
    }

    public final synchronized void stopTransfer(boolean force) {
        // When RunnableQueue.isOffWorkerThread is true and force is false, this throws
        // CodedException 62 instead of stopping. cancel always passes false.
        if (RunnableQueue.isOffWorkerThread() && !force) {
            throw new CodedException((byte) 62);
        }
        removeFromScreen();
        active = false;
        finished = false;
    }

    public final void setReadProgress(int bytesRead) {
        statusText = Localizer.findKey("READING");
        size = bytesRead;
        // Both read and write updates keep maxBytes as the highest count seen, so the bar's total
        // never shrinks within a transfer.
        maxBytes = Math.max(maxBytes, bytesRead);
        notifyRepaint();
    }

    public final void setWriteProgress(int bytesWritten) {
        statusText = Localizer.findKey("WRITING");
        size = bytesWritten;
        maxBytes = Math.max(maxBytes, bytesWritten);
        notifyRepaint();
    }

    public final void setStatus(String msg) {
        statusText = msg;
        // -1 tells getMessage to show the text alone.
        size = -1;
        notifyRepaint();
    }

    public final synchronized void complete() {
        // Hides at most once per transfer, and only while active.
        if (active && !finished) {
            hide();
            finished = true;
        }
    }

    public final synchronized void pauseTransfer() {
    }

    protected final String getMessage() {
        StringBuffer sb = new StringBuffer(32);
        String statusMsg;
        // With a count, the message is status, size, then BYTES_LEFT. Counts above 512 go through
        // TimeFormat.formatSize, and smaller ones read, for example, "300 " followed by BYTES.
        // Without a count, the message is just the status text, or empty when there is none.
        if (size != -1) {
            sb.append(statusText);
            sb.append(" ");
            long sz = size;
            if (sz > 512L) {
                statusMsg = TimeFormat.formatSize(sz);
            } else {
                StringBuffer szText = new StringBuffer(15);
                szText.append(sz);
                szText.append(' ');
                szText.append(Localizer.findKey("BYTES"));
                statusMsg = szText.toString();
            }

            sb.append(statusMsg);
            sb.append(" ");
            sb.append(Localizer.findKey("BYTES_LEFT"));
        } else if (statusText != null) {
            sb.append(statusText);
        } else {
            sb.append("");
        }

        return sb.toString();
    }

    protected final void drawText(GraphicsContext g, String title, short titleY, short paddingTop) {
        // The bar sits halfway down the space below the title and is 70% of the dialog's width,
        // centred. For example, width 200 gives a bar 140 wide at x 30.
        short barY = (short) (titleY + ((height - font.getBaseline() - paddingTop) >> 1));
        int innerWidth = (width * 7) / 10;
        // The bar fills maxBytes - size out of maxBytes. For example, maxBytes 1000 and size 250
        // fill 750 of 1000.
        Theme.drawBar(g, (width - innerWidth) >> 1,
                barY, innerWidth, maxBytes - size, maxBytes);
        g.setColor(0);
        // The title is drawn 10 px right of x and 7 px below titleY, with anchor 20, which is TOP
        // | LEFT.
        font.drawString(g, title, x + 10, titleY + 7,
                20);
    }

    protected final void setSize(short containerWidth, short yOffset) {
        setWidth(containerWidth);
        // Places the dialog so its bottom edge sits at yOffset.
        super.y = (short) (yOffset - height);
        if (softKey != null) {
            softKey.setSize(containerWidth, yOffset);
        }
    }

    private synchronized void startTransfer(SyncClient service, ScreenManager parent, String title) {
        // cancelAction must be non-null, and its store becomes this transfer's service.
        cancelAction.store = service;
        active = true;
        // These reset for each transfer. finished does not, because only stopTransfer clears it.
        size = -1;
        maxBytes = 0;
        statusText = null;
        setSoftKeys(new SoftKeyItem((String) null, Localizer.findKey("CANCEL"),
                parent, cancelAction));
        super.title = title;
        setParent(parent);
        // Posts a DelayedLogout for this dialog to a worker thread.
        WorkerThread.acquire().post(new DelayedLogout(this));
    }
}
