/*
 * Stands in for the push e-mail server's media side: it scales and rotates image attachments for
 * the phone's screen, hands out document pages as plain placeholder page images (no document
 * renderer), the one ad image, and makes the placeholder files of the sample data (pictures, silent
 * audio, video bytes, zip archives, documents).
 */
package pushserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    /** zoom index 0..11 is 25..300 % of the size that fits the screen; rotation index 0..3 is 0..270 degrees. */
    static byte[] scaled(byte[] source, int zoom, int rotation, int screenWidth, int screenHeight) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
            if (image == null) {
                return null;
            }
            return encode(transform(image, zoom, rotation, screenWidth, screenHeight), "jpg");
        } catch (IOException e) {
            return null;
        }
    }

    /** A document page as a plain placeholder: a white sheet with grey lines for text. */
    static byte[] page(int page, int zoom, int rotation, int screenWidth, int screenHeight) {
        BufferedImage sheet = new BufferedImage(210, 297, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 210, 297);
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, 209, 296);
        g.setColor(Color.LIGHT_GRAY);
        for (int y = 30; y < 270; y += 12) {
            g.fillRect(20, y, y % 60 == 18 ? 110 : 170, 5);
        }
        // one small mark per page number at the foot of the page
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i <= page && i < 20; i++) {
            g.fillRect(20 + i * 8, 280, 5, 5);
        }
        g.dispose();
        return encode(transform(sheet, zoom, rotation, screenWidth, screenHeight), "png");
    }

    private static BufferedImage transform(BufferedImage image, int zoom, int rotation, int screenWidth, int screenHeight) {
        int quarter = ((rotation % 4) + 4) % 4;
        int w = image.getWidth();
        int h = image.getHeight();
        int turnedW = quarter % 2 == 0 ? w : h;
        int turnedH = quarter % 2 == 0 ? h : w;
        double fit = Math.min(screenWidth > 0 ? screenWidth / (double) turnedW : 1, screenHeight > 0 ? screenHeight / (double) turnedH : 1);
        double scale = fit * (Math.max(0, Math.min(11, zoom)) + 1) * 0.25;
        int outW = Math.max(1, (int) Math.round(turnedW * scale));
        int outH = Math.max(1, (int) Math.round(turnedH * scale));
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        AffineTransform t = new AffineTransform();
        t.translate(outW / 2.0, outH / 2.0);
        t.rotate(quarter * Math.PI / 2);
        t.scale(scale, scale);
        t.translate(-w / 2.0, -h / 2.0);
        g.drawImage(image, t, null);
        g.dispose();
        return out;
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain placeholder picture: sky, ground and a sun in the top left corner (shows rotation). */
    static byte[] sampleImage(String name, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x3C9A3C));
        g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        g.setColor(new Color(0xFFD700));
        int d = Math.min(width, height) / 4;
        g.fillOval(d / 3, d / 3, d, d);
        g.dispose();
        return encode(image, name.toLowerCase().endsWith(".png") ? "png" : "jpg");
    }

    /** The one ad: a plain 340x60 banner (the size the client asks for in y). */
    static byte[] adImage() {
        BufferedImage image = new BufferedImage(340, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFFF3C0));
        g.fillRect(0, 0, 340, 60);
        g.setColor(new Color(0xC08000));
        g.drawRect(0, 0, 339, 59);
        g.dispose();
        return encode(image, "png");
    }

    /** Silent 8 kHz 8-bit mono WAV. */
    static byte[] wav(int seconds) {
        int n = 8000 * Math.max(1, seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + n, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, n, 4);
        for (int i = 0; i < n; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    /** Placeholder video bytes (an MPEG pack header followed by padding); the phone's player is not fed from here. */
    static byte[] video() {
        byte[] b = new byte[4096];
        b[2] = 1;
        b[3] = (byte) 0xBA;
        return b;
    }

    static byte[] zip(List<Attachment> parts) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(out);
            for (Attachment a : parts) {
                z.putNextEntry(new ZipEntry(a.name));
                z.write(a.bytes());
                z.closeEntry();
            }
            z.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A placeholder document file holding the given text (not a renderable pdf or doc). */
    static byte[] document(String kind, String text, int pages) {
        String head = "pdf".equals(kind) ? "%PDF-1.4\n% placeholder document, " + pages + " pages\n" : "placeholder document, " + pages + " pages\n";
        return (head + text + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
