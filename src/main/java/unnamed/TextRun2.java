/*
 * Holds one editable run of paragraph text, together with the font, wrap width and masking flag it
 * is drawn with. The editing methods (split, insert, append, cut) each replace the stored string
 * with a new one. Drawing, wrapping, break finding and width measuring all hand the current
 * string, font and width to PlayerCommandHandler, so setFont and setWrapWidth take effect on the
 * next such call. setCursor stores the one position that getText leaves unmasked.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Plain text chunk of a paragraph.
 */
final class TextRun2 implements Component {
    private String text;
    private TextFont font;
    /**
     * Wrap width given to drawText and wrapText; setWrapWidth replaces it.
     */
    private short width;
    /**
     * Stored and handed on to the chunks made by split and copy, but not otherwise read here.
     */
    private short indent;
    private boolean centered;
    /**
     * Starts at -1, which no loop index in getText can equal, so a masked chunk shows only '*'
     * until setCursor is called.
     */
    private int shown = -1;

    public TextRun2(final String text, final TextFont font, final short width, final short indent, final boolean centered) {
        this.text = text;
        this.font = font;
        this.width = width;
        this.indent = indent;
        this.centered = centered;
    }

    public final void setWrapWidth(final short width) {
        this.width = width;
    }

    public final int getLength() {
        return this.text.length();
    }

    /**
     * With centered set (a password field) every character but the one at the position last
     * passed to setCursor shows as '*'.
     */
    public final String getText() {
        if (!this.centered) {
            return this.text;
        }
        StringBuffer mask = new StringBuffer(this.text);
        for (int i = 0; i < mask.length(); ++i) {
            if (i != this.shown) {
                mask.setCharAt(i, '*');
            }
        }
        return mask.toString();
    }

    public final boolean isVisible() {
        return false;
    }

    public final short draw(final GraphicsContext g, final short x, final short y, final Metrics metrics, final DocumentCursor cursor, final DocumentCursor start, final DocumentCursor end, final boolean trim, final String shownText, final boolean atLineStart, final int color, final int backColor) {
        return PlayerCommandHandler.drawText(g, this, metrics, this.font, x, y, this.width, cursor, start, end, trim, shownText, color, backColor);
    }

    public final short[] layout(final short[] rows, final TextPager pager) {
        return PlayerCommandHandler.wrapText(pager, this, this.text, rows, this.font, this.width, false);
    }

    public final void reset() {
    }

    public final void commit() {
    }

    /**
     * Tells whether a sentence starts at position: 1 after '.', '!' or '?' (spaces skipped), 0
     * after any other character, -1 when only spaces or nothing come before it.
     */
    public final int getOffset(final int position) {
        // Walks backwards from the character just before position. For "Hi. you" at position 4,
        // index 3 is a space and is skipped, then index 2 is '.', so the result is 1. At position
        // 0 the loop never runs and the result is -1.
        for (int i = position - 1; i >= 0; i--) {
            char c = this.text.charAt(i);
            if (c != ' ') {
                return ".!?".indexOf(c) != -1 ? 1 : 0;
            }
        }
        return -1;
    }

    public final int indexOf(final String substring, final int startIndex, final boolean caseSensitive, final boolean wholeWords) {
        if (wholeWords) {
            return StringUtils.indexOfWord(this.text, substring, startIndex, caseSensitive);
        }
        return StringUtils.indexOf(this.text, substring, startIndex, caseSensitive);
    }

    public final boolean search(final String substring, final String options, final DocumentCursor cursor) {
        return false;
    }

    public final boolean matches(final String pattern, final String options, final DocumentCursor cursor) {
        return false;
    }

    public final int offsetAt(final short maxWidth, final int start, final int end) {
        return PlayerCommandHandler.findBreakIndex(this.text, this.font, maxWidth, start, end);
    }

    public final short getWidth(final int start, final int end) {
        return PlayerCommandHandler.measureWidth(this.text, this.font, start, end);
    }

    public final int getIconWidth(final boolean atLineStart) {
        return 0;
    }

    /**
     * Keeps the text before position and returns the rest as a new chunk, or null when nothing
     * follows position.
     */
    public final Component split(final int position) {
        // Position must be 0 to length, or substring throws. The new chunk shares font, width,
        // indent and centered, but its shown position starts again at -1.
        String tail = this.text.substring(position);
        this.text = this.text.substring(0, position);
        return tail.length() == 0 ? null : new TextRun2(tail, this.font, this.width, this.indent, this.centered);
    }

    public final void insert(final String inserted, final int position) {
        // Position may be 0 to length; 0 prepends and length appends.
        this.text = this.text.substring(0, position) + inserted + this.text.substring(position);
    }

    public final void append(final Component next) {
        // The cast throws ClassCastException unless next is a TextRun2, so callers should check
        // canMerge first.
        this.text = this.text + ((TextRun2)next).text;
    }

    /**
     * Removes the characters start to end, both inclusive, and returns how many were removed.
     */
    public final int cut(final int start, final int end) {
        // For "abcdef", cut(1, 3) keeps "a" and "ef", leaving "aef", and returns 3. End must be
        // below length, because end + 1 is used as a substring start.
        this.text = this.text.substring(0, start) + this.text.substring(end + 1);
        return end - start + 1;
    }

    public final void writeTo(final StringBuffer buffer) {
        buffer.append(this.text);
    }

    public final void writeRange(final StringBuffer buffer, final int start, final int end) {
        // Unlike cut, end here is exclusive.
        buffer.append(this.text.substring(start, end));
    }

    /**
     * The word the caret at position is in: from the last space before it up to position.
     */
    public final String getWordBefore(final int position) {
        // For "foo bar" at position 7, the last space at or before index 6 is at 3, giving "bar".
        // With no space, lastIndexOf gives -1, so the word starts at 0. At position 0 the result
        // is empty.
        return this.text.substring(this.text.lastIndexOf(' ', position - 1) + 1, position);
    }

    public final Component copy() {
        // The shown position is not copied, so a masked copy starts fully masked.
        return new TextRun2(this.text, this.font, this.width, this.indent, this.centered);
    }

    public final boolean isEmpty() {
        return this.text.length() == 0;
    }

    public final boolean canMerge(final Component other) {
        return other instanceof TextRun2;
    }

    public final void setFont(final TextFont font) {
        this.font = font;
    }

    public final void select(final short x, final short y) {
    }

    public final void setCursor(final int position) {
        this.shown = position;
    }

    public final void refresh() {
    }

    public final void register(final Hashtable table) {
    }

    public final void saveState(final Hashtable table) {
    }

    public final String toString() {
        return "" + this.text + "";
    }
}
