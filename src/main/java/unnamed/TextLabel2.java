package unnamed;

/**
 * Draws one line of characters at the bottom center, with the character at highlightIndex
 * inverted.
 */
final class TextLabel2
{
    private short            areaWidth;
    private short            screenHeight;
    private char[]                 chars;
    private int                highlightIndex;
    
    public TextLabel2() {
        super();
    }
    
    public final void setText(final char[] chars, final int highlightIndex) {
        final ScreenManager screenManager = ScreenManager.getCurrent();
        // Sizes are read only here; a later size change shows only after another setText.
        this.areaWidth = screenManager.screenHeight;
        this.screenHeight = screenManager.screenWidth;
        this.chars = chars;
        this.highlightIndex = highlightIndex;
    }
    
    protected final boolean paint(final GraphicsContext graphicsContext) {
        boolean b = false;
        // Returns true whenever there is text, even if drawing fails below.
        if (this.chars != null) {
            b = true;
            try {
                final TextFont regularBig;
                final int stringWidth = (regularBig = Fonts.regularBig()).charsWidth(this.chars, this.chars.length);
                final Sprite closeIcon;
                short n7;
                short n;
                if ((closeIcon = IconCache.getInstance().closeIcon) == null) {
                    // 6 px padding on each side and 2 above and below: text 60 wide with ascent 12
                    // gives a 72 by 16 box.
                    final short boxWidth = (short)(stringWidth + 12);
                    final short n3 = (short)(regularBig.getLineHeight() + 4);
                    final short n4 = (short)(this.areaWidth - boxWidth >> 1);
                    final short n5 = (short)(this.screenHeight - n3);
                    graphicsContext.setColor(14451736);
                    graphicsContext.fillRoundRect(n4, n5, boxWidth, n3, 14, 14);
                    graphicsContext.setColor(6367744);
                    graphicsContext.drawRoundRect(n4, n5, boxWidth, n3, 14, 14);
                    n7 = (short)(n4 + (boxWidth - stringWidth >> 1));
                    n = (short)(n5 + (n3 - regularBig.getLineHeight() >> 1));
                }
                else {
                    // With the icon, its size sets the frame and the text is centered on it; text
                    // wider than the icon spills past it.
                    final short n6 = (short)(this.areaWidth - closeIcon.getWidth() >> 1);
                    final short n8 = (short)(this.screenHeight - closeIcon.getHeight2());
                    n7 = (short)(n6 + (closeIcon.getWidth() - stringWidth >> 1));
                    n = (short)(n8 + (closeIcon.getHeight2() - regularBig.getLineHeight() >> 1));
                    closeIcon.draw(graphicsContext, n6, n8);
                }
                for (int i = 0; i < this.chars.length; ++i) {
                    final int charWidth = regularBig.charWidth(this.chars[i]);
                    // An index outside the text, such as -1, highlights nothing.
                    if (i == this.highlightIndex) {
                        graphicsContext.setColor(0);
                        graphicsContext.fillRect(n7, n, charWidth, regularBig.getLineHeight());
                        graphicsContext.setColor(16777215);
                    }
                    else {
                        graphicsContext.setColor(0);
                    }
                    regularBig.drawChar(graphicsContext, this.chars[i], n7, n);
                    n7 += charWidth;
                }
            }
            catch (Exception ex) {}
        }
        return b;
    }
}
