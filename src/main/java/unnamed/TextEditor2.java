/*
 * Holds the raw text of an editable field and turns it into a list of line objects plus a position
 * index used for drawing. Edits made through insertAt, delete or append change the StringBuffer
 * and call relayout. relayout splits the display text (asterisks when masked) into TextRun2,
 * AttachmentItem and UriTextItem parts, then layout measures them into a HistoryCursor. getLines
 * and getPositions rebuild those caches on demand, and getPositions also lays out again whenever
 * the shared TextBuffer's width or height differs from the last laid-out size. Prefix and suffix
 * hold pending text that insert places at a cursor.
 */
package unnamed;

import java.util.Vector;

/**
 * Layout engine that manages text content for editable fields.
 * Handles text storage, masked (password) rendering, and line layout.
 * Supports inline attachments and URIs.
 */
final class TextEditor2 {
    TextRenderer renderer;
    short width;
    short height;
    TextBuffer buffer;
    StringBuffer text;
    /**
     * Null until getLines or relayout first splits the display text.
     */
    private Vector lines;
    /**
     * Null until the first layout call, which getPositions triggers when needed.
     */
    private HistoryCursor positions;
    boolean wrap;
    private boolean fixedWrap;
    boolean masked;
    ItemCursor itemCursor;
    /**
     * Combined by getFullPrefix as prefix followed by suffix, and cleared by reset.
     */
    String prefix;
    String suffix;
    TextCursor cachedCursor;

    public TextEditor2(TextBuffer buffer, String text, TextRenderer renderer, short width, short height, boolean masked, ItemCursor itemCursor, boolean fixedWrap) {
        this.prefix = null;
        this.suffix = null;
        this.buffer = buffer;
        this.renderer = renderer;
        this.masked = masked;
        this.itemCursor = itemCursor;
        this.fixedWrap = fixedWrap;
        // wrap starts out equal to fixedWrap; fixedWrap also turns off marker parsing in split.
        this.wrap = fixedWrap;
        this.text = new StringBuffer(text);
        this.width = width;
        this.height = height;
    }

    /**
     * Inserts the pending prefix/suffix text at the given cursor position and re-layouts the text.
     * Returns true if the cursor was positioned within a TextRun2.
     */
    final boolean insert(Cursor cursor) {
        String insertion = getFullPrefix();
        int offset = cursor.getColumnOffset();
        boolean inTextRun = cursor.currentRun() instanceof TextRun2;
        StringBuffer newText;
        // When masked, the insertion goes into a fresh asterisk copy of the text rather than into
        // the raw characters.
        if (masked) {
            newText = getMask();
            newText.insert(offset, insertion);
        } else {
            newText = new StringBuffer(text.toString());
            newText.insert(offset, insertion);
        }
        // Only the line list and layout receive the inserted characters; the text field keeps its
        // old content, so any later relayout built from getDisplayText shows the text without
        // them.
        relayout(newText.toString());
        int insertLength = getFullPrefix().length();
        // Moves the cursor one step per inserted character so it ends just past the insertion; for
        // "ab" that is two steps.
        for (int i = 0; i < insertLength; ++i) {
            cursor.stepForward();
        }
        cursor.setRenderer(renderer);
        return inTextRun;
    }

    /**
     * Clears cached layout state (cursor, prefix, suffix).
     */
    final void reset() {
        cachedCursor = null;
        prefix = null;
        suffix = null;
    }

    /**
     * Inserts text at a specific character index and re-layouts.
     */
    public final void insertAt(String insertText, int position) {
        // Clears pending prefix, suffix and cachedCursor first so they do not outlive the edit.
        reset();
        text.insert(position, insertText);
        relayout(getDisplayText());
    }

    /**
     * Deletes a range of characters and re-layouts.
     */
    public final void delete(int position, int length) {
        reset();
        // The end index is position plus length: "hello" with delete(1, 3) becomes "ho".
        // StringBuffer clamps an end that runs past the text.
        text.delete(position, position + length);
        relayout(getDisplayText());
    }

    public final boolean isEmpty() {
        return text.length() == 0;
    }

    /**
     * Returns the total pixel height of all lines.
     */
    public final int getContentWidth() {
        // The entry count comes from getPositions, which may lay the text out again before
        // counting.
        return renderer.getLineHeight() * getPositions().entries.size();
    }

    /**
     * Returns the line height multiplied by the absolute value of the given count.
     */
    public final int getIndentWidth(int indentPixels) {
        // For example, a line height of 12 and an argument of -3 give 36.
        return renderer.getLineHeight() * Math.abs(0 - indentPixels);
    }

    public final String getTextWithNewline() {
        return new StringBuffer().append(text.toString()).append("\n").toString();
    }

    /**
     * Returns the line (TextContext) at the given index.
     */
    public final TextContext getLine(int lineIndex) {
        Vector lineList = getLines();
        if (lineIndex >= 0 && lineIndex < lineList.size()) {
            return (TextContext) lineList.elementAt(lineIndex);
        }
        // A new EmptyElement is returned each time, so loops over this method see a length of 0
        // instead of an exception.
        return new EmptyElement();
    }

    public final int indexOfLine(TextContext line) {
        return getLines().indexOf(line);
    }

    /**
     * Returns the total character length across all lines.
     */
    public final int getTotalLength() {
        int total = 0;
        int count = getLines().size();
        for (int i = 0; i < count; ++i) {
            total += getLine(i).getLength();
        }
        return total;
    }

    /**
     * Returns the cumulative character offset before the given line.
     */
    public final int getOffsetOfLine(TextContext targetLine) {
        int offset = 0;
        int count = getLines().size();
        for (int i = 0; i < count; ++i) {
            TextContext line = getLine(i);
            // Lines are matched by identity; if the target is not in the list, the sum of all line
            // lengths is returned.
            if (line == targetLine) break;
            offset += line.getLength();
        }
        return offset;
    }

    public final void append(String tail) {
        this.text.append(tail);
        relayout(getDisplayText());
    }

    /**
     * Extracts text between two cursor positions.
     */
    public final String getText(TextCursor startCursor, TextCursor endCursor) {
        int startLine;
        int startChar;
        if (startCursor == null) {
            startLine = 0;
            startChar = 0;
        } else {
            startLine = startCursor.itemIndex;
            startChar = startCursor.charPos;
        }
        int endLine;
        int endChar;
        if (endCursor == null) {
            endLine = getLines().size() - 1;
            endChar = getLine(endLine).getLength() - 1;
        } else {
            endLine = endCursor.itemIndex;
            // The end cursor's charPos is exclusive, so it is turned into an inclusive index here
            // and given back as end + 1 in substring.
            endChar = endCursor.charPos - 1;
        }
        StringBuffer result = new StringBuffer();
        for (int i = startLine; i <= endLine; ++i) {
            TextContext line = getLine(i);
            String lineText = line.getText();
            int lineLen = lineText.length();
            // Lines with empty text add nothing. For lines "hello" and "world", with a start of
            // (0, 2) and an end of (1, 3), the result is "llo" + "wor".
            if (lineLen > 0) {
                int start = (i == startLine) ? startChar : 0;
                int end = (i == endLine) ? endChar : line.getLength() - 1;
                result.append(lineText.substring(start, end + 1));
            }
        }
        return result.toString();
    }

    public final String toString() {
        return new StringBuffer().append("##").append(text.toString()).append("##").toString();
    }

    /**
     * Re-computes layout for the given dimensions. Measures each line
     * (TextRun or AttachmentItem) and builds the position cursor index.
     */
    public final void layout(short w, short h) {
        this.width = w;
        this.height = h;
        Vector lineList = getLines();
        // With wrap on, each line is registered whole, from 0 to length - 1, without being
        // measured. Otherwise measure passes the two-value metrics array from line to line, so
        // each line starts where the previous one ended.
        boolean hasWrap = wrap;
        short wrapWidth = w;
        HistoryCursor cursor = new HistoryCursor();
        short[] metrics = new short[2];
        metrics[0] = 0;
        metrics[1] = 0;
        int count = lineList.size();
        for (int i = 0; i < count; ++i) {
            TextContext line = (TextContext) lineList.elementAt(i);
            // Every line gets the new width before either branch runs, so both branches work with
            // the current size.
            line.setWidth(wrapWidth);
            if (hasWrap) {
                cursor.add(line, 0, line.getLength() - 1);
            } else {
                metrics = ((TextContext) lineList.elementAt(i)).measure(metrics, cursor);
            }
        }
        // The cached index is replaced only once the whole loop has finished.
        this.positions = cursor;
    }

    /**
     * Returns the cached HistoryCursor, re-laying out if the buffer size changed.
     */
    public final HistoryCursor getPositions() {
        short bw = buffer.width;
        short bh = buffer.height;
        // layout stores bw and bh into width and height, so repeated calls reuse the cache until
        // the buffer's size changes.
        if (width != bw || height != bh || positions == null) {
            layout(bw, bh);
        }
        return positions;
    }

    /**
     * Returns the cached list of TextContext lines, tokenizing on demand.
     */
    final Vector getLines() {
        if (lines == null) {
            // Built from the current display text; relayout overwrites this cache directly.
            lines = split(getDisplayText());
        }
        return lines;
    }

    /**
     * Normalizes a text string for lookup (lowercases it when the cursor is on a URI).
     */
    static String normalize(String text, Cursor cursor) {
        String result = text;
        // Only URI runs are lowercased, so "HTTP" becomes "http" there and stays as typed
        // elsewhere.
        if (cursor.currentRun() instanceof UriTextItem) {
            result = text.toLowerCase();
        }
        return result;
    }

    final String getFullPrefix() {
        String result = "";
        // Starts from the suffix and then puts the prefix in front: prefix "ab" and suffix "c"
        // give "abc". The result is null when both are null or empty.
        if (suffix != null) {
            result = suffix;
        }
        if (prefix != null) {
            result = new StringBuffer().append(prefix).append(result).toString();
        }
        if (result.length() == 0) {
            return null;
        }
        return result;
    }

    /**
     * Returns a string of asterisks the length of the current text.
     */
    final StringBuffer getMask() {
        int len = text.length();
        StringBuffer mask = new StringBuffer(len);
        for (int i = 0; i < len; ++i) {
            // Produces one '*' per character, so text of length 4 gives "****". Because the mask
            // holds only asterisks, split never finds markers in masked mode.
            mask.append('*');
        }
        return mask;
    }

    final String getDisplayText() {
        String result;
        if (masked) {
            result = getMask().toString();
        } else {
            result = text.toString();
        }
        return result;
    }

    final void relayout(String displayText) {
        lines = split(displayText);
        // Lays out with the stored width and height, not the buffer's current size.
        layout(width, height);
    }

    /**
     * Text splitting: handles attachments and URIs
     * inline; all other content is plain text.
     */
    private Vector split(String displayText) {
        Vector parts = new Vector();
        // Markers are parsed only when fixedWrap is off and at least one marker string occurs;
        // otherwise the whole text becomes a single TextRun2.
        if (!fixedWrap && (displayText.indexOf("<attach id=\"") != -1 || displayText.indexOf("<urlmobiquus urilen=") != -1)) {
            int len = displayText.length();
            StringBuffer accumulator = new StringBuffer(len);
            int i = 0;
            while (i < len) {
                if (startsWith(displayText, i, "<attach id=\"")) {
                    // Plain text gathered so far is emitted before each item, which keeps the
                    // parts in document order.
                    flushText(accumulator, parts);
                    AttachmentItem item = AttachmentItem.parse(displayText, i, renderer, width, height, itemCursor, buffer, this);
                    parts.addElement(item);
                    if (item.isPlainFile() && !item.hidden) {
                        // Only attachments that are plain files and not hidden are registered with
                        // itemCursor.
                        itemCursor.register(item);
                    }
                    // Scanning resumes at the character after the attachment's endIndex.
                    i = item.endIndex + 1;
                    continue;
                }
                if (startsWith(displayText, i, "<urlmobiquus urilen=")) {
                    flushText(accumulator, parts);
                    try {
                        UriTextItem uriItem = new UriTextItem(displayText, i, renderer, width);
                        parts.addElement(uriItem);
                        // The URI item supplies the index where scanning resumes.
                        i = uriItem.getEndIndex();
                    } catch (Exception e) {
                        // If the URI fails to parse, only the '<' is skipped. The rest of the
                        // marker no longer matches one character later, so it is gathered as plain
                        // text.
                        i++;
                    }
                    continue;
                }
                accumulator.append(displayText.charAt(i++));
            }
            // Emits any text left after the last item.
            flushText(accumulator, parts);
        } else {
            parts.addElement(new TextRun2(displayText, renderer, width));
        }
        return parts;
    }

    private void flushText(StringBuffer buf, Vector parts) {
        // An empty buffer adds no run; setLength(0) empties the buffer for reuse between items.
        if (buf.length() > 0) {
            parts.addElement(new TextRun2(buf.toString(), renderer, width));
            buf.setLength(0);
        }
    }

    private static boolean startsWith(String text, int pos, String prefix) {
        int remaining = text.length() - pos;
        int prefixLen = prefix.length();
        // Stops charAt from reading past the end: with 3 characters left and a 12-character
        // marker, the result is false. The loop stops at the first mismatch.
        if (remaining < prefixLen) {
            return false;
        }
        boolean match = true;
        for (int j = 0; j < prefixLen && match; ++j) {
            match = text.charAt(pos + j) == prefix.charAt(j);
        }
        return match;
    }
}
