/*
 * Full-screen view of a message. It shows an optional image, the date across the top, a logo and
 * splash in the bottom row beside the body text, and in mode 1 a right-hand column of theme images
 * with the sender and subject. setContent stores the fields and centres the image; an image larger
 * than the view starts at negative coordinates, which the direction keys then pan within the
 * image's bounds. Held keys pan faster the longer they repeat, timed from pressStart, which a key
 * release resets.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * @pattern State pattern: behavior is changed based on which mode the screen is in.
 * 
 */
public final class MessageViewScreen extends Widget {
    private Image image;
    private long pressStart;
    private short imageX;
    private short imageY;
    /**
     * Only 0 and 1 change painting: both draw the date, logos and body text, and 1 adds the sender
     * and subject column; other values draw only the image or the no-image message.
     */
    byte mode;
    private boolean showNoImage;
    private String date;
    private String sender;
    private String subject;
    private TextLabel bodyText;

    public MessageViewScreen() {
        super(ScreenUtil.screenWidth, ScreenUtil.screenHeight, false);
        TextRenderer f = FontRegistry.getRegularSmallFont();
        this.setFont(f);
        mode = 0;
        height = ScreenUtil.screenHeight;
        width = ScreenUtil.screenWidth;
        bodyText = new TextLabel(f);
        bodyText.leftAligned = false;
    }

    public final void setContent(Image image, String text, String mailSender, String mailSubject,
            String mailDate) {
        this.image = image;
        this.sender = mailSender;
        this.subject = mailSubject;
        this.date = mailDate;
        this.bodyText.setText(text);
        // The body text is kept 80 pixels narrower than the view, here and in attach and setSize.
        this.bodyText.width = (short) (width - 80);
        showNoImage = false;

        if (image == null) {
            // Short.MAX_VALUE marks that there is no image: paint skips drawing it, and every pan
            // check in scroll fails, so image is never read while it is null.
            imageX = Short.MAX_VALUE;
            imageY = Short.MAX_VALUE;
        } else {
            // Centres the image; when it is larger than the view the offset is negative, e.g. a
            // 400-wide image in a 240-wide view starts at (240 - 400) / 2 = -80, which is what
            // allows panning.
            imageX = (short) (width - image.getWidth() >> 1);
            imageY = (short) (height - image.getHeight() >> 1);
        }
        requestRepaint();
    }

    public final void setContent(String text, String mailSender, String mailSubject, String mailDate) {
        this.setContent(null, text, mailSender, mailSubject, mailDate);
        // Set after the delegated call, which clears it, so paint shows the localized NO_IMAGE
        // text instead of an image.
        showNoImage = true;
    }

    public final void attach(ScreenManager2 owner) {
        super.attach(owner);
        this.width = this.owner.height;
        this.height = this.owner.viewportHeight;
        this.bodyText.y = (short) (height - 20);
        this.bodyText.width = (short) (width - 80);
    }

    protected final void paint(OffsetGraphics g) {
        g.setColor(0xFFFFFF);

        if (showNoImage) {
            String noImageMsg = Localizer.findKey("NO_IMAGE");
            TextRenderer largerFont = FontRegistry.getBoldLargeFont();
            largerFont.drawString(g, noImageMsg, ScreenUtil.screenWidth
                    - largerFont.stringWidth(noImageMsg) >> 1, ScreenUtil.screenHeight
                    - largerFont.getHeight() >> 1);
        } else if (image != null && imageX != Short.MAX_VALUE && imageY != Short.MAX_VALUE) {
            g.drawImage(image, imageX, imageY);
        }

        if (mode == 1 || mode == 0) {
            ScreenUtil.drawText(g, (short) (ScreenUtil.screenWidth
                    - FontRegistry.getMediumFont().stringWidth(date) >> 1), (short) 4, date,
                    FontRegistry.getMediumFont());

            Drawable drawableLogo = ThemeImages.getInstance().logo;
            // The logo, splash and body text share one row, whose top edge sits the logo's height
            // plus 2 pixels above the bottom.
            short y = (short) (height - drawableLogo.getHeight() - 2);
            drawableLogo.draw(g, 2, y);

            Drawable drawableSplash = ThemeImages.getInstance().splash;
            drawableSplash.draw(g, (short) (width - drawableSplash.getWidth() - 2), y);

            try {
                g.setColor(0xFFFFFF);
                bodyText.setY(y);
                bodyText.drawItem(g);
            } catch (Exception ex) {
                // drawing errors of the body text are ignored
            }
        }

        if (mode == 1) {
            TextRenderer drawFont = font;

            short arrowWidth = (short) ThemeImages.getInstance().scrollArrow.getWidth();
            short everyItemXCoord = (short) (width - arrowWidth);

            ThemeImages.getInstance().scrollThumb.draw(g, everyItemXCoord, 1);

            // The column is laid out downward; with a 10-pixel thumb and a 12-pixel font the arrow
            // is drawn at y = 1 + 10 + 12 + 5 = 28.
            short verticalDisplacement = (short) (1 + (ThemeImages.getInstance().scrollThumb
                    .getHeight() + drawFont.getHeight() + 5));
            ThemeImages.getInstance().scrollArrow.draw(g, everyItemXCoord, verticalDisplacement);

            verticalDisplacement += ThemeImages.getInstance().scrollArrow.getHeight();
            // Verticality so far - Thumb Height, Gap, Arrow Height
            ScreenUtil.drawText(g, (short) (width - drawFont.stringWidth(sender)),
                    verticalDisplacement, sender, drawFont);
            verticalDisplacement += drawFont.getHeight() + 5; // GAP

            ThemeImages.getInstance().scrollTrack.draw(g, everyItemXCoord, verticalDisplacement);
            verticalDisplacement += ThemeImages.getInstance().scrollTrack.getHeight();
            // Sender and subject are right-aligned against the view's right edge, below the arrow
            // and track images respectively.
            ScreenUtil.drawText(g, (short) (width - drawFont.stringWidth(subject)),
                    verticalDisplacement, subject, drawFont);

            verticalDisplacement += (drawFont.getHeight() + 8); // GAP

            // The progress bar ends the column, 8 pixels below the subject line and right-aligned.
            ThemeImages.getInstance().progressBar.draw(g, width
                    - ThemeImages.getInstance().progressBar.getWidth(), verticalDisplacement);
        }
    }

    protected final boolean onKeyRepeat(int keyCode, int type) {
        int numberMovesPerRepeatedAdvance = 2;
        long now;

        // The first repeat only records the start time and moves 2 pixels; later repeats scale the
        // step with how long the key has been held, e.g. 800 ms gives 8, and anything past 1200 ms
        // gives 32.
        if (pressStart == 0) {
            pressStart = System.currentTimeMillis();
        } else {
            now = System.currentTimeMillis() - pressStart;

            if (now > 1200) {
                numberMovesPerRepeatedAdvance = 32;
            } else if (now > 900) {
                numberMovesPerRepeatedAdvance = 16;
            } else if (now > 700) {
                numberMovesPerRepeatedAdvance = 8;
            } else if (now > 500) {
                numberMovesPerRepeatedAdvance = 4;
            }
        }

        return scroll(keyCode, type, numberMovesPerRepeatedAdvance);
    }

    protected final boolean onKeyReleased(int keyCode, int type) {
        int numberMovesPerRepeatedAdvance = 2;
        // Clearing pressStart makes the next repeat start again at the slow step, while the
        // release itself still moves 2.
        pressStart = 0;
        return scroll(keyCode, type, numberMovesPerRepeatedAdvance);
    }

    protected final void setSize(short width, short height) {
        setWidth(width);
        setHeight(height);
        bodyText.width = (short) (this.width - 80);
    }

    private boolean scroll(int keyCode, int type, int step) {
        boolean retval = false;

        // Type 5 moves the image left to reveal its right side, 2 moves it back, 1 moves it down
        // and 6 up; the numeric keys matched by isKey6, isKey4, isKey2 and isKey8 are excluded.
        if (type == 5 && !Widget.isKey6(keyCode)) {
            // Panning only applies once the image's left edge is at or beyond the view's left
            // edge, so an image narrower than the view stays put. The offset is clamped so the
            // right edge never leaves the view: with width 240, image 400, imageX -150 and step 32
            // it goes to -182, then is clamped to -160.
            if (imageX <= 0) {
                imageX -= step;

                if (imageX < width - image.getWidth()) {
                    imageX = (short) (width - image.getWidth());
                }
            }
            // Returns true for a recognised direction even when nothing moved, so the key counts
            // as handled.
            retval = true;

        } else if (type == 2 && !Widget.isKey4(keyCode)) {
            // Moves back toward the left edge and stops at 0.
            if (imageX < 0) {
                imageX += step;

                if (imageX > 0) {
                    imageX = 0;
                }
            }
            retval = true;

        } else if (type == 1 && !Widget.isKey2(keyCode)) {
            if (imageY < 0) {
                imageY += step;

                if (imageY > 0) {
                    imageY = 0;
                }
            }
            retval = true;

        } else if (type == 6 && !Widget.isKey8(keyCode)) {
            // Same rule as the horizontal case, clamped at height minus image height.
            if (imageY <= 0) {
                imageY -= step;

                if (imageY < height - image.getHeight()) {
                    imageY = (short) (height - image.getHeight());
                }
            }
            retval = true;
        }

        return retval;
    }
}
