/*
 * Popup backed by one shared instance. The static show overloads write the parent, title, text and
 * soft keys into that instance, size it to the screen, and ask the parent to show it. Labels
 * created for it carry the current subtitle and subtitle colour as highlight text, and
 * dismissDialog removes it from its screen.
 */
package unnamed;

/**
 * Shared popup that shows a message, optionally with a subtitle.
 */
public final class MessageDialog extends DialogPanel
{
	private String text;
	private String subtitle;
	private int subtitleColor;

	protected MessageDialog()
	{
		this.x = 0;
		// Uses the height at construction time, before show resizes the dialog to the full screen.
		this.y = (short) (Screen.height - this.height);
		setFont(Fonts.getDefaultBoldFont());
	}

	public static void show(ScreenManager parent, String title, String text)
	{
		// Default buttons: one OK key whose action dismisses the dialog from the given parent.
		MessageDialog.show(
			parent,
			title, text,
			new SoftKeyItem(
				Localizer.findKey("OK"), null, parent, new DismissAction(parent)
			)
		);
	}

	public static void show(ScreenManager parent, String title,
			String message, String subtitle, int subtitleColor, SoftKeyItem softKeys)
	{
		// Writes subtitle and subtitleColor too, so later calls to the four-argument overload show
		// them as well.
		MessageDialog.instance.parent = parent;
		MessageDialog.instance.title = title;
		MessageDialog.instance.text = message;
		MessageDialog.instance.subtitle = subtitle;
		MessageDialog.instance.subtitleColor = subtitleColor;
		MessageDialog.instance.setSoftKeys(softKeys);
		MessageDialog.instance.setSize(Screen.width, Screen.height);
		parent.showDialog(MessageDialog.instance);
	}

	/**
	 * This overload does not touch subtitle or subtitleColor, so values from an earlier call are
	 * kept.
	 */
	public static void show(ScreenManager parent, String title,
			String message, SoftKeyItem softKeys)
	{
		MessageDialog.instance.parent = parent;
		MessageDialog.instance.title = title;
		MessageDialog.instance.text = message;
		MessageDialog.instance.setSoftKeys(softKeys);
		MessageDialog.instance.setSize(Screen.width, Screen.height);
		parent.showDialog(MessageDialog.instance);
	}

	protected String getMessage()
	{
		return this.text;
	}

	/**
	 * {@inheritDoc}
	 */
	protected TextLabel createLabel(String text, short y, short x, TextFont font)
	{
		final TextLabel label = super.createLabel(text, y, x, font);
		// Every label this dialog creates carries the current subtitle and its colour.
		label.highlightText = this.subtitle;
		label.highlightTextColor = this.subtitleColor;

		return label;
	}

	public static void dismissDialog()
	{
		MessageDialog.instance.removeFromScreen();
	}

	/**
	 * Created when the class loads; each show reuses it, so a second show replaces the content of
	 * the first.
	 */
	private static MessageDialog instance = new MessageDialog();
}
