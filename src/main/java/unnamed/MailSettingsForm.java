/*
 * Builds a tabbed settings screen, keeps a working copy of each setting in fields, and writes them
 * to AppSettings when OK is pressed. The constructor fills the fields from AppSettings. buildPage
 * creates the page for one tab and records it in page and currentTabName, and loadValues reads
 * that same page's widgets back into the fields by item index. onResult handles soft keys and
 * widget events: checkbox clicks enable or toggle related widgets on the current page, while OK
 * reads the visible tab, validates, may ask to confirm a reset, sends a changed storage policy
 * through trySendSettings and saves the rest. The item indices used here follow the order of the
 * non-spacer items each tab builder adds.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Date;
import java.util.Vector;

public final class MailSettingsForm extends ScreenManager implements ResultCallback, ItemStore 
{
	/**
	 * Tab strip added as the first item of the screen; each tab title is a localized string that
	 * buildPage and loadValues compare by reference.
	 */
	private PageTabs tabs;

	/**
	 * Working copies of the settings, filled in the constructor, refreshed from the widgets by
	 * loadValues and written back in onResult only after OK and validation; Cancel leaves
	 * AppSettings untouched.
	 */
	private boolean autoLogin;
	private String beginHour;
	private String beginMinutes;
	private String endHour;
	private String endMinutes;
	private boolean prefetchEmails;
	private boolean prefetchImages;
	private boolean deleteCacheOnExit;
	private boolean deleteCacheNow;
	private boolean forgetMe;
	/**
	 * Ringtone as loaded at construction, kept so OK reads the ringtone file only when the choice
	 * has changed.
	 */
	private String originalRingtone;
	/**
	 * Not private, so other code in the package can assign it as well as this class.
	 */
	String ringtone;
	private boolean makeSound;
	private boolean makeRingtone;
	private boolean makeVibrate;
	/**
	 * Seconds from the alert tab, parsed with Byte.parseByte, so only text in -128..127 is
	 * accepted.
	 */
	private byte alertSeconds;
	private boolean usePush;
	private boolean usePooling;
	/**
	 * Polling interval in whole minutes, while AppSettings stores seconds.
	 */
	private int refreshMinutes;
	/**
	 * When set, OK shows a confirmation dialog instead of saving the other settings.
	 */
	private boolean resetRequested;
	private boolean autostartEnabled;
	private boolean useAutocomplete;
	private boolean checkRoaming;
	private boolean deleteOldMails;
	private int deleteMailsOlderThanDays;

	/**
	 * Page most recently returned by buildPage; isChecked, getFieldText and the other index
	 * helpers all read from it.
	 */
	PageView page;
	/**
	 * Title of the tab that page belongs to, used to route loadValues and the list-selection
	 * branches of onResult.
	 */
	private String currentTabName;
	/**
	 * Title of the default account, matched against index 2 of each account array; "" after
	 * autocomplete is switched off.
	 */
	private String selectedAccount;
	private String language;

	/**
	 * Created on the first CHOOSE_RINGTONE press and shown again on later presses.
	 */
	private FilePickerScreen ringtonePicker = null;

	/**
	 * Account checkboxes of the keyboard tab, rebuilt each time that tab is built.
	 */
	private Vector accountItems;
	
	/**
	 * Font checkboxes in order, so a box's index is the font size it stands for.
	 */
	private Vector fontItems;
	/**
	 * 0 for the small font, 1 for medium, -1 when loadValues finds no box checked.
	 */
	private byte fontSize = 0;
  
	private Vector languageItems;

	/**
	 * previousScreen becomes child, the screen that refreshChild returns to and that OK reloads
	 * after a font change.
	 */
	public MailSettingsForm(final ScreenManager previousScreen) 
	{
		super();
    
		this.child = previousScreen;
		
		// account settings
		String defAcc[] = Dictionary2.getDefaultAccount();
		if (defAcc != null)
		{
			// Index 2 of an account array is the same title the keyboard tab shows on its
			// checkboxes.
			this.selectedAccount = defAcc[2]; 
		}
				
		// pooling settings
		AppSettings appSettings = new AppSettings();
		// Each value here is saved by a matching setter in onResult: fontSize through
		// setSortOrder, prefetchImages through setSound, deleteCacheOnExit through setSilentMode,
		// makeSound through setShowClock.
		fontSize = appSettings.getSortOrder();
		autoLogin = appSettings.isAutoLogin();
		beginHour = appSettings.getStartHour();
		beginMinutes = appSettings.getStartMinute();
		endHour = appSettings.getEndHour();
		endMinutes = appSettings.getEndMinute();
    
		// prefetch settings
		prefetchEmails = appSettings.isShowNotifications();
		prefetchImages = appSettings.isSound();
		deleteCacheOnExit = appSettings.isDeleteCacheOnExit();
		deleteCacheNow = false;
    
		// remember me settings
		forgetMe = false;
    
		// reset
		resetRequested = false;
    
		// language
		language = appSettings.getLanguage();
		
		// alerts
		originalRingtone = ringtone = appSettings.getRingtone();
		makeSound = appSettings.isShowClock();
		makeRingtone = appSettings.isFullScreen();
		makeVibrate = appSettings.isAlerts();
		alertSeconds = appSettings.getAlertSeconds();
    
		// connectivity
		usePush = appSettings.isUsePush();
		usePooling = appSettings.isStatusOff();
		// Seconds to minutes with integer division: 900 gives 15, while 90 gives 1 and saving
		// writes back 60.
		refreshMinutes = appSettings.getPoolingInterval() / 60;

		// keyboard
		useAutocomplete = appSettings.isBacklight();
       
		// connectivity
    checkRoaming = !appSettings.isLed();
       
		// storage policy
    deleteOldMails = appSettings.isAutoSave();    
    deleteMailsOlderThanDays = appSettings.getPageSize();

		// autostart
		autostartEnabled = Midlet.isAutostartActivated();
      
		this.setBackground(16777215);
		this.setSoftKeys(new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("CANCEL"), this, this));

		tabs = new PageTabs(this);
		tabs.addTab(Localizer.findKey("TAB_POOLING"));
		tabs.addTab(Localizer.findKey("TAB_PREFETCH"));
		tabs.addTab(Localizer.findKey("TAB_REMEMBER"));
		tabs.addTab(Localizer.findKey("TAB_ALERT"));
		tabs.addTab(Localizer.findKey("TAB_CONNECTIVITY"));
		tabs.addTab(Localizer.findKey("TAB_KEYBOARD"));
		tabs.addTab(Localizer.findKey("TAB_FONTS"));
		tabs.addTab(Localizer.findKey("TAB_LANGUAGE"));
		tabs.addTab(Localizer.findKey("TAB_STORAGE_POLICY"));
		tabs.addTab(Localizer.findKey("TAB_ADVANCED"));
    
		this.setAlignment((byte) 0);
		this.addItem(tabs);
    
		newRow();
    
		// Fills the rest of the screen under the tabs: on a 320-pixel screen with 30-pixel tabs
		// the spacer is 270 high.
		this.addItem(new Spacer((short) 2, (short) (Screen.height - tabs.getHeight() - 20)));
	} 

	/**
	 * Handles soft keys, buttons and checkbox clicks. Commands are compared with ==, so they match
	 * only when findKey returns the same String object that was given to the widget or soft key.
	 * The explicit command keys are tested before the tab-based branches, so a click on
	 * USE_AUTOCOMPLETE on the keyboard tab is not taken as an account choice. Returns close, which
	 * stays false if any step throws.
	 */
	public final boolean onResult(final Object cmd) 
	{
		boolean close = false;	
		try
		{
			if (Localizer.findKey("OK") == cmd) 
			{
				// Widgets are read one tab at a time, so the visible tab must be read here or its
				// edits would be lost.
				loadValues(currentTabName, page); // since 'loadValues' is lazy we need to load values 
					
				boolean result = false;
			
				result = validateValues();
		
				if (result) 
				{
					// A reset request skips every other save in this press; the answer to the
					// dialog goes to ConfirmListener2 with this form.
					if (resetRequested) 
					{
						MessageDialog.show(this, 
							Localizer.findKey("CONFIRMATION"), 
							Localizer.findKey("RESET_CONFIRMATION"), 
							Localizer.findKey("RESET_CONFIRMATION_VERB"),
							16711680,
							new SoftKeyItem(Localizer.findKey("YES"), Localizer.findKey("NO"), this, new ConfirmListener2(this)));
					}
					else 
					{
						SyncClient sc = SyncClient.getInstance();
						AppSettings as = new AppSettings();
						// the storage policy is sent to the server only when it changed
						if (((as.isAutoSave() == deleteOldMails) && (as.getPageSize() == deleteMailsOlderThanDays)) || trySendSettings(sc, as, deleteOldMails, deleteMailsOlderThanDays))
						{
							// A new font size reloads the mail screen and resets the compose
							// screen, reaching the mail screen through the compose screen's child
							// when the form was opened from compose.
							if (fontSize != as.getSortOrder()) {
								as.setSortOrder(fontSize);
								Fonts.setDefaultSize(fontSize);
								if (child instanceof MailScreen) {
									MailScreen local = (MailScreen)child;
									local.reload();
									ComposeScreen.resetInstance();
								}
								else if(child instanceof ComposeScreen)
								{
									// reload all forms for new font
									ComposeScreen.resetInstance();
									
									MailScreen ms = (MailScreen)child.getChild();
									ms.reload();
								}
							}
							
							as.setLocale(language);
							
							if (selectedAccount != null) 
							{
								String[] account = Dictionary2.findAccount(selectedAccount);
								if (account != null) 
								{
									Dictionary2.setDefaultAccount(account);
								}
							}
							
							if (forgetMe) 
							{
								sc.requestLogout();
							}
								 
							// Autostart is changed only where the platform allows it; an unchecked
							// box deactivates it even if it was already off.
							if (Midlet.isAutostartAllowed()) 
							{
								if (autostartEnabled && !Midlet.isAutostartActivated()) 
								{
									Midlet.activateAutostart();
								}
								else if (!autostartEnabled) 
								{
									Midlet.deactivateAutostart();
								}
							}
							
							if (deleteCacheNow) 
							{
								RecordCache.getInstance();
								RecordCache.clear();
							}
							
							as.setAutoLogin(autoLogin);
							// The stored hours and minutes keep their old values while auto login
							// is on.
							if (!as.isAutoLogin()) {
								as.setStartHour(beginHour);
								as.setStartMinute(beginMinutes);
								as.setEndHour(endHour);
								as.setEndMinute(endMinutes);
							}
							
							as.setShowNotifications(prefetchEmails);
							as.setSound(prefetchImages);
							as.setSilentMode(deleteCacheOnExit);
							
							as.setRingtone(ringtone);
				
							// The ringtone file is read and stored only when ringtone alerts are
							// on and a non-empty file other than the one loaded at construction is
							// chosen.
							if (makeRingtone) 
							{
								if (ringtone != null && !"".equals(ringtone) && !ringtone.equals(originalRingtone)) 
								{
									String data = SoundPlayer.readFile(ringtone);
									as.setWallpaper(data);
								}
							}
							
							as.setAlertSeconds(alertSeconds);
							as.setShowClock(makeSound);
							as.setFullScreen(makeRingtone);
							as.setAlerts(makeVibrate);
							
							as.setBacklight(useAutocomplete);
						
							// With push the polling interval in AppSettings is left as it was;
							// polling saves minutes times 60, so 15 becomes 900 seconds.
							if (usePush) 
							{
								as.setStatus((byte) 1);
							}
							else 
							{
								as.setPoolingInterval(60 * refreshMinutes);
								as.setStatus((byte) 0);
							}
							
							as.setLed(!checkRoaming); // sic!
		
							// Runs after every setter so the stored values are applied together
							// before the sync client is notified.
							as.activate();
							sc.notifyStarted();
						}
						this.refreshChild();
					}
				}
				// Set whether or not validation passed.
				close = true;
			}
			else if (Localizer.findKey("HELP") == cmd) 
			{
				AlertScreen as = new AlertScreen(this, Localizer.findKey("PUSH_MOBILE"));
				as.show();
				close = true;
			}
			else if (Localizer.findKey("CHOOSE_RINGTONE") == cmd) {
				// Reusing the picker keeps its state between presses; close stays false so the
				// form stays open.
				if (ringtonePicker == null) {
					ringtonePicker = new FilePickerScreen(this, new FolderHandler(this));
					ringtonePicker.show();
				} else {
					ringtonePicker.show();
				}
			}
			else if (Localizer.findKey("PLAY_RINGTONE") == cmd) {
				// Item 6 of the alert page is the seconds field; text that is empty or outside the
				// byte range throws and is reported by the catch.
				EditField autoClose = (EditField) page.getItem(6);
				String timeInterval = autoClose.documentText();
				SoundPlayer.play(ringtone, Byte.parseByte(timeInterval));
				close = false;
			}
			else if (Localizer.findKey("CANCEL") == cmd) 
			{
				this.refreshChild();
				close = true;
			}
			else if (Localizer.findKey("DO_POOLING") == cmd) 
			{
				// Item 0 is the DO_POOLING box and 3, 5, 8, 10 are the begin and end hour and
				// minute fields, editable only while the box is unchecked, matching how buildPage
				// creates them.
				boolean checked = isChecked(0);
				
				setFieldEditable(3, !checked);
				setFieldEditable(5, !checked);
				setFieldEditable(8, !checked);
				setFieldEditable(10, !checked);
				close = true;
				
			}
			else if (Localizer.findKey("MAKE_VIBRATE") == cmd) 
			{
				close = true;	
			}
			else if (Localizer.findKey("USE_POOLING") == cmd) 
			{
				// On the push-capable connectivity page item 4 is the push box, 7 the polling box
				// and 9 the interval field; the two boxes are kept mutually exclusive here.
				setCheckChecked(4, false);
				setCheckChecked(7, true);
				setFieldEditable(9, false);
				close = true;
			}
			else if (Localizer.findKey("USE_PUSH") == cmd) 
			{
				setCheckChecked(4, true);
				setCheckChecked(7, false);
				setFieldEditable(9, true);
				close = true;
			}
			else if (Localizer.findKey("MAKE_SOUND") == cmd) 
			{
				// On the alert page item 1 is the ringtone box, 3 and 4 the choose and play
				// buttons and 6 the seconds field; sound and ringtone exclude each other, and the
				// buttons are set pressed just as buildPage sets them when ringtone is off.
				setCheckChecked(1, false);
				setButtonPressed(3, true);
				setButtonPressed(4, true);
				setFieldEditable(6, true);
	
				close = true;
			}
			else if (Localizer.findKey("MAKE_RINGTONE") == cmd) 
			{
				setCheckChecked(0, false);
				setButtonPressed(3, false);
				setButtonPressed(4, false);
				setFieldEditable(6, false);
	
				close = true;
			}
			else if (Localizer.findKey("DELETE_OLD_MAILS") == cmd) 
			{
				// Item 2 of the storage page is the days field, editable only while
				// DELETE_OLD_MAILS is unchecked.
				setFieldEditable(2, !isChecked(0));
				close = true;
			}
			else if (currentTabName == Localizer.findKey("TAB_LANGUAGE")) 
			{
				// Here cmd is the label of the clicked language box; only that box stays checked
				// and the locale is read back from the list.
				selectMatching(languageItems, (String)cmd);
				language = LanguageSelectForm.checkedLocale(languageItems);
			}
			else if (currentTabName == Localizer.findKey("TAB_FONTS")) 
			{
				// The index of the checked font box is the size: a click on the medium label
				// checks index 1 and sets fontSize to 1.
				fontSize = (byte)selectMatching(fontItems, (String)cmd);
			}
          
			else if (Localizer.findKey("USE_AUTOCOMPLETE") == cmd) 
			{
				if (isChecked(0)) 
				{
					// Turning autocomplete on enables every account box and checks the first; an
					// empty account list makes firstElement throw, which the catch reports.
					setAllDisabled(accountItems, false);
          
					CheckBox firstAccount = (CheckBox)accountItems.firstElement();
					selectMatching(accountItems, firstAccount.label);
				}
				else 
				{
					// Passing "" unchecks every box whose label is not empty.
					selectMatching(accountItems, "");
					setAllDisabled(accountItems, true);
						
					selectedAccount = ""; 
				}
			}
			else if (currentTabName == Localizer.findKey("TAB_KEYBOARD")) 
			{
				// checkbox
				selectedAccount = (String)cmd;
				// Any other event on the keyboard tab is an account click; cmd is the account
				// title and only its box stays checked.
				selectMatching(accountItems, selectedAccount);
				
				String a[] = Dictionary2.findAccount(selectedAccount);
				if (a != null) 
				{
					// An account whose index 3 is empty has its index 0 opened in the browser.
					if (a[3].length()==0) 
					{
						Dictionary2.openInBrowser(a[0]);
					}
				}
			}
		}  
    catch(Throwable e)
    {
      // Exceptions from parsing, casts or missing items end here and close stays false.
      DataAdapter.report(e, this);
    }       
		
		return close;
	} 

	/**
	 * Sets the disabled flag on every checkbox in the vector.
	 */
	private static void setAllDisabled(Vector items, boolean disabled) 
	{
		int min = items.size();
		for (int i = 0; i < min; ++i) 
		{ 
			CheckBox cb = (CheckBox)items.elementAt(i);
			cb.disabled = disabled; 
		}
	}
	
	/**
	 * Checks each box whose label equals str and unchecks the rest, returning the index of the
	 * last checked box or 0 if none match, so no match and a match at index 0 give the same
	 * result. A null str throws.
	 */
	private static int selectMatching(Vector items, String str) {
		int selected = 0;
		int min = items.size();
    
		for (int i = 0; i < min; ++i) 
		{ 
			CheckBox cb = (CheckBox)items.elementAt(i);
			cb.setChecked(str.equals(cb.label));
			if ( cb.checked ) {
				selected = i;
			}
		}
    
		return selected;
	}
	
	/**
	 * Stops at the first failure and shows one error: alert seconds must be above zero when
	 * vibrate is on, and the refresh interval must be above zero when polling is on.
	 */
	private boolean validateValues() {
		boolean result = true;
      
	
		if (makeVibrate) {
			if (alertSeconds<=0) {
				showError("INVALID_SECONDS");
				result = false;
			}
		}
    
		if (result) {
			if (usePooling) {
				if (refreshMinutes<=0) {
					showError("INVALID_POOLING_REFRESH");
					result = false;	
				}
			}
		}
      
		return result;
	}

	/**
	 * Reads the widgets of the given page into the fields; tab must be the title page was built
	 * for, since items are fetched by index and cast. Any title not listed falls through to the
	 * advanced tab, whose boxes are reset (0), roaming (1) and autostart (2). Non-numeric text in
	 * a numeric field throws to the caller.
	 */
	public final void loadValues(String tab, PageView page) {
		if (tab == Localizer.findKey("TAB_POOLING")) {
			autoLogin = isChecked(0);					
			beginHour = getFieldText(3);
			beginMinutes = getFieldText(5);
			endHour = getFieldText(8);
			endMinutes = getFieldText(10);				
		}
		else if (tab == Localizer.findKey("TAB_PREFETCH")) {
			prefetchEmails = isChecked(0);
			prefetchImages = isChecked(1);
			deleteCacheOnExit = isChecked(2);
			deleteCacheNow = isChecked(3);
		}
		else if (tab == Localizer.findKey("TAB_REMEMBER")) {
			forgetMe = isChecked(0);
		}
		else if (tab == Localizer.findKey("TAB_ALERT")) {
			makeSound = isChecked(0);
			makeRingtone = isChecked(1);
			makeVibrate = isChecked(7);
			EditField autoClose = (EditField) page.getItem(6);
			String timeInterval = autoClose.documentText();
			alertSeconds = Byte.parseByte(timeInterval);
		}
		else if (tab == Localizer.findKey("TAB_CONNECTIVITY")) {
			// The connectivity page has a different layout without push: its interval field sits
			// at index 5 rather than 9, and polling is forced on.
			if (Midlet.getConfigurationPropertyBoolean("can_push"))
			{
				usePush = isChecked(4);
				usePooling = isChecked(7);
				refreshMinutes = getFieldInt(9);
			}
			else
			{
				usePush = false;
				usePooling = true;
				refreshMinutes = getFieldInt(5);
			}
		}
		else if (tab == Localizer.findKey("TAB_LANGUAGE")) 
		{
			language = LanguageSelectForm.checkedLocale(languageItems);
		}
		else if (tab == Localizer.findKey("TAB_KEYBOARD")) {
			useAutocomplete = isChecked(0);
		}
		else if ( tab == Localizer.findKey("TAB_STORAGE_POLICY") ) {
			deleteOldMails = isChecked(0);
			deleteMailsOlderThanDays = getFieldInt(2);
		}
		else if (tab == Localizer.findKey("TAB_FONTS")) {
		   // Takes the first checked box; with none checked fontSize becomes -1, which makes
		   // createFontsForm check no box the next time.
		   boolean selected = false;
		   int selectedIndex = 0;
		   Vector comps = fontItems;
		   for( int i = 0; i < comps.size() && !selected; i++ ) {
				CheckBox cb = (CheckBox)comps.elementAt(i);
				if( selected = cb.checked ) {
					selectedIndex = i;
				}
		   }
		   if( !selected ) {
				selectedIndex = -1;
		   }
		   fontSize = (byte)selectedIndex;
		}
		else {
			resetRequested = isChecked(0);
			checkRoaming = isChecked(1);
			if (Midlet.isAutostartAllowed()) {
				autostartEnabled = isChecked(2);
			}
		}
	}

	/**
	 * The first page shown is the pooling tab.
	 */
	public final PageView getPage() {
		return buildPage(Localizer.findKey("TAB_POOLING"));
	}

	/**
	 * Builds a new page for the tab title, records it in page and currentTabName and returns it.
	 * Several builders reset the soft keys to OK and CANCEL, because the connectivity page may
	 * replace them with a menu. Any unrecognized title builds the advanced page.
	 */
	public final PageView buildPage(String tab) {
		PageView result = null;
		if (tab == Localizer.findKey("TAB_POOLING")) {
			
			PageView poolingSettings = new PageView();
			
			poolingSettings.setParent(this);		
			poolingSettings.setBackground(16777215);
		
			TextFont f = pickFont();
			
			// settings
			CheckBox doPooling = createCheckBox("DO_POOLING", f, autoLogin);
			doPooling.listener = this;			
			
			// Time fields take two characters and are editable only while auto login is off.
			EditField beginHourField = createEditField(beginHour, !autoLogin, 2);
			EditField beginMinutesField = createEditField(beginMinutes, !autoLogin, 2);
			EditField endHourField = createEditField(endHour, !autoLogin, 2);
			EditField endMinutesField = createEditField(endMinutes, !autoLogin, 2);
		
			TextElement beginPoolingLabel = createLabel("BEGIN_POOLING_LABEL", f);
			TextElement hourLabel = createLabel("HOUR", f);
			TextElement minutesLabel = createLabel("MINUTES", f);
			TextElement endPoolingLabel = createLabel("END_POOLING_LABEL", f);

			TextLabel refreshInterval = createTextLabel("NOTIFICATION_INTERVAL", f);
		
			poolingSettings.setAlignment((byte) 0);
			poolingSettings.addItem(new Spacer((short)8, (short)1));
			poolingSettings.addItem(doPooling);
			poolingSettings.newRow();
			poolingSettings.addItem(new Spacer((short)1, (short)7));

			poolingSettings.setAlignment((byte) 0);
			poolingSettings.addItem(new Spacer((short)10, (short)1));

			poolingSettings.addItem(refreshInterval);
			poolingSettings.newRow();
			poolingSettings.addItem(new Spacer((short)1, (short)7));
		 
			poolingSettings.setAlignment((byte) 0);
			poolingSettings.addItem(new Spacer((short)8, (short)1));
			poolingSettings.addItem(beginPoolingLabel);
			poolingSettings.newRow();
			poolingSettings.addItem(beginHourField);
			poolingSettings.addItem(new Spacer((short)6, (short)1));
			poolingSettings.addItem(hourLabel);
			poolingSettings.addItem(new Spacer((short)8, (short)1));
			poolingSettings.addItem(beginMinutesField);
			poolingSettings.addItem(new Spacer((short)6, (short)1));
			poolingSettings.addItem(minutesLabel);
			poolingSettings.newRow();
			poolingSettings.addItem(new Spacer((short)1, (short)5));
 
			poolingSettings.setAlignment((byte) 0);
			poolingSettings.addItem(new Spacer((short)8, (short)1));
			poolingSettings.addItem(endPoolingLabel);
			poolingSettings.newRow();
			poolingSettings.addItem(endHourField);
			poolingSettings.addItem(new Spacer((short)6, (short)1));
			// The same hour and minute label objects are added a second time for the end row.
			poolingSettings.addItem(hourLabel);
			poolingSettings.addItem(new Spacer((short)8, (short)1));
			poolingSettings.addItem(endMinutesField);
			poolingSettings.addItem(new Spacer((short)6, (short)1));
			poolingSettings.addItem(minutesLabel);
			result = poolingSettings;
		}
		else if (tab == Localizer.findKey("TAB_PREFETCH")) {
			
			PageView prefetchSettings = new PageView();		
			prefetchSettings.setParent(this);		
			prefetchSettings.setBackground(16777215);
		
			TextFont f = pickFont();
			
			CheckBox prefetchEmailsBox = createCheckBox("PREFETCH_EMAILS", f, prefetchEmails);
			CheckBox prefetchImagesBox = createCheckBox("PREFETCH_IMAGES", f, prefetchImages);
			CheckBox deleteCacheOnExitBox = createCheckBox("DELETE_CACHE_ON_EXIT", f, deleteCacheOnExit);
			CheckBox deleteCacheNowBox = createCheckBox("DELETE_CACHE_NOW", f, deleteCacheNow);
		
			prefetchSettings.setAlignment((byte) 0);
			prefetchSettings.addItem(new Spacer((short)4, (short)1));
			prefetchSettings.addItem(prefetchEmailsBox);
			prefetchSettings.newRow();
			prefetchSettings.addItem(new Spacer((short)1, (short)8));
			
			prefetchSettings.setAlignment((byte) 0); 
			prefetchSettings.addItem(new Spacer((short)4, (short)1));
			prefetchSettings.addItem(prefetchImagesBox);
			prefetchSettings.newRow();
			prefetchSettings.addItem(new Spacer((short)1, (short)8));
			
			prefetchSettings.setAlignment((byte) 0);
			prefetchSettings.addItem(new Spacer((short)4, (short)1));
			prefetchSettings.addItem(deleteCacheOnExitBox);
			prefetchSettings.newRow();
			prefetchSettings.addItem(new Spacer((short)1, (short)8));

			prefetchSettings.setAlignment((byte) 0);
			prefetchSettings.addItem(new Spacer((short)4, (short)1));
			prefetchSettings.addItem(deleteCacheNowBox);
			
			result = prefetchSettings;
		} 
		else if (tab == Localizer.findKey("TAB_REMEMBER")) {
			
			PageView rememberSettings = new PageView();		
			rememberSettings.setParent(this);		
			rememberSettings.setBackground(16777215);
		
			TextFont f = pickFont();
			
			CheckBox rememberMeBox = createCheckBox("FORGET_ME", f, forgetMe);
			
			rememberSettings.setAlignment((byte) 0);
			rememberSettings.addItem(new Spacer((short)8, (short)1));
			rememberSettings.addItem(rememberMeBox);
			
			result = rememberSettings;
		}
		else if (tab == Localizer.findKey("TAB_ALERT")) {
			
			SoftKeyItem soft = new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("CANCEL"), this, this);
			setSoftKeys(soft);
			
			PageView alertSettings = new PageView();		
			alertSettings.setParent(this);		
			alertSettings.setBackground(16777215);
		
			TextFont f = pickFont();
			
			CheckBox makeSoundBox = createCheckBox("MAKE_SOUND", f, makeSound);
			makeSoundBox.listener = this;
			CheckBox makeRingtoneBox = createCheckBox("MAKE_RINGTONE", f, makeRingtone);
			makeRingtoneBox.listener = this;
			
			Button chooseRingtonButton = new Button(Localizer.findKey("CHOOSE_RINGTONE"), this);
			// Both ringtone buttons are set pressed when ringtone alerts are off, the same state
			// MAKE_SOUND and MAKE_RINGTONE set later.
			chooseRingtonButton.setPressed(!makeRingtone);
			Button playRingtoneButton = new Button(Localizer.findKey("PLAY_RINGTONE"), this);
			playRingtoneButton.setPressed(!makeRingtone);
			
			TextElement chosenRingtoneLabel = createValueLabel(shortenRingtoneName(ringtone), f);
			
			CheckBox makeVibrateBox = createCheckBox("MAKE_VIBRATE", f, makeVibrate);
			makeVibrateBox.listener = this;			

			TextElement secondsLabel = createLabel("SECONDS", f);
			
			// One character, so 0 to 9 seconds can be typed; editable only while vibrate is off.
			EditField secondsField = createEditField(String.valueOf(alertSeconds), !makeVibrate, 1);

			alertSettings.setAlignment((byte) 0);
			alertSettings.addItem(new Spacer((short)8, (short)1));
			alertSettings.addItem(makeSoundBox);
			alertSettings.newRow();
			alertSettings.addItem(new Spacer((short)1, (short)20));
		
			alertSettings.setAlignment((byte) 0);
			alertSettings.addItem(new Spacer((short)8, (short)1));
			alertSettings.addItem(makeRingtoneBox);
			alertSettings.newRow();
			
			// ringtone selection
			alertSettings.addItem(new Spacer((short) 8,  (short) 3));

			alertSettings.setAlignment((byte) 2);
			alertSettings.addItem(new Spacer((short) 8,  (short) 1));
			alertSettings.addItem(chosenRingtoneLabel);

			alertSettings.setAlignment((byte) 2);
			alertSettings.addItem(new Spacer((short) 8,  (short) 1));
			alertSettings.addItem(chooseRingtonButton);

			alertSettings.setAlignment((byte) 2);
			alertSettings.addItem(new Spacer((short) 8,  (short) 1));
			alertSettings.addItem(playRingtoneButton);
			alertSettings.newRow();
			alertSettings.addItem(new Spacer((short) 1,  (short) 20));

			alertSettings.addItem(secondsLabel);
			alertSettings.addItem(new Spacer((short)6, (short)1));
			alertSettings.addItem(secondsField);
		
			
			alertSettings.setAlignment((byte) 0);
			alertSettings.addItem(new Spacer((short)8, (short)1));
			
			alertSettings.setAlignment((byte) 0);
			alertSettings.addItem(new Spacer((short)8, (short)1));
			alertSettings.addItem(makeVibrateBox);
			alertSettings.newRow();
 
			result = alertSettings;
		}
		else if (tab == Localizer.findKey("TAB_CONNECTIVITY")) {
			result = createConnectivityPage();
		}
		else if (tab == Localizer.findKey("TAB_KEYBOARD")) {
			
			SoftKeyItem soft = new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("CANCEL"), this, this);
			setSoftKeys(soft);			
			
			PageView keyboardSettings = new PageView();
			
			keyboardSettings.setParent(this);	
			keyboardSettings.setBackground(16777215);
			
			TextFont f = pickFont();
			
			CheckBox useAutoCompleteBox = createCheckBox("USE_AUTOCOMPLETE", f, useAutocomplete);
			useAutoCompleteBox.listener = this;
		
			keyboardSettings.setAlignment((byte) 0);
			keyboardSettings.addItem(new Spacer((short)8, (short)1));
			keyboardSettings.addItem(useAutoCompleteBox);
			
			keyboardSettings.setAlignment((byte) 0);
			keyboardSettings.addItem(new Spacer((short)8, (short)4));
		
			keyboardSettings.setAlignment((byte) 0);
			
			// information about accounts
			Vector accounts = Dictionary2.getAccounts();
			
			// Rebuilt on each build so the boxes match the account list at that moment.
			accountItems = new Vector(accounts.size());
			
			int min = accounts.size();
			for (int i = 0; i < min; ++i) {
				String a[] = (String[])accounts.elementAt(i);
				
				String title = a[2];
				// The box of the current default account starts checked; with no default none is.
				boolean selected = selectedAccount != null && selectedAccount.equals(a[2]); 
      		
				TextFont font = f;
			
				// account names are shown as they are, without translation
				CheckBox cb = new CheckBox(title);
				cb.groupIndex = 16777215;
				cb.color = 0;
				cb.setFont(font);
				cb.setChecked(selected);
				cb.listener = this;
				// The spacer is one text line high, so each account sits on its own row.
				keyboardSettings.addItem(new Spacer((short)20,(short)(font.getBaseline()+3)));
				keyboardSettings.addItem(cb);
				keyboardSettings.setAlignment((byte) 0);
				accountItems.addElement(cb);
			}
			
			result = keyboardSettings;
		}
		else if (tab == Localizer.findKey("TAB_LANGUAGE")) 
		{
			// buildLanguageList fills the page and returns the language checkboxes that onResult
			// and loadValues read.
			PageView langSettings = new PageView();
			langSettings.setParent(this);
			languageItems = LanguageSelectForm.buildLanguageList(langSettings, Localizer.findKey("CHOOSE_LANGUAGE"), language, pickFont(), this);
			result = langSettings;
		}
		else if (tab == Localizer.findKey("TAB_STORAGE_POLICY")) {
			SoftKeyItem soft = new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("CANCEL"), this, this);
			setSoftKeys(soft);

			PageView policySettings = new PageView();
			policySettings.setParent(this);		
			policySettings.setBackground(16777215);
		
			TextFont f = pickFont();

			CheckBox deleteOldEmails = createCheckBox("DELETE_OLD_MAILS", f, deleteOldMails);
			deleteOldEmails.listener = this;

			TextLabel deleteOldText = createTextLabel("DONT_DELETE_MAILS_NEWER_THAN", f);
			TextElement daysText = createLabel("DAYS", f);
			EditField daysEF = createEditField(String.valueOf(deleteMailsOlderThanDays), !deleteOldMails, 3);
		
			policySettings.setAlignment((byte) 0);
			policySettings.addItem(new Spacer((short)8, (short)1));
			policySettings.addItem(deleteOldEmails);
			policySettings.newRow();
			policySettings.addItem(new Spacer((short)1, (short)20));
			
			policySettings.setAlignment((byte) 2);
			policySettings.addItem(new Spacer((short)8, (short)1));
			policySettings.addItem(deleteOldText);
			policySettings.setAlignment((byte) 2);
			policySettings.addItem(new Spacer((short)8, (short)1));
			policySettings.addItem(daysEF);
			policySettings.addItem(new Spacer((short)6, (short)1));
			policySettings.addItem(daysText);
			
			result = policySettings;
		}
		else if (tab == Localizer.findKey("TAB_FONTS")) 
		{
			result = createFontsForm();
		}
		else 
		{
			result = findNextFocus();
		}
	
		page = result;
		currentTabName = tab;
		
		return result;
	}
   
	/**
	 * Builds the advanced page with reset, roaming and, only where autostart is allowed, an
	 * autostart box as the third item, which is why loadValues reads index 2 only in that case.
	 */
	private PageView findNextFocus() {
			
		SoftKeyItem soft = new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("CANCEL"), this, this);
		setSoftKeys(soft);
			
		PageView advancedSettings = new PageView();
		advancedSettings.setParent(this);		
		advancedSettings.setBackground(16777215);
		
		TextFont f = pickFont();

		CheckBox resetBox = createCheckBox("RESET", f, resetRequested);
		
		CheckBox checkRoamingBox = createCheckBox("CHECK_ROAMING", f, checkRoaming);
		
		advancedSettings.setAlignment((byte) 0);
		advancedSettings.addItem(new Spacer((short)8, (short)1));
		advancedSettings.addItem(resetBox);
	
		advancedSettings.setAlignment((byte) 0);
		advancedSettings.addItem(new Spacer((short)8, (short)20));
	
		advancedSettings.setAlignment((byte) 0);
		advancedSettings.addItem(new Spacer((short)8, (short)1));
		advancedSettings.addItem(checkRoamingBox);
		
		if (Midlet.isAutostartAllowed()) 
		{
			advancedSettings.setAlignment((byte) 0);
			advancedSettings.addItem(new Spacer((short)8, (short)20));
	
			advancedSettings.setAlignment((byte) 0);
			advancedSettings.addItem(new Spacer((short)8, (short)1));
			advancedSettings.addItem(createCheckBox("AUTOSTART", f, autostartEnabled));
		}
			
		return advancedSettings;
	} 
   
	/**
	 * Shows the connection thread state, the time of the last check and, where push is possible,
	 * the push delay, followed by the polling settings. With push the page has ten non-spacer
	 * items and the interval field is index 9; without it, six items and the field is index 5.
	 */
	private PageView createConnectivityPage() {
		boolean canPush = Midlet.getConfigurationPropertyBoolean("can_push");
		
		// push label 
		String pushHelp = Localizer.findKey("PUSH_MOBILE");
		if (pushHelp != null && pushHelp.length() > 0)
		{
			// When PUSH_MOBILE text exists the right soft key opens a menu with HELP and CANCEL,
			// and onResult answers HELP with that text.
			SoftKeyItem s = new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("MENU"), new String[]{"OK"}, new String[]{"HELP", "CANCEL"}, this, this);
			this.setSoftKeys(s);
		}
      
		// prepare data
		final PageView connectionSettings = new PageView();		
		connectionSettings.setParent(this);		
		connectionSettings.setBackground(16777215);
		
		TextFont f = pickFont();

		CheckBox usePushtBox = null;
		CheckBox usePoolingBox = null;
		TextElement pollingLabel = null;
		boolean pollingIntervalEnabled = false;
		if (canPush) {
			usePushtBox = createCheckBox("USE_PUSH", f, usePush);
			usePushtBox.listener = this;

			usePoolingBox = createCheckBox("USE_POOLING", f, usePooling);
      usePoolingBox.listener = this;
			
			// The interval field is created editable only while the polling box is unchecked, the
			// same state the USE_POOLING and USE_PUSH clicks set.
			pollingIntervalEnabled = !usePoolingBox.checked;
			pollingLabel = createLabel("POOLING_REFRESH_MINUTES", f);
		} 
		else 
		{
			pollingLabel = createLabel("POOLING_TIME_ONLY_POOLING", f);
		}
      
		short qv = (short)3;
		// Three characters, so up to 999 minutes can be typed.
		EditField pollingIntervalField = createEditField( String.valueOf( refreshMinutes ), pollingIntervalEnabled, qv );

		// add items to pane

    short leftMargin = (short)8;
		connectionSettings.setAlignment((byte) 0);
		connectionSettings.addItem(new Spacer(leftMargin, (short)1));
		connectionSettings.addItem(createLabel("THREAD_STATE", f));

		connectionSettings.addItem(new Spacer(leftMargin, (short)1));
		String threadState;

		// thread state
    Connection2 conn = Connection2.get();
		// Without a connection object the thread is shown as stopped and the last check as "---".
		threadState = (conn != null && Connection2.get().canRun()) ? 
			Localizer.findKey("THREAD_STATE_RUNNING") : 
			Localizer.findKey("THREAD_STATE_STOPPED");
		connectionSettings.addItem(createValueLabel(threadState, f));

		// last checked
		connectionSettings.setAlignment((byte) 0);
		connectionSettings.addItem(new Spacer(leftMargin, (short)1));
		connectionSettings.addItem(createLabel("LAST_CHECKED", f));
		
		connectionSettings.addItem(new Spacer(leftMargin, (short)1));
		Date lastChecked = null;
		String lastCheckedString;
		if (conn != null)
			lastChecked = Connection2.getLastCheck();
		if (lastChecked != null) {
			lastCheckedString = TimeFormat.formatDate(lastChecked) +
				" " + TimeFormat.formatHoursMinutes(lastChecked);
		} else {
			lastCheckedString = "---";
		}
		connectionSettings.addItem(createValueLabel(lastCheckedString, f));
		
		// connection interval
		connectionSettings.setAlignment((byte) 0);
		connectionSettings.addItem(new Spacer(leftMargin, (short)20));

		if (canPush) {
			connectionSettings.setAlignment((byte) 0);
			connectionSettings.addItem(new Spacer(leftMargin, (short)1));
			connectionSettings.addItem(usePushtBox);

			connectionSettings.setAlignment((byte) 0);
			connectionSettings.addItem(new Spacer(leftMargin, (short)6));

			connectionSettings.setAlignment((byte) 0);
			connectionSettings.addItem(new Spacer((short)(leftMargin+4), (short)1));
			
			connectionSettings.addItem(createLabel("PUSH_TIME", f));
			connectionSettings.addItem(new Spacer((short)6, (short)1));
			int mins= 0;
			int secs= 0;
			if(conn!=null)
			{
				// The delay in seconds is split for display: 125 gives "2m 5s". Without a
				// connection it shows "0m 0s".
				int val = conn.getProgress().delay;
				mins= val/60;			
				secs= val%60;
			}
			connectionSettings.addItem(createValueLabel(mins+"m "+secs+"s", f));

			connectionSettings.setAlignment((byte) 0);
			connectionSettings.addItem(new Spacer(leftMargin, (short)20));

			connectionSettings.setAlignment((byte) 0);
			connectionSettings.addItem(new Spacer(leftMargin, (short)1));
			connectionSettings.addItem(usePoolingBox);

			connectionSettings.setAlignment((byte) 0);
			connectionSettings.addItem(new Spacer(leftMargin, (short)2));
		}

		connectionSettings.setAlignment((byte) 2);
		connectionSettings.addItem(pollingLabel);
		if (!canPush) {
			connectionSettings.setAlignment((byte) 2);
		}
		connectionSettings.addItem(new Spacer((short)4, (short)18));		
		connectionSettings.addItem(pollingIntervalField);
  
		return connectionSettings;
	}  

	/**
	 * Builds the font page with a small box at index 0 and a medium box at index 1, checking the
	 * one equal to fontSize; the listener sends clicks to onResult with the box label as cmd.
	 */
	private PageView createFontsForm() 
	{
		fontItems = new Vector();
	
	  PageView fontsPage = new PageView();
	  fontsPage.setParent(this);
		fontsPage.setBackground(16777215);

		TextFont tf = pickFont();

  	TextElement fontSizeLabel = createLabel("CHOOSE_FONT", tf);


  	boolean checked;
		fontsPage.setAlignment((byte) 0);
		fontsPage.addItem(new Spacer((short) 8, (short) 1));
		fontsPage.addItem(fontSizeLabel);


	  checked = fontSize == 0;
		CheckBox cb = createCheckBox("FONT_SMALL", tf, checked);
		cb.listener = this;
		
		fontsPage.setAlignment((byte) 0);
		fontsPage.addItem(new Spacer((short)18,(short)(tf.getBaseline()+3)));
		fontsPage.addItem(cb);
		fontItems.addElement(cb);
		
    checked = fontSize == 1;
		cb = createCheckBox("FONT_MEDIUM", tf, checked);
		cb.listener = this;
		
		fontsPage.setAlignment((byte) 0);
		fontsPage.addItem(new Spacer((short)18,(short)(tf.getBaseline()+3)));
		fontsPage.addItem(cb);
		fontItems.addElement(cb);

		return fontsPage;
	}
   
	/**
	 * Keeps the part after the last '/', then only what fits on one line of screenWidth - 20
	 * pixels: a path ending in "/Sounds/bell.mp3" shows "bell.mp3". Null or empty gives "---".
	 */
	final String shortenRingtoneName(String ringtone) {
		// shorten ringtone
		if (ringtone != null && !"".equals(ringtone)) {
			int newRingtoneName = ringtone.lastIndexOf('/');
			if (newRingtoneName != -1) {
				ringtone = ringtone.substring(newRingtoneName+1);
			}
			TextLabel selectedTone = new TextLabel(ringtone, (short) (screenWidth-20), pickFont());
			ringtone = selectedTone.getFirstLine();
		}
		else
		{
			ringtone = "---";			
		}
		return ringtone;
	}
	   
	/**
	 * Field width is that of the five characters "24544" in the small regular font. The enabled
	 * flag goes inverted to newField and as given to setEditable; the third argument becomes the
	 * maximum character count.
	 */
	private static EditField createEditField(final String data, final boolean enabled, final int id) {
		short tw = (short)Fonts.regularSmall().stringWidth("24544");
    	final EditField field = ActionHandler.newField(Fonts.getDefaultFont(), 
          null, 
          false, 
          false, 
          !enabled, 
          tw, 
          tw);
		
		field.autoClose = true;
		field.loadText(data);
		field.setEditable(enabled);
		field.resetInput();
		field.setMaxChars(id);
		field.updateLoadedText();
	
		return field; 
	}
	
	/**
	 * Localized label; height is one text line, the font baseline plus 3.
	 */
	private static TextElement createLabel(String key, TextFont font) {
		TextElement textElement = new TextElement(Localizer.findKey(key), font);
		textElement.borderColor = 16777215;
		textElement.highlightColor = 16777215;
		textElement.alignment = 20;
		textElement.backgroundColor = 0;
		
		textElement.setFont(font);
		textElement.height = (short) (font.getBaseline() + 3);
		return textElement;
	}

	/**
	 * Localized text label, used where the text may span more than one line.
	 */
	private static TextLabel createTextLabel(String key, TextFont font) {
		TextLabel label = new TextLabel(Localizer.findKey(key), font);
		label.leftAligned = true;
		label.reversed=true;
    label.altFont = true;
		label.color = 0;
		return label;
	}

	/**
	 * Shows its text as given, without localization, with a different background from createLabel.
	 */
	private static TextElement createValueLabel(String key, TextFont font) {
		TextElement textElement = new TextElement(key, font);
		textElement.borderColor = 16777215;
		textElement.highlightColor = 16777215;
		textElement.alignment = 20;
		textElement.backgroundColor = 3381759;
		
		textElement.setFont(font);
		textElement.height = (short) (font.getBaseline() + 3);
		return textElement;
	}
   
	/**
	 * Localized checkbox; every box gets the same groupIndex value.
	 */
	private static CheckBox createCheckBox(String text, TextFont font, boolean selected) 
	{
		CheckBox cb = new CheckBox(Localizer.findKey(text));
		cb.groupIndex = 16777215;
		cb.color = 0;
		cb.setFont(font);
		cb.setChecked(selected);
		return cb;
	}
	
	private void showError(String error) 
	{
		this.showErrorDialog(Localizer.findKey(error));
	}
   
	/**
	 * The index counts only the non-spacer items of the current page; a wrong index throws
	 * ClassCastException.
	 */
	private boolean isChecked(final int cbID) 
	{
		final CheckBox cb = (CheckBox)page.getItem(cbID);
		
		return cb.checked;
	}
	
	private String getFieldText(final int fldID) 
	{
		final EditField field = (EditField)page.getItem(fldID);
		
		return field.documentText();
	}

	/**
	 * Integer.parseInt throws on empty or non-numeric text. Callers rely on onResult's catch.
	 */
	private int getFieldInt(final int fldID) 
	{
		return Integer.parseInt(getFieldText(fldID));
	}

	private void setButtonPressed(final int idx, final boolean pressed) 
	{
		final Button button = (Button)page.getItem(idx);

		button.setPressed(pressed);
	} 
	
	/**
	 * Uses the big regular font on tall screens and the small one otherwise.
	 */
	static TextFont pickFont() 
	{
		if (Screen.isTall()) 
		{
			return Fonts.regularBig();
		}
		else 
		{
			return Fonts.regularSmall();
		} 
	}
   
	private void setFieldEditable(final int id, boolean editable) 
	{
		final EditField field = (EditField)page.getItem(id);
     
		field.setEditable(editable);
	}

	private void setCheckChecked(final int id, final boolean checked) {
		final CheckBox cb = (CheckBox) page.getItem(id);
	
		cb.setChecked(checked);
	}
	      
	/**
	 * After a confirmed reset: the form closes and the previous screen shows again.
	 */
	final void finish() {
		this.refreshChild();
	}

	/**
	 * After a refused reset: the form stays open.
	 */
	final void cancel() {
		this.refresh();
	}

	/**
	 * Sends the storage policy to the server with a progress screen shown during the call. A
	 * non-zero code shows the error text found under that code, for example the key "3" for code
	 * 3, and returns false; zero saves both values locally and returns true.
	 */
	final boolean trySendSettings(SyncClient sc, AppSettings appSettings, boolean deleteOldMails, int deleteMailsOlderThanDays) {
		boolean result = true;

		TransferProgress.getInstance().restart(sc, "SEND", this);
				
		byte code = sc.setOption(deleteOldMails, deleteMailsOlderThanDays);
				
		TransferProgress.getInstance().cancel();
		
		if (code != 0) 
		{
			showErrorDialog(Localizer.findKey(String.valueOf(code))); 
			
			result = false;
		}
		else 
		{
			appSettings.setAutoSave(deleteOldMails);
			appSettings.setPageSize(deleteMailsOlderThanDays);
		}

		return result;
	}
}
