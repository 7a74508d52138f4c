/*
 * Draws one row of characters centered at the bottom of the screen, with one character shown in
 * inverted colors. setText records the characters, the index to highlight and the current screen
 * manager's size. paint then draws them over the cached close icon when it exists, or over a drawn
 * rounded box otherwise.
 */
package unnamed;

final class TextLabel2
{
    private short            areaWidth;
    private short            screenHeight;
    private char[]                 chars;
    private int                highlightIndex;
    
    public TextLabel2() {
        super();
    }
    
    /**
     * An index of -1, or one past the last character, highlights nothing.
     */
    public final void setText(final char[] chars, final int highlightIndex) {
        final ScreenManager screenManager = ScreenManager.getCurrent();
        this.areaWidth = screenManager.screenWidth;
        this.screenHeight = screenManager.screenHeight;
        this.chars = chars;
        this.highlightIndex = highlightIndex;
    }
    
    /**
     * Returns true whenever characters are set, even if drawing throws, since exceptions are
     * swallowed; it returns false only before setText or with null characters.
     */
    protected final boolean paint(final GraphicsContext graphicsContext) {
        boolean painted = false;
        if (this.chars != null) {
            painted = true;
            try {
                final TextFont regularBig;
                final int stringWidth = (regularBig = Fonts.regularBig()).charsWidth(this.chars, this.chars.length);
                final Sprite closeIcon;
                short charX;
                short textY;
                if ((closeIcon = IconCache.getInstance().closeIcon) == null) {
                    // The box is 12 pixels wider than the text and 4 taller than a line, centered
                    // on the bottom edge: 60-pixel text on a 240-wide screen gives a 72-wide box
                    // at x 84.
                    final short boxWidth = (short)(stringWidth + 12);
                    final short boxHeight = (short)(regularBig.getLineHeight() + 4);
                    final short boxX = (short)(this.areaWidth - boxWidth >> 1);
                    final short boxY = (short)(this.screenHeight - boxHeight);
                    graphicsContext.setColor(14451736);
                    graphicsContext.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 14, 14);
                    graphicsContext.setColor(6367744);
                    graphicsContext.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 14, 14);
                    charX = (short)(boxX + (boxWidth - stringWidth >> 1));
                    textY = (short)(boxY + (boxHeight - regularBig.getLineHeight() >> 1));
                }
                else {
                    final short iconX = (short)(this.areaWidth - closeIcon.getWidth() >> 1);
                    final short iconY = (short)(this.screenHeight - closeIcon.getHeight2());
                    // The text is centered inside the icon, using getHeight2 as the icon's height.
                    charX = (short)(iconX + (closeIcon.getWidth() - stringWidth >> 1));
                    textY = (short)(iconY + (closeIcon.getHeight2() - regularBig.getLineHeight() >> 1));
                    closeIcon.draw(graphicsContext, iconX, iconY);
                }
                // Characters are drawn one at a time so that the highlighted one can get a filled
                // cell of its own width behind it.
                for (int i = 0; i < this.chars.length; ++i) {
                    final int charWidth = regularBig.charWidth(this.chars[i]);
                    if (i == this.highlightIndex) {
                        graphicsContext.setColor(0);
                        graphicsContext.fillRect(charX, textY, charWidth, regularBig.getLineHeight());
                        graphicsContext.setColor(16777215);
                    }
                    else {
                        graphicsContext.setColor(0);
                    }
                    regularBig.drawChar(graphicsContext, this.chars[i], charX, textY);
                    charX += charWidth;
                }
            }
            catch (Exception ex) {}
        }
        return painted;
    }
}
