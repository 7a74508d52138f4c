/*
 * A TextEditor used as a form input field whose layout depends on the multiLine flag, which
 * initialize sets. loadText rebuilds the document with newlines turned into spaces, then picks the
 * layout object stored in hyphenator. With multiLine set it restores the saved offset and style
 * and uses a SearchCursor; otherwise it saves them, zeroes them and uses a Metrics. With multiLine
 * set, the field also fixes its width through commitCompletion, ignores setSize, centres the text
 * vertically and is not interactive. Newline characters and keys are always dropped, and up and
 * down move focus to the parent's neighbouring items.
 */
package unnamed;

import java.util.Vector;

/**
 * Text field for data input in screens.
 */
public final class EditField extends TextEditor {
	public boolean autoClose = false;
	private short maxWidth;
	private short minWidth;

	private byte savedLength = 0;
	private short savedOffset = 0;

	private boolean multiLine;

	/**
	 * The height argument becomes the width used in landscape and minWidth takes the width the
	 * superclass set, so commitCompletion can pick the one for the current orientation.
	 */
	public EditField(short width, short height) {
		this("", width, (short) Fonts.getDefaultFont().getLineHeight());
		maxWidth = height;
		minWidth = this.width;
		commitCompletion();
	}

	/**
	 * maxWidth and minWidth stay 0 here, so commitCompletion sets width 0 unless a current font
	 * sprite supplies one.
	 */
	public EditField(byte maxChars) {
		this("", (short) 0, (short) Fonts.getDefaultFont().getLineHeight());
		this.fontStyle = maxChars;
		// Kept so that a single-line loadText can restore this background style.
		savedLength = maxChars;
		commitCompletion();
	}

	private EditField(String text, short width, short height) {
		super(text, width, height, true);
	}

	protected final void initialize(String text, boolean extend) {
		// The flag is set before the superclass initializes, so anything that runs during
		// super.initialize sees it.
		multiLine = true;
		super.initialize(text, extend);
	}

	/**
	 * Turns on word wrap, flags the document for reflow
	 * and resets every line of every paragraph.
	 */
	public final void resetSelection() {
		wordWrap = true;
		document.backgroundRetry = true;
		Vector paras = document.getParagraphs();
		int size = paras.size();
		for (int i = 0; i < size; ++i) {
			Paragraph para = (Paragraph) paras.elementAt(i);
			para.center = true;

			int lineCount = para.items.elements.size();
			for (int j = 0; j < lineCount; ++j) {
				Component line = para.items.get(j);
				line.reset();
			}
		}
		// The items were built unmasked; rebuilding the text gives items that take the flag.
		loadText(documentText());
	}

	public final void loadText(String text) {
		this.loadedText = text;
		// The value from getAvailableHeight is used as the text width for both the document and
		// the new layout object.
		short textWidth = getAvailableHeight();
		document = new TextDocument(this, text == null ? "" : text.replace('\n', ' '),
			font, textWidth, height, wordWrap, true, null);

		// The old layout's cursor is moved onto the new document before its state is copied into
		// the replacement.
		if (hyphenator != null) {
			hyphenator.setCursor(new DocumentCursor(document, 0, 0, 0));
		}

		// The two negations leave multiLine unchanged: true gives newMultiLine false, oldMultiLine
		// false, and multiLine true again.
		boolean newMultiLine = !multiLine;

		short oldWidth = textWidth;
		boolean oldMultiLine = newMultiLine;
		multiLine = !oldMultiLine;

		Metrics newLayout;
		if (multiLine) {
			// Single-line mode restores the scroll offset and background style saved earlier.
			verticalOffset = savedOffset;
			fontStyle = savedLength;

			newLayout = new SearchCursor(document, oldWidth);
		} else {
			savedOffset = verticalOffset;
			verticalOffset = 0;

			savedLength = fontStyle;
			fontStyle = 0;

			newLayout = new Metrics(document, oldWidth);
			document.setCursor(new DocumentCursor(document, 0, 0, 0));
		}

		// Word wrap follows multiLine, and background painting is skipped only when the flag is
		// clear.
		document.setWordWrap(multiLine);
		setSkipBackground(!multiLine);
		if (hyphenator != null) {
			// State from the previous hyphenator is carried over to the new one.
			newLayout.copyFrom(hyphenator);
			// copyFrom also takes the old document; the new layout works on the new one.
			newLayout.setEditor(document);
		}
		hyphenator = newLayout;
	}

	public final void setFocused(boolean focus) {
		super.setFocused(focus);

		// Focus handling beyond the superclass applies only with multiLine and autoClose both set.
		if (!multiLine) {
			return;
		}

		if (autoClose) {
			if (focus) {
				if (documentText().length() > 0) {
					// On focus with non-empty text, the selection is anchored at the document
					// start and input mode 0 is chosen; losing focus clears the anchor and
					// switches to mode 5.
					selectionAnchor = new DocumentCursor(document, 0, 0, 0);
					hyphenator.reset();

					if (documentText().length() > 0) {
						setInputMode((byte) 0);
					}
					searchSelected = true;
				}
			} else {
				selectionAnchor = null;
				setInputMode((byte) 5);
			}
		}
	}

	public final short getHeight() {
		if (!multiLine) {
			return super.getHeight();
		}
		// A current font sprite gives the height directly; otherwise the height is line height
		// plus 5, e.g. 12 gives 17.
		Sprite icon = getCurrentFont();
		if (icon == null) {
			return (short) (font.getLineHeight() + 4 + 1);
		} else {
			return (short) icon.getHeight2();
		}
	}

	public final boolean isInteractive() {
		if (!multiLine) {
			return super.isInteractive();
		}
		return false;
	}

	public final void insertChar(char c) {
		if (c != '\n') {
			super.insertChar(c);
		}
	}

	public final void setVerticalOffset(short y) {
		super.setVerticalOffset(y);
		// The offset is recorded so a later loadText with multiLine set can restore it.
		savedOffset = verticalOffset;
	}

	protected final void paintContent(GraphicsContext context, DocumentCursor cursor, DocumentCursor focus) {
		document.paint(context, hyphenator, cursor, focus, multiLine, fillColor, backgroundColor);
	}

	protected final void flushTyping() {
		super.flushTyping();
	}

	protected final void insertKey(int gameAction, int keyChar, boolean shift,
										boolean repeat) {
		if (gameAction != '\n') {
			super.insertKey(gameAction, keyChar, shift, repeat);
		}
	}

	protected final void moveUp() {
		parent.focusPrevItem();
	}

	protected final void moveDown() {
		parent.focusNextItem();
	}

	protected final void setSize(short x, short y) {
		if (!multiLine) {
			super.setSize(x, y);
		} else {
			// With multiLine set, the requested size is ignored and the width is recomputed from
			// the sprite or the orientation.
			commitCompletion();
		}
	}

	private void commitCompletion() {
		Sprite icon = getCurrentFont();
		if (icon != null) {
			setWidth((short) icon.getWidth());
		} else {
			setWidth(Screen.isLandscape() ? maxWidth : minWidth);
			if (hyphenator != null) {
				// Re-setting the same cursor lets the layout object pick up the new width.
				hyphenator.setCursor(hyphenator.getCursor());
			}
		}
	}

	protected final short getLeftPadding() {
		// The stored vertical offset is added to the horizontal padding.
		return (short) (super.getLeftPadding() + verticalOffset);
	}

	protected final short getTopPadding() {
		if (!multiLine) {
			return super.getTopPadding();
		}
		// centre the single line vertically
		return (short) (super.getTopPadding() + ((height - font.getLineHeight()) >> 1) - 1);
	}

	protected final void resetMenu() {
		if (multiLine) {
			return;
		}
		super.resetMenu();
	}
}
