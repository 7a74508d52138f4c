/*
 * A singleton dialog that shows a grid of symbols, six per row, for inserting into a text editor.
 * show prepares it for an editor: an EditField gets the set without the first symbol, and the
 * selection starts at the first cell. Arrow keys move the selection with wraparound, fire closes
 * the dialog and types the chosen character into the editor, and any other key just closes it.
 * Every key press and repeat is consumed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The dialog with six symbols per row for choosing a symbol
 * to insert into a text field.
 */
final class SymbolPicker extends CenteredDialog {
	/**
	 * 35 symbols fill six rows of six cells, with one cell left over.
	 */
	private static final char[] symbols = {'↵', '.', ',', '\'', '?', '!', '"', '-',
		'(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=','<', '>', '£', '€', '$',
		'[', ']', '{', '}', '\\', '~', '^', '¡', '¿', '#'};

	private static final char[] smallSymbols = {'.', ',', '\'', '?', '!', '"', '-',
		'(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=','<', '>', '£', '€', '$',
		'[', ']', '{', '}', '\\', '~', '^', '¡', '¿', '#'};

	private char[] activeChars;
	private byte selectedIndex;
	private TextEditor editor;

	private static SymbolPicker instance = new SymbolPicker();

	private SymbolPicker() {
		super((short) 0, (short) 0, true);
		setFont(Fonts.getDefaultBoldFont());
		short maxWidth = 0;
		// The grid is sized from the widest symbol: with a widest char of 10, each cell is 16 wide
		// and the grid 96; the height is six rows of line height plus 6.
		for (byte i = 0; i < symbols.length; ++i) {
			char c = symbols[i];
			int width = font.charWidth(c);
			maxWidth = (short) Math.max(maxWidth, width);
		}
		width = (short) ((maxWidth + 6) * 6);
		height = (short) (6 * (font.getLineHeight() + 6));
		// The dialog is centred by shifting it by half the spare screen space.
		x = (short) ((Screen.width - width) >> 1);
		y = (short) ((Screen.height - height) >> 1);
	}

	public static void show(TextEditor editor) {
		instance.activeChars = editor instanceof EditField ?
			smallSymbols : symbols;
		instance.selectedIndex = 0;
		instance.parent = editor.parent;
		instance.editor = editor;
		instance.hide();
	}

	protected final void render(GraphicsContext gh) {
		gh.setColor(0);
		gh.fillRect(x, y, width, height);
		gh.setColor(0xffffff);
		gh.drawRect(x, y, width, height);

		short cellWidth = (short) (width / 6);
		short cellHeight = (short) (font.getLineHeight() + 6);
		byte row = 0;
		byte column = 0;

		for (int i = 0; i < activeChars.length; ++i) {
			// A new row starts after every sixth symbol.
			if (column > 0 && column % 6 == 0) {
				++row;
				column = 0;
			}
			short cellX = (short) (x + column * cellWidth);
			short cellY = (short) (y + row * cellHeight);
			// Each symbol is centred horizontally in its cell and placed 3 pixels below the cell
			// top.
			short stringX = (short) (cellX + ((cellWidth - font.charWidth(activeChars[i])) >> 1));
			short stringY = (short) (cellY + 3);

			if (i == selectedIndex) {
				gh.setColor(0x1A50B8);
				gh.fillRect(1 + cellX, 1 + cellY, cellWidth, cellHeight - 1);
				gh.setColor(0xffffff);
			}

			gh.drawRect(cellX, cellY, cellWidth, cellHeight);

			font.drawChar(gh, activeChars[i], stringX, stringY);
			++column;
		}
	}

	protected final boolean handleKeyPressed(int keyCode, int gameAction) {
		if (gameAction == Canvas.DOWN) {
			// Moving down adds 6 and wraps by the set length: with 35 symbols, index 32 becomes 38
			// and then 3.
			selectedIndex += 6;
			if (selectedIndex >= activeChars.length) {
				selectedIndex -= activeChars.length;
			}
		} else if (gameAction == Canvas.UP) {
			// Moving up wraps the same way: index 2 becomes -4 and then 31.
			selectedIndex -= 6;
			if (selectedIndex < 0) {
				selectedIndex += activeChars.length;
			}
		} else if (gameAction == Canvas.LEFT) {
			--selectedIndex;
			if (selectedIndex < 0) {
				selectedIndex = (byte) (activeChars.length - 1);
			}
		} else if (gameAction == Canvas.RIGHT) {
			++selectedIndex;
			if (selectedIndex >= activeChars.length) {
				selectedIndex = 0;
			}
		} else if (gameAction == Canvas.FIRE) {
			// In the full set the first cell inserts '\n' instead of its displayed symbol; in an
			// EditField the first cell inserts '.' as shown.
			char c = selectedIndex == 0 && !(editor instanceof EditField) ?
				'\n' : activeChars[selectedIndex];
			// The dialog leaves the screen before the character is typed into the editor.
			removeFromScreen();
			editor.handleKeyTyped(c, -1);
		} else {
			removeFromScreen();
		}
		notifyRepaint();
		return true;
	}

	/**
	 * A held direction key keeps moving the selection, and a held fire key inserts again.
	 */
	protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
		return handleKeyPressed(keyCode, gameAction);
	}

	protected final boolean handleKeyReleased(int x, int y) {
		// All key releases are consumed, so none reach the items beneath.
		return true;
	}
}
