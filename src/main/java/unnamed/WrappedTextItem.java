/*
 * Deletes a set of items from a mail folder once the user confirms, and provides static helpers
 * that lay out and paint item text. wrapText breaks a text context into lines no wider than the
 * viewport and reports each line's character range to a history cursor. drawTextLine paints one
 * line, optionally truncated, with per-character selection and marker highlighting, and it
 * advances the active cursor as it goes.
 */
package unnamed;

import java.util.Vector;

public class WrappedTextItem implements ChoiceListener {

    public ScreenManager2 screen;

    public MailFolderScreen folder;

    /**
     * Passed both to removeRecords and to setItems on confirmation.
     */
    public Vector items;

    public WrappedTextItem(ScreenManager2 screen, MailFolderScreen folder, Vector items) {
        this.screen = screen;
        this.folder = folder;
        this.items = items;
    }

    public boolean onChoice(Object obj) {
        screen.onResume();
        // Compares by identity, so only the exact object returned for the YES key confirms; any
        // other choice just resumes the screen. A failure while deleting is logged, and the choice
        // still counts as handled.
        if (Localizer.getKey("YES") == obj) {
            try {
                this.folder.getRecordStore().removeRecords(this.items);
                this.folder.setItems(this.items);
                this.folder.switchTo(this.screen);
            } catch (Throwable e) {
                ErrorLogger.log(e, this.screen);
            }
        }
        return true;
    }

    public static short drawTextLine(OffsetGraphics page, TextContext item, Cursor cursor, TextRenderer textRenderer,
                                     short x, short y, short contentWidth, TextCursor active, TextCursor a_end,
                                     TextCursor cursorPos, boolean scrolling, String text, int itemTextColor,
                                     TextCursor markerPos, int markerWidth) {

        final boolean parsedText = item instanceof UriTextItem;
        final boolean paintBackground = parsedText || item instanceof AttachmentItem;
        // Line height from the renderer, used for the fills, the baseline offset and the
        // underline.
        final short italicName = (short) textRenderer.getHeight();

        String oneWordText = text;
        if (scrolling) {
            int last;
            // Keeps the longest prefix narrower than contentWidth: with 12 pixel characters and
            // width 50, prefixes measure 12, 24, 36, 48, 60, so four characters stay.
            for (last = 0; last < oneWordText.length() && textRenderer.measure(oneWordText, 0, last + 1) < contentWidth; ++last) {
                ;
            }

            oneWordText = oneWordText.substring(0, last);
        }

        int width = textRenderer.measureText(oneWordText);
        if (paintBackground && cursor.isFocusedItem(item)) {
            final short bltX = (short) (x - 1);
            page.setColor(0xFFFF95);
            page.fillRect(bltX, y, (short) (width + 1), (short) (italicName - 1));
        }

        short offset;
        // Shift binds looser than minus, so this is (lineHeight - baseline) / 2; height 16 and
        // baseline 12 give 2, and a negative result is clamped to 0.
        if ((offset = (short) (italicName - textRenderer.getBaseline() >> 1)) < 0) {
            offset = 0;
        }

        final short startX = x;
        // Without a complete selection (all three cursors) or a non-empty marker, the line is
        // drawn in one call and active is not advanced.
        if (!(a_end != null && cursorPos != null && active != null || markerPos != null && markerWidth != 0)) {
            page.setColor(itemTextColor);
            textRenderer.drawString(page, oneWordText, x, y + offset);
        } else {
            // the first highlighted character resets the graphics state once
            boolean draw = true;
            boolean isSelected = false;

            for (int i = 0; i < oneWordText.length(); ++i) {
                int diff = 0;
                if (markerPos != null) {
                    // diff is how far the current character lies past the marker start; characters
                    // with 0 <= diff < markerWidth are highlighted.
                    diff = active.charPos - markerPos.charPos;
                }

                char c = oneWordText.charAt(i);
                short charWidth = (short) textRenderer.charWidth(c);
                // A character is selected while a_end is at or after active and cursorPos lies
                // beyond it; selection takes precedence over the marker.
                if (a_end != null && cursorPos != null &&
                        (a_end.isAfter(active) || a_end.isSamePosition(active)) &&
                        cursorPos.isBeyond(active)) {
                    isSelected = true;
                } else {
                    isSelected = false;
                }

                if (isSelected) {
                    if (draw) {
                        page.setColor(0xCBDDF9);
                        page.fillRoundRect(0, 0, 0, 0, 0, 0);
                        draw = false;
                    }

                    page.setColor(0xCBDDF9);
                    page.fillRect(x, y, charWidth, (short) italicName);
                    page.setColor(0);
                    textRenderer.drawChar(page, c, x, y + offset);
                } else if (markerPos != null && diff >= 0 && markerWidth > diff) {
                    if (draw) {
                        page.setColor(8359323);
                        page.fillRoundRect(0, 0, 0, 0, 0, 0);
                        draw = false;
                    }

                    page.setColor(8359323);
                    page.fillRect(x, y, charWidth, (short) italicName);
                    page.setColor(0xFFFFFF);
                    textRenderer.drawChar(page, c, x, y + offset);
                } else {
                    page.setColor(itemTextColor);
                    textRenderer.drawChar(page, c, x, y + offset);
                }

                x += charWidth;
                // active moves one character per drawn character, so on return it points just past
                // this line.
                active.advance(1);
            }
        }

        // The returned x uses the whole-string width, not the sum of per-character widths.
        x = (short) (startX + width);
        if (parsedText && oneWordText.length() > 0) {
            page.setColor(itemTextColor);
            // Text from a UriTextItem is underlined two pixels above the bottom of the line.
            page.drawLine(x - width, y - 2 + italicName, x - 1, y - 2 + italicName);
        }

        return x;
    }

    /**
     * Simple word wrapping implementation. This may produce wrong results for some
     * languages.
     *
     * @param cursor  the cursor to store character mapping information
     * @param text    the TextItem to wrap
     * @param bounds  an array of two shorts holding the start position, overwritten with the end position
     * @param render  the text renderer to use
     * @param maxSize the maximum width of the viewport
     * @return the end position of the wrapped text, same as <code>bounds</code>
     */
    public static short[] wrapText(HistoryCursor cursor, TextContext text, short[] bounds, TextRenderer render, short maxSize) {

        short maxX = bounds[0];
        short x = bounds[0];
        short y = bounds[1];
        int charOffset = 0;
        String textString = text.getText();

        int textLen = textString.length();
        if (textLen == 0) {
            // Empty text still reports one empty range to the cursor and leaves bounds unchanged.
            cursor.locate(text, 0, 0);
        } else {
            while (charOffset < textLen) {
                short availableWidth = (short) (maxSize - x);
                short len;
                int wrapPos;
                // wrapPos stops at the first character that would make the line reach or pass the
                // remaining width.
                for (wrapPos = charOffset; wrapPos < textLen && render.measure(textString, charOffset, wrapPos - charOffset + 1) < availableWidth; ++wrapPos) {
                    ;
                }

                int end = wrapPos;
                String part;
                if (charOffset != end && end < textString.length()) {
                    // Searches back from the first overflowing character, inclusive, for a break
                    // character and keeps it on this line: with ten pixel characters and 45 pixels
                    // free, "ab cd" overflows at "d" and breaks after the space, giving "ab ".
                    for (; end >= charOffset && " -.,;:".indexOf(textString.charAt(end)) == -1; --end) {
                        ;
                    }

                    if (end >= charOffset) {
                        part = textString.substring(charOffset, end + 1);
                    } else {
                        part = "";
                    }
                } else {
                    part = textString.substring(charOffset, end);
                }

                // With no break character at the start of a line, the text is hard-broken at
                // wrapPos, taking at least one character, so a long word still moves forward.
                if (part.length() == 0 && availableWidth == maxSize) {
                    part = textString.substring(charOffset, Math.max(wrapPos, charOffset + 1));
                }

                // An empty part means no break fits after the current x, so the text moves to a
                // fresh line and retries from the same offset; a non-empty part of zero width is
                // skipped one character at a time.
                if ((len = (short) render.measureText(part)) == 0) {
                    x = 0;
                    y += render.getHeight();
                    cursor.advance();
                    if (part.length() > 0) {
                        ++charOffset;
                    }
                } else {
                    // bounds[0] ends up as the end x of the last placed part, not the widest line.
                    maxX = (short) (x + len);
                    cursor.locate(text, charOffset, charOffset + part.length() - 1);
                    charOffset += part.length();
                    // A new line starts only if text remains, so the returned y is that of the
                    // last line.
                    if (charOffset < textLen) {
                        x = 0;
                        y += render.getHeight();
                        cursor.advance();
                    }
                }
            }
        }

        bounds[0] = maxX;
        bounds[1] = y;
        return bounds;
    }

    WrappedTextItem() {
    }
}
