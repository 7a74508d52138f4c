/*
 * Marks a position in a TextBuffer as a paragraph index, a line index within that paragraph (item)
 * and a character offset within the line. Comparisons order positions by paragraph, then line,
 * then character. advance walks forward across line and paragraph boundaries, and getOffset turns
 * the position into a vertical offset by summing paragraph heights.
 */
package unnamed;

/** Points to a specific char in a TextBuffer. */
public final class TextCursor {
    TextBuffer buffer; // who owns me?
    int paragraph, item; public int charPos; // the iterator position
    
    public TextCursor(TextBuffer buffer, int paragraph, int linePos, int charPos) {
        this.buffer = buffer;
        this.paragraph = paragraph;
        this.item = linePos;
        this.charPos = charPos;
    }
    
    public TextCursor(TextCursor other) {
        buffer = other.buffer; paragraph = other.paragraph;
        item = other.item; charPos = other.charPos;
    }

    public final TextEditor2 getCurrentParagraph() {
        return buffer.getParagraph(paragraph);
    }
    
    /**
     * movePrevious and moveNext change only the paragraph; item and charPos keep their values.
     */
    public final void movePrevious() {
        if (!isAtStart()) {
            paragraph--;
        }
    }

    public final void moveNext() {
        if (!isAtEnd()) {
            paragraph++;
        }
    }

    public final boolean isAtEnd() {
        return !buffer.hasParagraphAfter(paragraph);
    }

    public final boolean isAtStart() {
        return paragraph <= 0;
    }

    public final TextContext getCurrentLine() {
        TextEditor2 p = getCurrentParagraph();
        if (p == null) {
            return null;
        }
        return p.getLine(item);
    }

    public final boolean isBefore(TextCursor c) {
        return paragraph == c.paragraph?
        (item == c.item? charPos < c.charPos: item < c.item): paragraph < c.paragraph;
    }

    public final boolean isAfter(TextCursor c) {
        return paragraph == c.paragraph?
        (item == c.item? charPos > c.charPos: item > c.item): paragraph > c.paragraph;
    }
    
    public final boolean isSamePosition(TextCursor c) {
        // True only when all three coordinates match.
        return (paragraph == c.paragraph?(
                item == c.item?charPos == c.charPos: item == c.item):paragraph == c.paragraph);
    }
    
    /** Iterates n positions forward the given TextCursor. */
    public final void advance(int offset) {
        TextContext line = getCurrentLine();
        TextEditor2 dom = getCurrentParagraph();

        // Example: on a 10-character line at charPos 7, advancing 5 moves to the next line with 2
        // left, so charPos becomes 2 if that line is long enough.
        while (offset + charPos >= line.getLength()) {
            if (dom.getItems().size() <= item + 1) {
                if (buffer.paragraphs.size() <= paragraph + 1) {
                    // Past the last line of the last paragraph this returns early, leaving the
                    // cursor on the last line reached without applying the remaining offset.
                    return;
                }
                dom = (TextEditor2) buffer.getParagraph(++paragraph);
                item = 0;
            } else {
                item++;
            }
            offset -= line.getLength() - charPos;
            line = getCurrentLine();
            charPos = 0;
        }
        charPos += offset;
    }

    public final int getOffset() {
        int y = 0;
        for (int i = 0; i < (int)paragraph; i++) {
        	y += buffer.getParagraph(i).getHeight();
        }
        TextEditor2 m = getCurrentParagraph();
        return y + m.getOffsetOfLine(Math.max(0, m.getLayout().indexOf(this)));
    }

    public final String toString() {
        return "par: " + paragraph + " item: " + item + " pos: " + charPos;
    }
}
