/*
 * Loads every bitmap the interface draws, once per singleton instance, from three bundled resource
 * packs, and hands them out through public fields and getters. The private constructor runs
 * loadImages. It reads "/images" as plain images and "/imagesm" and "/icons" as image-and-mask
 * pairs, then assigns each entry to a field by its fixed position. When the useNativeFonts
 * property is set, it also rescales several images to the current font size. Landscape and scaled
 * copies are built lazily on first request and stay as built until reset() drops the instance.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class IconCache {
    private Sprite digitIcons[];
    public Sprite statusIcons[];
    public Sprite arrowIcons[];
    private Sprite folderIcons[];
    private Sprite mailIcon;
    private Sprite mailIconScaled;
    public Sprite logoIcon;
    private Sprite logoIconScaled;
    private Sprite listIconOn;
    private Sprite listIconOff;
    private Sprite listIconOnScaled;
    private Sprite listIconOffScaled;
    public Sprite labelImage;
    private Sprite toolbarBar;
    private Sprite toolbarBarAlt;
    private Sprite toolbarBarScaled;
    private Sprite toolbarBarScaledAlt;
    private Sprite tabIcon;
    private Sprite tabIconAlt;
    private Sprite tabIconScaled;
    private Sprite tabIconScaledAlt;
    public Sprite closeIcon;
    public Sprite toggleIcons;
    public Sprite titleIcon;
    private Hashtable iconTable;
    private short iconWidth;
    private short iconHeight;
    public Sprite profileIcon;
    public Sprite contactIcon;
    public Sprite sizeIcon;
    public Sprite flagIcon;
    public Sprite pageIconAlt;
    public Sprite lockIcon;
    public Sprite pageIcon;
    public Sprite noteIcon;
    public Sprite headIcon;
    public Sprite inboxIcon;
    public Sprite outboxIcon;
    public Sprite sendIcon;
    public Sprite markIcon;
    public Sprite unmarkIcon;
    public Sprite searchIcon;
    public Sprite refreshIcon;
    public Sprite firstIcon;
    public Sprite backIcons[];
    private Sprite upIcon;
    private Sprite downIcon;
    private Sprite leftIcon;
    public Sprite deleteIcon;
    public Sprite replyIcon;
    public Sprite forwardIcon;
    public Sprite attachIcon;
    public Sprite photoIcon;
    public Sprite navIcon;
    public Sprite navIcons[];
    public Sprite cursorIcon;
    public Sprite scrollIcon;
    public Sprite scrollThumb;
    public Sprite scrollTrack;
    public Sprite scrollEnd;
    public Sprite toolbarButton;
    private Sprite toolbarButtonPressed;
    private Sprite toolbarButtonPressedLarge;
    private Sprite wideToolbarButton;
    private Sprite wideToolbarButtonPressed;
    private Sprite altToolbarButton;
    private Sprite altToolbarButtonPressed;
    private Sprite altToolbarButtonPressedLarge;
    private Sprite altWideToolbarButton;
    private Sprite altWideToolbarButtonPressed;
    private Sprite tallButton;
    private Sprite tallButtonPressed;
    private Sprite tallButtonPressedLarge;
    private Sprite tallWideButton;
    private Sprite tallWideButtonPressed;
    private Sprite buttonSourceA;
    private Sprite buttonSourceB;
    private Sprite buttonSourceC;
    private Sprite buttonSourceD;
    private Sprite iconSlotA;
    private Sprite iconSlotB;
    private Sprite iconSlotC;
    private Sprite iconSlotD;
    private Sprite iconSlotE;
    private Sprite iconSlotF;
    private Sprite iconSlotG;
    private Sprite iconSlotH;
    private Sprite iconSlotI;
    private Sprite iconSlotJ;
    private Sprite iconSlotK;
    private Sprite iconSlotL;
    private Sprite iconSlotM;
    private Sprite iconSlotN;
    public Sprite helpIcon;
    public Sprite aboutIcon;
    public Sprite exitIcon;
    public Sprite saveIcon;
    public Sprite printIcon;
    public Sprite zoomInIcon;
    public Sprite zoomOutIcon;
    public Sprite voiceIcon;
    public Sprite listenIcon;
    /**
     * Shared instance, created by getInstance and discarded by reset.
     */
    private static IconCache instance = null;
    /**
     * When true, loadImages and scaleIcon resize sprites from the native font's line height.
     */
    private static final boolean useNativeFonts;

    private IconCache() {
        loadImages();
    }

    /**
     * Synchronized on the class, so concurrent first calls load the resource packs only once.
     */
    public static synchronized IconCache getInstance() {
        if (instance == null)
            instance = new IconCache();
        return instance;
    }

    /**
     * Discards every loaded and cached sprite; the next getInstance reads all resource packs
     * again.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public final synchronized Sprite[] getIconArray() {
        return null;
    }

    /**
     * Maps a code string to a digitIcons slot. Example: "3" gives slot 4, "10" gives slot 9, and
     * "11" and "12" both give slot 10. Any other value, null included, falls to slot 0, because
     * equals is called on the literal.
     */
    public final synchronized Sprite getDigitIcon(String type) {
        byte i;
        if ("0".equals(type))
            i = 1;
        else
        if ("1".equals(type))
            i = 2;
        else
        if ("2".equals(type))
            i = 3;
        else
        if ("3".equals(type))
            i = 4;
        else
        if ("4".equals(type))
            i = 5;
        else
        if ("5".equals(type))
            i = 6;
        else
        if ("6".equals(type))
            i = 7;
        else
        if ("7".equals(type))
            i = 8;
        else
        if ("10".equals(type))
            i = 9;
        else
        if ("11".equals(type) || "12".equals(type))
            i = 10;
        else
            i = 0;
        return digitIcons[i];
    }

    public final Sprite getLeftIcon() {
        return leftIcon;
    }

    public final Sprite getUpIcon() {
        return upIcon;
    }

    public final Sprite getDownIcon() {
        return downIcon;
    }

    public final synchronized Sprite getMailIcon() {
        // In landscape the icon is stretched to the full screen width at its own height. That copy
        // is built on the first landscape call and reused after that.
        if (Screen.isLandscape()) {
            if (mailIconScaled == null)
                mailIconScaled = Screen.scaleSprite(mailIcon, Screen.width, mailIcon.getHeight2());
            return mailIconScaled;
        } else {
            return mailIcon;
        }
    }

    /**
     * flag selects the recolored variant. Example in landscape: screen width 320 and label width
     * 60 give i = (320 - 10 - 60) * 108 / 100 = 270, so expand receives 260 and 10. Both landscape
     * variants are built together and then cached.
     */
    public final synchronized Sprite getToolbarBar(boolean flag) {
        if (Screen.isLandscape()) {
            if (toolbarBarScaled == null) {
                int i = ((Screen.width - 10 - labelImage.getWidth()) * 108) / 100;
                toolbarBarScaled = Screen.expand(toolbarBar, i - 10, 10, toolbarBar.getHeight2());
                toolbarBarScaledAlt = Screen.recolorImage(toolbarBarScaled, -2856, 0xe7e7e7);
            }
            return flag ? toolbarBarScaledAlt : toolbarBarScaled;
        } else {
            return flag ? toolbarBarAlt : toolbarBar;
        }
    }

    /**
     * flag selects the recolored variant. Example in landscape: width 320 gives i = 310 * 70 / 100
     * = 217, so expand receives 202 and 15. The scaled copy and its recolored variant are cached
     * together.
     */
    public final synchronized Sprite getTabIcon(boolean flag) {
        if (Screen.isLandscape()) {
            if (tabIconScaled == null) {
                int i = ((Screen.width - 10) * 70) / 100;
                tabIconScaled = Screen.expand(tabIcon, i - 15, 15, tabIcon.getHeight2());
                tabIconScaledAlt = Screen.recolorImage(tabIconScaled, -2856, 0xe7e7e7);
            }
            return flag ? tabIconScaledAlt : tabIconScaled;
        } else {
            return flag ? tabIconAlt : tabIcon;
        }
    }

    /**
     * Null when no logo was loaded; in landscape the full-width copy from getLogoScaled is
     * returned.
     */
    public final synchronized Sprite getLogoIcon() {
        Sprite sprite = null;
        if (logoIcon != null)
            if (Screen.isLandscape())
                sprite = getLogoScaled();
            else
                sprite = logoIcon;
        return sprite;
    }

    /**
     * flag picks between the two list icons. The null check is on logoIcon, so without a logo this
     * returns null. In landscape the width scales by the scaled logo width over the screen height.
     * Example: a 20-wide icon, a 320-wide scaled logo and height 240 give 20 * 320 / 240 = 26.
     */
    public final synchronized Sprite getListIcon(boolean flag) {
        Sprite sprite = null;
        if (logoIcon != null)
            if (Screen.isLandscape()) {
                if (listIconOnScaled == null) {
                    listIconOnScaled = Screen.scaleSprite(listIconOn, (listIconOn.getWidth() * getLogoScaled().getWidth()) / Screen.height, listIconOn.getHeight2());
                    listIconOffScaled = Screen.scaleSprite(listIconOff, (listIconOff.getWidth() * getLogoScaled().getWidth()) / Screen.height, listIconOff.getHeight2());
                }
                sprite = flag ? listIconOnScaled : listIconOffScaled;
            } else
            if (flag)
                sprite = listIconOn;
            else
                sprite = listIconOff;
        return sprite;
    }

    /**
     * Tries Image.createImage twice, 20 ms apart. Every Throwable is caught, so null comes back if
     * both attempts fail.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Throwable e) {
            try {
                Thread.sleep(20);
            } catch (Throwable excep){}
            try {
                image = Image.createImage(path);
            } catch (Throwable excep){}
        }
        return image;
    }

    /**
     * True once the "/icons" pack was read; otherwise getIcon gives null for every name.
     */
    public final boolean hasSideIcons() {
        if (iconTable != null)
            return true;
        else
            return false;
    }

    public final short getIconWidth() {
        return iconWidth;
    }

    public final short getIconHeight() {
        return iconHeight;
    }

    /**
     * Finds names stored by loadImages, aliases included; an unknown name gives null.
     */
    public final synchronized Sprite getIcon(String name) {
        if (iconTable != null)
            return (Sprite)iconTable.get(name);
        else
            return null;
    }

    /**
     * Builds the main button set once per instance; later calls return at once. Example: a 240 by
     * 320 screen and line height 18 give i = 24 and j = max(23, 20) * 170 / 100 = 39. The large
     * variant is then 36 by 58 and the wide ones 72 by 39.
     */
    public final void initToolbarButtons() {
        if (toolbarButton != null)
            return;
        int i = Math.min(Screen.height, Screen.width) / 10;
        int j = Math.max(i - 1, Fonts.boldBig().getLineHeight() + 2);
        j = (j * 170) / 100;
        toolbarButton = Screen.scaleSprite(buttonSourceA, i, j);
        // When scaleSprite yields no sprite, a ButtonBox of the same size is built instead. It
        // gets 0 for sizes made from the first and third sources and 1 for those made from the
        // second and fourth.
        if (toolbarButton == null)
            toolbarButton = new ButtonBox(i, j, (short)0);
        toolbarButtonPressed = Screen.scaleSprite(buttonSourceB, i, j);
        if (toolbarButtonPressed == null)
            toolbarButtonPressed = new ButtonBox(i, j, (short)1);
        toolbarButtonPressedLarge = Screen.scaleSprite(buttonSourceB, (i * 3) / 2, (j * 3) / 2);
        if (toolbarButtonPressedLarge == null)
            toolbarButtonPressedLarge = new ButtonBox((i * 3) / 2, (j * 3) / 2, (short)1);
        wideToolbarButton = Screen.scaleSprite(buttonSourceC, i * 3, j);
        if (wideToolbarButton == null)
            wideToolbarButton = new ButtonBox(i * 3, j, (short)0);
        wideToolbarButtonPressed = Screen.scaleSprite(buttonSourceD, i * 3, j);
        if (wideToolbarButtonPressed == null)
            wideToolbarButtonPressed = new ButtonBox(i * 3, j, (short)1);
        // the icon slots are scaled to the button size; the results are not kept here
        Screen.scaleSprite(iconSlotA, i, j);
        Screen.scaleSprite(iconSlotB, i, j);
        Screen.scaleSprite(iconSlotC, i, j);
        Screen.scaleSprite(iconSlotD, i, j);
        Screen.scaleSprite(iconSlotE, i, j);
        Screen.scaleSprite(iconSlotH, i, j);
        Screen.scaleSprite(iconSlotF, i, j);
        Screen.scaleSprite(iconSlotG, i, j);
        Screen.scaleSprite(iconSlotI, i, j);
        Screen.scaleSprite(iconSlotJ, i, j);
        Screen.scaleSprite(iconSlotK, i, j);
        Screen.scaleSprite(iconSlotL, i, j);
    }

    /**
     * Same set as initToolbarButtons, but with width a twelfth of the shorter side, no 170 percent
     * stretch and wide buttons four widths plus 3. Example: a 240 by 320 screen and line height 18
     * give i = 20, j = max(19, 20) = 20 and wide buttons 83 by 20. Guarded by altToolbarButton, so
     * it builds only once.
     */
    private void initAltToolbarButtons() {
        if (altToolbarButton != null)
            return;
        int i = Math.min(Screen.height, Screen.width) / 12;
        int j = Math.max(i - 1, Fonts.boldBig().getLineHeight() + 2);
        altToolbarButton = Screen.scaleSprite(buttonSourceA, i, j);
        if (altToolbarButton == null)
            altToolbarButton = new ButtonBox(i, j, (short)0);
        altToolbarButtonPressed = Screen.scaleSprite(buttonSourceB, i, j);
        if (altToolbarButtonPressed == null)
            altToolbarButtonPressed = new ButtonBox(i, j, (short)1);
        altToolbarButtonPressedLarge = Screen.scaleSprite(buttonSourceB, (i * 3) / 2, (j * 3) / 2);
        if (altToolbarButtonPressedLarge == null)
            altToolbarButtonPressedLarge = new ButtonBox((i * 3) / 2, (j * 3) / 2, (short)1);
        altWideToolbarButton = Screen.scaleSprite(buttonSourceC, (i << 2) + 3, j);
        if (altWideToolbarButton == null)
            altWideToolbarButton = new ButtonBox((i << 2) + 3, j, (short)0);
        altWideToolbarButtonPressed = Screen.scaleSprite(buttonSourceD, (i << 2) + 3, j);
        if (altWideToolbarButtonPressed == null)
            altWideToolbarButtonPressed = new ButtonBox((i << 2) + 3, j, (short)1);
        // the icon slots are scaled to the button size; the results are not kept here
        Screen.scaleSprite(iconSlotA, i, j);
        Screen.scaleSprite(iconSlotB, i, j);
        Screen.scaleSprite(iconSlotC, i, j);
        Screen.scaleSprite(iconSlotD, i, j);
        Screen.scaleSprite(iconSlotE, i, j);
        Screen.scaleSprite(iconSlotH, i, j);
        Screen.scaleSprite(iconSlotF, i, j);
        Screen.scaleSprite(iconSlotG, i, j);
        Screen.scaleSprite(iconSlotI, i, j);
        Screen.scaleSprite(iconSlotJ, i, j);
        Screen.scaleSprite(iconSlotK, i, j);
        Screen.scaleSprite(iconSlotL, i, j);
    }

    /**
     * Without native fonts the sprite comes back unchanged. Otherwise the height is 1.7 times the
     * line height and the width 54/64 of that. Example: line height 16 gives height 27 and width
     * 27 * 54 / 64 = 22.
     */
    private static Sprite scaleIcon(Sprite sprite) {
        if (useNativeFonts) {
            int i = Fonts.getFontForSize().getLineHeight();
            i = (i * 17) / 10;
            return Screen.scaleSprite(sprite, (i * 54) / 64, i);
        } else {
            return sprite;
        }
    }

    /**
     * Order matters. labelImage must exist before the toolbar bar, whose width depends on it.
     * statusIcons must exist before titleIcon. The button sources must be set before the init
     * methods run. Array indices are fixed positions in each resource set.
     */
    private void loadImages() {
        // Runs first, so the cache limit is in place before any resource pack is read.
        LruCache.getInstance().setMaxSize(100000);
        Sprite images[] = readImageSet("/images");
        searchIcon = images[0];
        refreshIcon = images[1];
        Sprite sprite = images[3];
        if (useNativeFonts) {
            int j;
            int i = Fonts.getFontForSize().getLineHeight();
            // Example: line height 16 and height 400 reach 416, so j = 16 + 400 / 48 = 24. Shorter
            // screens get the line height plus 2.
            if (i + Screen.height >= 416)
                j = i + Screen.height / (i * 3);
            else
                j = i + 2;
            // The logo spans the full screen width at the height worked out above.
            sprite = Screen.scaleSprite(sprite, Screen.width, j);
        }
        logoIcon = sprite;
        headIcon = images[4];
        // Positions 8 to 15 are taken only when position 4 holds an image; otherwise those icons
        // stay null.
        if (headIcon != null) {
            pageIcon = images[8];
            pageIconAlt = images[9];
            noteIcon = images[10];
            lockIcon = images[11];
            sizeIcon = images[12];
            flagIcon = images[13];
            contactIcon = images[14];
            profileIcon = images[15];
        }
        sprite = images[5];
        if (useNativeFonts) {
            int i = 0;
            TextFont textfont = Fonts.getFontForSize();
            String keys[] = {
                "TO_LABEL", "CC_LABEL", "FROM_LABEL", "SUBJECT_LABEL"
            };
            // The label image is sized to the widest of the four localized labels plus 40 percent.
            // Example: a widest label of 50 gives width 70, with a height of the line height plus
            // 12.
            for (int j = 0; j < keys.length; j++)
                i = Math.max(textfont.stringWidth(Localizer.findKey(keys[j])), i);

            i = (i * 14) / 10;
            sprite = Screen.scaleSprite(sprite, i, Fonts.getFontForSize().getLineHeight() + 12);
        }
        labelImage = sprite;
        // The toolbar bar and its recolored variant are set only when both the label image and
        // position 6 exist, since the bar's width is measured from the label.
        if (labelImage != null && images[6] != null) {
            sprite = images[6];
            short labelWidth = (short)labelImage.getWidth();
            if (useNativeFonts) {
                // Same width rule as the landscape branch of getToolbarBar, with a height of the
                // line height plus 13.
                int i = ((Screen.width - 10 - labelWidth) * 108) / 100;
                sprite = Screen.expand(sprite, i - 10, 10, Fonts.getFontForSize().getLineHeight() + 13);
            }
            toolbarBar = sprite;
            toolbarBarAlt = Screen.recolorImage(toolbarBar, -2856, 0xe7e7e7);
        }
        mailIcon = images[7];
        inboxIcon = images[16];
        outboxIcon = images[17];
        arrowIcons = new Sprite[2];
        arrowIcons[0] = images[18];
        arrowIcons[1] = images[19];
        cursorIcon = images[20];
        scrollIcon = images[21];
        scrollThumb = images[22];
        scrollTrack = images[23];
        scrollEnd = images[24];
        // Position 25 is a strip cut into four back icons, and getImage is called on it directly,
        // so that position must hold an image.
        backIcons = splitImage(images[25].getImage());
        listIconOn = images[26];
        listIconOff = images[27];
        folderIcons = new Sprite[2];
        folderIcons[0] = images[28];
        folderIcons[1] = images[29];
        tabIcon = images[30];
        tabIconAlt = Screen.recolorImage(tabIcon, -2856, 0xe7e7e7);
        upIcon = images[31];
        downIcon = images[32];
        leftIcon = images[33];
        deleteIcon = images[34];
        replyIcon = images[35];
        forwardIcon = images[36];
        attachIcon = images[37];
        photoIcon = images[38];
        // Positions 39 to 47 are optional; a shorter pack leaves these icons null.
        if (images.length > 39) {
            helpIcon = images[39];
            aboutIcon = images[40];
            exitIcon = images[41];
            saveIcon = images[42];
            printIcon = images[43];
            zoomInIcon = images[44];
            zoomOutIcon = images[45];
            voiceIcon = images[46];
            listenIcon = images[47];
        }
        Sprite maskedImages[] = readIconSetWithMasks("/imagesm");
        firstIcon = maskedImages[0];
        sendIcon = maskedImages[1];
        markIcon = maskedImages[2];
        unmarkIcon = maskedImages[3];
        closeIcon = maskedImages[4];
        toggleIcons = maskedImages[5];
        // Positions 6 to 16 fill digitIcons in order, so slot n of getDigitIcon is masked position
        // n + 6. Example: "3" gives slot 4, which is position 10.
        digitIcons = new Sprite[11];
        digitIcons[0] = maskedImages[6];
        digitIcons[1] = maskedImages[7];
        digitIcons[2] = maskedImages[8];
        digitIcons[3] = maskedImages[9];
        digitIcons[4] = maskedImages[10];
        digitIcons[5] = maskedImages[11];
        digitIcons[6] = maskedImages[12];
        digitIcons[7] = maskedImages[13];
        digitIcons[8] = maskedImages[14];
        digitIcons[9] = maskedImages[15];
        digitIcons[10] = maskedImages[16];
        statusIcons = new Sprite[7];
        // Every status icon goes through scaleIcon, so with native fonts they all get one size
        // derived from the font.
        statusIcons[0] = scaleIcon(maskedImages[17]);
        statusIcons[1] = scaleIcon(maskedImages[18]);
        statusIcons[2] = scaleIcon(maskedImages[19]);
        statusIcons[3] = scaleIcon(maskedImages[20]);
        statusIcons[4] = scaleIcon(maskedImages[21]);
        statusIcons[5] = scaleIcon(maskedImages[22]);
        statusIcons[6] = scaleIcon(maskedImages[23]);
        sprite = images[2];
        // A square whose side is 3/4 of counter icon 3's height. Example: 27 gives 20. This must
        // follow the statusIcons assignments.
        short titleSize = (short)((statusIcons[3].getHeight2() * 3) / 4);
        if (useNativeFonts)
            sprite = Screen.scaleSprite(sprite, titleSize, titleSize);
        titleIcon = sprite;
        // Without position 24, navIcons and navIcon stay null.
        if (maskedImages[24] != null) {
            navIcons = new Sprite[4];
            navIcons[0] = maskedImages[24];
            navIcons[1] = maskedImages[25];
            navIcons[3] = maskedImages[26];
            navIcons[2] = maskedImages[27];
            navIcon = maskedImages[28];
        }
        // Button sources and icon slots exist only in packs longer than 29 entries. Without them
        // no button set is built and every button field stays null.
        if (maskedImages.length > 29) {
            buttonSourceA = maskedImages[29];
            buttonSourceB = maskedImages[30];
            buttonSourceC = maskedImages[31];
            buttonSourceD = maskedImages[32];
            iconSlotA = maskedImages[33];
            iconSlotB = maskedImages[34];
            iconSlotC = maskedImages[35];
            iconSlotD = maskedImages[36];
            iconSlotE = maskedImages[37];
            iconSlotH = maskedImages[38];
            iconSlotF = maskedImages[39];
            iconSlotG = maskedImages[40];
            iconSlotI = maskedImages[41];
            iconSlotJ = maskedImages[42];
            iconSlotK = maskedImages[43];
            iconSlotL = maskedImages[44];
            iconSlotM = maskedImages[45];
            iconSlotN = maskedImages[46];
            // Tall buttons take a tenth of the longer side and a sixth of the shorter. Example: a
            // 240 by 320 screen gives 32 by 40, a large variant of 48 by 60 and wide ones of 96 by
            // 40.
            if (tallButton == null) {
                int i = Math.max(Screen.height, Screen.width) / 10;
                int j = Math.min(Screen.height, Screen.width) / 6;
                tallButton = Screen.scaleSprite(buttonSourceA, i, j);
                if (tallButton == null)
                    tallButton = new ButtonBox(i, j, (short)0);
                tallButtonPressed = Screen.scaleSprite(buttonSourceB, i, j);
                if (tallButtonPressed == null)
                    tallButtonPressed = new ButtonBox(i, j, (short)1);
                tallButtonPressedLarge = Screen.scaleSprite(buttonSourceB, (i * 3) / 2, (j * 3) / 2);
                if (tallButtonPressedLarge == null)
                    tallButtonPressedLarge = new ButtonBox((i * 3) / 2, (j * 3) / 2, (short)1);
                tallWideButton = Screen.scaleSprite(buttonSourceC, i * 3, j);
                if (tallWideButton == null)
                    tallWideButton = new ButtonBox(i * 3, j, (short)0);
                tallWideButtonPressed = Screen.scaleSprite(buttonSourceD, i * 3, j);
                if (tallWideButtonPressed == null)
                    tallWideButtonPressed = new ButtonBox(i * 3, j, (short)1);
                // the icon slots are scaled to the button size; the results are not kept here
                Screen.scaleSprite(iconSlotA, i, j);
                Screen.scaleSprite(iconSlotB, i, j);
                Screen.scaleSprite(iconSlotC, i, j);
                Screen.scaleSprite(iconSlotD, i, j);
                Screen.scaleSprite(iconSlotE, i, j);
                Screen.scaleSprite(iconSlotH, i, j);
                Screen.scaleSprite(iconSlotF, i, j);
                Screen.scaleSprite(iconSlotG, i, j);
                Screen.scaleSprite(iconSlotI, i, j);
                Screen.scaleSprite(iconSlotJ, i, j);
                Screen.scaleSprite(iconSlotK, i, j);
                Screen.scaleSprite(iconSlotL, i, j);
                Screen.scaleSprite(iconSlotM, i, j);
                Screen.scaleSprite(iconSlotN, i, j);
            }
            // Both init methods run only after the button sources above are assigned.
            initToolbarButtons();
            initAltToolbarButtons();
        }
        Sprite icons[];
        // A missing "/icons" pack makes readIconSetWithMasks return null, which leaves iconTable
        // null and hasSideIcons false.
        if ((icons = readIconSetWithMasks("/icons")) != null) {
            iconTable = new Hashtable();
            iconWidth = (short)icons[0].getHeight2();
            iconHeight = (short)icons[0].getWidth();
            Tokenizer tokenizer = new Tokenizer("SEARCH|REFRESH|FIRST_PAGE|LAST_PAGE|MARK_ALL|UNMARK_ALL|DELETE_MARKED_EMAIL|ACCOUNT_INFO|CONFIGURATION|MONITORIZE|EXIT|NEW_MAIL|READ|REPLY|REPLY_ALL|FORWARD|DELETE_EMAIL|MARK_UNMARK|SEND|PHOTO|COPY|CUT|PASTE|UNDO|BEGIN_SELECTION|CANCEL|ABOUT|HELP|NEXT_PAGE|PREVIOUS_PAGE|SAVE|SAVE_AS_DRAFT|MOVE_TO_DRAFTS|HELP|VOICE_MAIL|LISTEN|ATTACH_FILE|INC_ZOOM|DEC_ZOOM|OK", '|');
            // Names pair with icons by position until either list runs out, and null icons are
            // skipped. HELP appears twice, so an icon at its later position replaces the earlier
            // one.
            for (int k = 0; k < icons.length && tokenizer.hasMoreTokens(); k++) {
                String name = tokenizer.nextToken();
                if (icons[k] != null)
                    iconTable.put(name, icons[k]);
            }

            // Aliases reuse entries by position or by a name already stored, so they must follow
            // the loop. The direct indexes need at least 30 icons. Hashtable.put throws
            // NullPointerException on a null value, so each aliased name must already be present.
            iconTable.put("SEARCH_TEXT", icons[0]);
            iconTable.put("PAGE_DOWN", icons[28]);
            iconTable.put("PAGE_UP", icons[29]);
            iconTable.put("BACK", icons[25]);
            iconTable.put("CAPTURE", iconTable.get("PHOTO"));
            iconTable.put("DELETE", iconTable.get("DELETE_EMAIL"));
            iconTable.put("DELETE_EMAIL_LIST", iconTable.get("DELETE_EMAIL"));
            iconTable.put("BACK_TO_INBOX", iconTable.get("CANCEL"));
            iconTable.put("FORCE_OUTBOX", iconTable.get("SEND"));
            iconTable.put("INSERT_SYMBOL", iconTable.get("COPY"));
            iconTable.put("ALREADY_REGISTERED", iconTable.get("CANCEL"));
        }
    }

    /**
     * Cuts the image into four side-by-side slices, each a quarter of the width at full height.
     * Example: a 64 by 16 strip gives slices at x 0, 16, 32 and 48, each 16 by 16. Any failure is
     * swallowed, and the array comes back filled only as far as it got.
     */
    private static Sprite[] splitImage(Image image) {
        Sprite sprites[] = null;
        try {
            sprites = new Sprite[4];
            int partWidth = image.getWidth() / 4;
            int height = image.getHeight();
            int x = 0;
            int y = 0;
            for (byte index = 0; index < 4; index++) {
                if (x + partWidth > image.getWidth()) {
                    x = 0;
                    y += height;
                }
                sprites[index] = new ImageWrapper(Image.createImage(image, x, y, partWidth, height, 0));
                x += partWidth;
            }

        } catch (Throwable e) { }
        return sprites;
    }

    /**
     * Pack layout: an int count, then for each entry a UTF name, an int length and that many
     * bytes. A zero length leaves the slot null. Exceptions are printed and the array read so far,
     * or null, is returned; the stream is closed in every case.
     */
    private static Sprite[] readImageSet(String path) {
        Sprite sprites[] = null;
        DataInputStream datainputstream = null;
        try {
            datainputstream = new DataInputStream(IconCache.class.getResourceAsStream(path));
            sprites = new Sprite[datainputstream.readInt()];
            for (int i = 0; i < sprites.length; i++) {
                String name = datainputstream.readUTF();
                int length;
                if ((length = datainputstream.readInt()) > 0) {
                    byte data[] = new byte[length];
                    datainputstream.readFully(data);
                    sprites[i] = new MaskedImage(name, data);
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            closeQuietly(datainputstream);
        }
        return sprites;
    }

    // entries come in pairs: the image data followed by its mask
    private static Sprite[] readIconSetWithMasks(String path) {
        Sprite sprites[] = null;
        DataInputStream datainputstream = null;
        try {
            datainputstream = new DataInputStream(IconCache.class.getResourceAsStream(path));
            // The header counts image and mask entries separately, so halving gives the number of
            // sprites. Example: 58 entries give 29 sprites.
            sprites = new Sprite[datainputstream.readInt() >> 1];
            byte data[] = null;
            byte mask[] = null;
            // An entry whose data length is 0 stays null, and one whose mask length is 0 has no
            // mask. Errors are swallowed, so a missing resource returns null.
            for (int i = 0; i < sprites.length; i++) {
                String name = datainputstream.readUTF();
                int dataLength;
                if ((dataLength = datainputstream.readInt()) > 0) {
                    data = new byte[dataLength];
                    datainputstream.readFully(data);
                }
                // The mask entry's name is read only to move the stream forward.
                datainputstream.readUTF();
                int maskLength;
                mask = null;
                if ((maskLength = datainputstream.readInt()) > 0) {
                    mask = new byte[maskLength];
                    datainputstream.readFully(mask);
                }
                if (dataLength > 0)
                    sprites[i] = new MaskedImage(name, data, mask);
            }

        } catch (Exception exception) {
        } finally {
            closeQuietly(datainputstream);
        }
        return sprites;
    }

    /**
     * Closes the stream if one was opened and ignores any error from close.
     */
    private static void closeQuietly(DataInputStream in) {
        if (in != null)
            try {
                in.close();
            } catch (Exception e) {}
    }

    static {
        // Read once at class load, so every instance sees the same value.
        useNativeFonts = Midlet.getConfigurationPropertyBoolean("useNativeFonts");
    }

    /**
     * Full-width copy of the logo at its own height, built on first use. Both callers check that
     * logoIcon is not null first.
     */
    private Sprite getLogoScaled() {
        if (logoIconScaled == null)
            logoIconScaled = Screen.scaleSprite(logoIcon, Screen.width, logoIcon.getHeight2());
        return logoIconScaled;
    }
}
