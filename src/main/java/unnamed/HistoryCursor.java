/*
 * Keeps a list of TextRun entries, each collecting TextContext parts between a start and an end
 * character offset, plus a position given as an entry index and an offset inside that entry.
 * newEntry and append build the list, and parts always go to the most recently created entry,
 * whatever the position is. resolve turns a TextCursor's context and character position into an
 * entry and an offset, and locate turns the position back into a cursor item and character
 * position. clampOffset keeps the offset inside the current entry after each move.
 */
package unnamed;

import java.util.Vector;

public final class HistoryCursor
{
    Vector entries;
    int index;
    int offset;
    private TextRun current;

    public HistoryCursor()
    {
        index = 0;
        offset = 0;
        entries = new Vector();
        newEntry();
    }

    public final void setCursor(TextCursor cursor)
    {
        // A null cursor puts the position back at the start of the first entry; a cursor that
        // resolve cannot place leaves the position unchanged.
        if (cursor == null) {
            index = 0;
            offset = 0;
            return;
        }
        int[] pos = resolve(cursor);
        if (pos != null) {
            index = pos[0];
            offset = pos[1];
        }
    }

    public final int indexOf(TextCursor cursor)
    {
        int[] pos = resolve(cursor);
        if (pos == null) {
            return -1;
        }
        return pos[0];
    }

    public final TextRun entryAt(int i)
    {
        return (TextRun) entries.elementAt(i);
    }

    public final boolean isAtStart()
    {
        return index == 0;
    }

    public final void seekToOffset(int i)
    {
        offset = i;
        // Jumps to the last entry, where the clamp lets the offset equal the entry length.
        index = entries.size() - 1;
        clampOffset();
    }

    public final boolean isAtEnd()
    {
        return index >= entries.size() - 1;
    }

    // Maps the current offset inside the current entry back to a part and a character position.
    public final void locate(TextCursor cursor)
    {
        TextRun run = currentEntry();
        int target = offset;
        int scanned = 0;
        int length = run.length();
        boolean found = false;
        if (run.parts.size() == 0 || (run.parts.size() == 1 && ((TextContext) run.parts.elementAt(0)).getLength() == 0)) {
            cursor.itemIndex = 0;
            cursor.charPos = 0;
            return;
        }
        // An offset equal to the entry length is the end position, which only the last entry
        // allows, and it lands one past endOffset in the last part.
        if (target == length) {
            cursor.itemIndex = cursor.getMeasurer().measure(run.lastPart());
            cursor.charPos = run.endOffset + 1;
            return;
        }
        for (int i = 0; i < run.parts.size() && !found; i++) {
            TextContext part = (TextContext) run.parts.elementAt(i);
            int seg = part.getLength();
            if (i == run.parts.size() - 1) {
                // The subtraction leaves seg equal to endOffset + 1, so only the used characters
                // of the last part count; with parts of lengths 5 and 4, startOffset 2 and
                // endOffset 1, the segments are 3 and 2, and offset 4 lands in the second part at
                // character 1.
                seg -= seg - (run.endOffset + 1);
            }
            if (i == 0) {
                seg -= run.startOffset;
            }
            if (scanned + seg >= target + 1) {
                cursor.itemIndex = cursor.getMeasurer().measure((TextContext) run.parts.elementAt(i));
                cursor.charPos = target - scanned + (i == 0 ? run.startOffset : 0);
                found = true;
            }
            scanned += seg;
        }
    }

    final void clampOffset()
    {
        // Entries before the last allow offsets up to length - 1, and the last entry allows up to
        // length, so with length 10 the limit is 9 or 10.
        offset = Math.min(offset, currentEntry().length() - (isAtEnd() ? 0 : 1));
    }

    public final void advance()
    {
        if (!isAtEnd()) {
            index++;
            clampOffset();
        }
    }

    public final TextRun currentEntry()
    {
        return (TextRun) entries.elementAt(index);
    }

    public final void append(TextContext part, int startOffset, int endOffset)
    {
        // Parts go to the newest entry, not the one at index; the first part fixes startOffset and
        // every part moves endOffset.
        TextRun target = current;
        if (target.parts.size() == 0) {
            target.startOffset = startOffset;
        }
        target.endOffset = endOffset;
        target.parts.addElement(part);
    }

    public final void newEntry()
    {
        current = new TextRun();
        entries.addElement(current);
    }

    public final String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("@@");
        buf.append(index);
        buf.append("@@");
        return buf.toString();
    }

    private int[] resolve(TextCursor cursor)
    {
        int count = entries.size();
        TextContext ctx = cursor.getContext();
        int charPos = cursor.charPos;
        TextRun last = entryAt(entries.size() - 1);
        // A cursor at the very end of the last part of the last entry is matched here and mapped
        // to that entry's length; any other cursor takes the first entry whose find returns a
        // non-negative offset, and null means no entry holds it.
        if (ctx == last.lastPart() && last.lastPart().getLength() == charPos) {
            int[] result = new int[2];
            result[0] = entries.size() - 1;
            result[1] = last.length();
            return result;
        } else {
            for (int i = 0; i < count; i++) {
                TextRun run = (TextRun) entries.elementAt(i);
                int pos = run.find(ctx, charPos);
                if (pos >= 0) {
                    int[] result = new int[2];
                    result[0] = i;
                    result[1] = pos;
                    return result;
                }
            }
            return null;
        }
    }
}
