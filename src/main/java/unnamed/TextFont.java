package unnamed;

/**
 * Text drawing goes through GraphicsContext so its offsets apply. truncate shortens text to fit
 * maxWidth.
 */
public interface TextFont {
   int stringWidth(String text);

   int substringWidth(String text, int length);

   int charsWidth(char[] chars, int length);

   int charWidth(char ch);

   int getLineHeight();

   int getBaseline();

   void drawString(GraphicsContext graphics, String text, int x, int y, int anchor);

   void drawChar(GraphicsContext graphics, char ch, int x, int y);

   String truncate(String text, int maxWidth);

   String wrap(String text, int maxWidth);

   TextFont getNextSize();

   TextFont getPlainVariant();

   String getName();

   boolean isUnderlined();

   boolean isEmpty();
}
