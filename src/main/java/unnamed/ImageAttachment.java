/*
 * Holds an image attachment as its raw encoded bytes, the decoded Image, a thumbnail 46 pixels
 * high and an editable label, and draws them as a form row 48 pixels high. Each constructor and
 * readFrom decode the bytes before calling initLabel, which builds the thumbnail from the decoded
 * image, so the image must be set first. writeTo and readFrom use the same field order: type,
 * label text, byte length, bytes. FIRE opens the full image in an ImageBackForm, and every other
 * key goes to the label.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ImageAttachment extends FormItem implements Persistable {

    String type;

    byte[] data;

    Image image;

    private Image thumbnail;

    private EditField label;

    private ScreenManager effect;

    public ImageAttachment() {
        // Every instance is a row as wide as the screen and 48 pixels high.
        super(Screen.width, (short) 48, true);

    }

    public ImageAttachment(byte[] data, int index) {
        this();
        this.data = data;
        image = Image.createImage(data, 0, data.length);
        // For index 3 the type becomes 6663_6663, and the label text built below reads 3_640x480
        // for an image 640 by 480 pixels.
        type = "666" + index + "_" + "666" + index;
        initLabel();
        StringBuffer buffer = new StringBuffer(20);
        buffer.append(index);
        buffer.append("_");
        buffer.append(image.getWidth());
        buffer.append("x");
        buffer.append(image.getHeight());
        label.loadText(buffer.toString());

    }

    public ImageAttachment(byte[] data, String type, String labelText) {
        this();
        this.data = data;
        image = Image.createImage(data, 0, data.length);
        this.type = type;
        initLabel();
        label.loadText(labelText);
    }

    public final String getName() {
        // The name is the label text with the PhotoCaptureScreen encoding appended as the
        // extension.
        return label.documentText() + "." + PhotoCaptureScreen.encoding;
    }

    public final String getType() {
        return type;
    }

    public final InputStream openStream() {
        return new ByteArrayInputStream(data);
    }

    public final long getSize() {
        return data.length;
    }

    /**
     * All fields are read into locals first, so a stream error during the reads leaves the earlier
     * type, data and image unchanged.
     */
    public final void readFrom(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        String type = din.readUTF();
        String labelText = din.readUTF();
        int length = din.readInt();
        byte[] data = new byte[length];
        din.readFully(data, 0, length);
        this.data = data;
        image = Image.createImage(this.data, 0, this.data.length);
        this.type = type;
        initLabel();
        label.loadText(labelText);
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeUTF(type);
        dos.writeUTF(label.documentText());
        // The length prefix lets readFrom allocate a buffer of exactly that size before it calls
        // readFully.
        dos.writeInt(data.length);
        dos.write(data, 0, data.length);
    }

    /**
     * Handle a key release: FIRE displays the image, any
     * other event goes to the label.
     */
    protected final boolean handleKeyReleased(int keyCode, int gameAction) {
        boolean handled;

        // Only FIRE opens the image. Every other action goes to the label and triggers a
        // repaint.
        if (gameAction != Canvas.FIRE) {
            handled = label.handleKeyReleased(keyCode, gameAction);
            notifyRepaint();
        } else {
            // click on picture.
            if (effect == null) {
                // The form is created on the first FIRE and reused by later presses.
                effect = new ImageBackForm(image, ScreenManager.getCurrent());
            }
            effect.refresh();
            handled = true;
        }

        return handled;
    }

    /**
     * Draws the focus highlight, the thumbnail and the label.
     */
    protected final void render(GraphicsContext g) {
        if (visible) {
            g.setColor(16767538);
            // The highlight is filled only when visible is set, and the label's visibility follows
            // the same flag.
            g.fillRoundRect(x, y, width - 1, 48, 5, 20);
        }

        label.setVisible(visible);
        g.drawImage(thumbnail, x + 1, y + 1);

        // The label sits 15 pixels right of the thumbnail and is centred vertically in the
        // 48-pixel row, so a label 20 pixels high gets y + 14.
        label.x = (short) (x + thumbnail.getWidth() + 15);
        label.y = (short) (y + ((48 - label.height) >> 1));

        label.render(g);
    }

    private void initLabel() {
        label = new EditField((short) 140, (short) 140);
        label.setWidthHint((short) (Fonts.getDefaultFont().getBaseline() + 4));
        label.setReadonlyColor(16777215);
        label.applyStyle();
        label.setNormalColor(FILE_ATTACHMENT_COLOR);
        label.setFocusedColor(FILE_ATTACHMENT_COLOR);
        label.setBorderColor(FILE_ATTACHMENT_COLOR);
        label.setEditable(true);
        label.enableRoundedCorners();
        label.setBorderVisible(false);
        label.clearHighlightColor();
        label.disableCommands();
        label.setFont(Fonts.getDefaultFont());

        // thumbnail scaled to a height of 46 pixels
        Image image = this.image;
        // The width keeps the aspect ratio with integer division: a 640 by 480 image gives
        // 46*640/480 = 61 pixels.
        int w = 46 * image.getWidth() / image.getHeight();
        int h = 46;

        ImageWrapper bitmap = new ImageWrapper(image);
        thumbnail = Screen.scaleSprite(bitmap, w, h).getImage();
    }

    /**
     * Opens the image in an ImageBackForm.
     * 
     * @param parent
     *            the screen the form belongs to
     */
    public final void display(ScreenManager parent) {
        // Unlike the key release path, every call creates a new form.
        ImageBackForm form = new ImageBackForm(image, parent);
        form.refresh();
    }

    private static final int FILE_ATTACHMENT_COLOR = 14936556;
}
