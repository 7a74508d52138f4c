/*
 * Full-screen form item that shows a centred image, or a localized "no image" notice, with a
 * title, corner icons and a text label. setContent places the image in the centre, using 0x7FFF as
 * the position when there is none. setText shows the notice instead. Held direction keys scroll an
 * image larger than the screen, and the step grows the longer the key is held. mode decides the
 * overlays: 0 and 1 draw the title, the icons and the label, and 1 also draws a right-hand column
 * of icons with two lines of text.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 *
 * Displays a message and an image stacked, supports scrolling img
 */
public final class ImageMessageBox extends FormItem
{
    private Image image;
    /**
     * 0x7FFF in both means no image is placed, and render then skips drawImage.
     */
    private short imageX, imageY;
    private boolean noImage;
    private long pressStart;
    /**
     * Chooses which overlays render draws; other values draw only the image or the notice.
     */
    byte mode;
    private String title, firstLine, secondLine;
    private TextLabel textLabel;

    public ImageMessageBox()
    {
        super(Screen.width, Screen.height, false);
        final TextFont font = Fonts.regularSmall();
        setFont(font);
        mode = 0;
        this.height = Screen.height;
        this.width = Screen.width;
        textLabel = new TextLabel(font);
        textLabel.reversed = false;
    }

    public final void setContent(Image theImage, String txt, String firstLine, String secondLine, String title)
    {
        this.image = theImage;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        this.title = title;
        textLabel.setText(txt);
        // Label width is kept 80 px less than the item's width wherever the width changes.
        textLabel.width = (short) (width - 80);
        noImage = false;
        if (image == null) {
            imageX = 0x7FFF;
            imageY = 0x7FFF;
        } else {
            // Centres the image; for a 240 px wide item and a 400 px image, imageX is -80, which
            // leaves 80 px to scroll each way.
            imageX = (short) ((width - image.getWidth()) >> 1);
            imageY = (short) ((height - image.getHeight()) >> 1);
        }
        notifyRepaint();
    }

    public final void setText(String txt, String firstLine, String secondLine, String title)
    {
        setContent(null, txt, firstLine, secondLine, title);
        // Set after setContent, because setContent always clears the flag.
        noImage = true;
    }

    @Override
    public final void setParent(ScreenManager parent)
    {
        super.setParent(parent);
        // Takes its size from the parent screen rather than the Screen constants used in the
        // constructor.
        this.width = super.parent.screenWidth;
        this.height = super.parent.screenHeight;
        this.textLabel.y = (short) (height - 20);
        this.textLabel.width = (short) (width - 80);
    }

    protected final void render(GraphicsContext g)
    {
        g.setColor(0xFFFFFF);
        // The notice is centred on the whole screen using the big bold font.
        if (noImage) {
            final String noImageText = Localizer.findKey("NO_IMAGE");
            final TextFont bigFont = Fonts.boldBig();
            bigFont.drawString(g, noImageText, (Screen.width - bigFont.stringWidth(noImageText)) >> 1,
                    (Screen.height - bigFont.getLineHeight()) >> 1, 20);
        } else if (image != null) {
            if (imageX != 0x7FFF && imageY != 0x7FFF) {
                g.drawImage(image, imageX, imageY);
            }
        }
        if (mode == 1 || mode == 0) {
            Screen.drawShadowedText(g, (short) (Screen.width - Fonts.getDefaultBoldFont().stringWidth(title) >> 1), (short) 4, title, Fonts.getDefaultBoldFont());
            Sprite icon = IconCache.getInstance().searchIcon;
            // Bottom row: the search icon sits 2 px from the bottom-left, and the refresh icon and
            // the label sit at the same y.
            int sy = height - icon.getHeight2() - 2;
            icon.draw(g, 2, (short) (sy));
            icon = IconCache.getInstance().refreshIcon;
            icon.draw(g, (short) (width - icon.getWidth() - 2), (short) sy);
            // Any exception thrown while drawing the label is ignored, so the rest of the frame
            // still draws.
            try {
                g.setColor(0xFFFFFF);
                this.textLabel.setY((short) sy);
                this.textLabel.render(g);
            } catch (Exception e) {
            }
        }
        if (mode == 1) {
            // Right-hand column aligned to the unmark icon's width. The optional send icon, when
            // present, pushes the rest down by its height plus one text line and 5 px.
            int xp = width - IconCache.getInstance().unmarkIcon.getWidth();
            int yp = 1;

            if (IconCache.getInstance().sendIcon != null) {
                IconCache.getInstance().sendIcon.draw(g, (short) xp, (short) yp);
                yp += IconCache.getInstance().sendIcon.getHeight2() + font.getLineHeight() + 5;
            }
            IconCache.getInstance().unmarkIcon.draw(g, (short) xp, (short) yp);
            yp += IconCache.getInstance().unmarkIcon.getHeight2();
            Screen.drawShadowedText(g, (short) (width - font.stringWidth(firstLine)), (short) yp, firstLine, font);
            yp += font.getLineHeight() + 5;

            IconCache.getInstance().markIcon.draw(g, (short) xp, (short) yp);
            yp += IconCache.getInstance().markIcon.getHeight2();
            Screen.drawShadowedText(g, (short) (width - font.stringWidth(secondLine)), (short) yp, secondLine, font);
            yp += font.getLineHeight() + 8;

            IconCache.getInstance().firstIcon.draw(g, (short) (width - IconCache.getInstance().firstIcon.getWidth()), (short) (yp));
        }
    }

    protected final boolean handleKeyRepeated(int keyCode, int gameAction)
    {
        long dur;
        int delta = 2;
        
        // The first repeat only records a start time. Later repeats grow the step with the time
        // since then: over 500 ms gives 4 px, over 700 gives 8, over 900 gives 16 and over 1200
        // gives 32. Only handleKeyReleased resets the start time.
        if (pressStart == 0) {
            pressStart = System.currentTimeMillis();
        } else {
            dur = System.currentTimeMillis() - pressStart;
            if (dur > 1200) {
                delta = 32;
            } else if (dur > 900) {
                delta = 16;
            } else if (dur > 700) {
                delta = 8;
            } else if (dur > 500) {
                delta = 4;
            }
        }
        return scrollImage(keyCode,gameAction,delta);
    }

    protected final boolean handleKeyReleased(int keyCode, int gameAction)
    {
        // Resets the hold timer, so the next key repeat starts again at a 2 px step.
        pressStart = 0;
        return scrollImage(keyCode,gameAction, 2);
        
    }

    /**
     * The two arguments are used as the new width and height, not as a position.
     */
    protected final void setPosition(short x, short y)
    {
        setWidth(x);
        setHeight(y);
        textLabel.width = (short) (width - 80);
    }

    /**
     * Moves the bg image according to the supplied parameters
     */
    private boolean scrollImage(int keyCode, int gameAction, int delta)
    {
        boolean handled = false;
        if (gameAction == Canvas.RIGHT && !isAltKey6(keyCode)) {
            if (imageX <= 0) {
                imageX -= delta;
                if (imageX < width - image.getWidth()) {
                    imageX = (short) (width - image.getWidth());
                }
            }
            handled = true;
        } else if (gameAction == Canvas.LEFT && !isAltKey4(keyCode)) {
            if (imageX < 0) {
                imageX += delta;
                if (imageX > 0) {
                    imageX = 0;
                }
            }
            handled = true;
        } else if (gameAction == Canvas.UP && !isAltKey2(keyCode)) {
            if (imageY < 0) {
                imageY += delta;
                if (imageY > 0) {
                    imageY = 0;
                }
            }
            handled = true;
        } else if (gameAction == Canvas.DOWN && !isAltKey8(keyCode)) {
            if (imageY <= 0) {
                imageY -= delta;
                if (imageY < height - image.getHeight()) {
                    imageY = (short) (height - image.getHeight());
                }
            }
            handled = true;
        }
        return handled;
    }
}
