/*
 * Drives the mail compose screen: it lays out From, To, Subject and an optional CC row above a
 * body editor, and either shows a message for viewing (mode 0) or turns it into a reply (1),
 * forward (2), new message (3) or reply-all (4). Static factories build the screen, initFor or
 * newMessage fill it, and prepareReply rewrites subject, quote, recipients and menu whenever the
 * mode changes. Commands arrive through handleCommand, which saves drafts to the "Drafts" record
 * store, sends by storing a record in "Outbox" and starting OutboxSender, and returns to
 * parentScreen. While composing, a Timer runs AutoSaveTask every 30 seconds until the screen is
 * left.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

public class MessageComposer extends ScreenManager2
    implements Callback
{
    private Label fromLabel;
    protected TextEditor editor;
    protected CompositePanel ccPanel;
    protected CompositePanel fromPanel;
    protected CompositePanel toPanel;
    protected CompositePanel subjectPanel;
    protected boolean subjectChanged;
    private TextEditorScreen toField;
    private TextEditorScreen subjectField;
    protected MailFolderScreen parentScreen;
    protected EmailMessage message;
    protected byte mode;
    protected boolean quoted;
    private PhotoCaptureScreen photoScreen;
    private MessageRecord draftRecord;
    private Timer autoSaveTimer;
    /**
     * labelWidth and fieldWidth are set by buildLayout and reused when the CC row is created
     * later, so buildLayout must run before setMessage.
     */
    private short labelWidth;
    private short fieldWidth;

    protected MessageComposer()
    {
        subjectChanged = false;
        draftRecord = null;
        // A timer exists from construction; startAutoSave cancels it before scheduling on a fresh
        // one.
        autoSaveTimer = new Timer();
    }

    public static MessageComposer open(MailFolderScreen parent, EmailMessage msg, byte mode)
    {
        MessageComposer composer = new MessageComposer();
        composer.initFor(parent, msg, mode);
        return composer;
    }

    public static MessageComposer newMessage(MailFolderScreen parent)
    {
        MessageComposer composer = new MessageComposer();
        // The mode 3 layout has no From row, the panels take their text from a freshly constructed
        // EmailMessage, and auto-save starts at once with its first run immediate.
        composer.resetState();
        composer.buildLayout((byte)3);
        composer.mode = 3;
        composer.parentScreen = parent;
        composer.quoted = false;
        composer.toPanel.setVisible(true);
        composer.message = new EmailMessage();
        composer.fromPanel.setText(composer.message.from);
        composer.editor.setText(composer.message.body);
        composer.toPanel.setText(composer.message.to);
        composer.subjectPanel.setText(composer.message.subject);
        composer.startAutoSave();
        return composer;
    }

    private void setMessage(EmailMessage msg)
    {
        message = msg;
        fromPanel.setText(msg.from);
        editor.setText(msg.body);
        toPanel.setText(msg.to);
        subjectPanel.setText(msg.subject);
        // The CC row exists only for messages that are not read-only; it is built on the first
        // such call and reused afterwards, and prepareReply relies on it being there for such
        // messages.
        if (!msg.isReadOnly()) {
            if (ccPanel == null) {
                TextRenderer renderer = FontRegistry.getRegularSmallFont();
                Label label = WidgetFactory.createLabel("CC_LABEL", FontRegistry.getBoldSmallFont(), labelWidth);
                TextEditorScreen ccField = WidgetFactory.createTextField(renderer, ContactStore.getInstance().getKnownDomains(), true, true, false, fieldWidth);
                ccField.setMultiline(false);
                ccPanel = new CompositePanel(label, ccField);
                Vector items = new Vector();
                items.addElement(ccPanel);
                addWidgets(items);
            }
            ccPanel.setText(msg.cc);
            repaint2();
        }
    }

    public final void switchToParent()
    {
        // Auto-save stops before control returns to the parent screen.
        stopAutoSave();
        parentScreen.switchTo(this);
    }

    public final void refreshNested()
    {
        stopAutoSave();
        parentScreen.refresh();
    }

    public boolean handleCommand(Object cmd)
    {
        // Commands are matched by identity against Localizer.findKey results, so cmd must be the
        // very object findKey returns. Any exception, including the LocalizedException from
        // validateRecipients, goes to CommandHandler2.handle, and the method always reports the
        // command as handled.
        try {
        if (Localizer.findKey("REPLY") == cmd) {
            reply();
        } else if (Localizer.findKey("REPLY_ALL") == cmd) {
            replyAll();
        } else if (Localizer.findKey("FORWARD") == cmd) {
            forwardMessage();
        } else if (Localizer.findKey("PHOTO") == cmd) {
            PhotoCaptureScreen photo = getPhotoScreen();
            photo.refresh();
        } else if (Localizer.findKey("BACK") == cmd) {
            // Leaving with edits in To, Subject or the body asks for confirmation and leaves the
            // outcome to YesHandler; without edits the saved draft is deleted and the parent
            // refreshed.
            if (toField.isEdited() || subjectField.isEdited() || editor.isModified()) {
                ChoiceField choices = new ChoiceField(Localizer.findKey("YES"), Localizer.findKey("NO"), this, new YesHandler(this));
                MessageDialog.show(this, Localizer.findKey("CONFIRMATION"), Localizer.findKey("DISCARD_EMAIL"), Localizer.findKey("DISCARD_EMAIL_VERB"), 0xff0000, choices);
            } else {
                previousFocusable();
                refreshNested();
            }
        } else if (Localizer.findKey("DELETE_EMAIL") == cmd) {
            deleteMessage();
        } else if (Localizer.findKey("SAVE_AS_DRAFT") == cmd) {
            saveDraft();
            refreshNested();
            refreshFolder("Drafts");
        } else if (isReplyMode() || mode == 2 || mode == 3) {
            validateRecipients();
            previousFocusable();
            refreshNested();
            queueForSend(message);
            refreshFolder("Outbox");
        }
        repaint2();
        } catch (Throwable e) {
            CommandHandler2.handle(e, this);
        }
        return true;
    }

    public final void previousFocusable()
    {
        // Deletes the record stored by saveDraft, if there is one; draftRecord itself keeps its
        // value.
        if (draftRecord != null) {
            RecordPersistence store = new RecordPersistence("Drafts");
            Vector ids = new Vector(1);
            ids.addElement(draftRecord);
            store.removeRecords(ids);
            return;
        }
    }

    public final EmailMessage getMessage()
    {
        return message;
    }

    protected final void saveDraft()
    {
        // Viewing mode 0 never saves a draft.
        if (mode == 0) {
            return;
        }
        RecordPersistence store = new RecordPersistence("Drafts");
        MessageRecord draft = new MessageRecord(message, editor.getPlainText());
        fillRecord(draft);
        // The first save stores a new record and remembers it; later saves copy its key so the
        // same record is overwritten, which keeps repeated auto-saves to one draft per composer.
        if (draftRecord == null) {
            draftRecord = draft;
            Vector ids = new Vector(1);
            ids.addElement(draft);
            store.storeRecords(ids);
            return;
        } else {
            draft.key = draftRecord.key;
            store.saveRecord(draft);
            return;
        }
    }

    protected final void startAutoSave()
    {
        // Any running timer is cancelled first, so calling this again on a mode change leaves a
        // single schedule: delay 0 runs AutoSaveTask at once, then every 30000 ms (30 s).
        if (autoSaveTimer != null) {
            stopAutoSave();
        }
        autoSaveTimer = new Timer();
        autoSaveTimer.schedule(new AutoSaveTask(this), 0L, 30000L);
    }

    private void stopAutoSave()
    {
        // Errors from cancel are ignored and the field is nulled, so further calls do nothing.
        try {
            if (autoSaveTimer != null) {
                autoSaveTimer.cancel();
                autoSaveTimer = null;
            }
        } catch (Exception ignored) {}
    }

    protected final void resetState()
    {
        // Clears the widgets and the draft tracking, so the next buildLayout starts from an empty
        // screen and the next saveDraft stores a new record.
        clearWidgets();
        subjectChanged = false;
        draftRecord = null;
    }

    protected final void initFor(MailFolderScreen parent, EmailMessage msg, byte mode)
    {
        resetState();
        parentScreen = parent;
        if (mode == 0) {
            buildLayout((byte)0);
            resetFlags();
            setMessage(msg);
            return;
        }
        // Every path builds the viewing layout and resets to mode 0 first; reply, forwardMessage
        // and replyAll then switch the mode through prepareReply, so the menu and editor change
        // only there.
        buildLayout((byte)0);
        resetFlags();
        switch (mode) {
            case 1: setMessage(msg); resetFlags(); reply(); refresh(); return;
            case 2: setMessage(msg); resetFlags(); forwardMessage(); refresh(); break;
            case 4: setMessage(msg); resetFlags(); replyAll(); refresh(); return;
            default: break;
        }
    }

    private void resetFlags()
    {
        // Back to viewing: mode 0, nothing quoted yet, From row hidden and unfocused, editor
        // editable.
        mode = 0;
        quoted = false;
        fromPanel.setFocused(false);
        fromPanel.setVisible(false);
        editor.setEditable(true);
        editor.setFocused(false);
    }

    protected final void buildLayout(byte mode)
    {
        setBackgroundImage(ThemeImages.getInstance().getBackgroundImage());
        TextRenderer regular = FontRegistry.getRegularSmallFont();
        TextRenderer bold = FontRegistry.getBoldSmallFont();
        Vector menuItems = menuItemsFor(mode);
        setMenu(new ChoiceField(Localizer.findKey("MENU"), Localizer.findKey("BACK"), menuItems, this, this));
        int toLabelW = regular.measure(Localizer.findKey("TO_LABEL"));
        int subjLabelW = regular.measure(Localizer.findKey("SUBJECT_LABEL"));
        int fromLabelW = regular.measure(Localizer.findKey("FROM_LABEL"));
        // Labels share the widest of the three label widths plus 12, and fields get the rest of
        // the screen less 10; for labels of 30, 52 and 40 on a 240-wide screen, labelWidth is 64
        // and fieldWidth 166.
        labelWidth = (short)(Math.max(Math.max(toLabelW, subjLabelW), fromLabelW) + 12);
        fieldWidth = (short)(ScreenManager2.screenWidth() - labelWidth - 10);
        Label toLabel = WidgetFactory.createLabel("TO_LABEL", bold, labelWidth);
        Label subjLabel = WidgetFactory.createLabel("SUBJECT_LABEL", bold, labelWidth);
        fromLabel = WidgetFactory.createLabel("FROM_LABEL", bold, labelWidth);
        TextEditorScreen fromField = WidgetFactory.createTextField(regular, null, false, true, false, fieldWidth);
        fromField.modified = true;
        toField = WidgetFactory.createTextField(regular, ContactStore.getInstance().getKnownDomains(), true, false, mode != 0, fieldWidth);
        toField.modified = true;
        subjectField = WidgetFactory.createTextField(regular, null, false, true, mode != 0, fieldWidth);
        subjectField.modified = true;
        // Word suggestions are attached only when the isAutoSave setting is on.
        if (AppSettings.getInstance().isAutoSave()) {
            subjectField.setSuggester(WordSuggester.getInstance(), false);
        }
        editor = WidgetFactory.createEditor(height);
        if (mode != 0) {
            editor.setFocused(true);
            if (AppSettings.getInstance().isAutoSave()) {
                editor.setSuggester(WordSuggester.getInstance(), false);
            }
        }
        fromPanel = new CompositePanel(fromLabel, fromField);
        toPanel = new CompositePanel(toLabel, toField);
        subjectPanel = new CompositePanel(subjLabel, subjectField);
        addWidget(new Spacer((short)1, (short)12));
        // New messages (mode 3) get no From row; each row is preceded by addDefaultRow.
        if (mode != 3) {
            addDefaultRow();
            addWidget(fromPanel);
        }
        addDefaultRow();
        addWidget(toPanel);
        addDefaultRow();
        addWidget(subjectPanel);
        addDefaultRow();
        addWidget(new Spacer((short)1, (short)2));
        addDefaultRow();
        addWidget(editor);
        addDefaultRow();
        addWidget(new Spacer((short)1, (short)1));
    }

    protected Vector menuItemsFor(byte mode)
    {
        Vector items = new Vector();
        // Composing modes get send and draft entries; every mode except new gets reply, reply-all
        // and forward, minus the one that matches the current mode, plus delete. For example mode
        // 1 yields SEND, SAVE_AS_DRAFT, PHOTO if a camera is there, REPLY_ALL, FORWARD and
        // DELETE_EMAIL.
        if (mode != 0) {
            items.addElement("SEND");
            items.addElement("SAVE_AS_DRAFT");
            if (PhotoCaptureScreen.isCameraAvailable()) {
                items.addElement("PHOTO");
            }
        }
        if (mode != 3) {
            if (mode != 1) {
                items.addElement("REPLY");
            }
            if (mode != 4) {
                items.addElement("REPLY_ALL");
            }
            if (mode != 2) {
                items.addElement("FORWARD");
            }
            items.addElement("DELETE_EMAIL");
        }
        return items;
    }

    private void replyAll()
    {
        String cc;
        // For a message from the Sent folder the original CC and To are reused as they were.
        // Otherwise CC is what EmailMessage.pickAddress returns for the sender and the original
        // CC, or empty, and the reply goes to the original From, followed by what pickAddress
        // returns for the original To when that is not null.
        if ("Sent".equals(message.folder)) {
            cc = message.cc;
        } else {
            cc = EmailMessage.pickAddress(message.sender, message.cc);
            if (cc == null) {
                cc = "";
            }
        }
        String replyTo;
        if ("Sent".equals(message.folder)) {
            replyTo = message.to;
        } else {
            String others = EmailMessage.pickAddress(message.sender, message.to);
            if (others == null) {
                replyTo = message.from;
            } else {
                replyTo = message.from + ", " + others;
            }
        }
        prepareReply(cc, replyTo, "REPLY", "FORWARD", "RE", (byte)4);
        startAutoSave();
    }

    private void reply()
    {
        String to = "";
        // Replying to a sent message goes back to its recipients, and to any other message goes
        // back to its sender.
        if ("Sent".equals(message.folder)) {
            to = message.to;
        } else {
            to = message.from;
        }
        prepareReply("", to, "REPLY_ALL", "FORWARD", "RE", (byte)1);
        startAutoSave();
    }

    private void forwardMessage()
    {
        // Forwarding leaves To and CC empty and makes the To row visible.
        prepareReply("", "", "REPLY", "REPLY_ALL", "FWD", (byte)2);
        toPanel.setVisible(true);
        startAutoSave();
    }

    /**
     * replyAll is the CC text, and cmd1 and cmd2 are the two menu entries for switching to the
     * other composing modes; mode is stored last.
     */
    private void prepareReply(String replyAll, String replyTo, String cmd1, String cmd2, String prefix, byte mode)
    {
        fromLabel.text = Localizer.findKey("FROM_LABEL");
        fromPanel.setText(message.sender);
        fromPanel.field.setEditable(true);
        // The subject is rebuilt from the original subject when the field is unedited or
        // subjectChanged is set, so switching from reply to forward swaps the RE prefix for the
        // FWD prefix instead of stacking them; the length + 6 capacity is only an initial size.
        if (!subjectPanel.field.isEdited() || subjectChanged) {
            StringBuffer subject = new StringBuffer(message.subject.length() + 6);
            subject.append(Localizer.findKey(prefix));
            subject.append(" ").append(message.subject);
            subjectPanel.setText(subject.toString());
            subjectPanel.setFocused(true);
            subjectPanel.update();
        }
        // The quoted original is inserted only once per composer, so a later mode switch keeps
        // whatever was typed in the body.
        if (!quoted) {
            StringBuffer buffer = new StringBuffer(150);
            buffer.append("\n\n------Original Message------\n");
            buffer.append(Localizer.findKey("FROM_LABEL")).append(" ").append(message.from).append("\n");
            buffer.append(Localizer.findKey("SUBJECT_LABEL")).append(" ").append(message.subject).append("\n");
            buffer.append(Localizer.findKey("TO_LABEL")).append(" ").append(message.to).append("\n");
            buffer.append(Localizer.findKey("DATE_LABEL")).append(" ").append(DateUtil.formatDateTimeLocal(message.date)).append("\n\n");
            buffer.append(message.body);
            editor.setText(buffer.toString());
            quoted = true;
        }
        editor.setFocused(true);
        if (AppSettings.getInstance().isAutoSave()) {
            editor.setSuggester(WordSuggester.getInstance(), false);
        }
        toPanel.setFocused(true);
        toPanel.setText(replyTo);
        toPanel.update();
        toPanel.field.setSuggester(ContactStore.getInstance().getKnownDomains(), true);
        // This reaches the CC row that setMessage created for messages that are not read-only; an
        // empty replyAll clears it.
        if (!message.isReadOnly()) {
            if (replyAll != null) {
                ccPanel.setText(replyAll);
            }
            ccPanel.setFocused(true);
            ccPanel.update();
        }
        // The menu is rebuilt with SEND, SAVE_AS_DRAFT, the two switch commands and PHOTO if a
        // camera is available; DELETE_EMAIL is no longer offered.
        Vector items = new Vector();
        items.addElement("SEND");
        items.addElement("SAVE_AS_DRAFT");
        items.addElement(cmd1);
        items.addElement(cmd2);
        if (PhotoCaptureScreen.isCameraAvailable()) {
            items.addElement("PHOTO");
        }
        menu.setItems(items);
        editor.setActive(true);
        this.mode = mode;
    }

    protected final PhotoCaptureScreen getPhotoScreen()
    {
        // The photo screen is created on first use and reused after that.
        if (photoScreen == null) {
            photoScreen = new PhotoCaptureScreen(this, editor);
        }
        return photoScreen;
    }

    protected final void fillRecord(MessageRecord record)
    {
        record.fromText = fromPanel.field.getText();
        record.toText = toPanel.field.getText();
        // CC text is copied only when a CC row exists; priority takes the current mode, read takes
        // the subject-edited flag, and to takes the subject text.
        if (ccPanel != null) {
            record.ccText = ccPanel.field.getText();
        }
        record.priority = mode;
        record.read = subjectPanel.field.isEdited() || subjectChanged;
        record.to = subjectPanel.field.getText();
        record.content = editor.getText();
    }

    protected final void validateRecipients()
    {
        String to = toPanel.field.getText();
        // CC addresses join To as "to, cc" only when To is non-empty, so a CC with an empty To
        // still fails. The same LocalizedException is thrown for an empty list and for any list on
        // which EmailCommand.parseAddress returns non-null.
        if (ccPanel != null && to != null && to.length() > 0) {
            String cc = ccPanel.field.getText();
            if (cc != null && cc.length() > 0) {
                to = to + ", " + cc;
            }
        }
        if (to == null || to.length() <= 0) {
            throw new LocalizedException((byte)65);
        }
        if (EmailCommand.parseAddress(to) != null) {
            throw new LocalizedException((byte)65);
        }
    }

    protected final boolean isReplyMode()
    {
        return mode == 1 || mode == 4;
    }

    protected final void queueForSend(EmailMessage source)
    {
        RecordPersistence store = new RecordPersistence("Outbox");
        MessageRecord record = new MessageRecord(source, editor.getPlainText());
        // The session is ensured before the first account in the list is read as the sender, and
        // the record is stored before OutboxSender starts.
        MailClient.ensureSession();
        record.from = (String) MailClient.getAccountList().elementAt(0);
        fillRecord(record);
        Vector ids = new Vector(1);
        ids.addElement(record);
        store.storeRecords(ids);
        OutboxSender.start();
    }

    protected void deleteMessage()
    {
        Vector ids = new Vector();
        ids.addElement(message);
        // Deletion goes through a confirmation holding the single message; WrappedTextItem, which
        // gets the parent screen, is its callback.
        DeleteConfirm confirm = new DeleteConfirm(this);
        confirm.messages = ids;
        WrappedTextItem wrapper = new WrappedTextItem(this, parentScreen, ids);
        confirm.callback = wrapper;
        confirm.show(null);
    }

    private void refreshFolder(String folder)
    {
        // Since parentScreen is declared a MailFolderScreen, the instanceof test fails only when
        // it is null. The parent is refreshed only when the folder name equals what
        // getUnreadCount2 returns.
        if (!(parentScreen instanceof MailFolderScreen)) {
            return;
        }
        MailFolderScreen parent = parentScreen;
        if (folder.equals(parent.getUnreadCount2())) {
            parent.refreshNested2();
        }
    }

    protected final void updateInFolder(String folder, EmailMessage msg)
    {
        if (!(parentScreen instanceof MailFolderScreen)) {
            return;
        }
        MailFolderScreen parent = parentScreen;
        // Same check as refreshFolder, but here the parent's items are set to a one-element list
        // holding msg.
        if (folder.equals(parent.getUnreadCount2())) {
            Vector items = new Vector(1);
            items.addElement(msg);
            parent.setItems(items);
        }
    }
}
