package unnamed;

import java.util.Vector;

/**
 * A run covers its parts from startOffset in the first part to endOffset, inclusive, in the last.
 */
final class TextRun {
  /** elements displayed by this run */
  Vector parts;
  
  /** first char to display in the first element */
  int startOffset;
  
  /** last char to display in the last element */
  int endOffset;
  
  public TextRun() {
    parts = new Vector();
  }
  
  /** Number of chars displayed by this run */
  public final int length() {
    int result = 0;
    
    int size = parts.size();
    if (size == 1) {
      // endOffset is inclusive: start 2 and end 5 give 4 chars. With several parts, first length
      // 10 and start 3, a middle part of 5 and end 2 give 7 + 5 + 3 = 15. An empty run is 0.
      result = endOffset - startOffset + 1;
    } else if (size > 1) {
      // add all lengths of elements and index offsets
      int length = (firstPart().getLength() - startOffset); // first part
      for (int i = 1, len = size - 1; i < len; i++) {
        length += ((TextContext) parts.elementAt(i)).getLength(); // middle parts
      }
      length += endOffset + 1; // last part
      result = length;
    }
    
    return result;
  }
  
  /**
   * returns absolute cursor offset of the specified item position.
   * If the item cannot be found in the run or the offset is outside of run, then -1 is returned.
   * If there are more parts containing the same item, the first position where it's found is returned.
   */
  public int offsetOf(TextContext part, int positionInPart) {
    // make sure part is present in this run
    {
      boolean found = false;
      for (int i = 0, size = parts.size(); i < size && !found; i++) {
        // Parts are matched by identity, not equals.
        found = ((TextContext) parts.elementAt(i)) == part;
      }
      
      if (!found) {
        return -1; // negative, so it's never used as position
      }
    }
    
    if (parts.elementAt(0) == part && positionInPart < startOffset) { // special-case boundary check 1
      return -1;
    }
    
    if (parts.elementAt(parts.size() - 1) == part && positionInPart > endOffset) { // special-case boundary check 2
      return -1;
    }
    
    // Starting at -startOffset counts from the first visible char. With startOffset 3 and a first
    // part of length 10, position 4 in the second part gives 11.
    int totalLength = -startOffset;
    for (int i = 0; i < parts.size(); i++) { // calculate absolute cursor position by adding all part lengths
      TextContext currentPart = (TextContext) parts.elementAt(i);
      if (currentPart == part) { // if this is part we're looking for
        return totalLength + positionInPart; // then add 'positionInPart' to it and finish count
      } else {
        totalLength += currentPart.getLength(); // just add up the length before moving to next part
      }
    }
    
    return -1;
  }
  
  /**
   * A convenience method which creates a cursor belonging to given buffer, pointing at this block.
   * The cursor is created at the very first position in this block. 
   * @param buffer this will be set as owner of the cursor
   * @param row this will be row of the cursor
   */
  public TextCursor cursorAt(TextBuffer buffer, int row) {
    // A -1 from offsetOf is clamped to column 0.
    int col = Math.max(buffer.runAt(row).offsetOf(firstPart()), 0);
    return new TextCursor(buffer, row, col, startOffset);
  }
  
  /**
   * Returns the first element of this block.
   * If this block is empty, then a new empty element is returned.
   */
  public TextContext firstPart() {
    if (parts.size() == 0) {
      // The empty element is new on each call and is never added to parts.
      return new EmptyElement();
    } else {
      return (TextContext) parts.elementAt(0);
    }
  }
  
  /**
   * Returns the last element of this block.
   * If this block is empty, then a new empty element is returned.
   */
  public TextContext lastPart() {
    if (parts.size() == 0) {
      return new EmptyElement();
    } else {
      return (TextContext) parts.elementAt(parts.size() - 1);
    }
  }

  /** Takes all text portions from all elements in this line and concatenates it into one string. */
  public String getText() {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < parts.size(); i++) {
      TextContext elem = (TextContext) parts.elementAt(i);
      String text = elem.getText();
      int len = text.length();
      int start = (i == 0 ? startOffset : 0);
      // endOffset + 1 because substring's end is exclusive and endOffset is inclusive.
      int end = (i == parts.size() - 1 ? endOffset + 1 : text.length());
      buf.append(text.substring(start, end));
    }
    return buf.toString();
  }

  /** Takes all text portions from all elements in this line and concatenates it into one string, wrapped in number signs. */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("#" + getText() + "#");
    return buf.toString();
  }
  
  /**
   * Draws the elements of this run onto the specified graphics.
   * @param g graphics to draw on
   * @param startX starting position (x-coord)
   * @param startY starting position (y-coord)
   * @param startOffset the position in the single element from which it is drawn when the whole row is selected
   */
  public void draw(OffsetGraphics g, short startX, short startY, Cursor cursor, int startOffset,
      TextCursor selectionStart, TextCursor selectionEnd, TextCursor visualTail, boolean wholeRowSelected, TextRenderer fmt, int availWidth, boolean noHyphenation, TextCursor enterCursor, int level) {
    int size = parts.size();
    
    if (size == 1) { // single item
      TextContext item = (TextContext) parts.firstElement();
      String orig = item.getText();
      // When the whole row is selected, the startOffset parameter overrides the field.
      int itemStartOffset = wholeRowSelected ? startOffset : this.startOffset;
      int endPos = this.endOffset;
      String visibleText = orig.substring(itemStartOffset, endPos + 1); // visible part of the text
      
      item.draw(g, startX, startY, cursor, selectionStart, selectionEnd, visualTail, wholeRowSelected, visibleText, itemStartOffset == 0, availWidth, enterCursor, level); // draw single item
      
      // draw decorations for single item
      boolean itemContainsCursor = cursor.contains(item);
      boolean offsetsCorrect = itemContainsCursor
        && cursor.containsRange(itemStartOffset, endPos);
      if (offsetsCorrect) {
        cursor.drawText(g, (short) (startX + item.getAdvance()), startY, fmt, visibleText, this, startOffset);
      }
    } else { // contains multiple items
      for (int currItem = 0; currItem < size; currItem++) {
        // Saved before draw advances startX, so the cursor is placed relative to this part's own
        // left edge.
        short prevX = startX;
        TextContext item = (TextContext) parts.elementAt(currItem);
        
        String orig = item.getText(); // read text to draw
        int len = orig.length();
        
        int itemStartOffset; // substitute fields with zeroes if necessary
        if (currItem == 0) {
          itemStartOffset = this.startOffset;
        } else {
          itemStartOffset = 0;
        }
        
        // 'endPos' is the end position checked for cursor drawing
        // 'endIndex' is first non-drawn char
        int endPos, endIndex;
        // Non-last parts use endPos = len, so a cursor just past their last char still counts as
        // inside.
        if (currItem == parts.size() - 1) {
          endPos = this.endOffset;
          endIndex = endPos + 1;
        } else {
          endIndex = len;
          endPos = len;
        }

        String visibleText = orig.substring(itemStartOffset, endIndex); // visible part of the text
        // draw, continuing at the x-position returned by the item
        startX = item.draw(g, startX, startY, cursor, selectionStart, selectionEnd, visualTail, wholeRowSelected, visibleText, (currItem == 0 && itemStartOffset == 0) || currItem > 0, availWidth, enterCursor, level);
        
        boolean itemContainsCursor = cursor.contains(item);
        // On the last part, the cursor is skipped when the owner's lastOffset equals endIndex,
        // unless noHyphenation is set.
        boolean offsetsCorrect = itemContainsCursor
          && cursor.containsRange(itemStartOffset, endPos)
          && (noHyphenation
          || currItem < parts.size() - 1
          || cursor.owner.lastOffset != endIndex);
        
        if (offsetsCorrect) {
          cursor.drawText(g, (short) (prevX + item.getAdvance()), startY, fmt, visibleText, this, 0);
        }
      }
    } // end of else
  } // end of draw
  
  /**
   * Gets the element and sets the char position that should contain the specified x-coordinate (partially or entirely).<br>
   * A non-negative startX is searched from left to right, a negative one from right to left.
   * @param startX horizontal position to locate
   * @param output output parameter for the cell coordinates this method is trying to locate
   * @param buf the buffer we're working with
   * @param caret position to start the search from, or null to start at the run's boundary
   * @return the element containing the position
   */
  public TextContext locate(short startX, TextCursor output, TextBuffer buf, int row, TextCursor caret) {
    // A negative startX is a distance measured leftward from the right edge.
    if (startX >= 0) { // search from left to right
      int startPartIdx = (caret == null ? 0 : caret.itemIndex);
      int startCharPos = (caret == null ? startOffset : caret.charPos);
      int currentX = 0;
      
      for (int partIdx = startPartIdx; partIdx < parts.size(); partIdx++) {
        TextContext part = (TextContext) parts.elementAt(partIdx);
        int partStart = (partIdx == startPartIdx ? startCharPos : 0);
        // Clamped so an empty last part measures from 0 to 0.
        int partEnd = Math.max(0, (partIdx == parts.size() - 1 ? endOffset : part.getLength() - 1));
        short partLength = part.measure(partStart, partEnd);
        boolean skipToNext = currentX + partLength < startX;
        
        if (!skipToNext) { // stop here and find char position
          // A negative result from offsetAt is clamped to the part's start.
          int charPos = partStart + Math.max(0, part.offsetAt((short) (startX - currentX), partStart, partEnd));
          output.itemIndex = partIdx;
          output.charPos = charPos;
          return part; // return found position
        } else {
          currentX += partLength; // increase x-offset and go to next part
        }
      }
      
      // if not found, then move to last part
      int col = Math.max(buf.runAt(row).offsetOf(lastPart()), 0);
      // When startX lies past the run, the output is set after the last char of the last part, or
      // to 0 if that part is empty.
      TextCursor temp = new TextCursor(buf, row, col, endOffset);
      output.itemIndex = temp.itemIndex;
      output.charPos = temp.getPart().getLength() > 0 ? temp.charPos + 1 : 0; // move to next position after this element
      return temp.getPart();
    } else { // search from right to left
      int startPartIdx = (caret == null ? parts.size() - 1 : caret.itemIndex);
      int startCharPos = (caret == null ? endOffset : caret.charPos);
      int currentX = 0;
      
      for (int partIdx = startPartIdx; partIdx >= 0; partIdx--) {
        TextContext part = (TextContext) parts.elementAt(partIdx);
        
        int partStart = (partIdx == 0 ? startOffset : 0);
        int partEnd = (partIdx == startPartIdx ? startCharPos : part.getLength() - 1);
        short partLength = part.measure(partStart, partEnd);
        boolean skipToNext = currentX - partLength > startX;
        
        if (!skipToNext) { // stop here and find char position
          // Converts to an offset from the part's left edge. Length 30, startX -10 and currentX 0
          // give 20.
          int charPos = partStart + part.offsetAt((short) (partLength + startX - currentX), partStart, partEnd);
          output.itemIndex = partIdx;
          output.charPos = charPos;
        
          return part; // return found position
        } else {
          currentX -= partLength; // decrease x-offset and go to previous part
        }        
      }
      
      // if not found, then move to first part
      TextCursor temp = cursorAt(buf, row);
      output.itemIndex = temp.itemIndex;
      output.charPos = temp.charPos;
      
      return temp.getPart();      
    }
  }

}
