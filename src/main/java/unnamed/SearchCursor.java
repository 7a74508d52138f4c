/*
 * Text cursor for search positions in a TextDocument that keeps the document's own cursor far
 * enough along for the text between them to fit the wrap width. deleteCurrent pushes this cursor
 * into the document when it is visible. onRight then advances the document cursor one character at
 * a time until the text from it to this cursor measures less than wrapWidth minus five.
 */
package unnamed;

final class SearchCursor extends Metrics {
   public SearchCursor(TextDocument document, short width) {
      super(document, width);
   }

   public final Metrics copy() {
      SearchCursor copy;
      (copy = new SearchCursor(this.document, this.wrapWidth)).copyFrom(this);
      return copy;
   }

   public final void moveUp() {
      this.document.moveUp();
   }

   public final void moveDown() {
      this.document.moveDown();
   }

   public final void deleteCurrent() {
      TextPager pager = this.cursor.getParagraph().getPager();
      this.setCursorInternal(pager);
      this.onRight(pager);
   }

   protected final void setCursorInternal(TextPager pager) {
      // Only a visible position is pushed to the document; otherwise the document cursor is left
      // alone.
      if(this.document.isVisible(this.cursor)) {
         this.document.setCursor(this.cursor);
      }

   }

   // Moves the document cursor forward until the text up to this cursor fits into the width.
   protected final void onRight(TextPager pager) {
      // Only paragraph 0 is measured and advanced, whatever paragraph this cursor is in.
      Paragraph paragraph = this.document.getParagraph(0);
      DocumentCursor caret = this.document.getCursor();

      while(true) {
         short maxWidth = this.wrapWidth;
         TextFont font = paragraph.metrics;
         DocumentCursor end = this.cursor;
         DocumentCursor start = caret;
         Paragraph current = paragraph;
         StringBuffer text = new StringBuffer(1024);
         int startItem;
         int startOffset;
         int endItem;
         int endOffset;
         // A null start means the start of the paragraph; a null end means its last character.
         if(start == null) {
            startItem = 0;
            startOffset = 0;
         } else {
            startItem = start.itemIndex;
            startOffset = start.charOffset;
         }

         if(end == null) {
            endItem = current.items.elements.size() - 1;
            endOffset = current.items.get(endItem).getLength() - 1;
         } else {
            endItem = end.itemIndex;
            // The cursor's offset points past the last character, so one is subtracted to make the
            // range inclusive.
            endOffset = end.charOffset - 1;
         }

         for(int index = startItem; index <= endItem; ++index) {
            Component item;
            String itemText;
            // Empty items are skipped; for items "ab" and "cde", start (0,1) and end (1,2) collect
            // "b" plus "cd".
            if((itemText = (item = current.items.get(index)).getText()).length() > 0) {
               int from = index == startItem?startOffset:0;
               int to = index == endItem?endOffset:item.getLength() - 1;
               text.append(itemText.substring(from, to + 1));
            }
         }

         // Five pixels of margin: with wrapWidth 100 the text must measure under 95.
         boolean fits = font.stringWidth(text.toString()) < maxWidth - 5;
         if(fits) {
            return;
         }

         caret = this.document.getCursor();
         // The caret moves one character within its item, or to the start of the next item; on the
         // last character of the last item it stays where it is.
         if(caret.getComponent().getLength() > caret.charOffset + 1) {
            ++caret.charOffset;
         } else if(paragraph.items.elements.size() > caret.itemIndex + 1) {
            ++caret.itemIndex;
            caret.charOffset = 0;
         }

         this.document.setCursor(caret);
      }
   }
}
