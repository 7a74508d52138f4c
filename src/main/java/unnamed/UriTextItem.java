package unnamed;

import com.quasalio.Midlet;

/**
 * Models a HyperText link.
 */
public final class UriTextItem implements ItemSource {

    private short width;
    private TextFont font;
    private String text, uriText;
    private int endOffset;
    private static String URI_LEN_TAG = "urilen=", URI_TAG = "uri=",
            TEXT_LEN_TAG = "textlen=", TEXT_TAG = "text=";

    public UriTextItem(String metadata, int offset, TextFont font,
            short width) {
        // Format: urilen=<n> uri=<uri> textlen=<n> text=<text>
        int start = metadata.indexOf(URI_LEN_TAG, offset);
        // Lengths are parsed first, so the uri and text parts may contain spaces. "urilen=3
        // uri=abc textlen=2 text=hi" gives uri 13..16 and text 32..34.
        start += URI_LEN_TAG.length();
        // The search starts one past start, so the length has at least one digit.
        int end = metadata.indexOf(" ", start + 1);
        int uriLen = Integer.parseInt(metadata.substring(start, end));

        int uriStart = end + 1 + URI_TAG.length();
        int uriEnd = uriStart + uriLen;
        start = uriEnd + 1 + TEXT_LEN_TAG.length();
        end = metadata.indexOf(" ", start + 1);

        int textLen = Integer.parseInt(metadata.substring(start, end));
        start = end + 1 + TEXT_TAG.length();
        int destEnd = start + textLen;

        // text holds the uri part and uriText holds the text part.
        text = metadata.substring(uriStart, uriEnd);
        uriText = metadata.substring(start, destEnd);

        // An empty text part falls back to the uri.
        if (uriText == null || uriText.length() == 0) {
            uriText = text;
        }

        this.width = width;
        this.font = font;
        // Three past the end of the text part. getLineCount() returns this value.
        this.endOffset = destEnd + 3;
    }

    public final void setWidth(short width) {
        this.width = width;
    }

    public final int getLength() {
        return uriText.length();
    }

    public final int getLineCount() {
        return endOffset;
    }

    public final String getText() {
        return uriText;
    }

    public final boolean isLastPart() {
        return true;
    }

    public final short layout(OffsetGraphics g, short x, short y, Cursor owner,
            TextCursor lookahead, TextCursor breakPos, TextCursor mainBreakPos,
            boolean ltr, String text,
            boolean force, int pos, TextCursor searchStart, int flag) {
        return WrappedTextItem.layout(g, this, owner, font, x, y, width, lookahead,
                breakPos, mainBreakPos, ltr, text,
                15836, null, 0);
    }

    public final short[] layout(short[] res, RecordCursorState state) {
        return WrappedTextItem.layout(state, this, res, font, width);
    }

    public final int indexOf(String str) {
        return uriText.indexOf(str);
    }

    public final void onTap(short x, short y) {
        // A tap opens the uri part.
        Midlet.openBrowser(text);
    }

    public final int search(String text, int offset, boolean ignoreCase,
            boolean isWholeWord) {
        // The whole-word flag selects the reverse word search.
        if (isWholeWord) {
            return StringUtils.indexOfWordReverse(uriText, text, offset,
                    ignoreCase);
        }

        return StringUtils.indexOfWord(uriText, text, offset, ignoreCase);
    }

    public final int measure(short x, int from, int to) {
        return TextRenderer.measure(uriText, font, x, from, to);
    }

    public final short measureAt(int pos, int from) {
        return TextRenderer.measureAt(uriText, font, pos, from);
    }

    public final int getIndex() {
        return 0;
    }
}
