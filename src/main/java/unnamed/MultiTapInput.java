/*
 * Turns key events into characters inserted into a TextEditor. onKeyPress maps the key to a
 * character, applies any armed accent or umlaut dead key, the current case mode or the numeric
 * mapping, and inserts the result. Releasing the cycle key right after pressing it advances the
 * case mode. The special key codes come from application properties read when the class loads, so
 * the class must load after the Midlet has started; a missing property yields -1.
 */
package unnamed;

import com.quasalio.Midlet;

final class MultiTapInput implements KeyInput
{
	private static int keyCycle = Midlet.getConfigurationPropertyInt("key_ctrl");
	private static int keyBackspace = ScreenManager.keyDelete;
	private static final int keyAccent = Midlet.getConfigurationPropertyInt("key_accent");
	private static final int keyUmlaut = Midlet.getConfigurationPropertyInt("key_umlaut");

	private TextEditor editor;
	private boolean accentPending = false;
	private boolean umlautPending = false;
	private boolean autoCapitalize;
	private int pendingChar = -1;
	// input modes: 0 lower, 1 first upper, 2 upper, 3 last upper (4 is numeric)
	private static final byte[] modes = { 0, 1, 2, 3 };
	/**
	 * Records that the cycle key was the last key pressed, so that its release switches the mode;
	 * any other key press clears it.
	 */
	private boolean keyHeld = false;
	private byte mode = modes[0];

	/**
	 * 48 to 57 are the codes of '0' to '9' and 8364 is '€'; each maps to the char at the same
	 * index of digitChars.
	 */
	private static final short[] digitCodes = {	48, 49, 50, 51, 52,
																							53, 54, 55, 56, 57, 8364 };
	private static final char[] digitChars = {	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '\u20ac' };
	private static final String[] modeLabels = {"abc", "Abc", "ABC", "aBC"};

	
	public MultiTapInput(TextEditor editor)
	{
		this.editor = editor;
		autoCapitalize = true;	
	}

	
	public final String[] getModeNames()
	{
		return modeLabels;
	}
	
	
	public final boolean isUpperMode()
	{
		if (mode == 2)
			return true;
		else
			return false;
	}
	
	
	public final void setDigitMode()
	{
		mode = 4;
	}
	
	
	public final void setTextEnabled(boolean autoCapitalize)
	{
		this.autoCapitalize = autoCapitalize;
	}

	
	public final boolean isTextEnabled()
	{
		return autoCapitalize;	
	}
	
	
	/**
	 * Returns the character produced, or -1 when the key only deleted, armed a dead key, pressed
	 * the cycle key or mapped to nothing.
	 */
	public final synchronized int onKeyPress(int key,int type,boolean first)
	{
		// Backspace matches whether its code arrives positive or negated.
		if (key == keyBackspace || key == -keyBackspace)
		{
			editor.deleteBackward();
			return -1;
		}
		if (key == keyAccent)
		{
			accentPending = true;
			return -1;
		}
		if (key == keyUmlaut)
		{
			umlautPending = true;
			return -1;
		}
		
		
		if (key == keyCycle && mode != 4)
		{
			keyHeld = true;
			pendingChar = -1;
		}
		else
		{
			keyHeld = false;
			int index;
			for (index = 0; index < digitCodes.length; index ++)
				if (digitCodes[index] == key) break;
			// Any other key in 0..255 is taken as its own character, and everything else produces
			// nothing.
			if (index == digitCodes.length)
				if (key >= 0 && key <= 255)
					pendingChar = (char)key;
				else
					pendingChar = -1;
			else
				pendingChar = digitChars[index];
		}
		
		if (pendingChar != -1)
		{
			if (mode == 4)
			{
				// Numeric mode maps the letters r t y f g h v b n m by position to 1 through 0, so
				// 'r' gives '1' and 'm' gives '0'. Any other character is dropped.
				final String defaultNumerics = "1234567890", numericsMap = "rtyfghvbnm";
				
				int index = numericsMap.indexOf((char)pendingChar);
				if(index == -1)
					pendingChar = -1;
				else
					pendingChar = defaultNumerics.charAt(index);
			}
			else
			{
				if(accentPending)
				{
					final String defaultVowels = "áéíóúÁÉÍÓÚ´";
					// A pending accent replaces the vowel at the same index, so 'e' gives 'é' and
					// a space gives '´'; other characters pass unchanged. Both dead keys are
					// cleared after any character.
					int idx = "aeiouAEIOU ".indexOf((char)pendingChar);
					if (idx >= 0)
						pendingChar = defaultVowels.charAt(idx);
				}
				else if (umlautPending)
				{
					final String defaultVowels = "äëïöüÄËÏÖÜ¨";
					int idx = "aeiouAEIOU ".indexOf((char)pendingChar);
					if (idx >= 0)
						pendingChar = defaultVowels.charAt(idx);
				}
				accentPending = false;
				umlautPending = false;
			
				// Capitalization requested by the editor wins over the mode. Otherwise modes 1 and
				// 3 last for a single character and then step down, 1 to 0 and 3 to 2. In those
				// modes ',' and '.' arm the accent and umlaut instead of typing, and '@' becomes
				// '/'.
				if (editor.shouldAutoCapitalize() && autoCapitalize)
					pendingChar = Character.toUpperCase((char)pendingChar);
				else if (mode == 1 || mode == 3)
				{
					if(pendingChar == ',')
					{
						accentPending = true;
						pendingChar = -1;
					}
					else if(pendingChar == '.')
					{
						umlautPending = true;
						pendingChar = -1;
					}
					else
					{
						if(pendingChar == '@')
							pendingChar = '/';
						else if(mode == 1)
							pendingChar = Character.toUpperCase((char)pendingChar);
						else
							pendingChar = Character.toLowerCase((char)pendingChar);
					}
					mode--;
					editor.setInputMode(mode);
				}
				else if (mode == 2)
					pendingChar = Character.toUpperCase((char)pendingChar);
			}
			
			// negative key codes are not inserted for event types 1, 2, 5 and 6
			if (pendingChar != -1)
				if (key >= 0 || (type != 1 && type != 6 && type != 2 && type != 5))
					editor.insertChar((char) pendingChar);
		}
		
		// return the resulting character, or -1
		return pendingChar;
	}

	
	/**
	 * Advances the mode 0, 1, 2, 3 and back to 0, but only when the cycle key was pressed last and
	 * no dead key is armed. In numeric mode the press never sets keyHeld, so a release never
	 * leaves mode 4.
	 */
	public final synchronized int onKeyRelease(int key)
	{
		if (key == keyCycle && !accentPending && !umlautPending)
			if (keyHeld)
			{
				keyHeld = false;
				mode = (byte) ((mode + 1) % modes.length);
				editor.setInputMode(mode);
				editor.notifyRepaint();
			}
		return -1;
	}

	
	public final synchronized void commitPending() { }
	
	
	public final int getMode()
	{
		return mode;
	}

	
	public final void setExtendedHistory(boolean active)
	{
	
	}

}
