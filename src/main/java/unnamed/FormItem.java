/*
 * Base for every element of a form: it holds position and size as shorts, visibility, focus and
 * enabled flags, a font and the owning ScreenManager. Subclasses draw by overriding render or
 * paint and handle input by overriding the key and pointer hooks, whose base versions do nothing
 * or return false. A static block reads alternative codes for the digit keys from the MIDlet
 * configuration, and the isAltKeyN methods accept either the digit's own character or that
 * configured code.
 */
package unnamed;

import com.quasalio.Midlet;

/**
 * Base class for form elements.
 */
public abstract class FormItem {
	 protected short x;
	 protected short y;
	 protected short width;
	 protected short height;
	 protected boolean visible;
	 protected ScreenManager parent;
	 protected TextFont font;
	 protected boolean focused = false;
	 private boolean enabled;
	 /**
	  * Alternative key codes for the digits, cast to char; they have no setter and keep the values
	  * read at class load.
	  */
	 private static char altKey1;
	 private static char altKey2;
	 private static char altKey3;
	 private static char altKey4;
	 private static char altKey5;
	 private static char altKey6;
	 private static char altKey8;
	 private static char altKey9;

	 static {
		 // the values for keys 0 and 7 are read but not kept
		 Midlet.getConfigurationPropertyInt("alt_key_num0");
		 altKey1 = (char)Midlet.getConfigurationPropertyInt("alt_key_num1");
		 altKey2 = (char)Midlet.getConfigurationPropertyInt("alt_key_num2");
		 altKey3 = (char)Midlet.getConfigurationPropertyInt("alt_key_num3");
		 altKey4 = (char)Midlet.getConfigurationPropertyInt("alt_key_num4");
		 altKey5 = (char)Midlet.getConfigurationPropertyInt("alt_key_num5");
		 altKey6 = (char)Midlet.getConfigurationPropertyInt("alt_key_num6");
		 Midlet.getConfigurationPropertyInt("alt_key_num7");
		 altKey8 = (char)Midlet.getConfigurationPropertyInt("alt_key_num8");
		 altKey9 = (char)Midlet.getConfigurationPropertyInt("alt_key_num9");
	 }

	 public FormItem(boolean enabled) {
		 this((short)0, (short)0, (short)0, (short)0, enabled);
	 }

	 public FormItem(short width, short height, boolean enabled) {
		 this((short)0, (short)0, width, height, enabled);
	 }

	 /**
	  * Items start invisible and without a parent, whatever size they are given.
	  */
	 public FormItem(short x, short y, short width, short height, boolean enabled) {
		 this.visible = false;
		 this.x = x;
		 this.y = y;
		 this.width = width;
		 this.height = height;
		 this.enabled = enabled;
	 }

	 public final boolean isFocused() {
		 return this.focused;
	 }

	 /**
	  * Focus and visibility move together here; unlike setVisible, this never asks the parent to
	  * move focus.
	  */
	 public void setFocused(boolean focused) {
		 this.focused = focused;
		 this.visible = focused;
	 }

	 /**
	  * Does nothing until setParent has attached the item to a screen.
	  */
	 public final void notifyRepaint() {
		 if (this.parent != null) {
		   this.parent.requestRedraw();
		 }
	 }

	 public void setFont(TextFont font) {
		 this.font = font;
	 }

	 public short getHeight() {
		 return this.height;
	 }

	 /**
	  * Goes through getHeight, so a subclass override of getHeight also changes this int value.
	  */
	 public int getHeightValue() {
		 return this.getHeight();
	 }

	 public void setHeight(short newHeight) {
		 this.height = newHeight;
	 }

	 public void setWidth(short newWidth) {
		 this.width = newWidth;
	 }

	 public void setEnabled(boolean enabled) {
		 this.enabled = enabled;
	 }

	 public boolean isEnabled() {
		 return this.enabled;
	 }

	 public short getWidth() {
		 return this.width;
	 }
	
	 public short getHeightShort() {
		 return this.height;
	 }

	 /**
	  * Both font steps do nothing while no font has been set.
	  */
	 public void nextFont() {
		 if(this.font != null) {
		   this.font = this.font.getNextSize();
		 }
	 }

	 public void previousFont() {
		 if(this.font != null) {
		   this.font = this.font.getPlainVariant();
		 }
	 }

	 protected boolean isInteractive() {
		 return false;
	 }

	 /**
	  * Items draw themselves by overriding either render or paint; render calls paint unless it is
	  * overridden.
	  */
	 protected void render(GraphicsContext context) {
		 this.paint(context);
	 }

	 protected void paint(GraphicsContext context) {
	 }

	 protected void setParent(ScreenManager newParent) {
		 this.parent = newParent;
	 }

	 /**
	  * Showing an item while it has a parent also makes it the parent's focused item; hiding it
	  * only clears the flag, and setVisibleOnly never touches focus.
	  */
	 protected void setVisible(boolean visible) {
		 if (visible && this.parent != null) {
		   this.parent.setFocusedItem(this);
		 }

		 this.visible = visible;
	 }

	 protected void setVisibleOnly(boolean visible) {
		 this.visible = visible;
	 }

	 /**
	  * Ignores its arguments in the base class; width and height change only through setWidth and
	  * setHeight.
	  */
	 protected void setSize(short width, short height) {
	 }

	 protected void setX(short newX) {
		 this.x = newX;
	 }

	 protected void setY(short newY) {
		 this.y = newY;
	 }

	 protected boolean handleKeyPressed(int keyCode, int gameAction) {
		 return false;
	 }

	 protected boolean handleKeyRepeated(int keyCode, int gameAction) {
		 return false;
	 }

	 protected boolean handleKeyReleased(int keyCode, int gameAction) {
		 return false;
	 }

	 protected void handlePointerDrag(short pointerX, short pointerY) {
	 }

	 /**
	  * With expectedAlt -1 only the plain code matches. For example, isAltKey1 accepts 49 ('1') or
	  * the configured altKey1 code.
	  */
	 private static boolean isKey(int keyCode, int expectedNormal, int expectedAlt) {
		 if (expectedAlt == -1) {
		   return keyCode == expectedNormal;
		 } else {
		   return keyCode == expectedNormal || keyCode == expectedAlt;
		 }
	 }
	 
	 public static boolean isAltKey1(int keyCode) {
	     return isKey(keyCode, '1', altKey1);
	 }
	 
	 public static boolean isAltKey2(int keyCode) {
	     return isKey(keyCode, '2', altKey2);
	 }
	 public static boolean isAltKey3(int keyCode) {
	     return isKey(keyCode, '3', altKey3);
	 }
	 public static boolean isAltKey4(int keyCode) {
	     return isKey(keyCode, '4', altKey4);
	 }
	 public static boolean isAltKey5(int keyCode) {
	     return isKey(keyCode, '5', altKey5);
	 }
	 public static boolean isAltKey6(int keyCode) {
	     return isKey(keyCode, '6', altKey6);
	 }
	 public static boolean isAltKey8(int keyCode) {
	     return isKey(keyCode, '8', altKey8);
	 }
	 public static boolean isAltKey9(int keyCode) {
	     return isKey(keyCode, '9', altKey9);
	 }

}
