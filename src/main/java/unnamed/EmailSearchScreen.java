/*
 * Search panel shown over a folder screen. Pressing Search fetches the first page of matches from
 * the search folder's inbox. If there are matches it opens them in an EmailListScreen; otherwise
 * it warns that nothing matched. Painting and key events go to an internal ScreenManager2 that
 * holds the button, label, spacers and query field, and input.onEnter runs after each key. Cancel
 * closes the panel and redraws input.
 */
package unnamed;

import java.util.Vector;

public final class EmailSearchScreen extends TitledPanel
	implements Callback
{
	private MailFolderScreen folder;
	private ScreenManager2 content;
	private ChoiceField searchButton;
	private TextEditorScreen queryField;

	public EmailSearchScreen(MailFolderScreen parentFolder, MailFolderScreen searchFolder)
	{

		// Two thirds of the screen height, but never below 68: a 240 px screen gives 160, and a 90
		// px screen gives 60, which is raised to 68.
		super((short)Math.max((ScreenUtil.screenHeight * 2)/3, 68));
		setFont(FontRegistry.getBoldSmallFont());
		add(parentFolder);
		title = Localizer.getKey("SEARCH");
		folder			= searchFolder;

		// add queryField
		queryField = TextFieldFactory.create(FontRegistry.getRegularSmallFont(), WordSuggester.getInstance(), (short)(input.availableWidth - 20));
		// create label
		String labelText = Localizer.getKey("SEARCH_LABEL");
		TextItem label = new TextItem(labelText, queryField.getLabelSpace());
		label.minHeight = 20;
		label.setFont(FontRegistry.getBoldMediumFont());
		label.innerColor = 16777215;
		label.borderColor = 16777215;
		// create content
		content = new ScreenManager2();
		// create searchButton
		searchButton = new ChoiceField(Localizer.getKey("SEARCH"), Localizer.getKey("CANCEL"), content, this);
		add(searchButton);
		// add buttons
		content.add(searchButton);
		// add search field
		content.add(label);
		content.addDefaultRow();
		// add spacer
		Spacer spacer = new Spacer((short)1, (short)20);
		content.add(spacer);
		content.addDefaultRow();
		content.add(queryField);
		content.addDefaultRow();
		// add spacer
		spacer = new Spacer((short)1, (short)35);
		content.add(spacer);
		content.add(input);
	}

	public final boolean handle(Object command)
	{
		// Commands are compared by reference, so this matches only when the ChoiceField hands back
		// the same String instance that Localizer returned.
		if (Localizer.getKey("SEARCH") == command) {
			MailClient client = MailClient.getInstance();
			StatusBar.getInstance().startCheckedOperation(client, "GET_EMAILS_MSG", input);
			try {
				String query = queryField.getText();
				EmailSummary summary = new EmailSummary(query, query, query);
				Vector vector = new Vector();
				int i;
				// Requests indices 0 to pageSize-1, which is a single page: a page size of 10 asks
				// for 0..9. Only a positive count opens the result screen.
				if ((i = client.collectMessages(folder.getInboxId(), summary, 0, MailFolderScreen.getPageSize() - 1, vector)) > 0) {
					new EmailListScreen(folder, summary, vector, i).refresh();
					StatusBar.getInstance().cancel();
				} else {
					StatusBar.getInstance().cancel();
					MessageDialog.show(input, Localizer.getKey("WARNING"), Localizer.getKey("NO_MATCHES"));
				}
			} catch (Throwable throwable) {
				CommandHandler2.handleError(throwable, input);
			}
		} else if (Localizer.getKey("CANCEL") == command) {
			cancel();
			input.refresh();
		}
		// Returns true in every branch, so each command counts as consumed.
		return true;
	}

	protected final String getHelpText()
	{
		return "";
	}
	
	protected final void layout(GraphicsContext g, String s, short w, short h)
	{
		content.top = (short)(w + 10);
		// The content height is the panel height minus h minus twice the button height (<< 1
		// doubles it). For height 200, h 20 and a 30 px button this gives 120.
		content.iconHeight = (short)(height - h - (searchButton.getHeight3() << 1));
		content.paint(g);
	}
	
	protected final boolean keyDown(int i, int j)
	{
		content.handleKey(i);

		input.onEnter();
		return true;
	}
	
	protected final boolean onKeyPressed(int i, int j)
	{
		content.handleKeyPressed(i);
		input.onEnter();
		return true;
	}
	
	protected final boolean handleKey(int i, int j)
	{
		content.handleKeyReleased(i);
		input.onEnter();
		return true;
	}
	
	protected final void setSize(short w, short h)
	{
		setWidth(w);
		// The height is the smaller of 215 and 85% of the screen: a 320 px screen gives 272,
		// capped to 215, and 240 gives 204.
		setHeight((short)Math.min(215, (short)(ScreenUtil.screenHeight * 17 / 20)));
		// Places the panel so that its bottom edge sits at h.
		y = (short)(h - height);
		content.setSize((int)width, (int)height);
	}	
}
