/*
 * Holds four shared text renderers that are chosen once, when the class is first initialized, by
 * the useNativeFonts configuration flag. They are either device fonts wrapped in NativeTextMetrics
 * or named BitmapFont resources, and callers read them through static getters.
 */
package unnamed;

import com.quasalio.Midlet;

import javax.microedition.lcdui.Font;

public final class FontRegistry
{
  private static TextRenderer regularSmallFont;
  private static TextRenderer boldSmallFont;
  private static TextRenderer boldMediumFont;
  private static TextRenderer boldLargeFont;  
  
  static 
  { 
    // Font.getFont takes face, style and size as MIDP constants: face 0 is system, style 0 is
    // plain and 1 is bold, and size 8 is small, 0 medium and 16 large.
    if (Midlet.getConfigurationPropertyBoolean("useNativeFonts"))
    {
      regularSmallFont = 
          new NativeTextMetrics(Font.getFont(0, 0, 8));
      
      boldSmallFont = 
          new NativeTextMetrics(Font.getFont(0, 1, 8)); 
      
      boldMediumFont = 
          new NativeTextMetrics(Font.getFont(0, 1, 0)); 
      
      boldLargeFont = 
          new NativeTextMetrics(Font.getFont(0, 1, 16)); 

      new NativeTextMetrics(Font.getFont(0, 0, 16));
    }
    else
    { regularSmallFont = 
          new BitmapFont("regular_small");
      
      boldSmallFont = 
          new BitmapFont("bold_small");
      
      boldMediumFont = 
          new BitmapFont("bold_medium");
      
      // The large bold renderer is a device font in both branches, even when bitmap fonts are in
      // use.
      boldLargeFont = 
          new NativeTextMetrics(Font.getFont(0, 1, 16));
      
      new NativeTextMetrics(Font.getFont(0, 0, 16));
    }
  }
  
  private 
  FontRegistry() 
  { 
  }
  
  public static TextRenderer
  getBoldMediumFont()
  { return boldMediumFont; }
  
  public static TextRenderer 
  getRegularSmallFont()
  { return regularSmallFont; }
  
  public static TextRenderer 
  getBoldSmallFont()
  { return boldSmallFont; }
  
  public static TextRenderer 
  getBoldLargeFont()
  { return boldLargeFont; }
}
