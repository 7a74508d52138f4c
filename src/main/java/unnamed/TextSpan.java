/*
 * Describes a run of text across an ordered list of Component parts, from startOffset in the first
 * part to endOffset, inclusive, in the last. It measures and extracts that text, maps a part-local
 * offset to a span offset, paints each part with an optional Metrics overlay, and turns a pixel
 * width into a part and character position. Callers fill parts and both offsets directly; a single
 * part applies both offsets to the same text.
 */
package unnamed;

import java.util.Vector;

final class TextSpan {
    int startOffset;
    int endOffset;
    Vector parts = new Vector();

    public TextSpan() {
    }

    public final int length() {
        int count = this.parts.size();
        int total = 0;
        // One part: end - start + 1, e.g. start 2 and end 5 give 4. Several: the rest of the first
        // part, whole middle parts, then endOffset + 1 of the last; lengths 10, 7, 5 with start 3
        // and end 2 give 7 + 7 + 3 = 17. No parts give 0.
        if(count == 1) {
            total = this.endOffset - this.startOffset + 1;
        }
        else if(count > 1) {
            total = this.firstPart().getLength() - this.startOffset;
            --count;
            for(int index = 1; index < count; ++index) {
                total += ((Component)this.parts.elementAt(index)).getLength();
            }
            total += this.endOffset + 1;
        }
        return total;
    }

    public final int offsetOf(Component element, int offset) {
        boolean found = false;

        int index = 0;
        final int count = this.parts.size();
        while(index < count && !found) {
            found = ((Component)this.parts.elementAt(index)) == element;
            ++index;
        }
        if(found) {
            // Parts are matched by identity; an offset before startOffset in the first part or
            // after endOffset in the last lies outside the span and yields -1.
            if(this.parts.elementAt(0) != element || offset >= this.startOffset) {
                if(this.parts.elementAt(this.parts.size() - 1) != element || offset <= this.endOffset) {
                    Component part = null;
                    // Starts negative so offsets count from startOffset: parts of length 10 and 7
                    // with start 3 map offset 2 of the second part to -3 + 10 + 2 = 9.
                    int offs = -this.startOffset;
                    int i = 0;
                    while(i < this.parts.size()) {
                        part = (Component)this.parts.elementAt(i);
                        if(part == element) {
                            return offs + offset;
                        }
                        offs += part.getLength();
                        ++i;
                    }
                }
            }
        }
        return -1;
    }

    public final DocumentCursor cursorAt(TextDocument document, int itemIndex) {
        // indexOfElement gives -1 when the first part is not in the paragraph; that is clamped to
        // 0.
        int prefixWidth = Math.max(document.getParagraph(itemIndex).indexOfElement(this.firstPart()), 0);
        return new DocumentCursor(document, itemIndex, prefixWidth, this.startOffset);
    }

    public final Component firstPart() {
        return (Component)this.parts.firstElement();
    }

    public final Component lastPart() {
        return (Component)this.parts.lastElement();
    }

    public final String text() {
        StringBuffer buffer = new StringBuffer();

        int index = 0;
        while(index < this.parts.size()) {
            String partText = ((Component)this.parts.elementAt(index)).getText();
            // An empty part adds nothing; its segment still ends at offset 0.
            if (partText.length() > 0) {
                int start = index == 0 ? this.startOffset : 0;
                // Both offsets must lie inside their part's text, or substring throws; endOffset +
                // 1 makes the end inclusive.
                int end = index == this.parts.size() - 1 ? this.endOffset + 1 : partText.length();
                buffer.append(partText.substring(start, end));
            }
            ++index;
        }
        return buffer.toString();
    }

    public final String toString() {
        return "#" + this.text() + "#";
    }

    public final void paint(GraphicsContext gc, short x, short y, Metrics hyphenation, int lineOffset, TextDocument document, int itemIndex, DocumentCursor startCursor, DocumentCursor endCursor, boolean paintAll, TextFont font, int color, int backColor, boolean redraw, int cursorIndex) {
        int size = this.parts.size();
        if(size == 1) {
            DocumentCursor cursor = this.cursorAt(document, itemIndex);
            Component component = (Component)this.parts.firstElement();
            component.setCursor(cursorIndex);
            String partText = component.getText();
            if(partText.length() > 0) {
                // With paintAll set, a single-part span starts at the lineOffset argument instead of
                // startOffset.
                int start = paintAll ? lineOffset : this.startOffset;
                cursor.charOffset = start;
                String visibleText = partText.substring(start, this.endOffset + 1);
                component.draw(gc, x, y, hyphenation, cursor, startCursor, endCursor, paintAll, visibleText, start == 0, color, backColor);
                // The overlay is drawn only when the Metrics points at this component and its
                // range meets start to endOffset, shifted right by the icon width chosen by
                // whether the text starts at offset 0.
                if(hyphenation.isOnElement(component) && hyphenation.isOnLine(start, this.endOffset)) {
                    int wOffset = start == 0 ? component.getIconWidth(true) : component.getIconWidth(false);
                    hyphenation.draw(gc, ((short)(((int)x) + wOffset)), y, font, visibleText, this, lineOffset);
                }
            }
        }
        else {
            DocumentCursor cursor = this.cursorAt(document, itemIndex);
            int index = 0;
            while(index < size) {
                short startX = x;
                Component part = (Component)this.parts.elementAt(index);
                String partText = part.getText();
                if(partText.length() > 0) {
                    int start = 0;
                    if(index == 0) {
                        start = this.startOffset;
                    }
                    else {
                        start = 0;
                    }
                    int last;
                    int end;
                    if(index == this.parts.size() - 1) {
                        end = this.endOffset + 1;
                        last = this.endOffset;
                    }
                    else {
                        last = partText.length();
                        end = last;
                    }
                    String visibleText = partText.substring(start, end);
                    // Every part after the first counts as starting its line; the first does only
                    // when startOffset is 0.
                    boolean atLineStart = index == 0 && start == 0 || index > 0;

                    x = part.draw(gc, x, y, hyphenation, cursor, startCursor, endCursor, paintAll, visibleText, atLineStart, color, backColor);
                    // For the last part the overlay is skipped when redraw is false and the
                    // Metrics cursor sits exactly at end; earlier parts draw it whenever the range
                    // applies, with a line offset of 0.
                    if(hyphenation.isOnElement(part) && hyphenation.isOnLine(start, last) && (redraw || index < this.parts.size() - 1 || hyphenation.cursor.charOffset != end)) {
                        int advance = atLineStart ? part.getIconWidth(true) : part.getIconWidth(false);
                        hyphenation.draw(gc, ((short)(((int)startX) + advance)), y, font, visibleText, this, 0);
                    }
                }
                // The cursor advances one item per part, empty parts included, and restarts at
                // character 0.
                cursor.itemIndex++;
                cursor.charOffset = 0;
                ++index;
            }
        }
    }

    public final Component positionAt(short width, DocumentCursor itemCursor, TextDocument document, int itemIndex, DocumentCursor cursor) {
        int cursorChar = 0;
        int textLength = 0;
        int partIndex = 0;
        if(width >= 0) {
            // The forward search starts at the given cursor, or at the span start when it is null.
            final int part = cursor == null ? 0 : cursor.itemIndex;
            cursorChar = cursor == null ? this.startOffset : cursor.charOffset;
            partIndex = part;
            textLength = 0;
            while(partIndex < this.parts.size()) {
                Component component = (Component)this.parts.elementAt(partIndex);
                final int from = partIndex == part ? cursorChar : 0;
                // to is an inclusive last index: endOffset in the last part, else the part's final
                // character, clamped to 0 for an empty part.
                final int to = Math.max(0, partIndex == this.parts.size() - 1 ? this.endOffset : component.getLength() - 1);
                final int w = component.getWidth(from, to);
                // The first part whose cumulative width reaches the target holds the position.
                // Example: widths 30 and 40 from the span start with width 50: 30 falls short, 30
                // + 40 reaches it, and offsetAt is asked for 20 pixels into the second part.
                if(textLength + w >= width) {
                    final int result = from + Math.max(0, component.offsetAt(((short)(width - textLength)), from, to));
                    itemCursor.itemIndex = partIndex;
                    itemCursor.charOffset = result;
                    return component;
                }
                textLength += w;
                ++partIndex;
            }
            // A width beyond the whole span places the cursor at its end, on the last part's
            // position in the paragraph.
            final int prefixWidth = Math.max(document.getParagraph(itemIndex).indexOfElement(this.lastPart()), 0);
            final DocumentCursor currentCursor = new DocumentCursor(document, itemIndex, prefixWidth, this.endOffset);
            final int lastLineIndex = currentCursor.itemIndex;
            itemCursor.itemIndex = lastLineIndex;
            final Component lastComponent = currentCursor.getComponent();
            final int frameWidth = currentCursor.charOffset;

            // An empty last component gives offset 0; when the cursor's offset is the component's
            // final character it moves one past it, otherwise it stays put.
            if(lastComponent.getLength() == 0) {
                itemCursor.charOffset = 0;
                return currentCursor.getComponent();
            }
            if(frameWidth + 1 == lastComponent.getLength()) {
                itemCursor.charOffset = frameWidth + 1;
                return currentCursor.getComponent();
            }

            itemCursor.charOffset = frameWidth;
            return currentCursor.getComponent();
        }
        // A negative width searches backward from the cursor, or from the span end when it is
        // null, with offsettedWidth falling by each part's width.
        partIndex = cursor == null ? this.parts.size() - 1 : cursor.itemIndex;
        cursorChar = cursor == null ? this.endOffset : cursor.charOffset;
        int offsettedWidth = 0;
        int index = partIndex;
        while(index >= 0) {
            Component component = (Component)this.parts.elementAt(index);
            int from = index == 0 ? this.startOffset : 0;
            int to = index == partIndex ? cursorChar : component.getLength() - 1;
            final int w = component.getWidth(from, to);
            // Example: width -50 with the last two parts 40 and 30 wide: -40 has not reached -50,
            // then -70 has, so offsetAt gets 30 - (-40 + 50) = 20 pixels into the earlier part.
            if(offsettedWidth - w <= width) {
                from += component.offsetAt(((short)(w - (offsettedWidth - width))), from, to);
                itemCursor.itemIndex = index;
                itemCursor.charOffset = from;
                return component;
            }
            offsettedWidth -= w;
            --index;
        }

        // If the whole span is narrower than the requested width, the result is the span start.
        DocumentCursor currentCursor = this.cursorAt(document, itemIndex);
        itemCursor.itemIndex = currentCursor.itemIndex;
        itemCursor.charOffset = currentCursor.charOffset;
        return currentCursor.getComponent();
    }
}
