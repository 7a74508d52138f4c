/*
 * Shows data use in three tabs: the current session, the month and the account quota. A single OK
 * soft key refreshes the parent screen. The tab control gets this screen as its page source.
 * buildPage builds a fresh PageView for the tab title it is given, reading the counters of
 * PostRequest.traffic and the quota strings passed to the constructor. Each page is a grid of bold
 * labels and small-font values joined by fixed spacers, with a new row per figure.
 */
package unnamed;

import com.quasalio.Midlet;

public final class BandwidthScreen extends ScreenManager
	implements ResultCallback, ItemStore
{
    private String usedQuota;
    private String totalQuota;
    private ScreenManager parent;
	/**
	 * used and total are shown verbatim with " MB" appended, so "250" becomes "250 MB".
	 */
	public BandwidthScreen(ScreenManager parentScreen, String used, String total)
	{
		parent = parentScreen;
		usedQuota = used;
		totalQuota = total;
		setBackground(16777215);
		// The tab titles added here are the same Localizer keys that buildPage compares by
		// reference.
		PageTabs menuList = new PageTabs(this);
		menuList.addTab(Localizer.findKey("TAB_BANDWIDTH_CURRENT"));
		menuList.addTab(Localizer.findKey("TAB_BANDWIDTH_MONTH"));
		menuList.addTab(Localizer.findKey("TAB_QUOTA"));
		setAlignment((byte)0);
		addItem(menuList);
		newRow();
		// The spacer takes the height left below the tabs, less 20 pixels; with a 320-pixel screen
		// and 40-pixel tabs it is 260.
		int spacerHeight = Screen.height - menuList.getHeight() - 20;
		Spacer spacer = new Spacer((short)2, (short)spacerHeight);
		addItem(spacer);
		String okLabel = Localizer.findKey("OK");
		// There is no right label, and this screen is both target and callback, so choosing OK
		// reaches onResult and returns to the parent.
		SoftKeyItem okButton = new SoftKeyItem(okLabel, null, this, this);
		setSoftKeys(okButton);
	}

	public final void refreshNested()
	{
		parent.refresh();
	}

	public final boolean onResult(Object result)
	{
		parent.refresh();
		return true;
	}

	/**
	 * Nothing to load, since buildPage reads the counters each time it builds a page.
	 */
	public final void loadValues(String key, PageView page)
	{
	}

	public final PageView getPage()
	{
		// The current-session tab is the page shown first.
		return buildPage(Localizer.findKey("TAB_BANDWIDTH_CURRENT"));
	}

	/**
	 * Matches by reference, so key must be the same instance Localizer.get returns. Any unmatched
	 * string, including the month tab's key, builds the monthly tab.
	 */
	public final PageView buildPage(String key)
	{
		PageView tab;
		if (key == Localizer.findKey("TAB_BANDWIDTH_CURRENT")) {
			PageView screen = new PageView();
			screen.setBackground(16777215);
			// The session tab reads totalIn and totalOut, while the month tab reads inCount,
			// outCount and previousCount of the same counter.
			MonthlyTraffic counter = PostRequest.traffic;
			TextElement uploadLabel = createLabel(Localizer.findKey("DATA_UPLOAD_LABEL"));
			TextElement uploadValue = createValueLabel(TimeFormat.formatSize(counter.totalOut));
			TextElement downloadLabel = createLabel(Localizer.findKey("DATA_DOWNLOAD_LABEL"));
			TextElement downloadValue = createValueLabel(TimeFormat.formatSize(counter.totalIn));
			TextElement totalLabel = createLabel(Localizer.findKey("DATA_TOTAL_LABEL"));
			// The total is the sum of both directions, so 1000 in plus 500 out formats 1500.
			TextElement totalValue = createValueLabel(TimeFormat.formatSize(counter.totalIn + counter.totalOut));
			TextLabel title = new TextLabel(Localizer.findKey("CURRENT_SESSION_DATA_USE"), (short)(Screen.width - 12), Fonts.boldMedium());
			title.reversed = true;
			title.leftAligned = true;
			title.altFont = true;
			title.color = 0;
			// maxLineWidth is set to twice the bold line height by the shift, so 16 gives 32.
			title.maxLineWidth = (short)(Fonts.boldMedium().getLineHeight() << 1);
			screen.addItem(title);
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)20));
			screen.newRow();
			screen.addItem(uploadLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(uploadValue);
			screen.newRow();
			screen.addItem(downloadLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(downloadValue);
			screen.newRow();
			screen.addItem(totalLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(totalValue);
			tab = screen;
		} else if (key == Localizer.findKey("TAB_QUOTA")) {
			PageView screen = new PageView();
			screen.setBackground(16777215);
			TextElement emailLabel = createLabel(Localizer.findKey("EMAIL_LABEL"));
			// The login name is shown as the email value.
			TextElement emailValue = createValueLabel(Midlet.getInstance().getUsername());
			TextElement usedLabel = createLabel(Localizer.findKey("USED_QUOTA_LABEL"));
			// StringBuffer.append of a null string writes "null", so a missing quota shows as
			// "null MB".
			TextElement usedValue = createValueLabel((new StringBuffer()).append(usedQuota).append(" MB").toString());
			TextElement totalLabel = createLabel(Localizer.findKey("TOTAL_QUOTA_LABEL"));
			TextElement totalValue = createValueLabel((new StringBuffer()).append(totalQuota).append(" MB").toString());
			TextLabel title = new TextLabel(Localizer.findKey("QUOTA_TEXT"), (short)(Screen.width - 12), Fonts.boldMedium());
			title.reversed = true;
			title.leftAligned = true;
			title.altFont = true;
			title.color = 0;
			title.maxLineWidth = (short)(Fonts.boldMedium().getLineHeight() << 1);
			// Only the quota page sets alignment 2; the other pages keep whatever PageView starts
			// with.
			screen.setAlignment((byte)2);
			screen.addItem(emailLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(emailValue);
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)30));
			screen.newRow();
			screen.addItem(title);
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)20));
			screen.newRow();
			screen.addItem(usedLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(usedValue);
			screen.newRow();
			screen.addItem(totalLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(totalValue);
			tab = screen;
		} else {
			PageView screen = new PageView();
			screen.setBackground(16777215);
			MonthlyTraffic counter = PostRequest.traffic;
			TextElement uploadLabel = createLabel(Localizer.findKey("DATA_UPLOAD_LABEL"));
			TextElement uploadValue = createValueLabel(TimeFormat.formatSize(counter.outCount));
			TextElement downloadLabel = createLabel(Localizer.findKey("DATA_DOWNLOAD_LABEL"));
			TextElement downloadValue = createValueLabel(TimeFormat.formatSize(counter.inCount));
			TextElement totalLabel = createLabel(Localizer.findKey("DATA_TOTAL_LABEL"));
			TextElement totalValue = createValueLabel(TimeFormat.formatSize(counter.inCount + counter.outCount));
			TextElement lastMonthLabel = createLabel(Localizer.findKey("LAST_MONTH_TOTAL_LABEL"));
			// previousCount is shown as last month's total, with a wider 15-pixel gap before its
			// value.
			TextElement lastMonthValue = createValueLabel(TimeFormat.formatSize(counter.previousCount));
			TextLabel title = new TextLabel(Localizer.findKey("MONTH_DATA_USE"), (short)(Screen.width - 12), Fonts.boldMedium());
			title.reversed = true;
			title.leftAligned = true;
			title.altFont = true;
			title.color = 0;
			title.maxLineWidth = (short)(Fonts.boldMedium().getLineHeight() << 1);
			screen.addItem(title);
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)7));
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)2));
			screen.addItem(uploadLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(uploadValue);
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)2));
			screen.addItem(downloadLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(downloadValue);
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)2));
			screen.addItem(totalLabel);
			screen.addItem(new Spacer((short)10, (short)1));
			screen.addItem(totalValue);
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)7));
			screen.newRow();
			screen.addItem(new Spacer((short)6, (short)2));
			screen.addItem(lastMonthLabel);
			screen.addItem(new Spacer((short)15, (short)1));
			screen.addItem(lastMonthValue);
			tab = screen;
		}
		return tab;
	}
	
	/**
	 * Labels use the bold medium font, a fixed 20-pixel height, border and highlight 0xFFFFFF and
	 * background 0.
	 */
	private static TextElement createLabel(String text)
	{
		TextElement label = new TextElement(text, Fonts.boldMedium());
		label.borderColor = 16777215;
		label.highlightColor = 16777215;
		label.fixedHeight = 20;
		label.backgroundColor = 0;
		return label;
	}
	private static TextElement createValueLabel(String text)
	{
		// The element width is the text's pixel width in the small regular font, so the value box
		// fits its text exactly.
		int width = Fonts.regularSmall().stringWidth(text);
		TextElement label = new TextElement(text, (short)width);
		label.borderColor = 16777215;
		label.highlightColor = 16777215;
		label.backgroundColor = 0;
		label.fixedHeight = 20;
		
		// The font must stay the one measured above, or the text and its box width disagree.
		label.setFont(Fonts.regularSmall());
		return label;
	}
}
