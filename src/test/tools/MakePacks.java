// Writes the blank placeholder art of src/main/resources: /splash.jpg and the packed image sets
// /images, /imagesm and /icons in the layout IconCache.readImageSet / readIconSetWithMasks read
// (int count, then per entry UTF name, int length, PNG bytes; the masked sets in image/mask pairs).
// Every image is blank: icons are transparent (masks black: alpha 0 in MaskedImage); the pieces
// the program draws its own text on (soft-key bar, menu panel, tabs, fields, buttons, key preview)
// are plain opaque grey (masks white), covering what lies behind as the art would; the input-mode
// popup stays transparent, as it lingers until the next repaint; the check box is a light grey square, mid grey when checked; the splash is white.
// Run from the project root:  java src/test/tools/MakePacks.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

public class MakePacks {
    // The light grey of the panels, under black text: the colour Screen.recolorImage turns into
    // the focus colour of the fields (0xe7e7e7). The selected tab is mid grey: PageTabs writes its
    // title in white.
    static final int PANEL = 0xFFE7E7E7, TAB = 0xFF808080;

    // /images slots 0..47 as IconCache.loadImages reads them: {name, width, height[, colour]}; the
    // logo is the soft-key bar (19 high, as MailListScreen leaves room for; with useNativeFonts
    // IconCache fits it to the font), head to profile the menu panel (sides 12 wide, as ItemList2
    // counts them), inbox/outbox the selected/other tab, tab the login fields (93% of it: the 80%
    // of the screen the labels take), toolbar the mail's header fields. The nav icons of /imagesm
    // (24 high) make the list header 1 + baseline + 24 high, which leaves the mail list whole rows
    // above the soft-key bar at all three font sizes.
    static final Object[][] IMAGES = {
        {"search", 16, 16}, {"refresh", 16, 16}, {"title", 16, 16}, {"logo", 176, 19, PANEL}, {"head", 8, 8, PANEL},
        {"label", 48, 20}, {"toolbar", 120, 20, PANEL}, {"mail", 176, 32}, {"page", 12, 8, PANEL}, {"page_alt", 12, 8, PANEL},
        {"note", 12, 8, PANEL}, {"lock", 12, 8, PANEL}, {"size", 8, 8, PANEL}, {"flag", 8, 8, PANEL}, {"contact", 12, 8, PANEL},
        {"profile", 12, 8, PANEL}, {"inbox", 36, 24, TAB}, {"outbox", 36, 24, PANEL}, {"check_on", 12, 12, TAB}, {"check_off", 12, 12, PANEL},
        {"arrow_left", 6, 10}, {"arrow_right", 6, 10}, {"count", 24, 18}, {"busy", 16, 16}, {"spinner", 16, 16},
        {"back", 64, 16}, {"list_on", 40, 24}, {"list_off", 40, 24}, {"folder", 16, 16}, {"folder_open", 16, 16},
        {"tab", 150, 24, PANEL}, {"up", 8, 8}, {"down", 8, 8}, {"left", 8, 8}, {"delete", 16, 16},
        {"reply", 16, 16}, {"forward", 16, 16}, {"attach", 16, 16}, {"photo", 16, 16}, {"help", 24, 24},
        {"about", 24, 24}, {"exit", 24, 24}, {"save", 24, 24}, {"print", 24, 24}, {"pointer", 12, 8},
        {"zoom_out", 24, 24}, {"voice", 24, 24}, {"listen", 24, 24}};

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        BufferedImage splash = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 320; y++) for (int x = 0; x < 240; x++) splash.setRGB(x, y, 0xFFFFFF);
        ImageIO.write(splash, "jpg", new File(dir, "splash.jpg"));

        DataOutputStream out = open(dir, "images");
        out.writeInt(IMAGES.length);
        for (Object[] e : IMAGES) entry(out, e[0] + ".png", png((Integer) e[1], (Integer) e[2], e.length > 3 ? (Integer) e[3] : 0));
        out.close();

        // /imagesm: 47 pairs (first, send, mark, unmark, close, bubble, 11 digits, 7 status
        // icons, 5 nav icons, 4 button sources, 14 icon slots); close is the multi-tap key preview
        // (a line of the big font and 2 px above and below, as TextLabel2 boxes it without art),
        // bubble the input-mode popup (transparent: ScreenManager leaves it until the next repaint)
        out = open(dir, "imagesm");
        out.writeInt(47 * 2);
        for (int i = 0; i < 47; i++) {
            int w = i == 4 ? 56 : i == 5 ? 43 : i >= 6 && i <= 16 ? 8 : i >= 29 && i <= 32 ? 32 : 16;
            int h = i == 4 ? 21 : i == 5 ? 30 : i >= 6 && i <= 16 ? 10 : i >= 24 && i <= 27 ? 24 : i >= 29 && i <= 32 ? 24 : 16;
            pair(out, "m" + i, w, h, i == 4 || i >= 29 && i <= 32 ? PANEL : 0);
        }
        out.close();

        // /icons: one pair per command name of IconCache's table, in its order
        String[] names = ("SEARCH|REFRESH|FIRST_PAGE|LAST_PAGE|MARK_ALL|UNMARK_ALL|DELETE_MARKED_EMAIL|ACCOUNT_INFO|"
                + "CONFIGURATION|MONITORIZE|EXIT|NEW_MAIL|READ|REPLY|REPLY_ALL|FORWARD|DELETE_EMAIL|MARK_UNMARK|SEND|"
                + "PHOTO|COPY|CUT|PASTE|UNDO|BEGIN_SELECTION|CANCEL|ABOUT|HELP|NEXT_PAGE|PREVIOUS_PAGE|SAVE|"
                + "SAVE_AS_DRAFT|MOVE_TO_DRAFTS|HELP|VOICE_MAIL|LISTEN|ATTACH_FILE|INC_ZOOM|DEC_ZOOM|OK").split("\\|");
        out = open(dir, "icons");
        out.writeInt(names.length * 2);
        for (String n : names) pair(out, n.toLowerCase(), 24, 24, 0);
        out.close();
    }

    static DataOutputStream open(File dir, String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    static void pair(DataOutputStream out, String name, int w, int h, int colour) throws IOException {
        entry(out, name + ".png", png(w, h, colour));
        entry(out, name + "_mask.png", png(w, h, colour == 0 ? 0xFF000000 : 0xFFFFFFFF));
    }

    static void entry(DataOutputStream out, String name, byte[] data) throws IOException {
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
    }

    static byte[] png(int w, int h, int colour) throws IOException {
        // One opaque colour over the whole image; 0 is fully transparent.
        BufferedImage img = new BufferedImage(w, h, colour == 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
