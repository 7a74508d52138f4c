package unnamed;

/**
 * Text drawing goes through OffsetGraphics so its offsets apply. truncate shortens text to fit
 * maxWidth.
 */
public interface TextRenderer {
   int stringWidth(String text);

   int rangeWidth(String text, int offset, int length);

   int charWidth(char ch);

   int charsWidth(char[] chars, int length);

   int getBaseline();

   int getLineHeight();

   void drawString(OffsetGraphics graphics, String text, int x, int y);

   void drawChar(OffsetGraphics graphics, char ch, int x, int y);

   String truncate(String text, int maxWidth);
}
