/*
 * Draws a character array as one centred line near the bottom edge, over either the theme's cursor
 * image or, if there is none, a rounded box drawn here, and marks one chosen character with
 * inverted colours. setText captures the two screen dimensions from Form2.current() along with the
 * chars, so it must run before draw. The stored height value centres things horizontally and the
 * stored width value anchors them vertically.
 */
package unnamed;

final class CharArrayRenderer
{
	private short height;
	private short width;
	private char[] chars;
	/**
	 * Index of the character drawn inverted; -1 or any index outside the array leaves every
	 * character plain.
	 */
	private int highlight;

	public CharArrayRenderer()
	{
	}

	public final void setText(char[] chars, int highlightIndex)
	{
		Form2 form2 = Form2.current();
		this.height = form2.height;
		this.width = form2.width;
		this.chars = chars;
		this.highlight = highlightIndex;
	}

	protected final boolean draw(OffsetGraphics g)
	{
		boolean couldDraw = false;
		
		if (this.chars != null)
		{
			couldDraw = true;

			try
			{
				TextRenderer font = FontRegistry.getDefaultFont();
				int textWidth = font.measure(this.chars, this.chars.length);
				short x, y;
				Drawable cursorImage;
				if ((cursorImage = ThemeImages.getInstance().cursorImage) == null)
				{
					// draw rectangle
					short boxWidth = (short) (textWidth + 12);
					// The box is 12 pixels wider than the text and 4 taller than one line, which
					// gives 6 pixels of side margin and 2 above and below.
					short boxHeight = (short) (font.getLineHeight() + 4);
					// Shift binds looser than subtraction, so this is (height - boxWidth) / 2.
					// With 240 and 100 it gives 70.
					short boxX = (short) (this.height - boxWidth >> 1);
					short boxY = (short) (this.width - boxHeight);
					g.setColor(0xDC8418);
					g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 14, 14);
					g.setColor(0x612A00);
					g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 14, 14);
					x = (short) (boxX + (boxWidth - textWidth >> 1));
					y = (short) (boxY + (boxHeight - font.getLineHeight() >> 1));
				}
				else
				{
					// draw image
					short imageX = (short) (this.height - cursorImage.getWidth() >> 1);
					short imageY = (short) (this.width - cursorImage.getHeight());
					x = (short) (imageX + (cursorImage.getWidth() - textWidth >> 1));
					y = (short) (imageY + (cursorImage.getHeight() - font.getLineHeight() >> 1));
					cursorImage.draw(g, imageX, imageY);
				}
				
				// draw chars
				for (int i = 0; i < this.chars.length; ++i)
				{
					int charWidth = font.charWidth(this.chars[i]);
					// The highlighted character gets a black cell of its own advance width, and
					// its glyph is drawn white on top of it.
					if (i == this.highlight)
					{
						g.setColor(0);
						g.fillRect(x, y, charWidth, font.getLineHeight());
						g.setColor(0xFFFFFF);
					}
					else
					{
						g.setColor(0);
					}
					
					font.drawChar(g, this.chars[i], x, y);
					x += charWidth;
				}
			}
			catch (Exception e)
			{
				// drawing errors are ignored
			}
		}

		// The result is true whenever chars was set, even if drawing threw part way through and
		// the exception was swallowed.
		return couldDraw;
	}
}
