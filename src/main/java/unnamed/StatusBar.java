/*
 * Singleton panel that shows a titled progress bar with a cancel button while a mail operation
 * runs. startInternal resets the counters, shows the panel and hands a DelayedCall to a background
 * worker. beginRead and beginWrite then report the bytes still left, which describe turns into
 * text and paint into a filled bar. completeLoad hides the panel once per run, stop dismisses it
 * and clears the flags, and reset drops the instance so that the next getInstance builds a new
 * one.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class StatusBar extends TitledPanel {
    private boolean loading = false, finished = false;
    private int progress, maxBytes = 0;
    private String message;
    private static StatusBar instance = null;
    private static Image cachedIcon, trackImage, cachedBar;
    /**
     * The icon is 1 pixel wide and 17 high, so barHeight is 17. With a font height of 12,
     * preferredHeight is 24 + 17 + 110 = 151.
     */
    private static final short barHeight = (short) getCachedIcon().getHeight(),
            preferredHeight = (short)
                ((FontRegistry.getBoldSmallFont().getHeight() << 1) + barHeight + 110);
    /**
     * Must be assigned before start is called, since startInternal writes to it and wires the
     * cancel button to it.
     */
    public static RefreshCommandListener refreshListener;

    private StatusBar() {
        super(preferredHeight);
        setSelected(true);
        this.progress = -1;
        this.setFont(FontRegistry.getBoldSmallFont());
    }

    public static StatusBar getInstance() {
        if (instance == null) {
            instance = new StatusBar();
        }

        return instance;
    }

    public static void reset() {
        // The next getInstance builds a fresh bar, so state from the previous run does not carry
        // over.
        instance = null;
    }

    public final synchronized void idle() {
    }

    public final synchronized void cancel() {
        stop(false);
    }

    public final synchronized void stop(boolean ignoreState) {
        // Unless ignoreState is set, calling this when SerialRunner reports being off the worker
        // throws code 62, so cancel is bound by the same rule.
        if (SerialRunner.isOffWorker() && !ignoreState) {
            throw new LocalizedException((byte) 62);
        }

        dismiss();
        loading = finished = false;
    }

    public final void start(MailClient conn, String header,
            ScreenManager2 owner) {
        startInternal(conn, owner, Localizer.getKey(header));
    }

    public final void startCheckedOperation(MailClient conn, String header,
            ScreenManager2 owner) {
        // Theme images are loaded before the bar is shown.
        ThemeImages.init();
        start(conn, header, owner);
    }

    public final void hide() {
        if (super.owner != null) {
            // Resizing with the owner's screen size keeps the bar pinned to the bottom edge.
            resize(super.owner.screenWidth, super.owner.screenHeight);
        }

        super.hide();
    }

    public final void beginRead(int size) {
        message = Localizer.getKey("READING");
        // progress holds the bytes still left, not the bytes done.
        progress = size;
        // maxBytes only ever rises during one operation. It is the divisor of the fill in paint().
        maxBytes = Math.max(maxBytes, progress);
        repaint();
    }

    public final void beginWrite(int size) {
        message = Localizer.getKey("WRITING");
        progress = size;
        maxBytes = Math.max(maxBytes, progress);
        repaint();
    }

    public final void setStatus(String message) {
        this.message = message;
        // A progress of -1 makes describe show only the message and makes paint skip the fill.
        progress = -1;
        repaint();
    }

    public final synchronized void completeLoad() {
        // finished makes this take effect only once per run, and startInternal never clears it.
        if (loading && !finished) {
            hide();
            finished = true;
        }
    }

    protected final String describe() {
        StringBuffer buf = new StringBuffer(32);

        if (progress != -1) {
            buf.append(message);
            buf.append(" ");
            String data;

            // Counts above 512 are formatted by DateUtil.formatSize. Smaller counts are shown as a
            // number followed by the BYTES text.
            if (progress > 512) {
                data = DateUtil.formatSize(progress);
            } else {
                StringBuffer bytesLeft = new StringBuffer(15);
                bytesLeft.append(progress);
                bytesLeft.append(" ");
                bytesLeft.append(Localizer.getKey("BYTES"));
                data = bytesLeft.toString();
            }

            buf.append(data);
            buf.append(" ");
            buf.append(Localizer.getKey("BYTES_LEFT"));
        } else {
            if (message != null) {
                buf.append(message);
            } else {
                buf.append("");
            }
        }

        return buf.toString();
    }

    private static Image getCachedIcon() {
        if (cachedIcon == null) {
            cachedIcon = Image.createRGBImage(new int[] {
                        16771266, 16770749, 16769972, 16769199, 16769199,
                        16769199, 16769199, 16769199, 16763248, 16763766,
                        16764283, 16764543, 16765318, 16765577, 16766095,
                        16766352, 16766352 }, 1, 17, false);
        }

        return cachedIcon;
    }

    protected final void paint(OffsetGraphics g, String label,
            short top, short inset) {
        // Centres the bar in the height left after the font line and the inset.
        short barY = (short) (top + ((height - font.getHeight() - inset) >> 1));

        // Paint the progress bar
        int pbWidth = (width * 7) / 10;
        // The bar takes 70 percent of the width and is centred. Example: width 200 gives pbWidth
        // 140 and pbX 30.
        int pbX = (width - pbWidth) >> 1;
        OffsetGraphics gc = null;

        // The track image is rebuilt only when it is missing or the width has changed, by tiling a
        // one-pixel column across it.
        if (cachedBar == null ||
                cachedBar.getWidth() != pbWidth) {
            if (trackImage == null) {
                trackImage = Image.createRGBImage(new int[] {
                            17040387, 16777215, 16514043, 16250871, 16250871,
                            16250871, 16250871, 16053492, 15461355,
                            15461355, 15461355, 15461355, 15461355, 15461355,
                            15461355, 15461355, 15461355 }, 1, 17, false);
            }

            Image peer = trackImage;
            cachedBar = Image.createImage(pbWidth,
                    peer.getHeight());
            gc = new OffsetGraphics(cachedBar.getGraphics());
            fillColumns(gc, 0, 0, pbWidth, peer);
        }

        g.drawImage(cachedBar, pbX, barY);

        if (progress != -1 && maxBytes > 0) {
            // The fill covers the share already transferred. Example: pbWidth 140, maxBytes 1000
            // and progress 250 give 105 columns. The long cast keeps the product from overflowing
            // for large byte counts.
            fillColumns(g, pbX, barY, (int) (((long) pbWidth * (maxBytes - progress)) / maxBytes),
                    getCachedIcon());
        }

        g.setColor(0xFFA106);
        g.drawRoundRect(pbX, barY, pbWidth, barHeight);

        // Paint label
        g.setColor(0);
        font.drawText(g, label, x + 10, top + 7);
    }

    protected final void resize(short width, short height) {
        this.setWidth(width);
        // Places the bar at the bottom edge. Example: a height of 320 with a bar 151 high gives y
        // 169.
        y = (short) (height - this.height);

        if (sizeListener != null) {
            sizeListener.resize(width, height);
        }
    }

    private static void fillColumns(OffsetGraphics g, int x, int y, int pbWidth,
            Image peer) {
        // Draws the one-pixel image once per column, so a width of zero or less draws nothing.
        for (int i = 0; i < pbWidth; i++) {
            g.drawImage(peer, x + i, y);
        }
    }

    /**
     * Given a status bar whose state is such that it can be shown on screen,
     * actually show the bar.
     */
    private synchronized void startInternal(MailClient conn, ScreenManager2 owner,
            String header) {
        refreshListener.connectionType = conn;
        // Clears the previous run's progress, maximum and message so that the fill and the text
        // start empty.
        progress = -1;
        maxBytes = 0;
        message = null;
        loading = true;
        setButton(new ChoiceField(null, Localizer.getKey("CANCEL"), owner,
                refreshListener));
        title = header;
        showScreen(owner);
        // BackgroundWorker2.get hands out its main worker when it is free, and otherwise a worker
        // that ends after this one task.
        BackgroundWorker2.get().submit(new DelayedCall(this));
    }
}
