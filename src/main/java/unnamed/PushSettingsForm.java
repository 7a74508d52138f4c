/*
 * Edits the stored application settings through a form with seven tabs, keeping every value in a
 * field of its own between tab builds. The constructor loads all values from a fresh AppSettings;
 * buildTab makes a new widget tree for one tab from those fields and records it in tabForm and
 * currentTabName; readTab copies that tab's widgets back into the fields. On OK, handleCommand
 * reads the shown tab and validates with isValid. It then either asks to confirm a reset or calls
 * applySettings, which runs the one-shot actions, writes and saves the values, and returns to the
 * parent screen. Commands and tab names are matched by reference against localize results.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Date;

import static unnamed.Localization.localize;

/**
 * Sets itself as the callback of each tab it builds and as the listener of the check boxes that
 * need live updates, so the commands of those widgets come back to this form.
 */
public final class PushSettingsForm extends ScreenManager2 implements Callback, ScreenRegistry {
    /**
     * Working copies of the settings. They are filled by loadSettings, overwritten by readTab for
     * the shown tab only, and used both by buildTab for the initial widget state and by
     * applySettings when writing.
     */
    private boolean pushEnabled;
    private String startHour;
    private String timeTo;
    private String periodEnd;
    private String periodStart;
    private boolean prefetchEmails;
    private boolean prefetchImages;
    private boolean deleteCacheOnExit;
    private boolean deleteCacheNow;
    private boolean forgetMe;
    /**
     * Host value as loaded, kept so applySettings can tell whether host was changed before
     * deriving a user from it.
     */
    private String originalHost;
    public String host;
    private boolean makeSound;
    private boolean makeRingtone;
    private boolean makeVibrate;
    /**
     * Held as a byte because readTab parses it with Byte.parseByte; text outside -128..127 throws
     * there.
     */
    private byte alertSeconds;
    private boolean usePush;
    private boolean usePooling;
    private int pollMinutes;
    /**
     * Set from the advanced tab's first check box; when true, OK shows a confirmation dialog
     * instead of applying directly.
     */
    private boolean resetRequested;
    private boolean autostart;
    private boolean autoComplete;
    private boolean checkRoaming;
    /**
     * The tab widget tree built last; every index-based helper below reads or changes widgets
     * through it.
     */
    public ScreenManager2 tabForm;
    /**
     * Name of the tab in tabForm, compared by reference in readTab to decide which widget indices
     * to read.
     */
    private String currentTabName;
    private ScreenManager2 parent;
    /**
     * Created on first CHOOSE_RINGTONE command and reused afterwards.
     */
    private FolderPickerScreen ringtonePicker = null;

    /**
     * Settings are loaded before any widget exists because buildTab reads the fields when a tab is
     * first shown.
     */
    public PushSettingsForm(ScreenManager2 parentScreen) {
        super();
        parent = parentScreen;
        loadSettings();
        setBgColor(0xFFFFFF);

        // OK and CANCEL commands from this choice arrive in handleCommand, since this form is
        // passed as both of the last two arguments.
        addItem(new ChoiceField(localize("OK"),
                localize("CANCEL"),
                this,
                this));

        MenuList menu = new MenuList(this);
        menu.addTab(localize("TAB_POOLING"));
        menu.addTab(localize("TAB_PREFETCH"));
        menu.addTab(localize("TAB_REMEMBER"));
        menu.addTab(localize("TAB_ALERT"));
        menu.addTab(localize("TAB_CONNECTIVITY"));
        menu.addTab(localize("TAB_KEYBOARD"));
        menu.addTab(localize("TAB_ADVANCED"));

        addRow((byte) 0);
        addItem((Widget) menu);

        addDefaultRow();
        // The spacer fills what is left of the screen below the tab menu, minus a 20-pixel margin;
        // on a 320-pixel screen with a 40-pixel menu it is 260 pixels tall.
        addItem(new Spacer((short) 2, (short) (ScreenUtil.screenHeight - menu.getHeight3() - 20)));
    }

    public final void refreshNested() {
        parent.refresh();
    }

    /**
     * Returns true only for commands this form consumed. The ringtone commands and any command
     * whose handling throws return false; a Throwable from any branch, such as a bad number or a
     * widget of an unexpected type at an index, goes to CommandHandler2.handle instead of
     * propagating.
     */
    public final boolean handleCommand(Object o) {
        boolean handled = false;
        try {
            // The reference comparison works only while localize returns the same String instance
            // for a key on every call.
            if (localize("OK") == o) {
                // The shown tab has to be read first; values typed there since the last tab switch
                // would otherwise be ignored by isValid and applySettings.
                readTab(currentTabName, tabForm);
                if (isValid()) {
                    // A reset needs a yes/no answer, so applying is left to ConfirmHandler instead
                    // of happening here.
                    if (resetRequested) {
                        MessageDialog.show(this, 
                                localize("CONFIRMATION"),
                                localize("RESET_CONFIRMATION"),
                                localize("RESET_CONFIRMATION_VERB"),
                                0xFF0000,
                                new ChoiceField(localize("YES"),
                                        localize("NO"),
                                        this,
                                        new ConfirmHandler(this)));
                    } else {
                        applySettings();
                    }
                }
                // Marked handled even when validation fails, so the form stays open with the
                // message from reportInvalid.
                handled = true;
            } else if (localize("HELP") == o) {
                new MessageDialog2(this, localize("PUSH_MOBILE")).refresh();
                handled = true;
            } else if (localize("CHOOSE_RINGTONE") == o) {
                // The picker is built once and shown again on later requests, keeping its state
                // between visits.
                if (ringtonePicker == null) {
                    ringtonePicker = new FolderPickerScreen(this, new LabeledItem(this));
                    ringtonePicker.refresh();
                } else {
                    ringtonePicker.refresh();
                }
            } else if (localize("PLAY_RINGTONE") == o) {
                // Item 6 of the shown tab is read as the seconds field; its text must parse as a
                // byte or the catch below takes over.
                TextEditorScreen duration = (TextEditorScreen) tabForm.getItem(6);
                SoundPlayer.play(host, Byte.parseByte(duration.getText()));
            } else if (localize("CANCEL") == o) {
                parent.refresh();
                handled = true;
            } else if (localize("DO_POOLING") == o) {
                // Fields 3, 5, 8 and 10 become editable only while the check box at 0 is
                // unchecked; checking it locks them.
                boolean enabled = !checkboxValue(0);
                setFieldEditable(3, enabled);
                setFieldEditable(5, enabled);
                setFieldEditable(8, enabled);
                setFieldEditable(10, enabled);
                handled = true;
            } else if (localize("MAKE_VIBRATE") == o) {
                handled = true;
            } else if (localize("USE_POOLING") == o) {
                // USE_POOLING and USE_PUSH keep the boxes at 4 and 7 mutually exclusive; field 9
                // is editable only while push is chosen.
                setCheckBoxChecked(4, false);
                setCheckBoxChecked(7, true);
                setFieldEditable(9, false);
                handled = true;
            } else if (localize("USE_PUSH") == o) {
                setCheckBoxChecked(4, true);
                setCheckBoxChecked(7, false);
                setFieldEditable(9, true);
                handled = true;
            } else if (localize("MAKE_SOUND") == o) {
                // MAKE_SOUND and MAKE_RINGTONE are likewise exclusive: each unchecks the other
                // box, and they set opposite states on the buttons at 3 and 4 and on field 6.
                setCheckBoxChecked(1, false);
                setButtonPressed(3, true);
                setButtonPressed(4, true);
                setFieldEditable(6, true);
                handled = true;
            } else if (localize("MAKE_RINGTONE") == o) {
                setCheckBoxChecked(0, false);
                setButtonPressed(3, false);
                setButtonPressed(4, false);
                setFieldEditable(6, false);
                handled = true;
            }
        } catch (Throwable t) {
            CommandHandler2.handle(t, this);
        }
        return handled;
    }

    /**
     * Reads each value from a new AppSettings instance. The three one-shot actions always start
     * unchecked, so each opening of the form begins without a pending reset, forget or cache
     * deletion.
     */
    private void loadSettings() {
        AppSettings settings = new AppSettings();
        pushEnabled = settings.getPushEnabled();
        startHour = settings.getStartHour();
        timeTo = settings.getTimeTo();
        periodEnd = settings.getPeriodEnd();
        periodStart = settings.getPeriodStart();
        prefetchEmails = settings.getNotify();
        prefetchImages = settings.ensureRecordSlots();
        deleteCacheOnExit = settings.getDebug();
        deleteCacheNow = false;
        forgetMe = false;
        resetRequested = false;
        // Autostart reflects the platform's current activation state rather than a stored setting.
        autostart = Midlet.isAutostartActivated();
        originalHost = settings.getHost();
        host = originalHost;
        makeSound = settings.getConfirmDelete();
        makeRingtone = settings.getAutoLogin();
        makeVibrate = settings.getShowPreview();
        alertSeconds = settings.getAlertSeconds();
        usePush = settings.isPolling();
        usePooling = settings.isManual();
        // Stored as seconds, shown as whole minutes; integer division drops the remainder, so 90
        // seconds loads as 1 minute and is saved back as 60.
        pollMinutes = settings.getPollIntervalSeconds() / 60;
        autoComplete = settings.getAutoSave();
        // The stored flag is kept inverted in this form and inverted again when written in
        // applySettings.
        checkRoaming = !settings.getRichText();
    }

    /**
     * Runs the one-shot actions, writes the values to a new AppSettings, saves once, then calls
     * checkAutostart on the client and returns to the parent screen. It is called only after
     * isValid passed, directly or after reset confirmation.
     */
    private void applySettings() {
        MailClient client = MailClient.getInstance();
        if (forgetMe) {
            client.triggerFullSync();
        }

        // Autostart is changed only where the platform allows it. Deactivation runs whenever
        // autostart is unchecked, even if it is already inactive; activation runs only when it is
        // not yet active.
        if (Midlet.isAutostartAllowed()) {
            if (autostart && !Midlet.isAutostartActivated()) {
                Midlet.activateAutostart();
            } else if (!autostart) {
                Midlet.deactivateAutostart();
            }
        }

        if (deleteCacheNow) {
            // The cache is initialised before clearing.
            RecordCache.init();
            RecordCache.clear();
        }

        AppSettings settings = new AppSettings();
        settings.setPushEnabled(pushEnabled);
        // The value is read back after setting it. The time window is stored only while push is
        // off, when its fields are editable; otherwise the previously stored window stays.
        if (!settings.getPushEnabled()) {
            settings.setStartHour(startHour);
            settings.setTimeTo(timeTo);
            settings.setPeriodEnd(periodEnd);
            settings.setPeriodStart(periodStart);
        }

        settings.setNotify(prefetchEmails);
        settings.setVibrate(prefetchImages);
        settings.setDebug(deleteCacheOnExit);
        settings.setHost(host);
        // A user is derived from host only when makeRingtone is set and host is non-empty and
        // differs from the value loaded at startup; otherwise the stored user is left as is.
        if (makeRingtone && host != null && !"".equals(host) && !host.equals(originalHost)) {
            settings.setUser(SoundPlayer.deriveUser(host));
        }

        settings.setAlertSeconds(alertSeconds);
        settings.setConfirmDelete(makeSound);
        settings.setAutoLogin(makeRingtone);
        settings.setShowPreview(makeVibrate);
        settings.setAutoSave(autoComplete);
        // With push the mode is 1 and the stored interval is left untouched; otherwise minutes are
        // turned into seconds, for example 5 becomes 300, and the mode is 0.
        if (usePush) {
            settings.setPollMode((byte) 1);
        } else {
            settings.setPollIntervalSeconds(pollMinutes * 60);
            settings.setPollMode((byte) 0);
        }
        settings.setRichText(!checkRoaming);
        // A single save after all setters.
        settings.save();

        client.checkAutostart();
        parent.refresh();
    }

    /**
     * Copies the widget state of the named tab into the fields. Indices refer to tab.getItem
     * positions for the layout built by buildTab, so any layout change there must be matched here
     * and in handleCommand. Tabs not shown keep their field values.
     */
    public final void readTab(String tabName, ScreenManager2 tab) {
        if (tabName == localize("TAB_POOLING")) {
            pushEnabled = checkboxValue(0);
            startHour = textValue(3);
            timeTo = textValue(5);
            periodEnd = textValue(8);
            periodStart = textValue(10);
            return;
        }
        if (tabName == localize("TAB_PREFETCH")) {
            prefetchEmails = checkboxValue(0);
            prefetchImages = checkboxValue(1);
            deleteCacheOnExit = checkboxValue(2);
            deleteCacheNow = checkboxValue(3);
            return;
        }
        if (tabName == localize("TAB_REMEMBER")) {
            forgetMe = checkboxValue(0);
            return;
        }
        if (tabName == localize("TAB_ALERT")) {
            makeSound = checkboxValue(0);
            makeRingtone = checkboxValue(1);
            makeVibrate = checkboxValue(7);
            // Throws NumberFormatException on empty or non-numeric text or on values outside
            // -128..127.
            alertSeconds = Byte.parseByte(((TextEditorScreen) tab.getItem(6)).getText());
            return;
        }
        if (tabName == localize("TAB_CONNECTIVITY")) {
            // The same configuration check decides the layout in buildConnectivityTab. Without
            // push support the form forces polling and reads the minutes from index 5 instead of
            // 9.
            if (Midlet.getConfigurationPropertyBoolean("can_push")) {
                usePush = checkboxValue(4);
                usePooling = checkboxValue(7);
                // Integer.parseInt throws on empty or non-numeric text.
                pollMinutes = intValue(9);
            } else {
                usePush = false;
                usePooling = true;
                pollMinutes = intValue(5);
            }
            return;
        }
        if (tabName == localize("TAB_KEYBOARD")) {
            autoComplete = checkboxValue(0);
            return;
        }
        // Any name not matched above falls through to the advanced tab.
        resetRequested = checkboxValue(0);
        checkRoaming = checkboxValue(1);
        // The autostart box exists only when autostart is allowed; otherwise reading index 2 is
        // skipped and the loaded value stays.
        if (Midlet.isAutostartAllowed()) {
            autostart = checkboxValue(2);
        }
    }

    /**
     * Starts on the first tab; building it also sets tabForm and currentTabName.
     */
    public final ScreenManager2 getCurrentScreen() {
        return buildTab(localize("TAB_POOLING"));
    }

    /**
     * Builds a new widget tree for the named tab from the current field values and makes it the
     * shown tab. Each call replaces tabForm, so unsaved widget state of the previous tab is lost
     * unless readTab ran first.
     */
    public final ScreenManager2 buildTab(String tabName) {
        ScreenManager2 tab;
        if (tabName == localize("TAB_POOLING")) {
            tab = new ScreenManager2();
            tab.setCallback(this);
            tab.setBgColor(0xFFFFFF);
            TextRenderer font = getFont();

            CheckBoxItem doPooling = createCheckBox("DO_POOLING", font, pushEnabled);
            doPooling.listener = this;
            // The time window fields are editable only while push is off, matching the rule in
            // applySettings that stores the window only then; two characters each.
            TextEditorScreen fromField = createField(startHour, !pushEnabled, 2);
            TextEditorScreen toField = createField(timeTo, !pushEnabled, 2);
            TextEditorScreen startEndField = createField(periodEnd, !pushEnabled, 2);
            TextEditorScreen endStartField = createField(periodStart, !pushEnabled, 2);

            TextItem hoursLabel = createLabel("HOUR", font);
            TextItem minutesLabel = createLabel("MINUTES", font);
            TextItem startLabel = createLabel("BEGIN_POOLING_LABEL", font);
            TextItem endLabel = createLabel("END_POOLING_LABEL", font);
            TextLabel intervalLabel = new TextLabel(localize("NOTIFICATION_INTERVAL"), font);
            intervalLabel.leftAligned = true;
            intervalLabel.bottomUp = true;
            intervalLabel.underlined = true;
            intervalLabel.padding = 0;

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(doPooling);

            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 7));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 10, (short) 1));
            tab.addItem(intervalLabel);

            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 7));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(startLabel);

            tab.addDefaultRow();
            tab.addItem(fromField);
            tab.addItem(new Spacer((short) 6, (short) 1));
            tab.addItem(hoursLabel);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(toField);
            tab.addItem(new Spacer((short) 6, (short) 1));
            tab.addItem(minutesLabel);

            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 5));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(endLabel);

            tab.addDefaultRow();
            tab.addItem(startEndField);
            tab.addItem(new Spacer((short) 6, (short) 1));
            tab.addItem(hoursLabel);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(endStartField);
            tab.addItem(new Spacer((short) 6, (short) 1));
            tab.addItem(minutesLabel);
        } else if (tabName == localize("TAB_PREFETCH")) {
            tab = new ScreenManager2();
            tab.setCallback(this);
            tab.setBgColor(0xFFFFFF);
            TextRenderer font = getFont();

            CheckBoxItem prefetchEmailsBox = createCheckBox("PREFETCH_EMAILS", font, prefetchEmails);
            CheckBoxItem prefetchImagesBox = createCheckBox("PREFETCH_IMAGES", font, prefetchImages);
            CheckBoxItem deleteCacheExitBox = createCheckBox("DELETE_CACHE_ON_EXIT", font, deleteCacheOnExit);
            CheckBoxItem deleteCacheNowBox = createCheckBox("DELETE_CACHE_NOW", font, deleteCacheNow);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 4, (short) 1));
            tab.addItem(prefetchEmailsBox);
            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 8));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 4, (short) 1));
            tab.addItem(prefetchImagesBox);
            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 8));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 4, (short) 1));
            tab.addItem(deleteCacheExitBox);
            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 8));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 4, (short) 1));
            tab.addItem(deleteCacheNowBox);
        } else if (tabName == localize("TAB_REMEMBER")) {
            tab = new ScreenManager2();
            tab.setCallback(this);
            tab.setBgColor(0xFFFFFF);
            TextRenderer font = getFont();

            CheckBoxItem forgetBox = createCheckBox("FORGET_ME", font, forgetMe);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(forgetBox);
        } else if (tabName == localize("TAB_ALERT")) {
            addItem(new ChoiceField(localize("OK"),
                    localize("CANCEL"),
                    this,
                    this));

            tab = new ScreenManager2();
            tab.setCallback(this);
            tab.setBgColor(0xFFFFFF);
            TextRenderer font = getFont();

            CheckBoxItem soundBox = createCheckBox("MAKE_SOUND", font, makeSound);
            soundBox.listener = this;
            CheckBoxItem ringtoneBox = createCheckBox("MAKE_RINGTONE", font, makeRingtone);
            ringtoneBox.listener = this;

            Button chooseRingtoneButton = new Button(localize("CHOOSE_RINGTONE"), this);
            // Both ringtone buttons start pressed when the ringtone option is off, the same state
            // MAKE_SOUND sets in handleCommand.
            chooseRingtoneButton.setPressed(!makeRingtone);
            Button playRingtoneButton = new Button(localize("PLAY_RINGTONE"), this);
            playRingtoneButton.setPressed(!makeRingtone);
            // Shows only the last path segment of host, or "---" when none is set.
            TextItem ringtoneReadout = createValueLabel(shortPath(host), font);

            CheckBoxItem vibrateBox = createCheckBox("MAKE_VIBRATE", font, makeVibrate);
            vibrateBox.listener = this;

            TextItem secondsLabel = createLabel("SECONDS", font);
            // The seconds field allows a single character, so at most 9 can be typed; it starts
            // editable only while vibration is off.
            TextEditorScreen secondsField = createField(String.valueOf(alertSeconds), !makeVibrate, 1);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(soundBox);
            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 20));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(ringtoneBox);
            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 8, (short) 3));

            tab.addRow((byte) 2);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(ringtoneReadout);

            tab.addRow((byte) 2);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(chooseRingtoneButton);
            tab.addItem(playRingtoneButton);
            tab.addDefaultRow();
            tab.addItem(new Spacer((short) 1, (short) 20));

            tab.addItem(secondsLabel);
            tab.addItem(new Spacer((short) 6, (short) 1));
            tab.addItem(secondsField);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(vibrateBox);
            tab.addDefaultRow();
        } else if (tabName == localize("TAB_CONNECTIVITY")) {
            // Built by a separate method because its layout depends on the can_push property and
            // on the scheduler state.
            tab = buildConnectivityTab();
        } else if (tabName == localize("TAB_KEYBOARD")) {
            addItem(new ChoiceField(localize("OK"),
                    localize("CANCEL"),
                    this,
                    this));

            tab = new ScreenManager2();
            tab.setCallback(this);
            tab.setBgColor(0xFFFFFF);
            TextRenderer font = getFont();

            CheckBoxItem autoCompleteBox = createCheckBox("USE_AUTOCOMPLETE", font, autoComplete);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(autoCompleteBox);
        } else {
            addItem(new ChoiceField(localize("OK"),
                    localize("CANCEL"),
                    this,
                    this));

            tab = new ScreenManager2();
            tab.setCallback(this);
            tab.setBgColor(0xFFFFFF);
            TextRenderer font = getFont();

            CheckBoxItem resetBox = createCheckBox("RESET", font, resetRequested);
            CheckBoxItem checkRoamingBox = createCheckBox("CHECK_ROAMING", font, checkRoaming);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(resetBox);
            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 20));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(checkRoamingBox);

            // The autostart row exists only where the platform allows autostart, the same check
            // readTab uses before reading index 2.
            if (Midlet.isAutostartAllowed()) {
                tab.addRow((byte) 0);
                tab.addItem(new Spacer((short) 8, (short) 20));
                CheckBoxItem autostartBox = createCheckBox("AUTOSTART", font, autostart);
                tab.addRow((byte) 0);
                tab.addItem(new Spacer((short) 8, (short) 1));
                tab.addItem(autostartBox);
            }
        }
        // remember the shown tab so its values can be read back on OK
        tabForm = tab;
        currentTabName = tabName;
        return tab;
    }

    /**
     * Builds the connectivity tab. It shows the scheduler state, the last sync time, the push
     * options with a countdown where push is supported, and the poll-minutes field. All status
     * text is computed once at build time.
     */
    private ScreenManager2 buildConnectivityTab() {
        String message;
        // The help entry is offered only when the help text for this tab is non-empty.
        if ((message = localize("PUSH_MOBILE")) != null && message.length() > 0) {
            addItem(new ChoiceField(localize("OK"),
                    localize("MENU"),
                    new String[] {
                            "OK"
                    },
                    new String[] {
                            "HELP",
                            "CANCEL"
                    },
                    this,
                    this));
        }

        ScreenManager2 tab = new ScreenManager2();
        tab.setCallback(this);
        tab.setBgColor(0xFFFFFF);
        TextRenderer font = getFont();

        CheckBoxItem usePushBox = null;
        CheckBoxItem usePoolingBox = null;
        boolean poolingEnabled;
        TextItem poolingLabel;

        // With push support both options get listeners so handleCommand can toggle them
        // exclusively; without it neither box is created and the two null checks below decide the
        // layout.
        if (Midlet.getConfigurationPropertyBoolean("can_push")) {
            usePushBox = createCheckBox("USE_PUSH", font, usePush);
            usePushBox.listener = this;
            usePoolingBox = createCheckBox("USE_POOLING", font, usePooling);
            usePoolingBox.listener = this;
            // The minutes field starts editable only while the pooling box is unchecked, the state
            // USE_PUSH produces in handleCommand.
            poolingEnabled = !usePoolingBox.checked;
            poolingLabel = createLabel("POOLING_REFRESH_MINUTES", font);
        } else {
            poolingLabel = createLabel("POOLING_TIME_ONLY_POOLING", font);
            poolingEnabled = false;
        }

        // Up to three characters, so the interval can be typed up to 999 minutes.
        TextEditorScreen pollMinutesField = createField(String.valueOf(pollMinutes), poolingEnabled, 3);

        tab.addRow((byte) 0);
        tab.addItem(new Spacer((short) 8, (short) 1));
        tab.addItem(createLabel("THREAD_STATE", font));
        tab.addItem(new Spacer((short) 8, (short) 1));

        SyncScheduler scheduler = SyncScheduler.getInstance();
        // A missing scheduler counts as stopped.
        String statusText = localize((scheduler != null && scheduler.isRunning())
                ? "THREAD_STATE_RUNNING"
                : "THREAD_STATE_STOPPED");
        tab.addItem(createValueLabel(statusText, font));

        tab.addRow((byte) 0);
        tab.addItem(new Spacer((short) 8, (short) 1));
        tab.addItem(createLabel("LAST_CHECKED", font));
        tab.addItem(new Spacer((short) 8, (short) 1));

        // With no scheduler instance or no recorded sync the text stays "---"; otherwise the date
        // and time are joined by a space.
        Date lastSync = SyncScheduler.getInstance() != null ? SyncScheduler.getLastSync() : null;
        String lastSyncText = "---";
        if (lastSync != null) {
            lastSyncText = DateUtil.formatDate(lastSync) + " " + DateUtil.formatTime(lastSync);
        }
        tab.addItem(createValueLabel(lastSyncText, font));

        tab.addRow((byte) 0);
        tab.addItem(new Spacer((short) 8, (short) 20));

        if (usePushBox != null) {
            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(usePushBox);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 6));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 12, (short) 1));
            tab.addItem(createLabel("PUSH_TIME", font));
            tab.addItem(new Spacer((short) 6, (short) 1));

            SyncScheduler current = SyncScheduler.getInstance();
            // Without a scheduler the countdown is 0; 125 seconds left shows as "2m 5s".
            int secondsLeft = current != null ? current.getCountdown().seconds : 0;
            int mins = secondsLeft / 60;
            int secs = secondsLeft % 60;
            TextItem countdownLabel = createValueLabel("" + mins + "m " + secs + "s", font);
            tab.addItem(countdownLabel);

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 20));

            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 1));
            tab.addItem(usePoolingBox);
            tab.addRow((byte) 0);
            tab.addItem(new Spacer((short) 8, (short) 2));
        }

        tab.addRow((byte) 2);
        tab.addItem(poolingLabel);
        // Without push options an extra row is started before the spacer and the minutes field.
        if (usePushBox == null) {
            tab.addRow((byte) 2);
        }

        tab.addItem(new Spacer((short) 4, (short) 18));
        tab.addItem(pollMinutesField);
        return tab;
    }

    /**
     * Returns "---" for null or empty input, otherwise the text after the last slash, so
     * "/e/sounds/ring.mid" gives "ring.mid"; a path without a slash is used whole. The result
     * passes through a TextLabel sized to the form height minus 20 and returns that label's text.
     */
    public final String shortPath(String path) {
        if (path == null || "".equals(path)) {
            return "---";
        }

        int slashIndex = path.lastIndexOf('/');
        String name = slashIndex != -1 ? path.substring(slashIndex + 1) : path;

        return new TextLabel(name, (short) (height - 20), getFont()).getText();
    }

    /**
     * Creates a small-font text box whose width comes from the sample string. Text, editability
     * and maximum length are applied in this order before reset is called.
     */
    private static TextEditorScreen createField(String value, boolean enabled, int maxLength) {
        // field width taken from a sample string in the regular font
        short width = (short) FontRegistry.getRegularSmallFont().stringWidth("24544");
        TextEditorScreen field = WidgetFactory.createTextBox(FontRegistry.getRegularSmallFont(),
                null,
                false,
                false,
                !enabled,
                width,
                width);
        field.modified = true;
        field.setText(value);
        field.setEditable(enabled);
        field.refreshLayout();
        field.setMaxLength(maxLength);
        field.reset();
        return field;
    }

    /**
     * Label for a localized key, shown with a black back colour; createValueLabel below differs
     * only in taking literal text and a blue back colour.
     */
    private static TextItem createLabel(String key, TextRenderer font) {
        TextItem item = new TextItem(localize(key), font);
        item.borderColor = 0xFFFFFF;
        item.innerColor = 0xFFFFFF;
        item.minHeight = 20;
        item.backColor = 0x000000;
        item.setFont(font);
        // Line height is the font's line height plus 3 pixels, so each label row has a little
        // spacing.
        item.lineHeight = (short) (font.getLineHeight() + 3);
        return item;
    }

    private static TextItem createValueLabel(String value, TextRenderer font) {
        TextItem item = new TextItem(value, font);
        item.borderColor = 0xFFFFFF;
        item.innerColor = 0xFFFFFF;
        item.minHeight = 20;
        item.backColor = 0x3399FF;
        item.setFont(font);
        item.lineHeight = (short) (font.getLineHeight() + 3);
        return item;
    }

    /**
     * The key is localized here, so callers pass keys, not display text.
     */
    private static CheckBoxItem createCheckBox(String key, TextRenderer font, boolean checked) {
        CheckBoxItem item = new CheckBoxItem(localize(key));
        item.focusIndex = 0xFFFFFF;
        item.textColor = 0x000000;
        item.setFont(font);
        item.setChecked(checked);
        return item;
    }

    /**
     * Checks the seconds first, then the poll interval, and reports only the first failure. Both
     * checks use field values, so readTab must have run for the shown tab.
     */
    private boolean isValid() {
        if (makeVibrate && alertSeconds <= 0) {
            reportInvalid("INVALID_SECONDS");
            return false;
        }

        if (usePooling && pollMinutes <= 0) {
            reportInvalid("INVALID_POOLING_REFRESH");
            return false;
        }

        return true;
    }

    private void reportInvalid(String key) {
        showMessage(localize(key));
    }

    /**
     * Narrow screens get the compact font. The method is static, so tabs and shortPath measure
     * with the same choice.
     */
    public static TextRenderer getFont() {
        if (ScreenUtil.isNarrowScreen()) {
            return FontRegistry.getCompactFont();
        }
        return FontRegistry.getRegularSmallFont();
    }

    /**
     * These helpers cast the item at an index of tabForm to the expected widget type; a wrong
     * index fails with a ClassCastException, which handleCommand catches.
     */
    private boolean checkboxValue(int index) {
        return ((CheckBoxItem) tabForm.getItem(index)).checked;
    }

    private String textValue(int index) {
        return ((TextEditorScreen) tabForm.getItem(index)).getText();
    }

    /**
     * Throws NumberFormatException for empty or non-numeric text.
     */
    private int intValue(int index) {
        return Integer.parseInt(textValue(index));
    }

    private void setButtonPressed(int index, boolean value) {
        ((Button) tabForm.getItem(index)).setPressed(value);
    }

    private void setFieldEditable(int index, boolean value) {
        ((TextEditorScreen) tabForm.getItem(index)).setEditable(value);
    }

    private void setCheckBoxChecked(int index, boolean value) {
        ((CheckBoxItem) tabForm.getItem(index)).setChecked(value);
    }
}
