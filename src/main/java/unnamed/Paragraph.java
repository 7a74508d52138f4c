/*
 * Holds one paragraph as an ordered list of components: plain text runs, links and attachments.
 * The constructor turns marked-up text into that list. The editing methods split, cut, join and
 * insert components at DocumentCursor positions and then merge neighbours that can be joined. A
 * TextPager holds the laid-out lines for the current width. getPager rebuilds it whenever the
 * document's width or view height differs from the one last used. split, delete, append and
 * removeAttachments rebuild the pager themselves; insertParagraph leaves that to a later getPager
 * call.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Paragraph {
    TextFont metrics;
    /**
     * Width and height that the pager was last built for; getPager compares them with the
     * document's.
     */
    short width;
    short height;

    TextDocument document;
    public ItemList items;
    private TextPager pager;
    /**
     * In plain mode, text is never scanned for links or attachments, and each item is paged as a
     * single range.
     */
    boolean plain;

    boolean center;
    private ListStore listStore;
    int cachedIndex;

    public Paragraph(TextDocument document, String text, TextFont metrics,
            short width, short height, boolean isCentered, ListStore listStore,
            boolean plain) {
        // The items are parsed before init runs, so parseText gets this not-yet-initialised
        // paragraph only to pass it on to attachments.
        ItemList parsedText = parseText(document, this, text, metrics, width,
                height, plain, listStore, isCentered);
        init(document, parsedText, metrics, width, height, isCentered,
                listStore, plain);
    }

    public Paragraph(TextDocument document, TextFont metrics, short width,
            short height, boolean isCentered, ListStore listStore,
            boolean plain) {
        // Starts with no items, so isEmpty is true until something is added.
        init(document, new ItemList(), metrics, width, height, isCentered,
                listStore, plain);
    }

    private Paragraph(TextDocument document, ItemList itemList,
            TextFont metrics, short width, short height, boolean isCentered,
            ListStore listStore, boolean plain) {
        // Wraps an existing item list as it is; split uses this for the part after the cursor.
        init(document, itemList, metrics, width, height, isCentered, listStore,
                plain);
    }

    public final void add(Component component) {
        items.add(component);
    }

    public final void appendText(StringBuffer out) {
        int itemsCount = items.elements.size();
        for (int i = 0; i < itemsCount; i++) {
            // Each item writes its own serialized form, and one newline ends the paragraph.
            items.get(i).writeTo(out);
        }
        out.append("\n");
    }

    public final void appendRange(StringBuffer buf, DocumentCursor from,
            DocumentCursor to) {
        int startItemIdx;
        int startCharOffset;
        // A null start means the beginning of the first item.
        if (from == null) {
            startItemIdx = 0;
            startCharOffset = 0;
        } else {
            startItemIdx = from.itemIndex;
            startCharOffset = from.charOffset;
        }
        int endItemIdx;
        int endCharOffset;
        // A null end means the full length of the last item.
        if (to == null) {
            endItemIdx = items.elements.size() - 1;
            endCharOffset = items.get(endItemIdx)
                    .getLength();
        } else {
            endItemIdx = to.itemIndex;
            endCharOffset = to.charOffset;
        }
        // Only the first and last items are cut at the cursor offsets; items in between are
        // written whole. From item 1 offset 3 to item 3 offset 2, this writes item 1 from 3 to its
        // length, all of item 2, and item 3 from 0 to 2.
        for (int itemIndex = startItemIdx; itemIndex <= endItemIdx; itemIndex++) {
            Component item = items.get(itemIndex);
            int s = (itemIndex == startItemIdx) ? startCharOffset : 0;
            int e = (itemIndex == endItemIdx) ? endCharOffset : item.getLength();
            item.writeRange(buf, s, e);
        }
    }

    public final boolean isEmpty() {
        if (items.elements.size() == 0)
            return true;
        // A paragraph holding one item with empty text still counts as empty.
        if (items.elements.size() == 1) {
            Component item = items.get(0);
            return item.getText().length() == 0;
        }
        return false;
    }

    /**
     * The offset is the sum of the lengths of the items before the target; if the target is not
     * found, the total length is returned.
     */
    public final int offsetOf(Component target) {
        int offset = 0;
        int itemsCount = items.elements.size();
        for (int i = 0; i < itemsCount; i++) {
            Component item = items.get(i);
            if (item == target)
                return offset;
            offset += item.getLength();
        }
        return offset;
    }

    public final void append(Paragraph otherPara) {
        if (otherPara.isEmpty() == false) {
            int idx = 0;
            Component otherFs = otherPara.items.get(0);
            if (items.elements.size() > 0) {
                Component lastFs = items.get(items.elements.size() - 1);
                // The other paragraph's first item is joined onto this paragraph's last item when
                // they can merge, so the copy loop then starts at its second item.
                if (lastFs.canMerge(otherFs)) {
                    lastFs.append(otherFs);
                    idx = 1;
                }
            }
            int size = otherPara.items.elements.size();
            for (int i = idx; i < size; i++) {
                items.add(otherPara.items.get(i));
            }
        }
        updatePager();
    }

    public final Paragraph split(DocumentCursor cursor) {
        int itemsCount = items.elements.size();
        // Every item is reset and committed before the split.
        for (int i = 0; i < itemsCount; i++) {
            Component item = items.get(i);
            item.reset();
            item.commit();
        }
        Component itemAtPos = cursor.getComponent();
        // The item at the cursor keeps what split leaves in it; whatever split returns goes first
        // in the new paragraph.
        Component restOfItem = itemAtPos.split(cursor.charOffset);
        ItemList newItems = new ItemList();
        int startIndex = items.indexOf(itemAtPos);
        // If the cursor item is now empty, startIndex stays on it, so it moves to the new
        // paragraph instead of staying here.
        if (itemAtPos.getLength() > 0) {
            startIndex++;
        }
        int itemCount = items.elements.size();
        if (restOfItem != null) {
            newItems.add(restOfItem);
        }
        for (int i = startIndex; i < itemCount; i++) {
            newItems.add(items.get(i));
        }
        // Neither paragraph is left without items: each gets an empty text run if needed.
        if (newItems.elements.size() == 0) {
            newItems.add(
                    new TextRun2("", metrics, width, height, center));
        }
        removeRange(startIndex, itemCount - 1);
        if (items.elements.size() == 0) {
            items.add(new TextRun2("", metrics, width, height, center));
        }
        updatePager();
        return new Paragraph(document, newItems, metrics, width, height,
                center, listStore, plain);
    }

    public final void delete(DocumentCursor from, DocumentCursor to) {
        // When both cursors are in the same item, an attachment is dropped whole, and a text item
        // loses the characters from from.charOffset up to just before to.charOffset.
        if (from != null && to != null && to.paragraphIndex == from.paragraphIndex
                && to.itemIndex == from.itemIndex) {
            Component singleFs = from.getComponent();
            if (singleFs instanceof AttachmentItem) {
                remove(singleFs);
            } else {
                singleFs.cut(from.charOffset, to.charOffset - 1);
                if (singleFs.getLength() == 0) {
                    remove(singleFs);
                }
            }
        } else {
            // Null cursors stand for the paragraph ends: -1 and size put the removal range at
            // every item between them.
            int fromItemIndex = (from == null) ? -1 : from.itemIndex;
            int toItemIndex = (to == null) ? items.elements.size()
                    : to.itemIndex;
            // The end item is handled first. Removing it shifts only higher indices, so
            // fromItemIndex and the range in between stay valid.
            if (to != null) {
                Component toFs = to.getComponent();
                if (toFs != null) {
                    if (toFs instanceof AttachmentItem) {
                        remove(toFs);
                    } else {
                        // The end item is replaced by the part split returns, so only the text
                        // after to.charOffset stays.
                        Component restOfToFs = toFs.split(to.charOffset);
                        remove(items.get(toItemIndex));
                        if (restOfToFs != null) {
                            items.insert(restOfToFs, toItemIndex);
                        }
                    }
                }
            }
            removeRange(fromItemIndex + 1, toItemIndex - 1);
            if (from != null) {
                Component fromFs = from.getComponent();
                if (fromFs instanceof AttachmentItem) {
                    remove(fromFs);
                } else {
                    // The start item keeps only what split leaves before from.charOffset, and is
                    // dropped if that is nothing.
                    fromFs.split(from.charOffset);
                    if (fromFs.getLength() == 0) {
                        remove(items.get(fromItemIndex));
                    }
                }
            }
            // The cut can leave two compatible runs next to each other, so they are joined.
            mergeAdjacent();
        }
        if (items.elements.size() == 0) {
            items.add(new TextRun2("", metrics, width, height, center));
        }
        updatePager();
    }

    private void removeRange(final int startIdx, final int endIdx) {
        // Every removal takes the item at startIdx, because later items shift down. If endIdx is
        // below startIdx, nothing is removed.
        int itemCount = endIdx - startIdx + 1;
        for (int i = 0; i < itemCount; i++) {
            remove(items.get(startIdx));
        }
    }

    final void remove(final Component component) {
        ItemList fList = items;
        int idx = items.indexOf(component);
        fList.elements.removeElementAt(idx);
    }

    public final int getHeight() {
        // Each page of the pager is one line, so with a line height of 12 and 5 pages the height
        // is 60.
        return metrics.getLineHeight() * getPager().pages.size();
    }

    public final int widthAt(int charCount) {
        // Gives line height times the magnitude of charCount; with line height 12, a count of 3
        // gives 36.
        return metrics.getLineHeight() * Math.abs(0 - charCount);
    }

    public final Vector collectAttachments(Vector output) {
        int itemsCount = items.elements.size();
        for (int i = 0; i < itemsCount; i++) {
            Component item = items.get(i);
            if (item instanceof AttachmentItem)
                output.addElement(item);
        }
        return output;
    }

    final void removeAttachments(Vector persistables, boolean removeAll) {
        boolean modified = false;
        // Walking backwards means a removal never shifts an item that has not been visited yet.
        for (int i = items.elements.size() - 1; i >= 0; i--) {
            Component item = items.get(i);
            if (item instanceof AttachmentItem) {
                AttachmentItem attachmentItem = (AttachmentItem) item;
                Persistable attItemPersistable = attachmentItem.attachment;
                // An attachment is removed when removeAll is set, or when the given vector holds
                // its attachment object.
                boolean needsRemoval = removeAll || (persistables != null
                        && attItemPersistable != null
                        && persistables.contains(attItemPersistable));
                if (needsRemoval) {
                    remove(item);
                    modified = true;
                }
            }
        }
        // The pager is rebuilt only if something was removed.
        if (modified) {
            updatePager();
        }
    }

    public final void collectPersistables(Vector dst) {
        // Attachments are added in reverse item order, last item first.
        for (int i = items.elements.size() - 1; i >= 0; i--) {
            Component item = items.get(i);
            if (item instanceof AttachmentItem) {
                AttachmentItem attachmentItem = (AttachmentItem) item;
                if (attachmentItem.attachment != null)
                    dst.addElement(attachmentItem.attachment);
            }
        }
    }

    public final String toString() {
        return "##" + items + "##";
    }

    public final TextPager getPager() {
        short w = document.width;
        short h = document.viewHeight;
        // Layout is redone lazily, when the document size has changed or no pager has been built
        // yet.
        if (this.width != w || this.height != h || pager == null)
            setMetrics(w, h);
        return pager;
    }

    public final int indexOfElement(Component component) {
        return items.indexOf(component);
    }

    public final Component componentAt(int idx) {
        return items.get(idx);
    }

    public final int size() {
        return items.elements.size();
    }

    public final boolean isSingleText() {
        // True only for a paragraph with exactly one item whose isVisible is true.
        return size() == 1 && componentAt(0).isVisible();
    }

    public final void saveState(Hashtable input) {
        int itemsCount = items.elements.size();
        for (int i = 0; i < itemsCount; i++) {
            items.get(i).saveState(input);
        }
    }

    final void setMetrics(short width, short height) {
        this.width = width;
        this.height = height;
        updatePager();
    }

    /**
     * Each item first gets the current width. Plain mode adds each item as the single range 0 to
     * length - 1. Otherwise the two-short layout state, starting at (0, 0), is threaded from item
     * to item. The pager is put in place only when complete: a paint on another thread that met
     * it half built would find its last page without parts.
     */
    final void updatePager() {
        TextPager pager = new TextPager();
        short[] layoutState = new short[2];
        layoutState[0] = (short) 0;
        layoutState[1] = (short) 0;
        int itemCount = items.elements.size();
        for (int i = 0; i < itemCount; i++) {
            Component item = items.get(i);
            item.setWrapWidth(width);
            if (plain) {
                pager.addComponent(item, 0, item.getLength() - 1);
            } else {
                layoutState = items.get(i).layout(layoutState, pager);
            }
        }
        this.pager = pager;
    }

    private static ItemList parseText(TextDocument document,
            Paragraph caller, String text, TextFont metrics, short width,
            short height, boolean plain, ListStore listStore,
            boolean isCentered) {
        ItemList result = new ItemList();
        // A quick first scan looks for any http/https start or a known tag. Text without one
        // becomes a single text run.
        if (plain == false) {
            char c;
            boolean canParse = false;
            String xml = text;
            int len = xml.length();
            for (int i = 0; canParse == false && i < len; i++) {
                c = xml.charAt(i);
                if (c == 'h' || c == 'H') {
                    canParse = StringUtils.startsAt(xml, i, "http://")
                            || StringUtils.startsAt(xml, i, "https://");
                } else if (c == '<') {
                    canParse = StringUtils.startsAt(xml, i,
                            "<urlmobiquus urilen=")
                            || StringUtils.startsAt(xml, i, "<attach id=\"");
                }
            }
            if (canParse) {
                len = text.length();
                StringBuffer buf = new StringBuffer(len);
                // Plain characters collect in buf and are flushed as a text run just before each
                // link or attachment, so item order follows the text.
                for (int i = 0; i < len;) {
                    try {
                        if (StringUtils.startsWithIgnoreCase(text, i,
                                "<attach id=\"")) {
                            flushText(buf, result, metrics, width, height,
                                    isCentered);
                            AttachmentItem a = AttachmentItem.parse(
                                    text, i, metrics, width, height, listStore,
                                    document, caller);
                            // If the attachment tag cannot be parsed, its '<' is kept as text and
                            // scanning goes on at the next character.
                            if (a == null) {
                                buf.append(text.charAt(i++));
                                continue;
                            } else {
                                result.add(a);
                                // Image attachments that are not children are also registered in
                                // the list store.
                                if (a.isImage() && !a.child)
                                    listStore.add(a);
                            }
                            i += a.length;
                        } else if (StringUtils.startsWithIgnoreCase(text, i,
                                "<urlmobiquus urilen=")) {
                            flushText(buf, result, metrics, width, height,
                                    isCentered);
                            // the uri and the text are both prefixed by their lengths
                            int uriLenStart = text.indexOf("urilen=", i)
                                    + "urilen=".length();
                            int uriLenEnd = text.indexOf(" ", uriLenStart + 1);
                            int uriLen = Integer.parseInt(
                                    text.substring(uriLenStart, uriLenEnd));
                            int uriStart = uriLenEnd + 1 + "uri=".length();
                            int uriEnd = uriStart + uriLen;
                            int textLenStart = uriEnd + 1
                                    + "textlen=".length();
                            int textLenEnd = text.indexOf(" ",
                                    textLenStart + 1);
                            int textLen = Integer.parseInt(
                                    text.substring(textLenStart, textLenEnd));
                            int textStart = textLenEnd + 1 + "text=".length();
                            int textEnd = textStart + textLen;
                            String uri = text.substring(uriStart, uriEnd);
                            String linkText = text.substring(textStart,
                                    textEnd);
                            // When the link text is empty, the uri itself is shown.
                            if (linkText == null || linkText.length() == 0) {
                                linkText = uri;
                            }
                            LinkText lt = new LinkText(uri, linkText,
                                    textEnd + 3 - i, metrics, width, height);
                            result.add(lt);
                            // When the link has no markup length, it is measured by writing the
                            // link out again.
                            if (lt.markupLength == -1) {
                                StringBuffer markup = new StringBuffer(
                                        lt.text.length() + lt.uri.length()
                                                + 40);
                                lt.writeTo(markup);
                                lt.markupLength = markup.toString().length();
                            }
                            i += lt.markupLength;
                        } else if (LinkText.isLinkStart(text, i)) {
                            flushText(buf, result, metrics, width, height,
                                    isCentered);
                            int linkEnd = LinkText.findLinkEnd(text, i);
                            String linkText = text.substring(i, linkEnd);
                            LinkText lt = new LinkText(linkText, metrics,
                                    width, height);
                            result.add(lt);
                            // A bare link is consumed for exactly the length of its own text.
                            i += lt.getText().length();
                        } else {
                            buf.append(text.charAt(i++));
                        }
                    } catch (Exception e) {
                        buf.append(text.charAt(i++));
                        e.printStackTrace();
                    }
                }
                flushText(buf, result, metrics, width, height, isCentered);
            } else {
                TextRun2 text2 = new TextRun2(text, metrics, width,
                        height, isCentered);
                result.add(text2);
            }
        } else {
            TextRun2 text2 = new TextRun2(text, metrics, width, height,
                    isCentered);
            result.add(text2);
        }
        // The result always has at least one item.
        if (result.elements.size() == 0)
            result.add(new TextRun2("", metrics, width, height, isCentered));
        return result;
    }

    private static void flushText(StringBuffer buf, ItemList result,
            TextFont metrics, short width, short height, boolean centered) {
        // Empty buffers add nothing, so two markup items next to each other get no empty run
        // between them.
        if (buf.length() > 0) {
            result.add(new TextRun2(buf.toString(), metrics, width, height,
                    centered));
            buf.setLength(0);
        }
    }

    final void insertParagraph(Paragraph para, DocumentCursor cursor) {
        // The cursor item is split; the inserted items go right after it, and a copy of the
        // remainder follows them.
        Component restOfItem = cursor.getComponent()
                .split(cursor.charOffset);
        int lastIdx = cursor.itemIndex;
        int fCount = para.items.elements.size();
        for (int i = 0; i < fCount; i++) {
            items.insert(para.items.get(i), ++lastIdx);
        }
        if (restOfItem != null) {
            items.insert(restOfItem.copy(), ++lastIdx);
        }
        // The pager is not rebuilt here; getPager or a later edit does that.
        mergeAdjacent();
    }

    /**
     * Merges adjacent items that can be joined into one.
     */
    private void mergeAdjacent() {
        int i = 0;
        while (i < items.elements.size() - 1) {
            Component a = items.get(i);
            Component b = items.get(i + 1);
            if (a.canMerge(b)) {
                // The index does not advance after a merge, so the merged item is also tried
                // against its new neighbour; three mergeable items end up as one.
                a.append(b);
                remove(b);
            } else {
                i++;
            }
        }
    }

    private void init(TextDocument document, ItemList items,
            TextFont metrics, short width, short height, boolean isCentered,
            ListStore listStore, boolean plain) {
        this.document = document;
        this.metrics = metrics;
        this.center = isCentered;
        this.listStore = listStore;
        this.plain = plain;
        // No pager is built here; the first getPager call builds it.
        this.cachedIndex = -1;
        this.items = items;
        this.width = width;
        this.height = height;
    }
}
