/*
 * A single shared screen, created in the static initializer and reused, for reading, composing,
 * replying to and forwarding mail. open and compose first clear the screen with resetFields and
 * then set it up: initialize shows an existing message read-only (mode 0) or turns it into a reply
 * (1), forward (2) or reply-all (4) through prepareReply, while compose starts a blank message in
 * mode 3. sendState records the current mode and decides both which soft-key commands onResult
 * acts on and whether saveDraft writes anything. While editing, a timer runs a RefreshTask every
 * 30 seconds; drafts are kept in the "Drafts" EntryStore and sent mail is queued in "Outbox".
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

// compose/reply/forward sheet
public class ComposeScreen extends ScreenManager implements ResultCallback {
	protected TextEditor bodyEditor;
	protected LabeledWrapper ccField;
	protected LabeledWrapper fromField;
	protected LabeledWrapper toField;
	protected LabeledWrapper subjectField;
	protected boolean subjectChanged;
	private TextElement fromLabel;
	private EditField toList;
	private EditField ccList;
	private EditField subjectList;
	private EditField fromList;
	protected MailScreen parentScreen;
	protected EmailMessage message;
	/**
	 * -1 after resetFields, 0 while viewing, 3 for new mail, and 1, 2 or 4 after prepareReply; it
	 * is also copied into the stored record's priority.
	 */
	protected byte sendState;
	/**
	 * Set once the original message has been quoted into the body, so switching between reply
	 * modes never quotes it a second time.
	 */
	protected boolean quoteAdded;
	/**
	 * The Drafts entry written by the first saveDraft; later saves overwrite it by recordId, and
	 * findPrevFocus deletes it.
	 */
	private MailRecord draftRecord;
	private Timer autoSaveTimer;
	/**
	 * Numbers each VoiceMail recorded for this message; resetFields sets it back to 0.
	 */
	protected int voiceCounter;
	private FilePickerScreen filePicker;
	private AppSettings settings;
	/**
	 * Holds the From row, which setupMenu inserts as a container at fieldsKey; menuHandle is the
	 * handle insertContainer returned, used later to remove that row.
	 */
	private Vector menuFields;
	private Vector bodyAttachments;
	/**
	 * Holds the Cc row, which applyMessage inserts at ccCommands; ccHandle is its handle, and
	 * clearMenuHandle removes the row again.
	 */
	private Vector ccItems;
	/**
	 * Row keys from newRow in buildForm, taken just before To and just before Subject, that serve
	 * as insertion points for the From and Cc rows.
	 */
	private Object fieldsKey;
	private Object menuHandle;
	private Object ccCommands;
	private Object ccHandle;
	/**
	 * The only instance; open, compose and resetInstance all work on it.
	 */
	private static ComposeScreen instance;
	private short labelWidth;
	private short fieldWidth;
	private PhotoCaptureScreen photoCapture;

	public final void paint(GraphicsContext context) {
		super.paint(context);
	}

	/**
	 * resetFields must run first so that no text, draft or inserted row from the previous message
	 * carries over.
	 */
	public static ComposeScreen open(MailScreen parent, EmailMessage msg, byte mode) {
		instance.resetFields();
		instance.initialize(parent, msg, mode);
		return instance;
	}

	/**
	 * Mode 3 gives the send menu with no reply commands, and setupMenu skips inserting the From
	 * row; setting sendState to 3 lets onResult's final branch send the mail.
	 */
	public static ComposeScreen compose(MailScreen parent) {
		instance.resetFields();
		instance.draftRecord = null;
		instance.subjectChanged = false;
		instance.setupMenu((byte) 3, false);
		instance.sendState = 3;
		instance.parentScreen = parent;
		instance.quoteAdded = false;
		instance.toField.setVisible(true);
		instance.message = new EmailMessage();
		instance.fromField.setText(instance.message.from);
		instance.bodyEditor.loadText(instance.message.body);
		instance.subjectField.setText(instance.message.subject);
		instance.toField.setText(instance.message.to);
		instance.startAutoSave();
		return instance;
	}

	/**
	 * Returns the screen to a blank state: every editor and wrapper is emptied, the message,
	 * draft, picker and settings are dropped, and the From and Cc containers are removed so the
	 * next setup can insert them again.
	 */
	private void resetFields() {
		this.subjectChanged = false;
		clearEditor(this.toList);
		clearEditor(this.subjectList);
		clearEditor(this.ccList);
		clearEditor(this.bodyEditor);
		clearEditor(this.fromList);
		this.ccField.setText((String) null);
		this.ccField.setText((String) null);
		this.fromField.setText((String) null);
		this.toField.setText((String) null);
		this.subjectField.setText((String) null);
		this.message = null;
		this.sendState = -1;
		this.draftRecord = null;
		this.voiceCounter = 0;
		this.filePicker = null;
		this.bodyAttachments = null;
		this.settings = null;
		if (this.menuHandle != null) {
			this.removeContainer(this.menuHandle);
			this.menuHandle = null;
		}

		clearMenuHandle();
		this.invalidateContentHeight();
	}

	/**
	 * Accepts the EditField members as well, since they are passed in here; a null editor is
	 * skipped.
	 */
	private static void clearEditor(TextEditor editor) {
		if (editor != null) {
			editor.loadText((String) null);
		}
	}

	private void loadMessage(EmailMessage msg) {
		this.message = msg;
		this.fromField.setText(msg.from);
		this.bodyEditor.loadText(msg.body);
		this.subjectField.setText(msg.subject);
		this.toField.setText(msg.to);
	}

	/**
	 * The auto-save timer is stopped before control goes back to the parent, so no save runs after
	 * the screen is left.
	 */
	public final void leave() {
		this.stopAutoSave();
		this.parentScreen.navigateTo(this);
	}

	public final void refreshChild() {
		this.stopAutoSave();
		this.parentScreen.refresh();
	}

	/**
	 * Commands are matched by identity against Localizer.findKey results, so command must be the
	 * very object findKey returns. Any command not matched, such as SEND, reaches the final
	 * branch, which sends only when sendState is 1, 2, 3 or 4. Any Throwable is passed to
	 * DataAdapter.report, and the method always returns true.
	 */
	public boolean onResult(Object command) {
		try {
			if (Localizer.findKey("REPLY") == command) {
				this.reply();
			} else if (Localizer.findKey("REPLY_ALL") == command) {
				this.replyAll();
			} else if (Localizer.findKey("FORWARD") == command) {
				this.forward();
			} else if (Localizer.findKey("PHOTO") == command) {
				this.photoCapture = new PhotoCaptureScreen(this, this.bodyEditor);
				this.photoCapture.refresh();
			} else if (Localizer.findKey("BACK") == command) {
				// If To, Subject or the body has been edited, discarding goes through a yes/no
				// dialog; otherwise the draft is deleted and the screen closes at once.
				if (this.toList.isModified() || this.subjectList.isModified() || this.bodyEditor.isModified()) {
					MessageDialog.show(this, Localizer.findKey("CONFIRMATION"), Localizer.findKey("DISCARD_EMAIL"), Localizer.findKey("DISCARD_EMAIL_VERB"),
							0xFF0000, new SoftKeyItem(Localizer.findKey("YES"), Localizer.findKey("NO"), this, new ConfirmAction3(this)));
				} else {
					this.findPrevFocus();
					this.refreshChild();
				}
			} else if (Localizer.findKey("DELETE_EMAIL") == command) {
				this.deleteMessage();
			} else if (Localizer.findKey("ATTACH_FILE") == command) {
				// Settings are created on first use and kept until resetFields; the picker is
				// given their proxy host.
				if (this.settings == null) {
					this.settings = new AppSettings();
				}

				this.filePicker = new FilePickerScreen(this, new MailCommandHandler2(this),
						false, this.settings.getProxyHost());
				this.filePicker.refresh();
			} else if (Localizer.findKey("SAVE_AS_DRAFT") == command) {
				// After saving, the parent is rebuilt only if it is showing Drafts, so the new
				// draft appears in its list.
				this.saveDraft();
				this.refreshChild();
				this.refreshIfFolder("Drafts");
			} else {
				VoiceMail voiceMail;
				int count;
				if (Localizer.findKey("VOICE_MAIL") == command) {
					// Attaching and saving before recording keeps the clip in the stored draft; an
					// output stream is created only if the VoiceMail does not already have one.
					voiceMail = new VoiceMail(this.message.id, this.voiceCounter++);
					this.bodyEditor.appendAttachment(voiceMail);
					this.saveDraft();

					try {
						if (voiceMail.output == null) {
							voiceMail.output = new RmsOutputStream(voiceMail.accountId);
						}
						AudioRecorder player = AudioRecorder.create(voiceMail.output);
						AudioPlayer.getInstance().start(this, "RECORDING", (byte) 4, 600, null,
								new PlayerListener2(this, voiceMail, player));
						player.startRecording();
					} catch (CodedException ex) {
						// A failed recording (code 72) stays attached to the body, as it was
						// attached before recording started; the exception goes on to the outer
						// report.
						throw ex;
					}
				} else if (Localizer.findKey("LISTEN") == command) {
					// Any current playback is released, then each voice-mail item plays in order,
					// and the loop stops as soon as the player reports it is suspended.
					Vector items = this.bodyEditor.collectItems();
					AudioPlayer.getInstance().release();
					count = items.size();

					for (int i = 0; i < count && !AudioPlayer.getInstance().isSuspended(); ++i) {
						AttachmentItem item = (AttachmentItem) items.elementAt(i);
						if (item.isVoiceMail()) {
							item.playVoiceMail(this, this.message.id);
						}
					}
				} else if (Localizer.findKey("INC_ZOOM") == command) {
					this.resetItems();
				} else if (Localizer.findKey("DEC_ZOOM") == command) {
					this.refreshItems();
				} else if (this.isSendPending() || this.sendState == 2 || this.sendState == 3) {
					this.validateRecipients();
					this.findPrevFocus();
					this.refreshChild();
					this.queueToOutbox(this.message);
					this.refreshIfFolder("Outbox");
				}
			}

			// Reached after any command that did not throw.
			this.requestRedraw();
		} catch (Throwable error) {
			DataAdapter.report(error, this);
		}

		return true;
	}

	/**
	 * Removes the current draft from the Drafts store by matching its record, and does nothing
	 * when no draft has been saved.
	 */
	public final void findPrevFocus() {
		if (this.draftRecord != null) {
			EntryStore store = new EntryStore("Drafts");
			Vector vec = new Vector(1);
			vec.addElement(this.draftRecord);
			store.deleteMatching(vec);
		}
	}

	public final EmailMessage getMessage() {
		return this.message;
	}

	/**
	 * Builds every widget again on the shared instance, replacing the ones made earlier.
	 */
	public static void resetInstance() {
		instance.buildForm();
	}

	/**
	 * Nothing is saved while viewing (state 0). The first save adds a new record, and each later
	 * save copies the old recordId onto a fresh record and overwrites it. The method is
	 * synchronized so that two callers cannot both find draftRecord null and add two entries.
	 */
	protected final synchronized void saveDraft() {
		if (this.sendState != 0) {
			EntryStore store = new EntryStore("Drafts");
			MailRecord record = new MailRecord(this.message, this.bodyEditor.collectSegments());
			this.fillRecord(record);
			if (this.draftRecord == null) {
				this.draftRecord = record;
				Vector records = new Vector(1);
				records.addElement(record);
				store.addRecords(records);
			} else {
				record.recordId = this.draftRecord.recordId;
				this.draftRecord = record;
				store.saveEntry(record);
			}
		}
	}

	/**
	 * Any running timer is cancelled first so that only one RefreshTask exists; it runs
	 * immediately (delay 0) and then every 30000 ms.
	 */
	protected final void startAutoSave() {
		if (this.autoSaveTimer != null) {
			this.stopAutoSave();
		}

		this.autoSaveTimer = new Timer();
		this.autoSaveTimer.schedule(new RefreshTask(this), 0L, 30000L);
	}

	/**
	 * Errors thrown by cancel are ignored, and the field is cleared only when cancel returns
	 * normally.
	 */
	private void stopAutoSave() {
		try {
			if (this.autoSaveTimer != null) {
				this.autoSaveTimer.cancel();
				this.autoSaveTimer = null;
			}
		} catch (Exception ignored) {
		}
	}

	protected final void clearDraftState() {
		this.subjectChanged = false;
		this.draftRecord = null;
	}

	/**
	 * The screen always starts from the read-only view menu, with LISTEN offered when the message
	 * has attachments. Mode 0 stays a view and shows the Cc row, while modes 1, 2 and 4 load the
	 * message and then switch to editing. Any other mode loads no message.
	 */
	protected final void initialize(MailScreen parent, EmailMessage msg, byte mode) {
		this.clearDraftState();
		this.parentScreen = parent;
		this.setupMenu((byte) 0, msg.attachmentCount != 0);
		this.resetSendState();
		if (mode == 0) {
			this.loadMessage(msg);
			this.applyMessage(msg);
		} else {
			switch (mode) {
			case 1:
				this.loadMessage(msg);
				this.resetSendState();
				this.reply();
				this.refresh();
				break;
			case 2:
				this.loadMessage(msg);
				this.resetSendState();
				this.forward();
				this.refresh();
				break;
			case 4:
				this.loadMessage(msg);
				this.resetSendState();
				this.replyAll();
				this.refresh();
			}
		}

		this.bodyEditor.updateLoadedText();
	}

	/**
	 * Puts the screen in view state: nothing quoted yet, From hidden, and the body shown but
	 * read-only.
	 */
	private void resetSendState() {
		this.sendState = 0;
		this.quoteAdded = false;
		this.fromField.setBodyHighlight(false);
		this.fromField.setVisible(false);
		this.bodyEditor.setVisible(true);
		this.bodyEditor.setEditable(false);
	}

	/**
	 * In mode 0, To and Subject stay read-only. In any other mode they become editable, the body
	 * becomes editable, and it gets word prediction only when AppSettings.isBacklight is true. The
	 * From row is inserted in every mode except 3.
	 */
	protected final void setupMenu(byte mode, boolean listenable) {
		Vector cmds = this.buildCommands(mode, listenable);
		this.setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), Localizer.findKey("BACK"), cmds, this, this));
		this.toList.setEditable(mode != 0);
		this.subjectList.setEditable(mode != 0);
		this.subjectList.setPredictor(WordPredictor.getInstance(), false);
		this.ccField.setBodyHighlight(mode != 0);
		if (mode != 0) {
			this.bodyEditor.setEditable(true);
			if (AppSettings.getInstance().isBacklight()) {
				this.bodyEditor.setPredictor(WordPredictor.getInstance(), false);
			} else {
				this.bodyEditor.setPredictor((WordPredictor) null, false);
			}
		}

		if (mode != 3) {
			this.menuHandle = this.insertContainer(this.indexOfContainer(this.fieldsKey), this.menuFields);
		}
	}

	/**
	 * Examples: mode 0 with voice mail gives REPLY, REPLY_ALL, FORWARD, DELETE_EMAIL, LISTEN,
	 * INC_ZOOM, DEC_ZOOM. Mode 3 gives SEND, SAVE_AS_DRAFT, ATTACH_FILE, PHOTO when supported,
	 * VOICE_MAIL, INC_ZOOM, DEC_ZOOM.
	 */
	protected Vector buildCommands(byte mode, boolean voiceMail) {
		Vector commands = new Vector();
		if (mode != 0) {
			commands.addElement("SEND");
			commands.addElement("SAVE_AS_DRAFT");
			commands.addElement("ATTACH_FILE");
			if (PhotoCaptureScreen.isSupported()) {
				commands.addElement("PHOTO");
			}

			commands.addElement("VOICE_MAIL");
		}

		if (mode != 3) {
			if (mode != 1) {
				commands.addElement("REPLY");
			}

			if (mode != 4) {
				commands.addElement("REPLY_ALL");
			}

			if (mode != 2) {
				commands.addElement("FORWARD");
			}

			commands.addElement("DELETE_EMAIL");
		}

		if (voiceMail) {
			commands.addElement("LISTEN");
		}

		commands.addElement("INC_ZOOM");
		commands.addElement("DEC_ZOOM");
		return commands;
	}

	/**
	 * For ids that do not start with NEW_EMAIL, the Cc row is inserted once (ccHandle guards
	 * against doing it twice) and filled with replyTo.
	 */
	protected final void applyMessage(EmailMessage msg) {
		if (!msg.id.startsWith("NEW_EMAIL")) {
			if (this.ccHandle == null) {
				this.ccHandle = this.insertContainer(this.indexOfContainer(this.ccCommands), this.ccItems);
			}

			this.ccField.setText(msg.replyTo);
			this.requestRedraw();
		}
	}

	private void clearMenuHandle() {
		if (this.ccHandle != null) {
			this.removeContainer(this.ccHandle);
			this.ccHandle = null;
		}

	}

	/**
	 * For mail in Sent, Cc is replyTo and To is the original To. Otherwise pickAddress selects
	 * from each list: a null Cc becomes "", and To is the sender, followed by ", " and the picked
	 * To when there is one. For example, sender "a@x" and a pick of "b@y" give To "a@x, b@y".
	 */
	private void replyAll() {
		EmailMessage original = this.message;
		String cc;
		if ("Sent".equals(original.folder)) {
			cc = original.replyTo;
		} else {
			cc = EmailMessage.pickAddress(original.snippet, original.replyTo);
			if (cc == null) {
				cc = "";
			}
		}

		String to;
		if ("Sent".equals(original.folder)) {
			to = original.to;
		} else {
			to = EmailMessage.pickAddress(original.snippet, original.to);
			if (to == null) {
				to = original.from;
			} else {
				to = original.from + ", " + to;
			}
		}

		this.applyMessage(this.message);
		this.prepareReply(cc, to, "REPLY", "FORWARD", "RE", (byte) 4);
		this.startAutoSave();
	}

	/**
	 * The Cc row is removed. For mail in Sent the reply goes to the original To; otherwise it goes
	 * to the sender.
	 */
	private void reply() {
		this.clearMenuHandle();
		EmailMessage original = this.message;
		String to;
		if ("Sent".equals(original.folder)) {
			to = original.to;
		} else {
			to = original.from;
		}

		this.prepareReply("", to, "REPLY_ALL", "FORWARD", "RE", (byte) 1);
		this.startAutoSave();
	}

	/**
	 * To and Cc start empty, and the subject is given the FWD prefix.
	 */
	private void forward() {
		this.clearMenuHandle();
		this.prepareReply("", "", "REPLY", "REPLY_ALL", "FWD", (byte) 2);
		this.toField.setVisible(true);
		this.startAutoSave();
	}

	/**
	 * The subject is given a prefix, for example the localized "RE", a space, then the old
	 * subject, unless the user has already edited it and subjectChanged is false. The menu offers
	 * the other two reply commands. For a reply, commitPendingEdits collects items into
	 * bodyAttachments; for a forward, that vector is passed to insertItems and then dropped.
	 */
	private void prepareReply(String cc, String to, String firstCommand, String secondCommand, String prefixKey, byte mode) {
		this.fromLabel.text = Localizer.findKey("FROM_LABEL");
		this.fromField.setText(this.message.snippet);
		this.fromField.editField.setLocked(true);
		// The capacity of subject length + 6 is only an initial size; the StringBuffer grows if
		// the prefix is longer.
		if (!this.subjectField.editField.isModified() || this.subjectChanged) {
			StringBuffer subject = new StringBuffer(this.message.subject.length() + 6);
			subject.append(Localizer.findKey(prefixKey));
			subject.append(" ");
			subject.append(this.message.subject);
			this.subjectField.setText(subject.toString());
			this.subjectField.setBodyHighlight(true);
			this.subjectField.relayout();
		}

		// The view's setupMenu(0) left To and Subject read-only; a reply or forward edits them.
		this.subjectField.setEditable(true);
		this.toField.setEditable(true);
		this.toField.setBodyHighlight(true);
		this.toField.setText(to);
		this.toField.relayout();
		this.toField.editField.setPredictor(ContactStore.getInstance().getDomains(), true);
		if (!this.message.id.startsWith("NEW_EMAIL")) {
			if (cc != null) {
				this.ccField.setText(cc);
			}

			this.ccField.setBodyHighlight(true);
			this.ccField.relayout();
		}

		Vector commands = new Vector();
		commands.addElement("SEND");
		commands.addElement("SAVE_AS_DRAFT");
		commands.addElement("ATTACH_FILE");
		commands.addElement(firstCommand);
		commands.addElement(secondCommand);
		commands.addElement("INC_ZOOM");
		commands.addElement("DEC_ZOOM");
		if (PhotoCaptureScreen.isSupported()) {
			commands.addElement("PHOTO");
		}

		commands.addElement("VOICE_MAIL");
		this.softKeys.setLeftItems(commands);
		// The quote is built only once and replaces the body text, so any switch to another reply
		// mode keeps whatever the user has typed since.
		if (!this.quoteAdded) {
			TextEditor editor = this.bodyEditor;
			EmailMessage original = this.message;
			StringBuffer quote = new StringBuffer(150);
			quote.append("\n\n------Original Message------\n");
			quote.append(Localizer.findKey("FROM_LABEL"));
			quote.append(" ");
			quote.append(original.from);
			quote.append("\n");
			quote.append(Localizer.findKey("SUBJECT_LABEL"));
			quote.append(" ");
			quote.append(original.subject);
			quote.append("\n");
			quote.append(Localizer.findKey("TO_LABEL"));
			quote.append(" ");
			quote.append(original.to);
			quote.append("\n");
			quote.append(Localizer.findKey("DATE_LABEL"));
			quote.append(" ");
			quote.append(TimeFormat.formatLocalDateWithYear(original.date));
			quote.append("\n\n");
			quote.append(original.body);
			editor.loadText(quote.toString());
			this.quoteAdded = true;
		}

		if (mode != 2) {
			if (this.bodyAttachments == null) {
				this.bodyAttachments = new Vector();
			}

			this.bodyEditor.commitPendingEdits(this.bodyAttachments);
		} else {
			this.bodyEditor.insertItems(this.bodyAttachments);
			this.bodyAttachments = null;
		}

		this.bodyEditor.setEditable(true);
		if (AppSettings.getInstance().isBacklight()) {
			this.bodyEditor.setPredictor(WordPredictor.getInstance(), false);
		}

		this.toField.setVisible(false);
		this.subjectField.setVisible(false);
		this.ccField.setVisible(false);
		this.fromField.setVisible(false);
		this.bodyEditor.setVisible(true);
		// Set last. isSendPending reads modes 1 and 4 from here, and onResult sends for any
		// nonzero state.
		this.sendState = mode;
	}

	/**
	 * Copies the fields onto the record: sender from From, subject2 from To, recipient from Cc,
	 * priority from sendState, read from whether the subject was edited, then subject and body.
	 */
	protected final void fillRecord(MailRecord record) {
		record.sender = this.fromField.editField.documentText();
		record.subject2 = this.toField.editField.documentText();
		if (this.ccField != null) {
			record.recipient = this.ccField.editField.documentText();
		}

		record.priority = this.sendState;
		record.read = this.subjectField.editField.isModified() || this.subjectChanged;
		record.subject = this.subjectField.editField.documentText();
		record.body = this.bodyEditor.documentText();
	}

	/**
	 * To and Cc are joined with ", " only when both are nonempty. An empty To fails with code 65
	 * even if Cc is set, and so does any non-null findInvalidAddress result.
	 */
	protected final void validateRecipients() {
		String recipients = this.toField.editField.documentText();
		String cc;
		if (this.ccField != null && recipients != null && recipients.length() > 0
				&& (cc = this.ccField.editField.documentText()) != null && cc.length() > 0) {
			recipients = recipients + ", " + cc;
		}

		if (recipients == null || recipients.length() <= 0) {
			throw new CodedException((byte) 65);
		} else if (DownloadSink.findInvalidAddress(recipients) != null) {
			throw new CodedException((byte) 65);
		}
	}

	protected final boolean isSendPending() {
		return this.sendState == 1 || this.sendState == 4;
	}

	/**
	 * from is set to the first account of SyncClient after connecting. fillRecord does not touch
	 * from, so it is kept. With no accounts, elementAt(0) throws and onResult reports the error.
	 */
	protected final void queueToOutbox(EmailMessage msg) {
		PersistentStore store = new EntryStore("Outbox");
		MailRecord record = new MailRecord(msg, this.bodyEditor.collectSegments());
		SyncClient.getInstance();
		record.from = (String) SyncClient.getAccountNames().elementAt(0);
		this.fillRecord(record);
		Vector records = new Vector(1);
		records.addElement(record);
		store.addRecords(records);
		// The sender is started only after the record has been stored, so the queued mail is there
		// for it to pick up.
		OutboxSender.start();
	}

	/**
	 * The message is wrapped in a one-element list for a ConfirmDeleteAction, whose follow-up
	 * ConfirmAction gets the parent and that list; calling onResult(null) starts the confirmation
	 * at once.
	 */
	protected void deleteMessage() {
		Vector messages = new Vector();
		messages.addElement(this.message);
		ConfirmDeleteAction action = new ConfirmDeleteAction(this);
		action.items = messages;
		action.onConfirm = new ConfirmAction(this, this.parentScreen, messages);
		action.onResult(null);
	}

	/**
	 * The parent is built again only when it is showing the named folder, so its list counts the
	 * mail just stored or removed.
	 */
	protected final void refreshIfFolder(String folderName) {
		// parentScreen is declared as MailScreen, so this check is false only when it is null.
		if (this.parentScreen instanceof MailScreen) {
			MailScreen mailer = this.parentScreen;
			if (folderName.equals(mailer.getFolderName())) {
				new MailboxScreen(folderName).navigateTo(mailer);
			}
		}

	}

	/**
	 * Unlike refreshIfFolder, this refreshes only the one changed row in the parent's list rather
	 * than rebuilding the folder.
	 */
	protected final void updateMessage(String folderName, EmailMessage updatedMsg) {
		if (this.parentScreen instanceof MailScreen) {
			MailScreen mailer = this.parentScreen;
			if (folderName.equals(mailer.getFolderName())) {
				Vector updated = new Vector(1);
				updated.addElement(updatedMsg);
				mailer.getList().refreshItems(updated);
			}
		}

	}

	/**
	 * Returns null until ATTACH_FILE has created the settings.
	 */
	static AppSettings getSettings(ComposeScreen screen) {
		return screen.settings;
	}

	static {
		ComposeScreen.instance = new ComposeScreen();
	}

	/**
	 * The Timer created here has no task; the first startAutoSave cancels it and creates a new
	 * one.
	 */
	protected ComposeScreen() {
		this.subjectChanged = false;
		this.draftRecord = null;
		this.autoSaveTimer = new Timer();
		this.voiceCounter = 0;
		this.filePicker = null;
		this.settings = null;
		this.buildForm();
	}

	/**
	 * Label width is the widest of the To, Subject and From captions, measured in the input font,
	 * plus 12, and fields get what is left minus 10. For example, widest caption 40 on a 240-pixel
	 * screen gives labelWidth 52 and fieldWidth 178. The From and Cc wrappers are built but kept
	 * out of the layout; they are inserted later at fieldsKey and ccCommands.
	 */
	private void buildForm() {
		this.init();
		this.setBackground(IconCache.getInstance().getMailIcon());
		TextFont inputFont = Fonts.getDefaultFont();
		TextFont labelFont = Fonts.getFontForSize();
		String fromKey = "FROM_LABEL";
		String subjectKey = "SUBJECT_LABEL";
		String toKey = "TO_LABEL";
		TextFont measureFont = inputFont;
		int toWidth = inputFont.stringWidth(Localizer.findKey(toKey));
		int subjectWidth = measureFont.stringWidth(Localizer.findKey(subjectKey));
		int fromWidth = measureFont.stringWidth(Localizer.findKey(fromKey));
		this.labelWidth = (short) (Math.max(Math.max(toWidth, subjectWidth), fromWidth) + 12);
		this.fieldWidth = (short) (this.getScreenWidth() - this.labelWidth - 10);
		TextElement toLabel = ActionHandler.createLabel("TO_LABEL", labelFont, this.labelWidth);
		TextElement subjectLabel = ActionHandler.createLabel("SUBJECT_LABEL", labelFont, this.labelWidth);
		this.fromLabel = ActionHandler.createLabel("FROM_LABEL", labelFont, this.labelWidth);
		this.fromList = ActionHandler.createField(inputFont, (WordPredictor) null, false, true, this.fieldWidth);
		this.fromList.autoClose = true;
		this.toList = ActionHandler.createField(inputFont, ContactStore.getInstance().getDomains(), true, false, this.fieldWidth);
		this.toList.autoClose = true;
		this.subjectList = ActionHandler.createField(inputFont, (WordPredictor) null, false, true, this.fieldWidth);
		this.subjectList.autoClose = true;
		this.bodyEditor = ActionHandler.newEditor(this.screenWidth);
		this.fromField = new LabeledWrapper(this.fromLabel, this.fromList);
		this.toField = new LabeledWrapper(toLabel, this.toList);
		this.subjectField = new LabeledWrapper(subjectLabel, this.subjectList);
		this.addItem(new Spacer((short) 1, (short) 12));
		this.menuFields = new Vector();
		this.menuFields.addElement(this.fromField);
		TextElement ccLabel = ActionHandler.createLabel("CC_LABEL", labelFont, this.labelWidth);
		this.ccList = ActionHandler.createField(inputFont, ContactStore.getInstance().getDomains(), true, true, this.fieldWidth);
		// The Cc field is created with its caret hidden.
		this.ccList.setCaretVisible(false);
		this.ccField = new LabeledWrapper(ccLabel, this.ccList);
		this.ccItems = new Vector();
		this.ccItems.addElement(this.ccField);
		this.fieldsKey = this.newRow();
		this.addItem(this.toField);
		this.ccCommands = this.newRow();
		this.addItem(this.subjectField);
		this.newRow();
		this.addItem(new Spacer((short) 1, (short) 2));
		this.newRow();
		this.addItem(this.bodyEditor);
		this.newRow();
		this.addItem(new Spacer((short) 1, (short) 1));
	}
}
