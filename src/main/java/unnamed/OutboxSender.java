package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Sends the messages of the outbox in the background.
 */
public final class OutboxSender extends TimerTask {

	/**
	 * Non-null means a run is already scheduled. sendAll resets it, so later start or retry calls
	 * can schedule again.
	 */
	private static Timer timer = null;

	private static MailRecord currentRecord = null;

	/**
	 * Keeps timer runs and direct send calls from sending at the same time.
	 */
	private static Semaphore lock = new Semaphore(1);

	/**
	 * Schedules an immediate send unless one is already pending.
	 */
	public static synchronized void start() {
		if (timer == null) {
			timer = new Timer();
			// Start immediately
			timer.schedule(new OutboxSender(), 0);
		}
	}

	/**
	 * Sends all outbox messages now.
	 * 
	 * @param moveMessages
	 *            passed to the sync client; when set, send errors are thrown
	 */
	public static void send(boolean moveMessages) {
		// Code 63 means sending stopped because the sync client reported busy.
		if (sendAll(moveMessages))
			throw new CodedException((byte) 63);
	}

	/**
	 * Get a snapshot of the contents of the outbox.
	 * 
	 * @return a Vector of all MailRecords in the outbox.
	 */
	private static synchronized Vector loadOutbox() {
		EntryStore store = new EntryStore("Outbox");
		return store.loadEntries(0, store.count() - 1);
	}

	/**
	 * Schedules another attempt in five minutes unless one is already pending.
	 */
	private static synchronized void scheduleRetry() {

		if (timer == null) {
			// Retry in 5 minutes.
			timer = new Timer();
			// 300000 ms is 5 minutes.
			timer.schedule(new OutboxSender(), 300000);
		}
	}

	private OutboxSender() {
	}

	/**
	 * Called by the timer task - reschedule if busy.
	 */
	public final void run() {
		if (sendAll(false))
			scheduleRetry();
	}

	/**
	 * Send all messages in the outbox.
	 * 
	 * @return true if sending stopped because of error code 63
	 */
	private static boolean sendAll(boolean moveMessages) {
		boolean busy = false;
		boolean screenIsDestroyedDirty = false;
		lock.acquire();
		try {
			// Cleared while the lock is held, so a start() during this run schedules another one.
			timer = null;
			SyncClient client = new SyncClient(moveMessages);
			// Keep sending messages until there are no more available.
			for (boolean empty = false; !empty;) {
				Vector pending = loadOutbox();
				if (pending.isEmpty()) {
					empty = true;
				}
				// Send from the last entry to the first.
				for (int i = pending.size() - 1; i >= 0; --i) {
					ScreenManager.getCurrent().selectLeftSoftKeyMenu();
					MailRecord record = (MailRecord) pending.elementAt(i);
					try {
						// Throws 31 if the record is open in the draft form. It is caught below
						// and stops further passes.
						record = claim(record);
						EmailMessage msg = new EmailMessage();
						byte status = record.status;

						// an unknown status from an earlier attempt is
						// queried first
						if (status == -1) {
							// -1 is saved before each send, so a record left at -1 by an
							// interrupted attempt is queried first instead of being sent again
							// blindly.
							status = client.fetchMessage(record.getKey(), msg);
						}

						if (status != 0) {
							EntryStore store = new EntryStore("Outbox");
							record.status = -1;
							store.saveEntry(record);

							String to = record.subject2;
							String subject = record.subject;
							String body = record.body;
							final String recipient = record.recipient;

							if (recipient != null
									&& recipient.length() > 0) {
								to = to + ", " + recipient;
							}

							byte priority = record.priority;
							// Priority 1 or 4 sends a reply, 2 a forward, and anything else a new
							// message.
							if (priority != 1 && priority != 4) {
								if (priority == 2) {
									status = client.sendOutgoing(record.getKey(), to, subject, body,
											record.id, record.attachments, msg);
								} else {
									status = client.sendMessage(record.getKey(), to, subject, body,
											record.attachments, msg);
								}
							} else {
								status = client.sendMessageTyped(record.getKey(), to, subject, body,
										record.id, record.attachments, msg);
							}
						}

						if (status == 0) {
							EmailMessage sent = record;
							byte priority = record.priority;
							// Update the state of the original message.
							if (priority != 3) {
								EmailMessage original = MessageStore2.getStore(sent.folder).getItem(sent.id);
								original.flags = (priority != 1 && priority != 4)
										? (byte) 8
										: (byte) 7;

								MessageStore2.getStore(sent.folder).update(original);

								if (ScreenManager.getCurrent() instanceof InboxScreen) {
									((MailScreen) ScreenManager.getCurrent())
									.navigateTo(ScreenManager.getCurrent());
								}

							}

							// Removes the sent record from the outbox store and from an open
							// outbox screen.
							addToOutbox(record);

							// Store a copy in the Sent folder.
							String subject = record.subject;
							String to = record.subject2;
							SyncClient.getInstance();
							// The sender is the first loaded address.
							msg.from = (String) SyncClient.getAccountNames().elementAt(0);
							msg.subject = subject;
							msg.to = to;
							msg.folder = "Sent";
							MessageStore2.getSent().put(msg, false);
							SentForm.setCurrentPage(SentForm.findNextFocus() + 1);
							// An open Sent list, shown or under the composer, gets the copy as one more row.
							ScreenManager open = ScreenManager.getCurrent();
							if (open instanceof ComposeScreen) {
								open = ((ComposeScreen) open).parentScreen;
							}
							if (open instanceof SentForm) {
								((MailScreen) open).getList().selectNextItem();
							}
						} else {
							// The failing status is kept on the record for the next attempt.
							EntryStore store = new EntryStore("Outbox");
							record.status = status;
							store.saveEntry(record);
							empty = true;
						}
					} catch (CodedException ce) {
						empty = true;
						// Code 63 leaves the soft keys as they are, ends this pass and makes run
						// schedule a retry.
						busy = (ce.code == 63);
						if (busy) {
							screenIsDestroyedDirty = true;
							ScreenManager.getCurrent()
							.selectRightSoftKeyMenu();
							break;
						}
						// With moveMessages set, errors propagate. The lock is still released by
						// the finally block.
						if (moveMessages)
							throw ce;
					} catch (Throwable e) {
						empty = true;
						if (moveMessages) {
							throw new CodedException((byte) 1);
						}
					} finally {

						// Clearing currentRecord lets queue accept this record again.
						clearCurrentRecord();
						VoiceMail.update();
					}
				}
			}
			// restore the default soft keys unless sending stopped because
			// of error code 63
			if (screenIsDestroyedDirty == false) {
				ScreenManager.getCurrent().selectDefaultSoftKeys();
			}
		} finally {
			lock.release();
		}
		return busy;
	}

	/**
	 * Claim a message for sending.
	 * 
	 * @param record
	 *            message to claim.
	 */
	private static synchronized MailRecord claim(MailRecord record) {
		if (ScreenManager.getCurrent() instanceof ComposeScreen2) {
			// the message shown in the draft form is not sent
			if (((ComposeScreen2) ScreenManager.getCurrent()).getMessage().equals(
					record))
				throw new CodedException((byte) 31);
		}
		EntryStore store = new EntryStore("Outbox");
		try {
			store.loadEntry(record);
			currentRecord = record;
		} catch (Exception ior) {
			throw new CodedException((byte) 31);
		}
		return currentRecord;
	}

	/**
	 * Clear the temporary record.
	 */
	private static synchronized void clearCurrentRecord() {
		currentRecord = null;
	}

	/**
	 * Removes matching entries from the outbox store and updates the outbox
	 * screen if it is shown.
	 * 
	 * @param record
	 */
	private static synchronized void addToOutbox(MailRecord record) {
		EntryStore store = new EntryStore("Outbox");

		Vector matching = new Vector(1);
		matching.addElement(record);
		store.deleteMatching(matching);

		if (ScreenManager.getCurrent() instanceof MailboxScreen) {
			MailboxScreen screen = (MailboxScreen) ScreenManager
			.getCurrent();
			if (screen.getFolderName().equals(
					"Outbox")) {
				Vector removed = new Vector(1);
				removed.addElement(record);
				screen.removeItems(removed);
				screen.navigateTo(screen);
			}
		}
	}

	/**
	 * Passes a record to addToOutbox, unless it is the record being sent.
	 */
	public static synchronized void queue(MailRecord record) {
		// The record being sent is rejected with 30. Any CodedException from removing it becomes
		// 31.
		if (currentRecord != null && currentRecord.equals(record)) {
			throw new CodedException((byte) 30);
		}

		try {
			addToOutbox(record);
		} catch (CodedException ce) {
			throw new CodedException((byte) 31);
		}
	}

}
