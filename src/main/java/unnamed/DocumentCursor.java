/*
 * Marks a position in a TextDocument as paragraph, item within the paragraph and character within
 * that item, and moves or compares such positions. Comparisons order positions by paragraph, then
 * item, then character. moveChars walks backwards across items and paragraphs. getAbsoluteOffset
 * and getY turn the position into a character count and a pixel height using the paragraphs' own
 * measures.
 */
package unnamed;

public final class DocumentCursor {
   public TextDocument document;
   public int paragraphIndex;
   public int itemIndex;
   public int charOffset;

   public DocumentCursor(TextDocument document, int paragraphIndex, int itemIndex, int charOffset) {
      this.document = document;
      this.paragraphIndex = paragraphIndex;
      this.itemIndex = itemIndex;
      this.charOffset = charOffset;
   }

   /**
    * Copies all four fields, so moving the copy leaves this cursor unchanged.
    */
   public DocumentCursor(DocumentCursor other) {
      this.document = other.document;
      this.paragraphIndex = other.paragraphIndex;
      this.itemIndex = other.itemIndex;
      this.charOffset = other.charOffset;
   }

   public final Paragraph getParagraph() {
      return this.document.getParagraph(this.paragraphIndex);
   }

   public final void moveToPrevParagraph() {
      if(!this.isAtStart()) {
         --this.paragraphIndex;
      }
   }

   public final void moveNextParagraph() {
      if(!this.isAtEnd()) {
         ++this.paragraphIndex;
      }
   }

   public final boolean isAtEnd() {
      return this.document.isLastParagraph(this.paragraphIndex);
   }

   public final boolean isAtStart() {
      return this.paragraphIndex <= 0;
   }

   public final Component getComponent() {
      Paragraph containingParagraph = this.getParagraph();
      return containingParagraph == null?null:containingParagraph.componentAt(this.itemIndex);
   }

   /**
    * A tie on paragraph or item falls through to the next level, and equal positions give false.
    */
   public final boolean isBefore(DocumentCursor other) {
      if(this.paragraphIndex == other.paragraphIndex) {
         if(this.itemIndex == other.itemIndex) {
            return this.charOffset < other.charOffset;
         } else {
            return this.itemIndex < other.itemIndex;
         }
      } else {
         return this.paragraphIndex < other.paragraphIndex;
      }
   }

   public final boolean isAfter(DocumentCursor other) {
      if(this.paragraphIndex == other.paragraphIndex) {
         if(this.itemIndex == other.itemIndex) {
            return this.charOffset > other.charOffset;
         } else {
            return this.itemIndex > other.itemIndex;
         }
      } else {
         return this.paragraphIndex > other.paragraphIndex;
      }
   }

   public final boolean isSamePosition(DocumentCursor other) {
      if(this.paragraphIndex == other.paragraphIndex) {
         if(this.itemIndex == other.itemIndex) {
            return this.charOffset == other.charOffset;
         } else {
            return this.itemIndex == other.itemIndex;
         }
      } else {
         return this.paragraphIndex == other.paragraphIndex;
      }
   }

   /**
    * A positive offset moves that many characters earlier, and each step into the previous item
    * costs charOffset + 1 and lands on that item's last character. For example, at item 2, char 3,
    * moving 5 goes to item 1 with 1 left, so charOffset becomes that item's length - 2. At the
    * first item of the first paragraph it returns with the remaining move unapplied.
    */
   public final void moveChars(int offset) {
      this.getComponent();
      Paragraph paragraph = this.getParagraph();
      int remaining = offset;

      while(this.charOffset - remaining < 0) {
         if(this.itemIndex == 0) {
            if(this.paragraphIndex == 0) {
               return;
            }

            --this.paragraphIndex;
            paragraph = this.getParagraph();
            // Moving into an earlier paragraph starts from its last item.
            this.itemIndex = paragraph.size() - 1;
         } else {
            --this.itemIndex;
         }

         remaining -= this.charOffset + 1;
         this.charOffset = this.getComponent().getLength() - 1;
      }

      this.charOffset -= remaining;
   }

   public final int getAbsoluteOffset() {
      int total = 0;

      for(int i = 0; i < this.paragraphIndex; ++i) {
         // Each earlier paragraph adds its offsetOf(null) result.
         total += this.document.getParagraph(i).offsetOf((Component)null);
      }

      Paragraph current = this.getParagraph();
      // Within the current paragraph, this adds the offset of the cursor's component and then
      // charOffset; a component not found (index -1) is clamped to the first.
      int pos = current.offsetOf(current.componentAt(Math.max(0, current.indexOfElement(this.getComponent())))) + this.charOffset;
      return total + pos;
   }

   /**
    * Pixel height of the document above this position's line.
    */
   public final int getY() {
      int y = 0;

      for(int i = 0; i < this.paragraphIndex; ++i) {
         y += this.document.getParagraph(i).getHeight();
      }

      Paragraph current = this.getParagraph();
      // The pager's line index for this position, clamped at 0, is multiplied by the line height.
      return y + Math.max(0, current.getPager().offsetOf(this)) * current.metrics.getLineHeight();
   }

   public final String toString() {
      return "par: " + this.paragraphIndex + " item: " + this.itemIndex + " pos: " + this.charOffset;
   }
}
