/*
 * Adapts a MIDP Font to TextRenderer, so the font can measure text and draw it on an
 * OffsetGraphics whose offsets are added to every coordinate.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class NativeTextMetrics
implements TextRenderer
{
  private Font font;
  
  public 
  NativeTextMetrics( Font f)
  { font = f; }
  
  public final int stringWidth(String s)
  { return ( s == null ? 0 : font.stringWidth(s)); }
  
  public final int substringWidth(String s, int offset, int len)
  { return (s == null) ? 0 : font.substringWidth(s, offset, len); }
  
  public final int getHeight()
  { return font.getHeight(); }
  
  public final int charsWidth(char arr[], int len)
  { return (arr == null) ? 0 : font.charsWidth(arr, 0, len); }
  
  public final int charWidth(char c)
  { return font.charWidth(c); }

  public final void drawChar(OffsetGraphics g, char a, int x, int y)
  { g.setFont(font);

    // Anchor 20 is TOP|LEFT, so after the offset shift x and y name the glyph's top-left corner.
    g.canvas.drawChar( a, x + g.offsetX, y + g.offsetY, 20);
  }

  public final void drawString(OffsetGraphics g, String a, int x, int y)
  { if (a == null) { return; } 
    g.setFont(font);
    g.canvas.drawString( a, x + g.offsetX, y + g.offsetY, 20);
  }

  /**
   * Adds character widths until the running total passes width. With widths 5, 5, 5 and width 12,
   * the loop stops at i=2 and returns the first two characters; if every character fits, the same
   * string is returned.
   */
  public final String truncateToWidth(String str, int width)
  { short w = 0;
    int i = 0;
    int j = str.length();
    for (; i < j && (w += font.charWidth(str.charAt(i))) <= width; ++i) ;
    return ( i == j ) ? str : str.substring(0, i);
  }
  
  public final int getBaseline()
  { return font.getBaselinePosition();  
  }
}
