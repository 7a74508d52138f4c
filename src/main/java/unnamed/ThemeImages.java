/*
 * Builds the theme's images from three packed resources, /images, /imagesm and /icons, and stores
 * each one by its position in the file into a named field, an array or an action-name table.
 * getInstance creates the shared instance on first use under a class lock, and reset discards it
 * so the next call reloads everything. When native fonts are configured, many images are rescaled
 * at load time from ScreenUtil's screen size and FontRegistry's font heights. The bar, background,
 * title and soft-key getters make screen-width copies lazily when ScreenUtil.isMatchingScreen is
 * true and cache them in the scaled fields.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ThemeImages
{
  /**
   * Ten entries from /imagesm pair positions 6 to 15; getNumberIcon picks one by a type string and
   * uses slot 0 as the default.
   */
  private Drawable[]       numberIcons;
  public Drawable[]        navIcons;
  public Drawable[]        toggleIcons;
  private Drawable[]       checkIcons;
  private Drawable         backgroundImage;
  /**
   * Screen-width copy of backgroundImage, created on the first getBackgroundImage call on a
   * matching screen and reused afterwards.
   */
  private Drawable         scaledBackgroundImage;
  private Drawable         titleBar;
  private Drawable         scaledTitleBar;
  private Drawable         leftSoftKey;
  private Drawable         rightSoftKey;
  private Drawable         scaledLeftSoftKey;
  private Drawable         scaledRightSoftKey;
  public Drawable               labelImage;
  private Drawable         bottomBar;
  private Drawable         bottomBarTinted;
  /**
   * The scaled bars and their tinted copies are made together on first demand, so a tinted scaled
   * field is non-null whenever its plain scaled field is.
   */
  private Drawable         scaledBottomBar;
  private Drawable         scaledBottomBarTinted;
  private Drawable         topBar;
  private Drawable         topBarTinted;
  private Drawable         scaledTopBar;
  private Drawable         scaledTopBarTinted;
  public Drawable               cursorImage;
  public Drawable               cellIcon;
  public Drawable               smallIcon;
  /**
   * Null when /icons could not be read; otherwise maps action names, plus some alias names, to
   * icon images.
   */
  private Hashtable        icons;
  /**
   * Width and height of the first /icons image, taken as the size for the whole icon set.
   */
  private short            iconWidth;
  private short            iconHeight;
  public Drawable               dialogShadow;
  public Drawable               dialogEdge;
  public Drawable               dialogFrame;
  public Drawable               dialogCorner;
  public Drawable               panelTop;
  public Drawable               panelBottom;
  public Drawable               leftPanel;
  public Drawable               rightPanel;
  public Drawable               panelBase;
  public Drawable               fillImage;
  public Drawable               outlineImage;
  public Drawable               scrollThumb;
  public Drawable               scrollTrack;
  public Drawable               scrollArrow;
  public Drawable               logo;
  public Drawable               splash;
  public Drawable               progressBar;
  public Drawable               checkboxOn;
  public Drawable               checkboxOff;
  public Drawable               radioOn;
  public Drawable               radioOff;
  public Drawable               dropdownArrow;
  public Drawable               sliderThumb;
  public Drawable               fieldBorder;
  public Drawable               fieldFocus;
  public Drawable               buttonNormal;
  public Drawable               buttonPressed;
  public Drawable               buttonDisabled;
  public Drawable               tabFirst;
  public Drawable               tabSecond;
  public Drawable               tabThird;
  public Drawable               tabFourth;
  public Drawable               tabFifth;
  public Drawable               tabSixth;
  public Drawable               tabSeventh;
  public Drawable               tabEighth;
  public Drawable               tabNinth;
  public Drawable[]        animationFrames;
  public Drawable[]        shadowCorners;
  private Drawable         selectionImage;
  private Drawable         highlightImage;
  private Drawable         dividerImage;
  /**
   * Cursor-frame copies at three sizes; a non-null field marks its size set as already scaled, so
   * that scaling does not run again.
   */
  private Drawable         scaledCursorFrameMin;
  private Drawable         scaledCursorFrameAlt;
  private Drawable         scaledCursorFrame;
  private Drawable         cursorFrame;
  private Drawable         focusRing;
  private Drawable         wideBorder;
  private Drawable         wideBorderAlt;
  private Drawable         iconSmall;
  private Drawable         iconSmallAlt;
  private Drawable         fillSmall;
  private Drawable         fillSmallAlt;
  private Drawable         keyHint;
  private Drawable         menuIconAlt;
  private Drawable         menuIconFocus;
  private Drawable         menuIcon;
  private Drawable         menuIconDisabled;
  private Drawable         actionIcon;
  private Drawable         actionIconAlt;
  private Drawable         actionIconFocus;
  private Drawable         actionIconDisabled;
  private Drawable         actionIconPressed;
  /**
   * Shared instance; null until getInstance runs, and null again after reset.
   */
  private static ThemeImages           instance = null;
  /**
   * Read once when the class loads, from the same configuration key FontRegistry uses to choose
   * device fonts.
   */
  private static final boolean useNativeFonts = Midlet.getConfigurationPropertyBoolean("useNativeFonts");
  
  private 
  ThemeImages()
  {
    initImages();
  }
  
  /**
   * Synchronized so concurrent first callers get one instance; the first call does all resource
   * loading and scaling on the caller's thread.
   */
  public static synchronized ThemeImages 
  getInstance()
  {
    if (instance == null) { instance = new ThemeImages(); 
    } 
    return instance;
  }
  
  /**
   * Only clears the reference: code holding the old instance keeps it, and the next getInstance
   * reloads all three resources.
   */
  public static synchronized void 
  reset()
  {
    instance = null;
  }
  
  /**
   * Strings "0" to "7" map to slots 1 to 8, and "10" maps to slot 9. Anything else, including
   * null, "8" and "9", gets slot 0; for example, "3" returns numberIcons[4].
   */
  public final Drawable 
  getNumberIcon(String type)
  {
    return 
      "0".equals(type)         ?  this.numberIcons[1] : 
      "1".equals(type)         ?  this.numberIcons[2] : 
      "2".equals(type)         ?  this.numberIcons[3] : 
      "3".equals(type)         ?  this.numberIcons[4] : 
      "4".equals(type)         ?  this.numberIcons[5] : 
      "5".equals(type)         ?  this.numberIcons[6] : 
      "6".equals(type)         ?  this.numberIcons[7] : 
      "7".equals(type)         ?  this.numberIcons[8] : 
      "10".equals(type)        ?  this.numberIcons[9] : 
       this.numberIcons[0];
  }
  
  public final Drawable getDividerImage()  
  { return this.dividerImage;   }
  
  public final Drawable getSelectionImage()
  { return this.selectionImage; }
  
  public final Drawable getHighlightImage()
  { return this.highlightImage; }
  
  /**
   * The scaled copy keeps the original height and only stretches the width to
   * ScreenUtil.screenWidth; off a matching screen, the loaded image is returned as is.
   */
  public final Drawable 
  getBackgroundImage()
  { if (ScreenUtil.isMatchingScreen())
    { if (this.scaledBackgroundImage == null) this.
      scaledBackgroundImage = ScreenUtil.scaleImage( this.backgroundImage, ScreenUtil.screenWidth, this.
      backgroundImage.getHeight());
      return this.scaledBackgroundImage;
    } 
    return this.backgroundImage;
  }
  
  
  public final Drawable 
  getBottomBarImage( boolean tinted)
  {
    Drawable image;
    if (ScreenUtil.isMatchingScreen())
    {
      if (null == this.scaledBottomBar)
      {
        // Takes 108% of the width left after a 10-pixel margin and the label image, then subtracts
        // 10. A 240 screen with a 50-wide label gives (180*108)/100 = 194, so 184 is passed.
        int barWidth = ( ((ScreenUtil.screenWidth - 10) - this.labelImage.getWidth()) * 108) / 100;
        this.scaledBottomBar = ScreenUtil.scaleImage( this.bottomBar, barWidth - 10, 10, this.bottomBar.getHeight());                                                                               
        this.scaledBottomBarTinted = ScreenUtil.tintImage( this.scaledBottomBar, -2856, 15198183);
      } 
      image = ( tinted ? this.scaledBottomBarTinted : this.scaledBottomBar );
    }
    else
    {
      // Both were set in initImages, and both stay null when the label image or /images entry 6
      // was missing.
      image = ( tinted ? this.bottomBarTinted : this.bottomBar );
    } 
    return image;
  }
  
  
  public final Drawable 
  getTopBarImage(boolean tinted)
  {
    Drawable image;
    if (ScreenUtil.isMatchingScreen())
    {
      if (null == this.scaledTopBar)
      {
        // Takes 70% of the width left after a 10-pixel margin, then subtracts 15. A 240 screen
        // gives 230*70/100 = 161, so 146 is passed.
        int barWidth = ( (ScreenUtil.screenWidth - 10) * 70) / 100;
        this.scaledTopBar = ScreenUtil.scaleImage( this.topBar, barWidth - 15, 15, this.topBar.getHeight());
        this.scaledTopBarTinted = ScreenUtil.tintImage(this.scaledTopBar, -2856, 15198183);
      } 
      image = tinted ? this.scaledTopBarTinted : this.scaledTopBar;
    } 
    else
    {
      image = ( tinted ? this.topBarTinted : this.topBar );
    } 
    return image;
  }
  
  
  /**
   * Null when /images had no entry 3; otherwise the screen-width copy on a matching screen, else
   * the loaded bar.
   */
  public final Drawable 
  getTitleBarImage()
  { if (this.titleBar != null) { return ( ScreenUtil.isMatchingScreen() ? getScaledTitleBar() : this.titleBar); }              
    return null;
  }
  
  /**
   * Presence is keyed on titleBar, not on the soft-key images. Both keys are scaled on the first
   * matching-screen call, keeping their height, with new width equal to key width times scaled
   * title-bar width divided by screen height. A 30-wide key, a 240-wide bar and a 320 screen
   * height give 22.
   */
  public final Drawable 
  getSoftKeyImage(boolean left)
  { if (this.titleBar != null) { if (ScreenUtil.isMatchingScreen())
        {
          if (this.scaledLeftSoftKey == null)
          {
            this.scaledLeftSoftKey =
              ScreenUtil.scaleImage( this.leftSoftKey, (this.leftSoftKey.getWidth() * this.getScaledTitleBar().getWidth()) / ScreenUtil.screenHeight, this.leftSoftKey
              .getHeight());
            this.scaledRightSoftKey = ScreenUtil.scaleImage(this.rightSoftKey, (this.rightSoftKey.getWidth() * this.getScaledTitleBar().getWidth()) / ScreenUtil.screenHeight,
                                             this.rightSoftKey
              .getHeight() );
          } 
          return (Drawable) ( left ? this.scaledLeftSoftKey : this.scaledRightSoftKey );
        } 
        return (Drawable) ( left ? this.leftSoftKey : this.rightSoftKey );
      } 
    return null;
  }
  
  /**
   * Tries Image.createImage twice with a 20 ms pause between attempts; returns null when both fail
   * and never throws.
   */
  public static Image loadImage(String name)
  {
    Image im = null; 
    try 
    { im = Image.createImage(name); 
    }
    catch (Throwable t)
    { 
      try { Thread.sleep(  20L); 
      } catch (Throwable tt)
        { 
        }
      try { im = Image.createImage(name);
      } catch (Throwable t2) 
        { 
        }
    } 
    return im;
  }
  
  public final boolean 
  hasIcons()
  { if (this.icons != null) { return true; }
    return false;
  }

  
  public final short 
  getIconWidth()
  { return this.iconWidth; }
  
  public final short 
  getIconHeight()
  { return this.iconHeight; }

  
  /**
   * Returns null when no icon table was loaded or the name has no entry.
   */
  public final Drawable
  getIcon(String name)
  { return ( this.icons != null ? (Drawable) this.icons.get( name ) : null ); }

  
  /**
   * Does its scaling once per instance, guarded by scaledCursorFrameAlt. d is a twelfth of the
   * shorter screen side, and h is the larger of d-1 and the bold large font height plus 2, so a
   * 240x320 screen with font height 20 gives d=20 and h=22.
   */
  private void 
  scaleCursorFrames()
  { if (scaledCursorFrameAlt != null)
    {
      return;
    } 
    int d = Math.min(ScreenUtil.screenHeight, ScreenUtil.screenWidth) / 12;
    int h = Math.max(d - 1, FontRegistry.getBoldLargeFont().getHeight() + 2);
    scaledCursorFrameAlt = 
      ScreenUtil.scaleImage(cursorFrame, d, h);
    ScreenUtil.scaleImage(  focusRing, d, h);
    ScreenUtil.scaleImage( focusRing, (d * 3) / 2, (h * 3) / 2 );
    // Wide borders get four times d plus 3, so d=20 gives 83.
    ScreenUtil.scaleImage( wideBorder, (d << 2) + 3, h );
    ScreenUtil.scaleImage( wideBorderAlt, (d << 2) + 3, h );
    ScreenUtil.scaleImage( iconSmall, d, h);
    ScreenUtil.scaleImage( iconSmallAlt, d, h);
    ScreenUtil.scaleImage( fillSmall, d, h);
    ScreenUtil.scaleImage( fillSmallAlt, d, h);
    ScreenUtil.scaleImage( keyHint, d, h);
    ScreenUtil.scaleImage( menuIcon, d, h);
    ScreenUtil.scaleImage( menuIconAlt, d, h);
    ScreenUtil.scaleImage( menuIconFocus, d, h);
    ScreenUtil.scaleImage( menuIconDisabled, d, h);
    ScreenUtil.scaleImage( actionIcon, d, h);
    ScreenUtil.scaleImage( actionIconAlt, d, h);
    ScreenUtil.scaleImage( actionIconFocus, d, h );
  }
  
  /**
   * With native fonts, the height is 1.7 times the bold medium font height and the width is 54/64
   * of that height, so font height 20 gives 34 high by 28 wide. Otherwise the image is returned
   * unchanged.
   */
  private static Drawable
  scaleForNativeFonts(Drawable d)
  { if (useNativeFonts) {
      final int h = (FontRegistry.getBoldMediumFont().getHeight() * 17) / 10;
      return ScreenUtil.scaleImage( d, (h * 54) / 64, h);
    } 
    return d;
  }
  
  /**
   * Every field is filled from a fixed position in a resource file, so the order of images in
   * /images, /imagesm and /icons is a contract with this code. Shifting one entry moves every
   * later image into the wrong field.
   */
  private void 
  initImages()
  {
    LruCache.getInstance().setMaxSize( 100000);
    Drawable img[] = readImages( "/images");
    this.logo = img[0];
    this.splash = img[1];
    this.titleBar = img[3];
    if ( useNativeFonts )
    {
      int fh = FontRegistry.getBoldMediumFont().getHeight();
      // With native fonts, the title bar is resized to screen width. Its height is fh +
      // screenHeight/(fh*3) when fh + screenHeight reaches 416, else 2; for example, fh 20 and
      // height 480 give 20 + 8 = 28.
      int th = ( fh + ScreenUtil.screenHeight >= 416 ? fh + ScreenUtil.screenHeight / (fh * 3) : 2 );
      this.titleBar = ScreenUtil.scaleImage( this.titleBar, ScreenUtil.screenWidth, th );
    }
    this.panelBase = img[4];
    // Panel and dialog images at positions 8 to 15 are taken only when the panel base at 4 exists;
    // otherwise they stay null.
    if ( this.panelBase != null)
    {
      this.leftPanel = img[8];
      this.panelTop = img[9];
      this.rightPanel = img[10];
      this.panelBottom = img[11];
      this.dialogFrame = img[12];
      this.dialogCorner = img[13];
      this.dialogEdge = img[14];
      this.dialogShadow = img[15];
    } 
    this.labelImage = img[5];
    if ( useNativeFonts )
    {
      // The label width is 1.4 times the widest of the strings Localizer.findKey returns for the
      // four keys, measured in bold medium font, so a widest of 60 gives 84. The height is the
      // font height plus 12.
      int w = 0;
      TextRenderer font = FontRegistry.getBoldMediumFont();
      String keys[] = { "TO_LABEL", "CC_LABEL", "FROM_LABEL", "SUBJECT_LABEL" };
      for (int n = 0; n < keys.length; ++n)
      {
        w = Math.max( font.stringWidth( Localizer.findKey( keys[n] ) ), w );
      }
      this.labelImage = 
        ScreenUtil.scaleImage(  this.labelImage, (w * 14) / 10,
                FontRegistry.getBoldMediumFont().getHeight() + 12 );
    }
    // The bottom bar needs both the label and entry 6. With native fonts it uses the same width
    // formula as getBottomBarImage, so it depends on the label width set just above.
    if ((this.labelImage != null) && (img[6] != null))
    {
      short lw = (short) this.labelImage.getWidth();
      this.bottomBar = 
          useNativeFonts ?
         ScreenUtil.scaleImage( img[6], (((ScreenUtil.screenWidth - 10) - lw) * 108) / 100 - 10, 10, 
          FontRegistry.getBoldMediumFont().getHeight() + 13 )
          : img[6];
      this.bottomBarTinted = ScreenUtil.tintImage( this.bottomBar, -2856, 15198183);
    }
    
    this.backgroundImage = img[7];
    this.fillImage = img[16];
    this.outlineImage = img[17];
    this.toggleIcons = new Drawable[2];
    this.toggleIcons[0] = img[18];
    this.toggleIcons[1] = img[19];
    this.fieldBorder = img[20];
    this.fieldFocus = img[21];
    this.buttonNormal = img[22];
    this.buttonPressed = img[23];
    this.buttonDisabled = img[24];
    // Entry 25 must be present, because its image is cut into four frames here.
    this.animationFrames = splitFrames( img[25].getImage() );
    this.leftSoftKey = img[26];
    this.rightSoftKey = img[27];
    this.checkIcons = new Drawable[2];
    this.checkIcons[0] = img[28];
    this.checkIcons[1] = img[29];
    this.topBar = img[30];
    this.topBarTinted = ScreenUtil.tintImage(this.topBar, -2856, 15198183);
    this.selectionImage = img[31];
    this.highlightImage = img[32];
    this.dividerImage = img[33];
    this.checkboxOn = img[34];
    this.checkboxOff = img[35];
    this.radioOn = img[36];
    this.radioOff = img[37];
    this.dropdownArrow = img[38];
    // Tab images at 39 to 47 are optional; a file with exactly 39 entries leaves them null.
    if (img.length > 39)
    {
      this.tabFirst = img[39];
      this.tabSecond = img[40];
      this.tabThird = img[41];
      this.tabFourth = img[42];
      this.tabFifth = img[43];
      this.tabSixth = img[44];
      this.tabSeventh = img[45];
      this.tabEighth = img[46];
      this.tabNinth = img[47]; // tab last (9)
    } 

    // Indexes below are pair positions in /imagesm, not raw entry counts.
    Drawable pairs[] = readImagePairs("/imagesm");
    this.progressBar = pairs[0];
    this.scrollThumb = pairs[1];
    this.scrollTrack = pairs[2];
    this.scrollArrow = pairs[3];
    this.cursorImage = pairs[4];
    this.cellIcon = pairs[5];
    this.numberIcons = new Drawable[10];
    this.numberIcons[0] = pairs[6];
    this.numberIcons[1] = pairs[7];
    this.numberIcons[2] = pairs[8];
    this.numberIcons[3] = pairs[9];
    this.numberIcons[4] = pairs[10];
    this.numberIcons[5] = pairs[11];
    this.numberIcons[6] = pairs[12];
    this.numberIcons[7] = pairs[13];
    this.numberIcons[8] = pairs[14];
    this.numberIcons[9] = pairs[15];
    this.navIcons = new Drawable[4];
    // Nav icons are scaled before smallIcon, whose side is three quarters of nav icon 3's height,
    // so a height of 34 gives 25.
    this.navIcons[0] = scaleForNativeFonts( pairs[16] );
    this.navIcons[1] = scaleForNativeFonts( pairs[17] );
    this.navIcons[2] = scaleForNativeFonts( pairs[18] );
    this.navIcons[3] = scaleForNativeFonts( pairs[19] );
    short side = (short) ((this.navIcons[3].getHeight() * 3) / 4);
    this.smallIcon = 
       useNativeFonts ?
        ScreenUtil.scaleImage( img[2], side, side) : img[2];
    // Corners exist only when pair 20 exists; pairs 22 and 23 fill slots 3 and 2, in that swapped
    // order.
    if ( pairs[20] != null)
    {
      this.shadowCorners = new Drawable[4];
      this.shadowCorners[0] = pairs[20];
      this.shadowCorners[1] = pairs[21];
      this.shadowCorners[3] = pairs[22];
      this.shadowCorners[2] = pairs[23];
      this.sliderThumb = pairs[24];
    } 
    // Pairs 25 to 42 exist only in larger /imagesm files. Each is then scaled at three size sets:
    // this block, the minimum set below, and scaleCursorFrames.
    if ( pairs.length > 25) 
    {
      this.cursorFrame = pairs[25];
      this.focusRing = pairs[26];
      this.wideBorder = pairs[27];
      this.wideBorderAlt = pairs[28];
      this.iconSmall = pairs[29];
      this.iconSmallAlt = pairs[30];
      this.fillSmall = pairs[31];
      this.fillSmallAlt = pairs[32];
      this.keyHint = pairs[33];
      this.menuIcon = pairs[34];
      this.menuIconAlt = pairs[35];
      this.menuIconFocus = pairs[36];
      this.menuIconDisabled = pairs[37];
      this.actionIcon = pairs[38];
      this.actionIconAlt = pairs[39];
      this.actionIconFocus = pairs[40];
      this.actionIconDisabled = pairs[41];
      this.actionIconPressed = pairs[42];
      if (scaledCursorFrame == null)
      {
        // Box width is a tenth of the longer screen side and box height a sixth of the shorter, so
        // 240x320 gives 32 by 40.
        int boxW = Math.max(ScreenUtil.screenHeight, ScreenUtil.screenWidth) / 10;
        int boxH = ( Math.min(ScreenUtil.screenHeight,ScreenUtil.screenWidth) ) / 6;
        scaledCursorFrame = ScreenUtil.scaleImage( cursorFrame, boxW, boxH );
        ScreenUtil.scaleImage( focusRing, boxW, boxH );
        ScreenUtil.scaleImage( focusRing, (boxW * 3) / 2, (boxH * 3) / 2 );
        ScreenUtil.scaleImage(  wideBorder, boxW * 3, boxH );
        ScreenUtil.scaleImage(  wideBorderAlt,  boxW * 3, boxH );
        ScreenUtil.scaleImage(  iconSmall, boxW, boxH);
        ScreenUtil.scaleImage( iconSmallAlt,  boxW, boxH );
        ScreenUtil.scaleImage(  fillSmall, boxW, boxH );
        ScreenUtil.scaleImage(  fillSmallAlt, boxW, boxH   );
        ScreenUtil.scaleImage(  keyHint, boxW, boxH     );
        ScreenUtil.scaleImage(  menuIcon, boxW, boxH          );
        ScreenUtil.scaleImage(  menuIconAlt,  boxW, boxH     );
        ScreenUtil.scaleImage( menuIconFocus, boxW, boxH     );
        ScreenUtil.scaleImage(  menuIconDisabled,  boxW, boxH );
        ScreenUtil.scaleImage(  actionIcon, boxW, boxH     );
        ScreenUtil.scaleImage( actionIconAlt, boxW, boxH     );
        ScreenUtil.scaleImage( actionIconFocus, boxW, boxH   );
        ScreenUtil.scaleImage( actionIconDisabled, boxW, boxH );
        ScreenUtil.scaleImage( actionIconPressed, boxW, boxH );
      } 
      if (scaledCursorFrameMin == null)
      {
        // d is a tenth of the shorter side, and the height is at least the bold large font height
        // plus 2. A 240x320 screen with font height 20 gives d=24 and h=max(23, 22)=23.
        int d = Math.min(ScreenUtil.screenHeight, ScreenUtil.screenWidth) / 10;
        int h = Math.max(d - 1, FontRegistry.getBoldLargeFont().getHeight() + 2);
        scaledCursorFrameMin = ScreenUtil.scaleImage(  cursorFrame, d, h);
        ScreenUtil.scaleImage( focusRing, d, h );
        ScreenUtil.scaleImage(  focusRing, (d * 3) / 2, (h * 3) / 2 );
        ScreenUtil.scaleImage( wideBorder, d * 3, h );
        ScreenUtil.scaleImage(  wideBorderAlt,  d * 3, h );
        ScreenUtil.scaleImage(  iconSmall, d, h );
        ScreenUtil.scaleImage(  iconSmallAlt, d, h );
        ScreenUtil.scaleImage(  fillSmall, d, h );
        ScreenUtil.scaleImage( fillSmallAlt, d, h );
        ScreenUtil.scaleImage( keyHint, d, h );
        ScreenUtil.scaleImage( menuIcon, d, h );
        ScreenUtil.scaleImage( menuIconAlt, d, h );
        ScreenUtil.scaleImage( menuIconFocus, d, h );
        ScreenUtil.scaleImage( menuIconDisabled, d, h );
        ScreenUtil.scaleImage( actionIcon, d, h );
        ScreenUtil.scaleImage( actionIconAlt, d, h );
        ScreenUtil.scaleImage( actionIconFocus, d, h );
      } 
      scaleCursorFrames();
    } 
    // Null when /icons cannot be opened or its count cannot be read; icons then stays null and
    // hasIcons returns false.
    Drawable iconImages[] = readImagePairs("/icons");
    if (iconImages != null)
    {
      this.icons = new Hashtable();
      this.iconWidth = (short) iconImages[0].getWidth();
      this.iconHeight = (short) iconImages[0].getHeight();
      // Names are given to entries in token order until either list runs out, and null entries are
      // skipped. HELP appears at positions 27 and 33, so a non-null entry 33 replaces 27 under
      // that key.
      Tokenizer t = 
        new Tokenizer( "SEARCH|REFRESH|FIRST_PAGE|LAST_PAGE|MARK_ALL|UNMARK_ALL|DELETE_MARKED_EMAIL|ACCOUNT_INFO|CONFIGURATION|MONITORIZE|EXIT|NEW_MAIL|READ|REPLY|REPLY_ALL|FORWARD|DELETE_EMAIL|MARK_UNMARK|SEND|PHOTO|COPY|CUT|PASTE|UNDO|BEGIN_SELECTION|CANCEL|ABOUT|HELP|NEXT_PAGE|PREVIOUS_PAGE|SAVE|SAVE_AS_DRAFT|MOVE_TO_DRAFTS|HELP", '|');
      for (int n = 0; (n < iconImages.length) && ( t.hasNext() ); ++n) 
      {
        String key = t.nextToken();
        if (iconImages[n] != null) { this.icons.put( key, iconImages[n] ); }
      } 
      // Aliases reuse entries by position: PAGE_DOWN and PAGE_UP take the NEXT_PAGE and
      // PREVIOUS_PAGE images at 28 and 29, and BACK takes the CANCEL image at 25.
      this.icons.put( "SEARCH_TEXT", iconImages[0] );
      this.icons.put( "PAGE_DOWN",  iconImages[28] );
      this.icons.put( "PAGE_UP", iconImages[29]  );
      this.icons.put( "BACK", iconImages[25] );
      this.icons.put( "CAPTURE", this.icons.get( "PHOTO" ) );
      this.icons.put( "DELETE", this.icons.get( "DELETE_EMAIL" ) );
      this.icons.put( "BACK_TO_INBOX", this.icons.get( "CANCEL" ) );
      this.icons.put( "FORCE_OUTBOX", this.icons.get( "SEND" ) );
      this.icons.put( "INSERT_SYMBOL", this.icons.get( "COPY" ) );
      this.icons.put( "ALREADY_REGISTERED", this.icons.get( "CANCEL" ) );
    } 
  }
  
  /**
   * Cuts the image into four frames, each a quarter of its width and its full height; an image 100
   * wide gives four 25-wide frames at x 0, 25, 50 and 75. On any failure, the array is returned
   * with the remaining slots null.
   */
  private static Drawable[] 
  splitFrames( Image img)
  {
    Drawable dd[] = null;
    try
    {
      dd = new Drawable[4];
      int ww = img.getWidth() / 4;
      int x = 0;
      int y = 0;
      int dx = ww;
      int dy = img.getHeight();
      for (byte n = 0; n < 4; ++n)
      {
        if (x + dx > img.getWidth()) { x = 0; y += dy; } 
        dd[n] = new ImageDrawable(Image.createImage(img, x, y, dx, dy, 0) );
        x += dx;
      } 
    }
    catch (Throwable t)
    { 
    }
    return dd;
  }
  
  /**
   * Reads an int count, then for each entry a UTF name, an int length and that many bytes; a
   * length of zero or less leaves the slot null. On a read error, the partly filled array is
   * returned, or null if the count itself could not be read.
   */
  private static Drawable[] 
  readImages(String name)
  {
    Drawable images[] = null;
    DataInputStream dis = null;
    try
    {
      int count = ( dis = new DataInputStream(name.getClass().getResourceAsStream(name))).readInt();
      byte data[];
      images = new Drawable[count];
      for (int i = 0; i < count; ++i)
      {
        String imageName = dis.readUTF();
        int length;
        if ( (length = dis.readInt() ) > 0)
        {
          data = new byte[length];
          dis.readFully(data);
          images[i] = new ImageResource(imageName, data);
        }
      } 
    }
    catch (Exception ex) { ex.printStackTrace(); }
    finally { try { if (dis != null) dis.close(); } catch (Exception e) { } }
    return images;
  }
  
  // Each entry holds two images; only the first one's name is kept.
  private static Drawable[] 
  readImagePairs(String name)
  {
    Drawable images[] = null;
    DataInputStream dis = null;
    try
    {
      // The stored count is halved because each pair counts twice. Each pair holds a name, the
      // data length and bytes, a second name that is discarded, then the mask length and bytes.
      // mask is reset to null for every pair, a pair without data leaves its slot null, and errors
      // are swallowed with the partial array returned.
      int count = ( dis = new DataInputStream( name.getClass().getResourceAsStream(name) ) ).readInt() >> 1;
      byte data[] = null;
      byte mask[] = null;
      images = new Drawable[count];
      for (int i = 0; i < count; ++i)
      {
        String imageName = dis.readUTF();
        int dataLength;
        if ( (dataLength = dis.readInt() ) > 0) { data = new byte[dataLength]; dis.readFully(data); }
        dis.readUTF();
        int maskLength;
        mask = null;
        if ( (maskLength = dis.readInt() ) > 0) { mask = new byte[maskLength]; dis.readFully(mask); }
        if (dataLength > 0) images[i] = new ImageResource(imageName, data, mask);
      } 
    }
    catch (Exception ex) { }
    finally { try { if (dis != null) dis.close(); } catch (Exception e) { } }
    return images;
  }
  
  /**
   * Scales the title bar once to full screen width at its own height and caches it; both the title
   * image and the soft-key sizing use it.
   */
  private
  Drawable getScaledTitleBar()
  {
    if (scaledTitleBar == null)
    {
      scaledTitleBar =
           ScreenUtil.scaleImage( this.titleBar, ScreenUtil.screenWidth, titleBar.getHeight());
    } 
    return this.scaledTitleBar;
  }
}
