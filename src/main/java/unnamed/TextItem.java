/*
 * Draws a single line of text in a box of fixed width, either beside an icon or over filled border
 * and inner rectangles, and places the text by an alignment code.
 */
package unnamed;

public final class TextItem extends Widget {

	public String text;

	public short fixedHeight;
	public int alignment;
	public int backColor;
	public int borderColor;
	public int innerColor;
	private Drawable icon;

	public TextItem(String text, short width) {
		this(text, width, null);
	}

	public TextItem(String text, short width, Drawable icon) {
		// Default height is the default font's height plus 5, so a 12-pixel font gives 17.
		super(width, (short) (1 + (4 + FontRegistry.getDefaultFont()
				.getHeight())), false);
		setFont(FontRegistry.getDefaultFont());
		this.text = text;
		this.icon = icon;
		this.font.stringWidth(text);
		this.fixedHeight = -1;
		this.backColor = 0x0;
		this.alignment = 20;
		this.innerColor = 5790043;
		this.borderColor = 5790043;
	}

	/**
	 * Width is measured with the given font before that font replaces the default one.
	 */
	public TextItem(String str, TextRenderer font) {
		this(str, (short) font.stringWidth(str));
		setFont(font);
	}

	public final void setWidth(short width) {
		this.width = width;
	}

	@Override
	public final short getHeight3() {
		// A fixedHeight of -1 means the height follows the current font.
		return (short) ((this.fixedHeight == -1) ? ((1 + (4 + this.font.getHeight())))
				: this.fixedHeight);
	}

	protected void paint(OffsetGraphics g) {
		short ySpace;
		if (this.icon != null) {
			// Shifting halves the difference, which centres the icon; text is then centred on the
			// icon.
			short iconSpace = (short) (this.height - this.icon.getHeight() >> 1);
			ySpace = (short) (iconSpace + (this.icon.getHeight() - this.font.getHeight() >> 1));
			this.icon.draw(g, this.x, this.y + iconSpace);
		} else {
			ySpace = (short) (this.height - this.font.getHeight() >> 1);
			// Borders and fills are drawn only when there is no icon, and -1 turns off either one.
			if (this.borderColor != -1) {
				g.setColor(this.borderColor);
				g.fillRect(this.x, this.y, this.width, this.height);
			}
			if (this.innerColor != -1) {
				g.setColor(this.innerColor);
				g.fillRect(this.x + 1, this.y + 1, this.width - 2,
						this.height - 2);
			}
		}
		g.setColor(this.backColor);
		switch (this.alignment) {
		case 20:
			this.font.drawString(g, this.text, this.x, this.y + ySpace);
			break;
		// For right alignment, 11% of the width is kept as a margin: a width of 100 with text 40
		// wide starts at x+49.
		case 24:
			this.font.drawString(g, this.text, this.x + this.width
					- this.width * 11 / 100 - this.font.stringWidth(this.text),
					this.y + ySpace);
			break;
		// Codes 36 and 40 draw at height minus ySpace instead of ySpace, and any other code draws
		// no text.
		case 36:
			this.font.drawString(g, this.text, this.x, this.y + this.height
					- ySpace);
			break;
		case 40:
			this.font.drawString(g, this.text, this.x + this.width
					- this.width * 11 / 100 - this.font.stringWidth(this.text),
					this.y + this.height - ySpace);
			break;
		}
	}
}
