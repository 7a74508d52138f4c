package unnamed;

/**
 * @pattern Singleton class
 * 
 */
final class CharPickerScreen extends PopupBase  
{    
	/** All special characters that can be inserted */
	private static final char[] allSymbols = new char[] { '\u21b5', '.',
	        ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+',
	        '&', '%', '*', '=', '<', '>', '\u00A3','\u20AC', '$', '[', ']', '{',
	        '}', '\\', '~', '^', '\u00A1', '\u00BF', '#' };

	/**
	 * The same as allSymbols without its first entry; TextEditorScreen editors get this set.
	 */
	private static final char[] punctuationSymbols = new char[] { '.',
	        ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+',
	        '&', '%', '*', '=', '<', '>', '\u00A3','\u20AC', '$', '[', ']', '{',
	        '}', '\\', '~', '^', '\u00A1', '\u00BF', '#' };
	
	/** The character set to display */
	private char[] currentCharSet;

	/** Current cursor position. This is an index into the current character array. */
	private byte cursorIndex;

	/** The text editor activating this screen */
	private TextEditor editor;

	/** The sole instance of this class */
	private static CharPickerScreen instance = new CharPickerScreen();
	
	private CharPickerScreen()
	{
		super((short) 0, (short) 0, true);
		setFont(FontRegistry.getRegularSmallFont());

		// Render symbols with padding
		short w = 0;
		for(byte i = 0; i < allSymbols.length; i++)
		{
			// The widest glyph sets the cell size. Cells are a 6 by 6 grid with 6 pixels of
			// padding, so an 8-pixel glyph gives a width of 84. The 36 cells hold all 35 symbols.
			w = (short)Math.max(w, font.charWidth(allSymbols[i]));
		}
		
		width = (short)((w + 6) * 6);
		height = (short)((font.getHeight() + 6) * 6);

		// Centers the popup on the screen.
		this.x = (short)(ScreenUtil.screenWidth - width >> 1);
		this.y = (short)(ScreenUtil.screenHeight - height >> 1);
	}

	/**
	 * Attach this popup screen to the specified text editor and make it visible.
	 * 
	 * @param te The text editor that requested this popup screen
	 */
	public static void show(TextEditor te)
	{
		instance.currentCharSet = te instanceof TextEditorScreen ? punctuationSymbols : allSymbols;
		instance.cursorIndex = 0;
		
		instance.owner = te.owner;
		instance.editor = te;

		instance.hide();
	}

	protected final void draw(OffsetGraphics g)
	{
		g.setColor(0);
		g.fillRect(x, y, width, height);

		g.setColor(0xFFFFFF);
		g.drawRect(x, y, width, height);

		short cellWidth = (short)(width / 6);
		short cellHeight = (short)(font.getHeight() + 6);
		
		byte rowCount = 0;
		byte colCount = 0;
		
		for (int i = 0; i < currentCharSet.length; i++)
		{
			// Starts a new row after every 6 cells.
			if (colCount > 0 && (colCount % 6) == 0)
			{
				rowCount++;
				colCount = 0;
			}

			// Cell positions
			short cellX = (short)(x + colCount * cellWidth);
			short cellY = (short)(y + rowCount * cellHeight);

			// Text positions
			short textX = (short) (cellX + ((cellWidth - font.charWidth(currentCharSet[i])) >> 1));
			short textY = (short) (cellY + 3);
				
			if (i == cursorIndex)
			{
                int highlightColor = 1724600;
                
				g.setColor(highlightColor);
				g.fillRect(cellX + 1, cellY + 1, cellWidth, cellHeight
				        - 1);

                highlightColor = 0xFFFFFF;
				g.setColor(highlightColor);
			}

			g.drawRect(cellX, cellY, cellWidth, cellHeight);
			font.drawChar(g, currentCharSet[i], textX, textY);
			colCount++;
		}
	}

	/**
	 * Handle key presses
	 */
	protected final boolean handleKeyPress(int keyCode, int type)
	{
		// Down
		if (type == 6)
		{
			// cursorIndex is a byte, which holds both set sizes. Wrapping keeps the column: 33 + 6
			// = 39 becomes 4 in the 35-symbol set.
			cursorIndex += 6;
			if (cursorIndex >= currentCharSet.length)
			{
				cursorIndex -= currentCharSet.length;
			}
		}
		// Up
		else if (type == 1)
		{
			// Example: 2 - 6 = -4 becomes 31 in the 35-symbol set.
			cursorIndex -= 6;
			if (cursorIndex < 0)
			{
				cursorIndex += currentCharSet.length;
			}
		}
		// Left
		else if (type == 2)
		{
			cursorIndex--;
			if (cursorIndex < 0)
			{
				cursorIndex = (byte)(currentCharSet.length - 1);
			}
		}
		// Right
		else if (type == 5)
		{
			cursorIndex++;
			if (cursorIndex >= currentCharSet.length)
			{
				cursorIndex = 0;
			}
		}
		// Fire
		else if (type == 8)
		{
			char currentChar = 0;
			// The first cell of allSymbols inserts a line feed instead of its displayed glyph;
			// punctuationSymbols has no such cell.
			if(cursorIndex == 0 && !(editor instanceof TextEditorScreen)) currentChar = 0x000A;
			else currentChar = currentCharSet[cursorIndex];
			repaint();
			editor.insertChar(currentChar, -1);
		}
		else
		{
			repaint();
		}

		requestRepaint();
		return true;
	}

	protected final boolean handleNavigation(int keyCode, int type)
	{
		return handleKeyPress(keyCode, type);
	}

	protected final boolean handleRelease(int keyCode, int type)
	{
		// Releases are consumed so they never reach other handlers.
		return true;
	}
}
