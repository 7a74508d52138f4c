/*
 * Bitmap font that reads glyph widths from a text resource and glyph pixels from a PNG sprite
 * sheet. The constructor parses the glyph count, the height and a comma-separated width list, then
 * works out where each glyph sits in the sheet. Width queries map each char through charIndex into
 * the widths table. Drawing copies a glyph's pixels from the sheet on first use, turns them into
 * an alpha mask and caches it by index. A non-zero graphics colour is then painted into the mask's
 * RGB bits.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Bitmap font implementation that loads glyphs from a sprite-sheet image and
 * uses a TimestampCache for on-demand pixel caching.
 * 
 * <p>Font definitions consist of two resources:</p>
 * <ul>
 *   <li>A PNG sprite sheet containing all character glyphs</li>
 *   <li>A text metadata file (.txt) with character widths and layout info</li>
 * </ul>
 * 
 * @see TextFont
 * @see TimestampCache
 */
public final class ImageFont implements TextFont
{
	private TimestampCache cache;
	/**
	 * Static, so every ImageFont constructor overwrites the table size used by all instances and
	 * by charIndex.
	 */
	private static int charLimit;
	private String name;
	private Image image;
	/**
	 * Top-left corner in the sprite sheet of each glyph, indexed like widths.
	 */
	private int[][] positions;
	private int lineSpacing;
	private int height;
	/**
	 * Pixel width per glyph index; indices below 32 are 0, and the width list starts at index 32.
	 */
	private byte[] widths;

	/**
	 * Creates a new image-based font.
	 * 
	 * @param fontName Base name of the font resource files (without extension)
	 */
	public ImageFont(String fontName)
	{
		try
		{
			this.cache = new TimestampCache();
			this.name = fontName;

			final LineReader reader = new LineReader("/" + fontName + ".txt", (byte) 0);
			// The first line counts glyphs after the space; for example "95" gives 95 + 33 = 128
			// slots, indices 0 to 127.
			ImageFont.charLimit = Integer.parseInt(reader.readLine()) + 32 + 1;
			// Both fields take the second line, so getBaseline and getLineHeight return the same
			// value.
			this.lineSpacing = this.height = Integer.parseInt(reader.readLine());
			this.widths = ImageFont.parseWidths(reader.readLine());
			this.image = IconCache.loadImage("/" + fontName + ".png");
			this.positions = ImageFont.computePositions(this.image, this.height,
					this.widths);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		// If the image failed to load or parsing threw, widths is cleared so that isEmpty reports
		// true.
		if (this.positions == null)
		{
			this.widths = null;
		}
	}

	public final int stringWidth(String text)
	{
		return text == null ? 0 : this.substringWidth(text, text.length());
	}

	public final int substringWidth(String text, int length)
	{
		if (text == null)
		{
			return 0;
		}
		int totalWidth = 0;

		for (int i = 0; i < length; ++i)
		{
			totalWidth += this.widths[ImageFont.charIndex(text.charAt(i))];
		}

		return totalWidth;
	}

	public final int charsWidth(char[] chars, int count)
	{
		if (chars == null)
		{
			return 0;
		}
		int totalWidth = 0;

		for (int i = 0; i < count; ++i)
		{
			totalWidth += this.widths[ImageFont.charIndex(chars[i])];
		}

		return totalWidth;
	}

	public final int charWidth(char ch)
	{
		return this.widths[ImageFont.charIndex(ch)];
	}

	public final int getLineHeight()
	{
		return this.height;
	}

	public final int getBaseline()
	{
		return this.lineSpacing;
	}

	public final void drawString(GraphicsContext g, String text, int x, int y,
			int anchor)
	{
		if (text == null)
		{
			return;
		}

		int currentX = x;
		final int textColor = g.graphics.getColor();
		// Colour 0 draws the cached mask as is; any other colour is copied into each glyph's RGB
		// bits per draw.
		final boolean isColored = textColor != 0;

		if (isColored)
		{
			int length = text.length();

			for (int i = 0; i < length; ++i)
			{
				char ch = text.charAt(i);
				this.drawColoredChar(g, ch, currentX, y, textColor);
				currentX += this.widths[ImageFont.charIndex(ch)];
			}
		}
		else
		{
			int length = text.length();

			for (int i = 0; i < length; ++i)
			{
				int charIndex = ImageFont.charIndex(text.charAt(i));
				byte glyphWidth = this.widths[charIndex];
				int[] glyphData = this.getGlyph(charIndex);
				g.drawRGB(glyphData, glyphWidth, currentX, y, glyphWidth,
						this.height);
				currentX += glyphWidth;
			}
		}
	}

	public final void drawChar(GraphicsContext g, char ch, int x, int y)
	{
		final int textColor = g.graphics.getColor();
		final boolean isColored = textColor != 0;

		if (isColored)
		{
			this.drawColoredChar(g, ch, x, y, textColor);
		}
		else
		{
			int charIndex = ImageFont.charIndex(ch);
			int[] glyphData = this.getGlyph(charIndex);
			g.drawRGB(glyphData, this.widths[charIndex], x, y,
					this.widths[charIndex], this.height);
		}
	}

	public final String truncate(String text, int maxWidth)
	{
		short width = 0;
		int i = 0;
		int h = text.length();

		for (; i < h; ++i)
		{
			final char ch = text.charAt(i);
			final byte w = this.widths[ImageFont.charIndex(ch)];
			width += w;

			// Stops at the first character whose width pushes the sum past maxWidth; the returned
			// prefix ends just before it.
			if (width > maxWidth)
			{
				break;
			}
		}

		return i == h ? text : text.substring(0, i);
	}

	public final String wrap(String text, int maxWidth)
	{
		short width = 0;
		int i = text.length() - 1;

		// Sums widths from the last character backwards; on passing maxWidth, returns the tail
		// starting at the character where that happened.
		for (; i >= 0; --i)
		{
			final char ch = text.charAt(i);
			final byte w = this.widths[ImageFont.charIndex(ch)];
			width += w;

			if (width > maxWidth)
			{
				break;
			}
		}

		return i == -1 ? text : text.substring(i, text.length());
	}

	public final TextFont getNextSize()
	{
		return Fonts.fontByName(this.name);
	}

	public final TextFont getPlainVariant()
	{
		return Fonts.boldFontByName(this.name);
	}

	public final String toString()
	{
		return this.name;
	}

	public final String getName()
	{
		return this.name;
	}

	public final boolean isUnderlined()
	{
		return false;
	}

	public final boolean isEmpty()
	{
		return this.widths == null;
	}

	private void drawColoredChar(GraphicsContext g, char ch, int x, int y,
			int color)
	{
		final int charIndex = ImageFont.charIndex(ch);
		final int[] glyphData = this.getGlyph(charIndex);
		final int[] colorM = new int[glyphData.length];
		// Keeps only the RGB part of the colour, so the glyph's own alpha decides coverage.
		final int i = color & 16777215;
		final int length = colorM.length;

		for (int j = 0; j < length; ++j)
		{
			colorM[j] = glyphData[j] & -16777216 | i;
		}

		g.drawRGB(colorM, this.widths[charIndex], x, y, this.widths[charIndex],
				this.height);
	}

	private static int[][] computePositions(Image image, int height,
			byte[] widths)
	{
		if (image == null)
		{
			return null;
		}
		final int[][] positions = new int[widths.length][2];
		short x = 0;
		short y = 0;
		final int imageWidth = image.getWidth();

		// Indices 0 to 32 get no place in the sheet; getGlyph never reads a position for them.
		for (int i = 0; i <= 32; ++i)
		{
			positions[i][0] = 0;
			positions[i][1] = 0;
		}

		// Glyphs are packed left to right and move to a new row one height lower when the next
		// would pass the image edge. For example, with a 100 px wide sheet and 8 px glyphs, the
		// 13th glyph would reach 104 px, so it starts at x 0 on the next row.
		for (int j = 33; j < widths.length; ++j)
		{
			if (x + widths[j] > imageWidth)
			{
				x = 0;
				y = (short) (y + height);
			}
			positions[j][0] = x;
			positions[j][1] = y;
			x = (short) (x + widths[j]);
		}

		return positions;
	}

	private int[] getGlyph(int charIndex)
	{
		// Control indices draw nothing, and the space is a fully transparent block of its width.
		if (charIndex < 32)
		{
			return new int[0];
		}
		if (charIndex == 32)
		{
			return new int[this.widths[32] * this.height];
		}
		// Indices whose pixels are not cached are read from the sheet and then stored in the
		// cache.
		int[] pixels = this.cache.containsKey(new Integer(charIndex))
				? this.cache.get(new Integer(charIndex))
				: null;
		if (pixels == null)
		{
			final int x = this.positions[charIndex][0];
			final int y = this.positions[charIndex][1];
			pixels = new int[this.widths[charIndex] * this.height];
			this.image.getRGB(pixels, 0, this.widths[charIndex], x, y,
					this.widths[charIndex], this.height);
			int length = pixels.length;

			// Alpha comes from the inverted glyph pixel, colour bits are cleared
			for (int i = 0; i < length; ++i)
			{
				pixels[i] = ~(pixels[i] << 8) & -16777216;
			}

			this.cache.put(new Integer(charIndex), pixels);
		}
		return pixels;
	}

	private static byte[] parseWidths(String widthsLine)
	{
		final Tokenizer tok = new Tokenizer(widthsLine, ',');
		// Token n of the list goes to index 32 + n.
		final byte[] widths = new byte[ImageFont.charLimit];

		for (int i = 0; i < 32; ++i)
		{
			widths[i] = 0;
		}

		int index = 32;

		while (tok.hasMoreTokens())
		{
			widths[index++] = (byte) Integer.parseInt(tok.nextToken());
		}
		return widths;
	}

	private static int charIndex(char ch)
	{
		int index;

		// Two symbols get fixed slots 127 and 128; other chars above 128 move down by 32. Any
		// index past charLimit falls back to 32, the space. For example, with a limit of 128, char
		// 233 maps to 201 and then to 32.
		if (ch == '↵')
		{
			index = 127;
		}
		else if (ch == '€')
		{
			index = 128;
		}
		else
		{
			index = ch > 128 ? ch - 32 : ch;
			index = index >= ImageFont.charLimit ? 32 : index;
		}

		return index;
	}
}
