/*
 * Handles the answer to the new-emails dialog inside one start/finish update bracket on the inbox
 * screen. Showing or continuing refreshes the inbox state and presents the new mail, or reports
 * that there is none. Any other answer minimises the midlet and passes the count on. The caller
 * must set newCount before invoke runs.
 */
package unnamed;

import com.quasalio.Midlet;

final class NewEmailsDialogListener implements Callback
{
	private final InboxScreen screen;
	int newCount;

	NewEmailsDialogListener(InboxScreen screen)
	{
		this.screen = screen;
	}

	public final boolean invoke(Object result)
	{
		InboxScreen.beginUpdate(this.screen).start();

		try
		{
			// This is an identity test, so the result must be the very String object that findKey
			// returns for these keys.
			if (Localizer.findKey("SHOW_NEW_EMAILS") == result
					|| Localizer.findKey("CONTINUE") == result)
			{
				// refresh
				InboxScreen.getCurrentScreen();
				InboxScreen.updateState(this.screen);

				if (this.newCount > 0)
				{
					this.screen.prepareNewEmails();

					// Show selects the first list entry, while continue hands over to
					// showNewEmails.
					if (Localizer.findKey("SHOW_NEW_EMAILS") == result)
					{
						((MailFolderScreen) this.screen).list.selectItem(0);
					}
					else
					{
						this.screen.showNewEmails();
					}

					InboxScreen.showInboxUpdate(this.screen);
					InboxScreen.afterNewEmails();
				}
				else
				{
					this.screen.showNoNewEmails();
				}
			}
			else // hide
			{
				Midlet.getInstance().minimize();
				InboxScreen.notifyNewEmails(this.newCount);
			}
		}
		finally
		{
			InboxScreen.beginUpdate(this.screen).finish();
		}
		
		// It returns true on every path that ends without an exception.
		return true;
	}
}
