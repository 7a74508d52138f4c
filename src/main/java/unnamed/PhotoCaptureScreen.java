/*
 * Shows a live camera viewfinder, takes snapshots and collects them as image attachments in an
 * AttachmentManager. The constructor reads snapshot size and encoding options, from the zoom
 * configuration property or else from the video.snapshot.encodings system property, into the
 * static encoding and forcedFormat fields and the sizes array. refresh starts the camera while no
 * picture exists and otherwise shows the attachment screen. The fire key posts a DeferredRunner,
 * and capture builds the getSnapshot type string, appends the image and releases the player.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoCaptureScreen extends ScreenManager {
    private ScreenManager parent;
    private Player player;
    private VideoControl videoControl;
    private AttachmentManager attachmentScreen;
    /**
     * Static, so a value chosen by one instance carries over to every later one; starts as png.
     */
    public static String encoding = "png";
    /**
     * When set, this exact text is passed to getSnapshot and sizes and encoding are ignored.
     */
    private static String forcedFormat = null;
    /**
     * Each entry is a width and height pair as strings; capture uses only the first entry.
     */
    private String[][] sizes;

    /**
     * @param parent screen to return to
     * @param editor editor passed on to the attachment screen
     */
    public PhotoCaptureScreen(ScreenManager parent, TextEditor editor) {
        super();
        this.parent = parent;

        // When capture is unsupported, sizes stays null and the encoding fields keep their
        // previous values, but the attachment screen is still created.
        if (isSupported()) {
            // read configured size limits
            String zoom = Midlet.getConfigurationProperty("zoom");
            if (zoom != null) {
                encoding = "png";
                // A zoom value of "320,240" gives sizes {{"320","240"}}.
                Tokenizer tokenizer = new Tokenizer(zoom, ",");
                sizes = new String[][]{{tokenizer.nextToken(), tokenizer.nextToken()}};
            } else {
                // determine supported encodings
                String encodings = System.getProperty("video.snapshot.encodings");
                Tokenizer encodingTokenizer = new Tokenizer(encodings, " \t");
                if (encodingTokenizer.tokens.size() == 0) {
                    // no encodings reported
                    sizes = null;
                } else if (encodingTokenizer.tokens.size() == 1) {
                    // a single entry is used as the snapshot type as is
                    String commands = encodingTokenizer.nextToken();
                    forcedFormat = commands;
                    commands = commands.toLowerCase();
                    // Passing png as the fallback has no effect here, since setEncoding leaves the
                    // field unchanged when png is found and falls back only when none of the three
                    // names appears.
                    setEncoding(commands.indexOf("png") != -1, commands.indexOf("jpg") != -1, commands.indexOf("jpeg") != -1, "png");
                    sizes = null;
                } else {
                    // parse encoding and size options
                    boolean png = false;
                    boolean jpg = false;
                    boolean jpeg = false;
                    Vector sizeOptions = new Vector(encodingTokenizer.tokens.size());
                    // This local shadows the static field and keeps only the first option parsed,
                    // used as the fallback for setEncoding.
                    String encoding = null;
                    while (encodingTokenizer.hasMoreTokens()) {
                        String opt = encodingTokenizer.nextToken();
                        String[] sizePair = parseSize(opt);
                        if (sizePair != null) {
                            sizeOptions.addElement(sizePair);
                        }
                        // parse encoding
                        int encodingIndex = opt.indexOf("encoding=image/");
                        int prefixLength = "encoding=image/".length();
                        if (encodingIndex == -1) {
                            // fall back to a plain encoding= prefix
                            encodingIndex = opt.indexOf("encoding=");
                            prefixLength = "encoding=".length();
                        }
                        // For "encoding=jpeg&quality=10" the image/ prefix is absent, so the plain
                        // prefix gives offset 9 and the first & is at 13, yielding "jpeg"; a token
                        // with no encoding= at all is read from its start.
                        int offset = encodingIndex == -1 ? 0 : encodingIndex + prefixLength;
                        int andIndex = opt.indexOf("&");
                        if (andIndex == -1) {
                            andIndex = opt.length();
                        }
                        String option = opt.substring(offset, andIndex).toLowerCase();
                        if (encoding == null) {
                            encoding = option;
                        }
                        // The flags accumulate over all tokens, so any single token naming png
                        // makes png win in setEncoding.
                        png = png || "png".equals(option);
                        jpg = jpg || "jpg".equals(option);
                        jpeg = jpeg || "jpeg".equals(option);
                    }
                    setEncoding(png, jpg, jpeg, encoding);
                    // Save list of sizes
                    int sizeOptionsCount = sizeOptions.size();
                    // With no token giving both width and height, sizes is null and capture adds
                    // no size parameters.
                    if (sizeOptionsCount > 0) {
                        sizes = new String[sizeOptionsCount][];
                        sizeOptions.copyInto(sizes);
                    } else {
                        sizes = null;
                    }
                }
            }
        }

        attachmentScreen = new AttachmentManager(parent, this, editor);
    }

    /**
     * @return true if the platform supports video capture
     */
    public static boolean isSupported() {
        // The photo configuration property can switch the feature off regardless of platform
        // support.
        if ("false".equals(Midlet.getConfigurationProperty("photo"))) {
            return false;
        }

        String video = System.getProperty("supports.video.capture");
        if (video == null) {
            return false;
        }
        video = video.toLowerCase();
        // Only the exact text true, in any letter case, counts as support, and a non-empty
        // snapshot encoding list is also required.
        boolean result = "true".equals(video);
        if (result) {
            String encodings = System.getProperty("video.snapshot.encodings");
            if (encodings == null) {
                return false;
            }
            result = encodings.length() > 0;
        }
        return result;
    }

    /**
     * Starts the camera
     */
    public final void startCamera() {
        try {
            player = Manager.createPlayer("capture://video");
            player.start();
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
            // Video draws directly onto the shared main canvas and fills the screen.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, ScreenManager.mainCanvas);
            videoControl.setDisplayLocation(0, 0);
            videoControl.setDisplaySize(screenWidth, this.screenHeight);
            videoControl.setDisplayFullScreen(true);
            videoControl.setVisible(true);
        } catch (Throwable e) {
            // Any camera failure is reported against the parent screen, and the screen is still
            // refreshed afterwards.
            DataAdapter.report(e, parent);
        }
        super.refresh();
    }

    public final void refresh() {
        // Until the first picture is taken the viewfinder is shown; after that the attachment list
        // is shown instead.
        if (attachmentScreen.list.items.size() == 0) {
            startCamera();
        } else {
            attachmentScreen.refresh();
        }

    }

    /**
     * @return currently taken pictures for attaching to the message
     */
    public final Vector getAttachments() {
        return attachmentScreen == null ? null : attachmentScreen.list.items;
    }

    protected final void handleKey(int keyCode) {
        int gameAction;
        // Negative key codes are mapped to game actions; any non-negative key returns to the
        // parent and releases the camera.
        if (keyCode < 0) {
            gameAction = Screen.getGameActionSafe(mainCanvas, keyCode);
            if ((gameAction == Canvas.FIRE)) {
                RunnableQueue.post(new DeferredRunner(this));
            } else if (keyCode == keyRight) {
                if (attachmentScreen.list.items.size() > 0) {
                    attachmentScreen.refresh();
                } else {
                    parent.refresh();
                }
                // The player is released after switching screens so the camera stops once the
                // viewfinder is left.
                previousFocusable();
            }
        } else {
            parent.refresh();
            previousFocusable();
        }
    }

    /**
     * Releases the camera player and repaints the display.
     */
    private void previousFocusable() {
        // Skips the release when no player exists; it is nulled afterwards, so a second call
        // only repaints.
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
        ((Canvas) ScreenManager.mainCanvas).repaint();
    }

    private static void setEncoding(boolean png, boolean jpg, boolean jpeg, String encoding) {
        // If png is available the static encoding is left unchanged; otherwise jpg beats jpeg, and
        // the passed fallback is used when neither is found.
        if (!png) {
            if (jpg) {
                PhotoCaptureScreen.encoding = "jpg";
            } else if (jpeg) {
                PhotoCaptureScreen.encoding = "jpeg";
            } else {
                PhotoCaptureScreen.encoding = encoding;
            }
        }
    }

    /**
     * For "encoding=jpeg&quality=10&width=100&height=1000" this returns {"100","1000"}; when
     * either value is missing it returns null.
     */
    private static String[] parseSize(String sizeSpec) {
        String width = null;
        String height = null;
        // $request_locator/capture;encoding=jpeg&quality=10&width=100&height=1000
        Tokenizer tokenizer = new Tokenizer(sizeSpec, "&");
        while (tokenizer.hasMoreTokens()) {
            try {
                String option = tokenizer.nextToken().toLowerCase();
                if (option.startsWith("width")) {
                    int lastEq = option.indexOf("=");
                    if (lastEq != -1) {
                        width = option.substring(lastEq + 1);
                    }
                } else if (option.startsWith("height")) {
                    int lastEq = option.indexOf("=");
                    if (lastEq != -1) {
                        height = option.substring(lastEq + 1);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (width != null && height != null) {
            return new String[]{width, height};
        } else {
            return null;
        }

    }

    /**
     * Captures a photo.
     */
    static void capture(PhotoCaptureScreen screen) {
        try {
            VideoControl vc = screen.videoControl;
            byte[] capture;
            String type = null;
            if (forcedFormat == null) {
                // use the first reported size
                String width = screen.sizes == null ? null : screen.sizes[0][0];
                String height = screen.sizes == null ? null : screen.sizes[0][1];
                // With encoding png and sizes {{"320","240"}} this builds
                // "encoding=png&width=320&height=240".
                type = "encoding=" + encoding;
                if (width != null) {
                    type += "&width=" + width;
                }
                if (height != null) {
                    type += "&height=" + height;
                }
            } else {
                type = forcedFormat;
            }
            capture = vc.getSnapshot(type);
            // Attachments are numbered from 1 in the order taken, using the list size before the
            // add.
            screen.attachmentScreen.list.addItem(new ImageAttachment(capture, screen.attachmentScreen.list.items.size() + 1));
            screen.attachmentScreen.refresh();
            screen.previousFocusable();
        } catch (Throwable e) {
            // The camera is released before the failure is reported, so a failed snapshot does not
            // leave the player open.
            screen.previousFocusable();
            DataAdapter.report(e, screen.attachmentScreen);
        }
    }
}
