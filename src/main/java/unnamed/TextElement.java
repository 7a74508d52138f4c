/*
 * Draws a single line of text in a form row, optionally preceded by an icon, in one of four
 * placements: top or bottom, left or right. Any other alignment value draws no text. The height
 * defaults to the font baseline plus five, and fixedHeight overrides it when it is not -1. Without
 * an icon, a border and an inner highlight rectangle are drawn unless their colour is -1; with an
 * icon, neither is drawn. backgroundColor is used as the text colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextElement extends FormItem {

    public short fixedHeight;

    public int alignment;

    public int backgroundColor;

    public int borderColor;

    public int highlightColor;

    public String text;

    private Sprite icon;

    public TextElement(String text, short width) {
        this(text, width, null);
    }

    public TextElement(String text, short width, Sprite icon) {
        super(width, (short) (Fonts.getDefaultFont().getBaseline() + 4 + 1), false);
        setFont(Fonts.getDefaultFont());
        this.text = text;
        this.icon = icon;
        font.stringWidth(text);

        fixedHeight = -1;
        backgroundColor = 0;
        alignment = Graphics.TOP | Graphics.LEFT;
        highlightColor = 5790043;
        borderColor = 5790043;
    }

    /**
     * @param text
     *            the text; the width is measured with the given font
     */
    public TextElement(String text, TextFont metrics) {

        this(text, (short) metrics.stringWidth(text));
        setFont(metrics);
    }

    public final void setWidth(short width) {
        this.width = width;
    }

    public final short getHeight() {

        return (fixedHeight == -1) ? (short) (font.getBaseline() + 4 + 1)
                : (short) fixedHeight;
    }

    protected final void paint(GraphicsContext g) {

        int h = y;

        short x = this.x;
        // The vertical offset centres the baseline in the row: a row 25 pixels high with a
        // baseline of 15 gives (25-15)>>1 = 5.
        short textY = (short) (height - font.getBaseline() >> 1);

        if (icon != null) {

            short iconY = (short) (height - icon.getHeight2() >> 1);
            // With an icon, the text is centred on the icon instead of on the row.
            textY = (short) (iconY + ((icon.getHeight2() - font.getBaseline()) >> 1));

            icon.draw(g, x, y + iconY);

        } else {

            if (borderColor != -1) {

                g.setColor(borderColor);
                g.drawRect(x, y, width, height);
            }

            if (highlightColor != -1) {

                g.setColor(highlightColor);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
            }
        }

        g.setColor(backgroundColor);

        switch (alignment) {

        case Graphics.TOP | Graphics.LEFT:

            font.drawString(g, text, x, h + textY, Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.TOP | Graphics.RIGHT:

            // Right placement keeps 11 percent of the width as a margin: for width 100 and text
            // width 30, the text starts at x + 100 - 11 - 30 = x + 59.
            font.drawString(g, text, x + width - width
            * 11 / 100
            - font.stringWidth(text), h + textY, Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.LEFT | Graphics.BOTTOM:

            // Bottom placements mirror the offset from the bottom edge and draw the text at height
            // - textY below the top.
            font.drawString(g, text, x, h + height - textY,
                    Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.RIGHT | Graphics.BOTTOM:

            font.drawString(g, text, x
                    + width - width
                    * 11 / 100
                    - font.stringWidth(text), h
                    + height - textY, Graphics.TOP | Graphics.LEFT);

            break;

        }

    }

}
