/*
 * Holds an editable text as a Vector of Paragraph objects, built lazily from pendingText on the
 * first getParagraphs call after it is set. cursor marks the first painted line, here called the
 * view cursor, while callers keep their own caret in a Metrics. insertText, deleteAtCursor and
 * deleteRange snapshot the document into a ring buffer, change the paragraphs and move the
 * caller's caret. insertText then calls recordEdit, which bumps a revision counter and, when
 * backgroundRetry is set, posts a delayed task. paint, hitTest, isVisible and scrollTo walk the
 * paragraphs line by line through each paragraph's TextPager, starting from the view cursor. The
 * updating flag is raised while paragraphs are rebuilt or stripped, and paint then only asks for a
 * repaint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class TextDocument {
    TextFont font;
    /**
     * Monitor for forEachParagraph; a fresh Boolean instance is a separate object from
     * Boolean.FALSE.
     */
    final Boolean lock;
    short width;
    short viewHeight;
    protected TextEditor editor;
    /**
     * Edit counter that runs from 0 to 1023 and wraps, advanced by nextRevision.
     */
    int revision;
    /**
     * Handed to every Paragraph built here; it also decides whether recordEdit posts its delayed
     * task.
     */
    boolean backgroundRetry;
    private Vector paragraphs;
    /**
     * True while getParagraphs rebuilds or forEachParagraph strips attachments; paint then
     * requests a repaint instead of drawing.
     */
    boolean updating;
    /**
     * When non-null, the next getParagraphs call replaces all paragraphs with this text split on
     * newlines.
     */
    String pendingText;
    /**
     * View cursor: paint and isVisible start from its paragraph and from its line within that
     * paragraph.
     */
    DocumentCursor cursor;
    /**
     * Replaced by a new CircularList on each rebuild and shared by the paragraphs created
     * afterwards.
     */
    ListStore store;
    boolean wordWrap;
    private ValueListener listener;
    /**
     * Ring buffer of snapshots filled by pushUndo.
     */
    ResponseBuffer undoHistory;

    public TextDocument(TextEditor editor, String text, TextFont font, short width,
                        short viewHeight, boolean backgroundRetry, boolean wordWrap,
                        ValueListener listener) {
        this.revision = 0;
        this.lock = new Boolean(false);
        this.updating = false;
        this.pendingText = null;
        this.editor = editor;
        this.font = font;
        this.width = width;
        this.viewHeight = viewHeight;
        this.backgroundRetry = backgroundRetry;
        this.wordWrap = wordWrap;
        this.listener = listener;
        this.undoHistory = new ResponseBuffer();
        // No paragraphs are built here; the first getParagraphs call splits this text.
        this.pendingText = text;
    }

    public final void setFont(TextFont newFont) {
        this.font = newFont;
        // getParagraphs() is called first so that the paragraphs field is built before the loop
        // reads it directly.
        int count = this.getParagraphs().size();

        for(int i = 0; i < count; ++i) {
            Paragraph paragraph = (Paragraph)this.paragraphs.elementAt(i);
            paragraph.metrics = newFont;
            int itemCount = paragraph.size();

            for(int j = 0; j < itemCount; ++j) {
                paragraph.componentAt(j).setFont(newFont);
            }
        }

        // Re-lays out every paragraph with the new font at the current width and view height.
        this.setWordWrap(this.wordWrap);
    }

    public final void repaint() {
        this.editor.notifyRepaint();
    }

    public final ScreenManager getScreen() {
        return ((FormItem)this.editor).parent;
    }

    public final void setViewHeight(short height) {
        if (this.viewHeight != height) {
            // Only stored: unlike setWidth, a new height does not re-lay out the paragraphs.
            this.viewHeight = height;
        }

    }

    public final void setWidth(short newWidth) {
        if (this.width != newWidth) {
            // Layout is redone only when the width actually changes.
            this.width = newWidth;
            this.setWordWrap(this.wordWrap);
        }

    }

    public final boolean isEmpty() {
        return this.getParagraphs().size() == 0;
    }

    public final Paragraph getParagraph(int index) {
        Paragraph paragraph = null;
        Vector list = this.getParagraphs();
        // An index at or past the end gives null, while a negative index reaches elementAt and
        // throws.
        if (index < list.size()) {
            paragraph = (Paragraph)list.elementAt(index);
        }

        return paragraph;
    }

    public final boolean isAtCursor(DocumentCursor position) {
        return position.isSamePosition(this.cursor);
    }

    public final void insertText(String text, Metrics metrics, boolean saveUndo) {
        // The revision is bumped even for null or empty text; a non-empty insertion bumps it again
        // in recordEdit.
        this.nextRevision();
        Vector list = this.getParagraphs();
        if (text != null && text.length() != 0) {
            if (saveUndo) {
                this.pushUndo();
            }

            Paragraph current = metrics.getParagraph();
            // A lone newline splits the current paragraph at the caret and puts the tail right
            // after it.
            if (text.length() == 1 && text.charAt(0) == '\n') {
                Paragraph tail = current.split(metrics.getCursor());
                int newIndex = metrics.getItemIndex() + 1;
                list.insertElementAt(tail, newIndex);
                metrics.moveLeftBy(newIndex);
            } else {
                // Each newline-separated piece becomes a paragraph with this document's font,
                // size, store and wrap settings.
                Vector inserted = splitParagraphs(this, text, this.font, this.width,
                        this.viewHeight, this.backgroundRetry, this.store,
                        this.wordWrap);

                int insertedLength = 0;
                for(int i = 0; i < inserted.size(); ++i) {
                    // offsetOf(null) serves as a paragraph's total character count, as it does in
                    // deleteAtCursor.
                    insertedLength += ((Paragraph)inserted.elementAt(i)).offsetOf((Component)null);
                }

                int insertedCount = inserted.size();
                if (insertedCount == 1) {
                    Paragraph single = (Paragraph)inserted.firstElement();
                    DocumentCursor position = metrics.getCursor();
                    if (!single.isEmpty()) {
                        Component target = position.getComponent();
                        Component source = single.componentAt(0);
                        // When the caret is in a LinkText and the pasted text starts with a plain
                        // TextRun2, the characters go into the link itself at the caret offset.
                        if (target instanceof LinkText) {
                            if (source instanceof TextRun2) {
                                target.insert(source.getText(), position.charOffset);
                            } else {
                                current.insertParagraph(single, position);
                            }
                        } else if (!(target instanceof AttachmentItem)) {
                            current.insertParagraph(single, position);
                        }

                        current.updatePager();
                    }
                } else if (insertedCount > 1) {
                    // Several paragraphs: current is cut at the caret, the first new paragraph is
                    // joined to its head, the rest follow, and the cut tail is appended to the
                    // last one. For "ab|cd" plus "x\ny" this gives "abx" and "ycd".
                    Paragraph tail = current.split(metrics.getCursor());
                    current.append((Paragraph)inserted.firstElement());
                    int index = metrics.getItemIndex();

                    for(int i = 1; i < insertedCount; ++i) {
                        list.insertElementAt(inserted.elementAt(i), ++index);
                    }

                    if (tail != null && !tail.isEmpty()) {
                        ((Paragraph)list.elementAt(index)).append(tail);
                    }
                }

                // The caret advances by the characters plus one per newline. For "x\ny" that is
                // lengths 1+1 plus 2-1, so 3, the length of the inserted string.
                metrics.moveRightBy(insertedLength + insertedCount - 1);
            }

            this.recordEdit(metrics);
        }
    }

    /**
     * Backspace at the caller's caret; nothing happens when the caret has no paragraph.
     */
    public final void deleteAtCursor(Metrics metrics) {
        Paragraph current = metrics.getParagraph();
        Vector list = this.getParagraphs();
        if (current != null) {
            this.pushUndo();
            DocumentCursor position = metrics.getCursor();
            int index = metrics.getItemIndex();
            if (current.isSingleText()) {
                // A single-text paragraph is removed whole.
                list.removeElementAt(index);
                if (list.isEmpty()) {
                    // An emptied document is rebuilt from an empty pending text on the next
                    // getParagraphs call, with the caret at the origin.
                    this.pendingText = "";
                    metrics.setCursor(new DocumentCursor(this, 0, 0, 0));
                } else {
                    // Otherwise the caret goes to the end of the previous paragraph, or to the
                    // start of paragraph 0 when the first one was removed.
                    metrics.setOffset(Math.max(0, index - 1), index == 0 ? 0 : this.getParagraph(index - 1).offsetOf((Component)null));
                }

            } else {
                // The caret is at the very start of the paragraph: first component, offset 0.
                boolean atStart = (position.charOffset == 0 && position.itemIndex == 0) ? true : false;
                if (atStart) {
                    // backspace at the start of a paragraph joins it to the previous one
                    if (index > 0) {
                        Paragraph previous = (Paragraph)list.elementAt(index - 1);
                        // The paragraphs are joined only when neither holds a single text, or when
                        // the current one is empty.
                        if (!current.isSingleText() && !previous.isSingleText() || current.isEmpty()) {
                            int previousLength = previous.offsetOf((Component)null);
                            previous.append(current);
                            list.removeElementAt(index);
                            // The caret lands where the joined text begins; a 5-character previous
                            // paragraph puts it at offset 5 of index-1.
                            metrics.setOffset(index - 1, previousLength);
                        }
                    }

                } else {
                    int caret = metrics.getAbsoluteOffset();
                    Component component = position.getComponent();
                    int charIndex;
                    // At offset 0 of a later component, the last character of the component before
                    // it is deleted instead; for a preceding "ab", charIndex is 1.
                    if (position.charOffset == 0) {
                        Component previousComponent = current.componentAt(position.itemIndex - 1);
                        charIndex = previousComponent.getLength() - 1;
                        component = previousComponent;
                    } else {
                        charIndex = position.charOffset - 1;
                    }

                    // The return value of cut is subtracted from the absolute caret, so a caret at
                    // 7 with 1 removed moves to 6.
                    int removed = component.cut(charIndex, charIndex);
                    // Components left without text are dropped from the paragraph.
                    if (component.isEmpty()) {
                        current.remove(component);
                    }

                    // A paragraph always keeps at least one element: an empty TextRun2 with the
                    // paragraph's font, margin, height and center values.
                    if (current.size() == 0) {
                        current.add(new TextRun2("", current.metrics, current.width, current.height, current.center));
                    }

                    current.updatePager();
                    metrics.setOffset(index, caret - removed);
                }
            }
        }
    }

    public final boolean isVisible(DocumentCursor target) {
        int targetIndex = target.paragraphIndex;
        int lines = 0;
        int visibleLines = this.viewHeight / this.font.getLineHeight();
        int index = this.cursor.paragraphIndex;

        while(true) {
            if (index < this.getParagraphs().size()) {
                TextPager pager = this.getParagraph(index).getPager();
                lines += pager.pages.size();
                if (index == this.cursor.paragraphIndex) {
                    // Lines of the first paragraph above the view cursor are not counted.
                    lines -= pager.offsetOf(this.cursor);
                }

                if (lines >= visibleLines && index != targetIndex) {
                    break;
                }

                if (lines < visibleLines && index == targetIndex) {
                    return false;
                }

                if (lines < visibleLines || index != targetIndex) {
                    ++index;
                    continue;
                }

                int offset = pager.offsetOf(target);
                if (lines + offset - pager.pages.size() >= visibleLines) {
                    return true;
                }

                return false;
            }

            return true;
        }

        return true;
    }

    public final void placeCursor(DocumentCursor position) {
        TextPager pager = position.getParagraph().getPager();
        // Attaching makes the pager's current page the line that holds position, and the view
        // cursor is set to the start of that line.
        pager.attach(position);
        TextSpan span = pager.currentPage();
        DocumentCursor start = span.cursorAt(this, position.paragraphIndex);
        this.setCursor(start);
    }

    public final void setCursor(DocumentCursor position) {
        this.cursor = new DocumentCursor(position);
        if (this.listener != null) {
            // The listener gets the y of the argument, not of the stored copy.
            this.listener.valueChanged(position.getY());
        }

    }

    /**
     * The view cursor moves to position's line only when none is set yet or isVisible returns
     * true. The stored object itself is returned, not a copy.
     */
    public final DocumentCursor updateCursor(DocumentCursor position) {
        if (this.cursor == null) {
            this.placeCursor(position);
        } else if (this.isVisible(position)) {
            this.placeCursor(position);
        }

        return this.cursor;
    }

    public final DocumentCursor getCursor() {
        // A copy is returned so that callers cannot move the view cursor.
        return new DocumentCursor(this.cursor);
    }

    public final void paint(GraphicsContext graphics, Metrics metrics, DocumentCursor markStart, DocumentCursor markEnd, boolean showCaret, int color, int backColor) {
        if (this.isEmpty()) {
            // An empty document still draws an empty line at the origin.
            metrics.draw(graphics, (short)0, (short)0, this.font, "", (TextSpan)null, 0);
        } else {
            short y = 0;
            short limit = this.viewHeight;
            DocumentCursor top = this.cursor;
            int first = this.cursor.paragraphIndex;
            // During a rebuild or an attachment strip, drawing is skipped and a later repaint is
            // requested.
            if (this.updating) {
                this.editor.notifyRepaint();
            } else {
                try {
                    Vector list = this.getParagraphs();
                    int count = list.size();

                    // Paragraphs are painted from the view cursor's paragraph down until y reaches
                    // the view height.
                    for(int index = first; index < count && y < limit; ++index) {
                        Paragraph paragraph = (Paragraph)list.elementAt(index);
                        DocumentCursor start = index == top.paragraphIndex ? top : null;
                        short lineHeight = (short)paragraph.metrics.getLineHeight();
                        if (paragraph.isEmpty()) {
                            // An empty paragraph is drawn only when it holds the caller's caret,
                            // but it always takes up one line of height.
                            if (metrics.getParagraph() == paragraph) {
                                metrics.draw(graphics, (short)0, y, paragraph.metrics, "", (TextSpan)null, 0);
                            }

                            y = (short)(y + lineHeight);
                        } else {
                            TextPager pager = paragraph.getPager();
                            int bottom = 0 + paragraph.height;
                            int line = start == null ? 0 : pager.offsetOf(start);
                            int lineCount = pager.pages.size();

                            while(line < lineCount && y < bottom) {
                                TextSpan span = pager.getPage(line);
                                // When the paragraph's plain flag is set (setWordWrap sets it to
                                // the wrap value), the first line starts at the view cursor's
                                // character offset. The last argument pair tells the span whether
                                // it is the paragraph's final line.
                                span.paint(graphics, (short)0, y, metrics, paragraph.plain && start != null ? start.charOffset : 0, this, index, markStart, markEnd, showCaret, paragraph.metrics, color, backColor, line == pager.pages.size() - 1, paragraph.cachedIndex);
                                y = (short)(y + lineHeight);
                                // The pager's current page is kept in step with line.
                                pager.nextPage();
                                ++line;
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // the paragraphs may change while a background update runs
                    if (this.updating) {
                        this.editor.notifyRepaint();
                    } else {
                        throw e;
                    }
                }
            }
        }

    }

    public final int getPixelHeight() {
        int total = 0;
        Vector list = this.getParagraphs();
        int count = list.size();

        for(int i = 0; i < count; ++i) {
            total += ((Paragraph)list.elementAt(i)).getHeight();
        }

        return total;
    }

    public final DocumentCursor hitTest(short x, short y, int scroll) {
        // Only the size of scroll is used: it shifts the first paragraph's top upward by that many
        // pixels.
        int distance = Math.abs(scroll);
        DocumentCursor result;
        if (!this.isEmpty()) {
            result = null;
            DocumentCursor hit = new DocumentCursor(this, -1, -1, -1);
            Vector list = this.getParagraphs();
            int top = -distance;
            int count = list.size();

            for(int index = 0; index < count && top < Math.max(this.viewHeight, y); ++index) {
                Paragraph paragraph = (Paragraph)list.elementAt(index);
                int height = paragraph.getHeight();
                // Paragraphs that end at or above y are skipped and their height added to top.
                if (top + height <= y) {
                    top += height;
                } else {
                    TextPager pager = paragraph.getPager();
                    int line = (y - top) / paragraph.metrics.getLineHeight();
                    int lineIndex = Math.min(pager.pages.size() - 1, Math.max(line, 0));
                    TextSpan span = pager.getPage(lineIndex);
                    DocumentCursor known;
                    // The view cursor is passed as a known position only for a one-line paragraph
                    // whose line it sits on.
                    if (pager.pages.size() == 1 && this.cursor.paragraphIndex == index && pager.offsetOf(this.cursor) == lineIndex) {
                        known = this.cursor;
                    } else {
                        known = null;
                    }

                    Component component = span.positionAt(x, hit, this, index, known);
                    // No component under x stops the search, and the end cursor is returned.
                    if (component == null) {
                        break;
                    }

                    hit.itemIndex = paragraph.indexOfElement(component);
                    top = y;
                }

                if (hit.itemIndex >= 0) {
                    hit.paragraphIndex = index;
                    result = hit;
                    break;
                }
            }
        } else {
            // An empty document hits the view cursor.
            result = this.getCursor();
        }

        if (result == null) {
            // A point below all text, or with no component under x, maps to the end of the
            // document.
            result = this.getEndCursor();
        }

        return result;
    }

    public static String textBeforeCaret(Metrics metrics) {
        String text = "";
        Paragraph paragraph = metrics.getParagraph();
        if (paragraph != null) {
            DocumentCursor position = metrics.getCursor();
            // The word comes from the caret's own component only; with no paragraph the result is
            // "".
            text = position.getComponent().getWordBefore(position.charOffset);
        }

        return text;
    }

    public final void scrollTo(DocumentCursor target) {
        int height = this.getPixelHeight();
        // Text shorter than the view with wrap off is always shown from the top.
        if (height < this.viewHeight && !this.wordWrap) {
            this.cursor = new DocumentCursor(this, 0, 0, 0);
        }

        // The view scrolls only when the target is more than one view height away from the view
        // cursor.
        if ((short)Math.abs(this.cursor.getY() - target.getY()) > this.viewHeight) {
            int remaining = this.viewHeight / 2;
            Paragraph paragraph = target.getParagraph();
            int line = paragraph.getPager().offsetOf(target);
            height = paragraph.widthAt(line);
            int index = target.paragraphIndex;

            // walk back until half a screen lies above the target
            do {
                if (remaining <= height) {
                    TextPager pager = paragraph.getPager();
                    int lines = remaining / paragraph.metrics.getLineHeight();
                    int lineIndex = Math.max(line - (lines - 1), 0);
                    TextSpan span = pager.getPage(lineIndex);
                    DocumentCursor start = span.cursorAt(this, index);
                    this.setCursor(start);
                    return;
                }

                // Running out of paragraphs scrolls to the very top.
                if (index == 0) {
                    this.setCursor(new DocumentCursor(this, 0, 0, 0));
                    return;
                }

                remaining -= height;
                --index;
                paragraph = this.getParagraph(index);
                // After stepping back, the whole previous paragraph is measured, ending at its
                // last line.
                line = paragraph.getPager().pages.size() - 1;
                height = paragraph.getHeight();
            } while (index >= 0);
        }

    }

    public final boolean isLastParagraph(int index) {
        // Also true for an index past the end, and for any index at or above -1 when there are no
        // paragraphs.
        return index >= this.getParagraphs().size() - 1;
    }

    public final String textBetween(DocumentCursor from, DocumentCursor to) {
        // Paragraphs are joined with "\n"; start and end are null for paragraphs covered
        // completely.
        StringBuffer buffer = new StringBuffer(20480);

        for(int index = from.paragraphIndex; index <= to.paragraphIndex; ++index) {
            if (index != from.paragraphIndex) {
                buffer.append("\n");
            }

            Paragraph paragraph = this.getParagraph(index);
            DocumentCursor start = index == from.paragraphIndex ? from : null;
            DocumentCursor end = index == to.paragraphIndex ? to : null;
            paragraph.appendRange(buffer, start, end);
        }

        return buffer.toString();
    }

    public final void deleteRange(DocumentCursor from, DocumentCursor to) {
        this.pushUndo();
        Paragraph last = to.getParagraph();
        Vector list = this.getParagraphs();

        // The walk runs backwards so that removals never shift indexes still to be visited.
        for(int index = to.paragraphIndex; index >= from.paragraphIndex; --index) {
            Paragraph paragraph = this.getParagraph(index);
            DocumentCursor start = index == from.paragraphIndex ? from : null;
            DocumentCursor end = index == to.paragraphIndex ? to : null;
            if (start == null && end == null) {
                // Paragraphs strictly inside the range are removed whole.
                list.removeElementAt(index);
            } else {
                paragraph.delete(start, end);
                // An edge paragraph that is emptied is removed only while another remains, so this
                // loop never empties the list.
                if (paragraph.isEmpty() && list.size() > 1) {
                    list.removeElementAt(index);
                }
            }
        }

        // last was captured before the loop, so the remainder of the end paragraph is joined onto
        // the start paragraph, unless the start paragraph was emptied and removed.
        if (from.paragraphIndex != to.paragraphIndex && from.getParagraph() != null && from.getParagraph() != last) {
            from.getParagraph().append(last);
            list.removeElement(last);
        }

    }

    public final void moveDown() {
        this.editor.moveDown();
    }

    public final void moveUp() {
        this.editor.moveUp();
    }

    /**
     * Points just past the last character of the last component; for a last component "abc" the
     * offset is 3.
     */
    public final DocumentCursor getEndCursor() {
        Vector list = this.getParagraphs();
        if (list.isEmpty()) {
            return new DocumentCursor(this, 0, 0, 0);
        } else {
            int paraIndex = list.size() - 1;
            Paragraph last = this.getParagraph(paraIndex);
            int itemIndex = last.size() - 1;
            int charOffset = last.componentAt(itemIndex).getLength();
            return new DocumentCursor(this, paraIndex, itemIndex, charOffset);
        }
    }

    /**
     * Runs under lock, with updating raised so paint defers. With commitAll every attachment is
     * stripped; otherwise edits is passed to removeAttachments. Paragraphs that become empty are
     * removed, while ones already empty are kept, and updating is cleared even when an exception
     * escapes.
     */
    final void forEachParagraph(Vector edits, boolean commitAll) {
        synchronized(this.lock) {
            this.updating = true;

            try {
                Vector list = this.getParagraphs();

                // Walking backwards keeps removals from shifting the indexes still ahead.
                for(int index = list.size() - 1; index >= 0; --index) {
                    Paragraph paragraph = this.getParagraph(index);
                    if (!paragraph.isEmpty()) {
                        if (commitAll) {
                            paragraph.removeAttachments((Vector)null, true);
                        } else {
                            paragraph.removeAttachments(edits, false);
                        }

                        if (paragraph.isEmpty()) {
                            list.removeElementAt(index);
                        }
                    }
                }
            } finally {
                this.updating = false;
            }

        }
    }

    public final void setWordWrap(boolean wrap) {
        this.wordWrap = wrap;
        int count = this.getParagraphs().size();

        for(int i = 0; i < count; ++i) {
            Paragraph paragraph = this.getParagraph(i);
            short layoutWidth = this.width;
            short layoutHeight = this.viewHeight;
            // Every paragraph gets the wrap flag as plain and is laid out again at the current
            // width and view height.
            paragraph.plain = wrap;
            paragraph.setMetrics(layoutWidth, layoutHeight);
        }

    }

    /**
     * Returns the index of the first paragraph that holds an AttachmentItem, or else the last
     * index. When that is the last paragraph and it is not empty, an empty paragraph is appended
     * and its index returned. With three paragraphs, none holding an attachment and the last
     * non-empty, a fourth is added and 3 is returned.
     */
    final int ensureTrailingParagraph() {
        Vector list = this.getParagraphs();
        int found = -1;
        int count = list.size();

        for(int index = 0; index < count && found < 0; ++index) {
            boolean hasAttachment = false;
            Paragraph paragraph = (Paragraph)list.elementAt(index);
            int item = paragraph.size() - 1;

            while(true) {
                if (item >= 0) {
                    // Components are scanned from the end; a single AttachmentItem is enough to
                    // stop the scan.
                    if (!(paragraph.componentAt(item) instanceof AttachmentItem)) {
                        --item;
                        continue;
                    }

                    hasAttachment = true;
                }

                if (hasAttachment) {
                    found = index;
                }
                break;
            }
        }

        int result;
        if (found >= 0) {
            result = found;
        } else {
            result = list.size() - 1;
        }

        if (result == list.size() - 1 && !this.getParagraph(result).isEmpty()) {
            list.addElement(new Paragraph(this, "", this.font, this.width, this.viewHeight, this.backgroundRetry, this.store, this.wordWrap));
            ++result;
        }

        return result;
    }

    private static Vector splitParagraphs(TextDocument document, String text,
                                          TextFont font, short width,
                                          short viewHeight, boolean backgroundRetry,
                                          ListStore store, boolean wordWrap) {
        Vector result = new Vector();
        Tokenizer tokenizer = new Tokenizer(text, '\n');

        while(tokenizer.hasMoreTokens()) {
            result.addElement(new Paragraph(document, tokenizer.nextToken(), font, width, viewHeight, backgroundRetry, store, wordWrap));
        }

        return result;
    }

    final void pushUndo() {
        Hashtable states = new Hashtable();
        ResponseBuffer history = this.undoHistory;
        // The array elements are evaluated left to right, so serialize fills states before the
        // table is stored. The hyphenator is copied and the view cursor saved as a copy.
        Object[] entry = new Object[]{this.serialize(states), states, this.editor.hyphenator.copy(), this.getCursor()};
        // ring buffer: wrap the write position and count up to the capacity
        if (history.head == history.capacity) {
            history.head = 0;
        }

        if (history.tail < history.capacity) {
            ++history.tail;
        }

        history.items.setElementAt(entry, history.head);
        ++history.head;
        // The editor's command list is rebuilt after every snapshot.
        this.editor.buildCommandList((String)null);
    }

    private String serialize(Hashtable states) {
        StringBuffer buffer = new StringBuffer(20480);
        Vector list = this.getParagraphs();
        int count = list.size();

        for (int i = 0; i < count; ++i) {
            Paragraph paragraph = (Paragraph)list.elementAt(i);
            paragraph.appendText(buffer);
            // Each paragraph records its state into the shared table while its text is appended.
            paragraph.saveState(states);
        }

        // Only one trailing newline is dropped, when present.
        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '\n') {
            buffer.deleteCharAt(buffer.length() - 1);
        }

        return buffer.toString();
    }

    /**
     * Returns an {x, y} pixel offset for text inserted at metrics. x is shifted forward by the
     * editor's left padding and, with word wrap, back by the view cursor's position in its span;
     * with word wrap y is fixed at the top padding minus 2.
     */
    final short[] measure(Metrics metrics, String text) {
        short x;
        short y;
        if (this.wordWrap) {
            short[] size = measureInsert(metrics, text);
            DocumentCursor position = this.getCursor();
            TextSpan span = position.getParagraph().getPager().currentPage();
            String spanText = span.text();
            // offsetOf gives -1 for a view cursor the span does not hold, as in an empty text,
            // whose span ends at -1; nothing lies before it then.
            int offset = Math.max(0, span.offsetOf(position.getComponent(), position.charOffset));
            // For example, with size[0]=50, text before the view cursor 30 pixels wide and a left
            // padding of 4, x is 24.
            x = (short)(size[0] - this.font.substringWidth(spanText, offset) + this.editor.getLeftPadding());
            y = (short)(this.editor.getTopPadding() - 2);
        } else {
            short[] size = measureInsert(metrics, text);
            x = (short)(size[0] + this.editor.getLeftPadding());
            y = size[1];
        }

        return new short[]{x, y};
    }

    /**
     * The end position is the caret of metrics.copy() followed by the text, which the document
     * does not hold (the typed character is still pending, the completion is only shown).
     */
    private short[] measureInsert(Metrics metrics, String text) {
        Metrics copy = metrics.copy();
        // Working on a copy of the caret leaves the caller's Metrics unchanged.
        DocumentCursor end = new DocumentCursor(copy.getCursor());
        TextPager pager = end.getParagraph().getPager();
        // attach makes currentPage the line that holds end.
        pager.attach(end);
        TextSpan span = pager.currentPage();
        int offset = span.offsetOf(end.getComponent(), end.charOffset) - 1;
        // A caret past the span's last character (offsetOf gives -1) stands after the whole span.
        if (offset < -1) {
            offset = span.length() - 1;
        }

        String spanText = span.text();
        // The text is not in the document: the end is the width of the characters up to and
        // including offset, minus one pixel, plus the width of the text.
        short x = (short)(this.font.substringWidth(spanText, offset + 1) - 1 + this.font.stringWidth(text));
        DocumentCursor top = this.getCursor();
        DocumentCursor first;
        DocumentCursor last;
        // The two positions are ordered so that the count works whether the view cursor is above
        // or below the end.
        if (top.isBefore(end)) {
            first = top;
            last = end;
        } else {
            first = end;
            last = top;
        }

        int lines = 0;

        for(int index = first.paragraphIndex; index <= last.paragraphIndex; ++index) {
            TextPager linePager = this.getParagraph(index).getPager();
            int from = index == first.paragraphIndex ? linePager.offsetOf(first) : 0;
            int to = index == last.paragraphIndex ? linePager.offsetOf(last) : linePager.pages.size() - 1;
            lines += to - from + 1;
        }

        // y is measured from the top line, so one line fewer is counted: 5 lines give 4 line
        // heights.
        short y = (short)((lines - 1) * this.font.getLineHeight());
        return new short[]{x, y};
    }

    public final synchronized Vector getParagraphs() {
        // paragraphs are built lazily from the pending text, by one thread at a time (the painter,
        // the auto-save timer and the UI worker all read them)
        if (this.pendingText != null) {
            this.updating = true;

            try {
                String text = this.pendingText;
                // Every rebuild starts a new CircularList that all the new paragraphs share.
                this.store = new CircularList();
                this.paragraphs = splitParagraphs(this, text, this.font, this.width, this.viewHeight, this.backgroundRetry, this.store, this.wordWrap);
                this.pendingText = null;
                // After a rebuild the view returns to the start, and the listener is notified.
                this.setCursor(new DocumentCursor(this, 0, 0, 0));
            } finally {
                // updating is cleared even if building the paragraphs throws.
                this.updating = false;
            }
        }

        return this.paragraphs;
    }

    final void nextRevision() {
        // Wraps from 1023 back to 0.
        this.revision = (this.revision + 1) % 1024;
    }

    final void recordEdit(Metrics metrics) {
        this.nextRevision();
        int currentRevision = this.revision;
        if (this.backgroundRetry) {
            // Posted only with backgroundRetry set; the task gets the revision of this edit
            // together with the caller's Metrics.
            WorkerThread.acquire().post(new DelayedRetryTask(currentRevision, this, metrics));
        }

    }
}
