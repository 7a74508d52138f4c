/*
 * Bottom-anchored popup, full screen width, with an optional grey title bar, a white body holding
 * a centred title label from getTitle, and an optional ChoiceField pinned to the screen bottom.
 * Key events go straight to that content, and show and setSize pass through to it.
 */
package unnamed;

public abstract class TitledPanel extends PopupBase {

	String title;

	protected ChoiceField content;

	public TitledPanel() {
		// Height is half the screen but never below 68. For example, 320 gives 160, and 100 gives
		// 68.
		this((short) Math.max(ScreenUtil.screenHeight / 2, 68));
	}

	public TitledPanel(short layoutH) {
		super(ScreenUtil.screenWidth, layoutH,true);
		super.x = 0;		
		// y puts the panel's bottom edge at the screen's bottom. With height 68 on a 100-pixel
		// screen, y is 32.
		this.y = (short) (ScreenUtil.screenHeight - layoutH);		
		setFont(FontRegistry.getRegularFont());
	}

	public final void setContent(ChoiceField content) {
		// The content takes the panel's current selection before it is stored.
		content.setSelected(super.selected);
		this.content = content;
	}
	

	protected abstract String getTitle();

	protected final void paint(OffsetGraphics g) {		
		short top = y;
		String title = this.title;
		Widget popup = this;
		TextRenderer font = FontRegistry.getRegularFont();
		// The title bar is the regular font height plus 4 pixels. The title text is cut to fit
		// width - 20 and indented 10 pixels.
		short titleH = (short) (font.getHeight() + 4);
		if (title != null) {
			g.setColor(0xdcdada);
			g.fillRect(popup.x, top, popup.width, titleH);

			g.setColor(0);
			String label = new TextLabel(title,
					(short) (popup.width - 20), font).getText();
			font.drawString(g, label, popup.x + 10, top
					+ (titleH - font.getBaseline() >> 1));
		}
		short sy = (short) (top + titleH);		
		g.setColor(0xffffff);
		// The white fill stops above the content's height, so the content area below it is not
		// painted over.
		g.fillRect(0, sy, width, (short) height - titleH
				- (content==null ? 0 : content.height));		
		drawTitle(g, getTitle(), sy, titleH);
		if (content != null) {
			// Content is repositioned on every paint, so it stays at the screen bottom whatever
			// its height.
			content.y = (short) (ScreenUtil.screenHeight - content.height);
			content.render(g);
		}		
	}

	/**
	 * These three key handlers need content to be set, since they call it without a null check.
	 */
	protected boolean canHandle(int keyCode, int actionId) {
		return content.canHandle(keyCode, actionId);
	}

	protected boolean keyPressed(int keyCode, int actionId) {
		return content.keyPressed(keyCode, actionId);
	}

	protected boolean handleKey(int keyCode, int actionId) {
		return content.handleKey(keyCode, actionId);
	}

	protected void drawTitle(OffsetGraphics g, String title, short top,
			short titleBarHeight) {
		TextRenderer boldFont=FontRegistry.getBoldSmallFont();
		g.setColor(0);
		TextLabel lbl = createTitleLabel(title,  top, titleBarHeight, boldFont);
		lbl.paint(g);
	}
	
	protected TextLabel createTitleLabel(String title,short top,short titleBarHeight,TextRenderer font) {
		TextLabel lbl=new TextLabel((short)(super.x+10), title,(short)(width-20),font);
		lbl.setCentered=true;
		lbl.bottomUp=true;
		// vertically centre the label in the space below the title bar
		((Widget) lbl).y=(short)(top + (super.height -lbl.height - titleBarHeight - 20>>1));
		return lbl;
	}	
	


	protected final void show(ScreenManager2 screen) {
		super.show(screen);
		if (content != null) {
			content.show(screen);
		}
	}

	protected void setSize(short width, short height) {
		setWidth(width);
		// Applies the same half-height rule with the 68-pixel minimum, using the given height, and
		// re-anchors the panel to that height's bottom.
		super.setHeight((short) Math.max(height / 2, 68));		
		this.y = (short) (height - super.height);
		if (content != null) {
			content.setSize(width,height);
		}
	}
}
