/*
 * A link inside an editable text document. It shows its text, or the URL when the text is empty,
 * and opens the URI in the browser when selected. It writes itself back either as the bare URL or
 * as urlmobiquus markup. Drawing, wrapping, hit-testing and measuring go to PlayerCommandHandler
 * with the link's text and font. The static helpers find bare http and https URLs in plain text.
 * Editing is all or nothing: insert and append do nothing, and cut removes the whole text.
 */
package unnamed;

import com.quasalio.Midlet;
import java.util.Hashtable;

/**
 * Models a HyperText link.
 */
public final class LinkText implements Component {

    private short width;
    private TextFont font;
    String text, uri;
    // Length of the markup the link was read from; -1 until it is measured.
    int markupLength;
    private static String URI_LEN_TAG = "urilen=", URI_TAG = "uri=",
            TEXT_LEN_TAG = "textlen=", TEXT_TAG = "text=";

    /**
     * The height argument is not kept. A null or empty text falls back to the URI, so text equals
     * uri whenever none was given.
     */
    public LinkText(String uri, String text, int markupLength, TextFont font,
            short width, short height) {
        // Format: urilen=<n> uri=<uri> textlen=<n> text=<text>, read by Paragraph.
        this.uri = uri;
        this.text = text;
        if (this.text == null || this.text.length() == 0) {
            this.text = uri;
        }

        this.width = width;
        this.font = font;
        this.markupLength = markupLength;
    }

    /**
     * A bare URL found in the text: it is its own text, and it has no markup.
     */
    public LinkText(String url, TextFont font, short width, short height) {
        this(url, url, -1, font, width, height);
    }

    /**
     * True when a bare http:// or https:// URL starts at pos.
     */
    public static boolean isLinkStart(String str, int pos) {
        return StringUtils.startsWithIgnoreCase(str, pos, "http://")
                || StringUtils.startsWithIgnoreCase(str, pos, "https://");
    }

    /**
     * The URL runs up to the first white space or markup character.
     */
    public static int findLinkEnd(String str, int pos) {
        int len = str.length();
        while (pos < len && " \t\r\n<>\"".indexOf(str.charAt(pos)) == -1) {
            pos++;
        }
        return pos;
    }

    public final void setWrapWidth(short width) {
        this.width = width;
    }

    public final int getLength() {
        return text.length();
    }

    public final String getText() {
        return text;
    }

    public final boolean isVisible() {
        return false;
    }

    public final short draw(GraphicsContext g, short x, short y, Metrics owner,
            DocumentCursor cursor, DocumentCursor start, DocumentCursor end,
            boolean trim, String text, boolean atLineStart, int color, int backColor) {
        return PlayerCommandHandler.drawText(g, this, owner, font, x, y, width, cursor,
                start, end, trim, text, color, backColor);
    }

    public final short[] layout(short[] res, TextPager pager) {
        return PlayerCommandHandler.wrapText(pager, this, text, res, font, width, false);
    }

    /**
     * Searching looks at the shown text, not at the URI.
     */
    public final int indexOf(String str, int offset, boolean caseSensitive,
            boolean isWholeWord) {
        if (isWholeWord) {
            return StringUtils.indexOfWord(text, str, offset, caseSensitive);
        }

        return StringUtils.indexOf(text, str, offset, caseSensitive);
    }

    /**
     * The tap position is ignored: a selection anywhere on the link opens the same URI.
     */
    public final void select(short x, short y) {
        Midlet.openBrowser(uri);
    }

    public final int offsetAt(short x, int from, int to) {
        return PlayerCommandHandler.findBreakIndex(text, font, x, from, to);
    }

    public final short getWidth(int from, int to) {
        return PlayerCommandHandler.measureWidth(text, font, from, to);
    }

    public final int getIconWidth(boolean atLineStart) {
        return 0;
    }

    /**
     * Writes the link back as markup; a bare URL is written as it stood.
     */
    public final void writeTo(StringBuffer buffer) {
        if (markupLength == -1 && uri.equals(text)) {
            buffer.append(uri);
            return;
        }
        buffer.append("<urlmobiquus ").append(URI_LEN_TAG).append(uri.length())
                .append(' ').append(URI_TAG).append(uri).append(' ')
                .append(TEXT_LEN_TAG).append(text.length()).append(' ')
                .append(TEXT_TAG).append(text).append(" />");
    }

    /**
     * The range is ignored, so any part of a link is copied as the whole link.
     */
    public final void writeRange(StringBuffer buffer, int start, int end) {
        writeTo(buffer);
    }

    public final String getWordBefore(int start) {
        return "";
    }

    /**
     * A link is never divided: the part after it is an empty text.
     */
    public final Component split(int position) {
        return new TextRun2("", font, width, (short) 0, false);
    }

    public final void insert(String str, int position) {
    }

    public final void append(Component next) {
    }

    /**
     * Any range clears all of the text and reports the old length, so the link is removed in full
     * and isEmpty then returns true.
     */
    public final int cut(int start, int end) {
        int oldLength = text.length();
        text = "";
        return oldLength;
    }

    public final Component copy() {
        // A copy keeps the markup length, so it is written back the same way as the original.
        return new LinkText(uri, text, markupLength, font, width, (short) 0);
    }

    public final boolean isEmpty() {
        return text.length() == 0;
    }

    /**
     * A link never merges with another component.
     */
    public final boolean canMerge(Component other) {
        return false;
    }

    public final boolean search(String str, String options, DocumentCursor cursor) {
        return false;
    }

    public final boolean matches(String str, String options, DocumentCursor cursor) {
        return false;
    }

    public final void reset() {
    }

    public final void commit() {
    }

    public final int getOffset(int position) {
        return 0;
    }

    public final void setFont(TextFont font) {
        this.font = font;
    }

    public final void setCursor(int position) {
    }

    public final void refresh() {
    }

    public final void register(Hashtable table) {
    }

    public final void saveState(Hashtable table) {
    }
}
