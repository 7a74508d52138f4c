/*
 * A form item that breaks its text into lines no wider than a wrap width, using wrapLine. setWidth
 * scales the width it is given by scalePercent before wrapping. After wrapping, the width shrinks
 * to the widest line, the height becomes line count times line height, and an attached parent is
 * told to re-measure and repaint. render draws the lines from y downward when reversed is set, and
 * otherwise upward from the last line. One occurrence of highlightText in a line can be drawn in
 * its own color and bold.
 */
package unnamed;

import java.util.Vector;

/**
 * Multi-line text label that wraps its text to the available width.
 */
public final class TextLabel extends FormItem {
    private Vector lines;
    public int color;

    /**
     * Width of the widest line in the last wrap; wrapText compares it with width to see whether
     * the width was set from outside.
     */
    short maxLineWidth;
    public boolean altFont;
    public boolean leftAligned;
    public boolean reversed;
    public short fixedWidth;

    private String text;
    private short scalePercent;
    /**
     * -1 means no wrap width has been chosen yet.
     */
    private short wrapWidth = -1;

    String highlightText;
    int highlightTextColor;

    public TextLabel(short x, short y, String text, short width, TextFont font) {
        super(x, y, width, (short) 0, false);
        init(width, (short) 100, font, text);
    }

    public TextLabel(TextFont font) {
        // Starts with no text, at x 40 and the full screen width.
        this((short) 40, (short) 0, null, Screen.width, font);
    }

    public TextLabel(String text, short width, TextFont font) {
        this((short) 0, (short) 0, text, width, font);
    }

    public TextLabel(String text, TextFont font) {
        super((short) 0, (short) 0, Screen.width, (short) 0, false);
        // This constructor wraps to 90 percent of the screen width, while the others use the full
        // given width.
        init(width, (short) 90, font, text);
    }

    public final void setText(String text) {
        this.text=text;
        wrapText();
    }

    public final int lineCount() {
        return lines==null ? 0 : lines.size();
    }

    public final String getFirstLine() {
        return lines==null || lines.isEmpty() ? null : (String) lines.firstElement();
    }

    public final short textWidth() {
        // Despite its name, this is the text height: lines times line height.
        return (short) (lineCount() * font.getLineHeight());
    }

    public final short getHeight() {
        // fixedWidth, when not -1, overrides the height computed from the lines.
        return fixedWidth == -1 ? textWidth() : fixedWidth;
    }


    public final void setWidth(final short width) {
        // A width of 200 at 90 percent becomes 180, and that becomes the wrap width.
        super.setWidth((short) (width * scalePercent / 100));
        wrapWidth = this.width;
        wrapText();
    }

    protected final void render(GraphicsContext gc) {
        if (lines == null) return;
        if (color!=-1) gc.setColor(color);

        if(reversed){
            short y=(short)(super.y);
            byte max=(byte)lines.size();
            for (byte i = 0; i < max ; i++) {
                y+=drawLine(gc, (String) lines.elementAt(i), y);
            }
        }else{
            short y=(short)(super.y);
            // Without reversed, the last line sits at y and each earlier line is drawn one line
            // height above the one after it.
            for (byte i = (byte) (lines.size() - 1); i >= 0; i--) {
                y-=drawLine(gc, (String) lines.elementAt(i), y);
            }
        }
    }

    protected final void setSize(short width, short height) {
        setWidth(width);
    }

    private void init(short width, short scale, TextFont font, String text) {
        color=-1;
        fixedWidth=-1;
        leftAligned=false;
        reversed=false;

        scalePercent = scale;
        setFont(font);
        // setText runs before setWidth, so the first wrap uses the unscaled width; setWidth then
        // wraps again at the scaled width.
        if (text!=null) setText(text);
        setWidth(width);
    }


    private void wrapText() {
        if (text == null) return;

        String src = text;
        // A width set since the last wrap (not the one wrapText shrank it to) is the new wrap width.
        if (wrapWidth < 0 || width != maxLineWidth) wrapWidth = width;
        short maxWidth = wrapWidth;
        TextFont font = this.font;
        short w = maxWidth;
        TextFont fnt = font;

        Vector result = new Vector();
        maxLineWidth = (short) 0;

        if (src != null) {
            short i = (short) 0;
            final short len = (short) src.length();
            while (i < len) {
                String line = wrapLine(src, i, w, fnt);
                result.addElement(line);
                i += line.length();
                // One newline or carriage return after a line is consumed so that it does not
                // start the next line.
                if (i < len && "\n\r".indexOf(src.charAt(i)) != -1) i++;
                short lw = (short) fnt.stringWidth(line);
                if (lw > maxLineWidth) {
                    maxLineWidth = lw;
                }
            }
        }

        lines = result;

        // The width is reset to the widest line, which equals maxLineWidth. The next wrap
        // therefore keeps its wrap width unless something else changes the width.
        this.width=0;
        for (int i = 0; i < lines.size(); i++) this.width=(short) Math.max(this.font.stringWidth((String) lines.elementAt(i)), this.width);
        height = textWidth();
        
        // The screen is notified only when this label is attached to one.
        if (super.parent!=null) {
            super.parent.invalidateContentHeight();
            notifyRepaint();
        }
    }

    private int drawLine(GraphicsContext gc, String line, short y) {
        int res=0;
        // Empty lines draw nothing and return 0, so while rendering they take no vertical space.
        if (line.length() <= 0) return res;
        short x;

        if(leftAligned){
            x = (short)(super.x);
        }else{
            x = (short) (super.x + ((width - font.stringWidth(line)) >> 1));
        }

        if (highlightText == null) {
            drawString(gc,line,x,y,font);
        } else {
            // Only the first occurrence in a line is highlighted. The prefix and the rest use the
            // normal font, and the color is restored afterwards.
            final int searchIndex = line.indexOf(highlightText);
            if (searchIndex == -1) {
                drawString(gc,line,x,y,font);
            } else {
                String prefix = line.substring(0, searchIndex);
                drawString(gc,prefix,x,y,font);
                x += font.stringWidth(prefix);
                int savedColor = gc.graphics.getColor();
                gc.setColor(highlightTextColor);
                drawString(gc,highlightText,x,y,Fonts.getDefaultBoldFont());
                x += (altFont ? Fonts.getDefaultBoldFont() : font).stringWidth(highlightText);
                gc.setColor(savedColor);
                String rest = line.substring(searchIndex + highlightText.length());
                drawString(gc,rest,x,y,font);
            }
        }
        res=font.getLineHeight();
        return res;
    }

    private void drawString(GraphicsContext gc, String s, short x, short y, TextFont font){
        if(altFont) {
            font.drawString(gc,s,x,y,20);
        } else {
            // Without altFont the text is drawn shadowed in the label's own font, whatever font is
            // passed in.
            Screen.drawShadowedText(gc,x,y,s,this.font);
        }
    }


    /**
     * Returns the next line, starting at start, that fits in the given width
     */
    private static String wrapLine(final String src, final short start, final short width, final TextFont fnt) {
        // Advances while the running character width stays within width. The character that would
        // overflow is excluded unless it is the first.
        short end = start;
        short curWidth = 0;
        boolean isDone = false;

        final short len = (short) src.length();
        while (end < len && !isDone) {
            // With a width of 20 and characters 6 wide, three characters fit (18), and the fourth
            // would reach 24, so end stops after three.
            isDone = (curWidth += fnt.charWidth(src.charAt(end))) > width;
            if (!isDone) {
                ++end;
            }
        }

        // A first character wider than the whole width is still taken, so every call moves forward
        // by at least one character.
        if (end == start && end < len) ++end;

        final String ws = " -.,;:\n\r";
        if (end != start && end != src.length()) {
            //look for the previous break character
            short innerStart = start;
            short innerEnd = end;
            short i = (short) (innerEnd - 1);
            // The search stops before start, so a break character at the very start is not used.
            for (; i > innerStart; i--) {
                if ((ws.indexOf(src.charAt(i))) != -1) {
                    break;
                }
            }
            //break after it if one was found
            String s;
            // If a break character was found, the line ends just after it; otherwise the line is
            // cut hard at the width limit.
            if (i > innerStart) {
                s = src.substring(innerStart, i + 1);
            } else {
                s = src.substring(innerStart, innerEnd);
            }

            short idx = (short)(s.length()-1);
            // A line ending in a newline returns without it, and wrapText then skips that newline.
            if ("\n\r".indexOf(s.charAt(idx)) != -1) {
                s = s.substring(0,idx);
            }


            return s;
        } else {
            //a single character or the rest of the string fits
            return src.substring(start, end);
        }
    }
}
