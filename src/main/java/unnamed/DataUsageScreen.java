package unnamed;

// Referenced classes of package unnamed:
//			ScreenRegistry, Callback

public final class DataUsageScreen extends ScreenManager2
	implements Callback, ScreenRegistry
{
    private String usedQuota;
    private String totalQuota;
    private ScreenManager2 parent;
	public DataUsageScreen(ScreenManager2 parentScreen, String s, String s1)
	{
		parent = parentScreen;
		usedQuota = s;
		totalQuota = s1;
		// 16777215 is 0xFFFFFF, white.
		setBackground(16777215);
		MenuList menuList = new MenuList(this);
		menuList.addTab(Localizer.getKey("TAB_BANDWIDTH_CURRENT"));
		menuList.addTab(Localizer.getKey("TAB_BANDWIDTH_MONTH"));
		menuList.addTab(Localizer.getKey("TAB_QUOTA"));
		addRow((byte)0);
		add((Widget) menuList);
		addDefaultRow();
		// The spacer fills the height below the tab bar less a 20 px margin: a 320 px screen with
		// a 40 px bar gives 260.
		int i = ScreenUtil.screenHeight - menuList.getHeight3() - 20;
		Spacer spacer = new Spacer((short)2, (short)i);
		add(spacer);
		String s2 = Localizer.getKey("OK");
		ChoiceField okButton = new ChoiceField(s2, null, this, this);
		add(okButton);
	}

	public final void refreshNested()
	{
		parent.refresh();
	}

	/**
	 * The OK button returns to the parent screen.
	 */
	public final boolean handle(Object obj)
	{
		parent.refresh();
		return true;
	}

	public final void setCurrentTab(String s, ScreenManager2 screen)
	{
	}

	public final ScreenManager2 getCurrentScreen()
	{
		return getTab(Localizer.getKey("TAB_BANDWIDTH_CURRENT"));
	}

	/**
	 * Matches by reference, so s must be the same instance Localizer.getKey returns. Any unmatched
	 * string, including the month tab's key, builds the monthly tab.
	 */
	public final ScreenManager2 getTab(String s)
	{
		ScreenManager2 tab;
		if (s == Localizer.getKey("TAB_BANDWIDTH_CURRENT")) {
			ScreenManager2 screen = new ScreenManager2();
			screen.setBackground(16777215);
			MonthlyUsageCounter counter = HttpConnection2.usageCounter;
			TextItem uploadLabel = createLabel(Localizer.getKey("DATA_UPLOAD_LABEL"));
			TextItem uploadValue = createValueLabel(DateUtil.formatDateMillis(counter.runMillis));
			TextItem downloadLabel = createLabel(Localizer.getKey("DATA_DOWNLOAD_LABEL"));
			TextItem downloadValue = createValueLabel(DateUtil.formatDateMillis(counter.totalCount));
			TextItem totalLabel = createLabel(Localizer.getKey("DATA_TOTAL_LABEL"));
			// The total is the sum of the two counters shown above it.
			TextItem totalValue = createValueLabel(DateUtil.formatDateMillis(counter.totalCount + counter.runMillis));
			// Title width is the configured width less 12 px; maxWidth is twice the font height,
			// so with a 16 px font it is 32.
			TextLabel title = new TextLabel(Localizer.getKey("CURRENT_SESSION_DATA_USE"), (short)(ScreenUtil.configWidth - 12), FontRegistry.getBoldMediumFont());
			title.bottomUp = true;
			title.fixedWidth = true;
			title.highlightColor = 0;
			title.maxWidth = (short)(FontRegistry.getBoldMediumFont().getHeight() << 1);
			screen.add(title);
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)20));
			screen.addDefaultRow();
			screen.add(uploadLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(uploadValue);
			screen.addDefaultRow();
			screen.add(downloadLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(downloadValue);
			screen.addDefaultRow();
			screen.add(totalLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(totalValue);
			tab = screen;
		} else if (s == Localizer.getKey("TAB_QUOTA")) {
			ScreenManager2 screen = new ScreenManager2();
			screen.setBackground(16777215);
			TextItem emailLabel = createLabel(Localizer.getKey("EMAIL_LABEL"));
			// sessionKey is shown as the email value.
			TextItem emailValue = createValueLabel(MailClient.getInstance().sessionKey);
			TextItem usedLabel = createLabel(Localizer.getKey("USED_QUOTA_LABEL"));
			// Quota strings are shown as given, with " MB" appended and no unit conversion.
			TextItem usedValue = createValueLabel((new StringBuffer()).append(usedQuota).append(" MB").toString());
			TextItem totalLabel = createLabel(Localizer.getKey("TOTAL_QUOTA_LABEL"));
			TextItem totalValue = createValueLabel((new StringBuffer()).append(totalQuota).append(" MB").toString());
			TextLabel title = new TextLabel(Localizer.getKey("QUOTA_TEXT"), (short)(ScreenUtil.configWidth - 12), FontRegistry.getBoldMediumFont());
			title.bottomUp = true;
			title.fixedWidth = true;
			title.highlightColor = 0;
			title.maxWidth = (short)(FontRegistry.getBoldMediumFont().getHeight() << 1);
			screen.addRow((byte)2);
			screen.add(emailLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(emailValue);
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)30));
			screen.addDefaultRow();
			screen.add(title);
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)20));
			screen.addDefaultRow();
			screen.add(usedLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(usedValue);
			screen.addDefaultRow();
			screen.add(totalLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(totalValue);
			tab = screen;
		} else {
			ScreenManager2 screen = new ScreenManager2();
			screen.setBackground(16777215);
			MonthlyUsageCounter counter = HttpConnection2.usageCounter;
			TextItem uploadLabel = createLabel(Localizer.getKey("DATA_UPLOAD_LABEL"));
			// The monthly tab reads runCount and monthCount, not the session counters used by the
			// current tab.
			TextItem uploadValue = createValueLabel(DateUtil.formatDateMillis(counter.runCount));
			TextItem downloadLabel = createLabel(Localizer.getKey("DATA_DOWNLOAD_LABEL"));
			TextItem downloadValue = createValueLabel(DateUtil.formatDateMillis(counter.monthCount));
			TextItem totalLabel = createLabel(Localizer.getKey("DATA_TOTAL_LABEL"));
			TextItem totalValue = createValueLabel(DateUtil.formatDateMillis(counter.monthCount + counter.runCount));
			TextItem lastMonthLabel = createLabel(Localizer.getKey("LAST_MONTH_TOTAL_LABEL"));
			// previousMillis is shown as last month's total.
			TextItem lastMonthValue = createValueLabel(DateUtil.formatDateMillis(counter.previousMillis));
			TextLabel title = new TextLabel(Localizer.getKey("MONTH_DATA_USE"), (short)(ScreenUtil.configWidth - 12), FontRegistry.getBoldMediumFont());
			title.bottomUp = true;
			title.fixedWidth = true;
			title.highlightColor = 0;
			title.maxWidth = (short)(FontRegistry.getBoldMediumFont().getHeight() << 1);
			screen.add(title);
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)7));
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)2));
			screen.add(uploadLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(uploadValue);
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)2));
			screen.add(downloadLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(downloadValue);
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)2));
			screen.add(totalLabel);
			screen.add(new Spacer((short)10, (short)1));
			screen.add(totalValue);
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)7));
			screen.addDefaultRow();
			screen.add(new Spacer((short)6, (short)2));
			screen.add(lastMonthLabel);
			screen.add(new Spacer((short)15, (short)1));
			screen.add(lastMonthValue);
			tab = screen;
		}
		return tab;
	}
	
	private static TextItem createLabel(String s)
	{
		TextItem label = null;
		label = new TextItem(s, FontRegistry.getBoldMediumFont());
		label.borderColor = 16777215;
		label.innerColor = 16777215;
		label.minHeight = 20;
		label.backColor = 0;
		return label;
	}
	/**
	 * The label width is measured in the regular small font, so the setFont call below must use
	 * the same font or the text will not fit.
	 */
	private static TextItem createValueLabel(String s)
	{
		int i = FontRegistry.getRegularSmallFont().stringWidth(s);
		TextItem label = null;
		label = new TextItem(s, (short)i);
		label.borderColor = 16777215;
		label.innerColor = 16777215;
		label.backColor = 0;
		label.minHeight = 20;
		
		label.setFont(FontRegistry.getRegularSmallFont());
		return label;
	}
}
