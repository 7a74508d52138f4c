/*
 * A clickable form item that shows a caption and reports it to its callback when FIRE is released.
 * setFont sizes the button from the caption and font when the icon cache has no toolbar button;
 * otherwise it uses that image's size and builds a recolored copy for the other state. render
 * chooses the colors or the image from the visible and pressed flags, then draws the caption
 * centered on top with paintLabel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class Button extends FormItem {
    private String caption;
    private int normalColor;
    private int borderColor;
    private ResultCallback callback;
    private Sprite image;
    private Sprite pressedImage;
    private boolean pressed=false;

    public Button(String caption, ResultCallback callback) {
        super((short) 0, (short) 0, (short) 0, (short) 0, true);
        this.caption=caption;
        this.callback=callback;
        normalColor=16502676;
        borderColor=15503902;
        setFont(Fonts.getDefaultBoldFont());
    }

    public final short getHeight(){
        return height;
    }

    public final void setFont(TextFont newFont) {
        super.setFont(newFont);
        Sprite hidden;
        if((hidden=IconCache.getInstance().toolbarButton)==null){
            short captionWidth=(short)font.stringWidth(caption);
            // Width becomes the larger of the caption width and the current width, plus 6 for
            // padding and border. With caption width 40 and width 0, the button is 46 wide and 6
            // pixels taller than one line.
            width=(short)(((captionWidth>width) ? captionWidth : width)+4+2);
            height=(short)(font.getLineHeight()+4+2);
        }else{
            width=(short) hidden.getWidth();
            height=(short) hidden.getHeight2();
            image=IconCache.getInstance().toolbarButton;
            pressedImage=Screen.recolorImage(image,14654240,17022788);
        }
    }

    public final void setPressed(boolean pressed) {
        // A pressed button is disabled, and releasing it enables it again.
        this.pressed = pressed;
        setEnabled(!pressed);
    }

    protected final void render(GraphicsContext gc) {
        if (image==null){
            gc.setColor(0);
            // This black fill is drawn first and shows only along the right and bottom edges,
            // because the colored fill drawn next is two pixels smaller.
            gc.fillRoundRect(x,y,width,height,10,10);

            gc.setColor(!visible||pressed ? normalColor : borderColor);
            gc.fillRoundRect(x,y,width-2,height-2,10,10);

            paintLabel(gc);
        }else{
            (visible&&!pressed ? pressedImage : image).draw(gc,x,y);
            paintLabel(gc);
        }
    }

    protected final boolean handleKeyReleased(int keyCode, final int gameAction) {
        boolean handled=false;
        // Only FIRE fires the callback, which receives the caption. Other actions are reported
        // as unhandled.
        if (gameAction==Canvas.FIRE && callback!=null) {
            callback.onResult(caption);
            handled=true;
        }
        return handled;
    }

    private void paintLabel(GraphicsContext gc){
        short labelWidth=(short)font.stringWidth(caption);
        gc.setColor(0);
        // The caption is centered both ways: half the spare width and half the spare height go
        // before it.
        font.drawString(gc,caption,(short)(x+((width-labelWidth)>>1)),(short)(y+((height-font.getLineHeight())>>1)),20);
    }
}
