/*
 * Runs one low-priority polling thread that syncs mail, waits for new messages and alerts the user
 * within a daily time window. A static instance owns the thread. start, resetClient and
 * restartIfStopped steer it through the stopped flag, and run swaps stopLock to TRUE as its last
 * act so that a restart knows the thread has exited. reloadSettings fills the static window, mode
 * and interval fields, and scheduleDaily or scheduleIn queue the next run on the shared timer.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class SyncScheduler implements Runnable {
    private MailClient client;
    private Thread thread;
    /**
     * Asks the loop to end; it is checked at the close of each pass, so the current pass finishes
     * first.
     */
    private boolean stopped;
    private Boolean stopLock;
    private AccountRecord2 account;

    /**
     * Window bounds in seconds since midnight, each below 86400; equal bounds mean the whole day.
     */
    private static int windowStart = 0;
    private static int windowEnd = 0;
    private static boolean enabled = true;
    private static byte pollMode;
    private static int interval;
    private static Date lastSyncDate = null;
    private PlayerState state;
    private static SyncScheduler instance = null;
    private static Timer timer = new Timer();
    private static PeriodicFlushTask flushTask = null;
    /**
     * Seconds to sleep after a failed pass, and the figure a level-2 delay is topped up to.
     */
    private int intervalSeconds;
    /**
     * Lets code 26 be shown only once per scheduler.
     */
    private boolean errorReported;

    private SyncScheduler(AccountRecord2 account) {
        this.thread = null;
        this.stopLock = new Boolean(false);
        this.state = new PlayerState();
        this.intervalSeconds = 560;
        this.errorReported = false;
        this.stopped = false;
        this.client = new MailClient();
        this.account = account;
        this.thread = new Thread(this);
        this.thread.setPriority(1);
        this.thread.start();
    }

    public static SyncScheduler getInstance() {
        return instance;
    }

    /**
     * The old thread is not interrupted; it finishes its current pass, then sees stopped and
     * exits.
     */
    public static void start(AccountRecord2 account) {
        if (instance != null) {
            instance.stopped = true;
        }

        instance = new SyncScheduler(account);
    }

    /**
     * Also called from run; when instance is this scheduler, it ends the loop after the current
     * pass.
     */
    public static void resetClient() {
        if (instance != null) {
            instance.stopped = true;
            instance.client.close();
            instance.client = new MailClient();
        }
    }

    public static void restartIfStopped() {
        if (instance == null) {
            return;
        }

        // If stopLock is TRUE, the old thread has returned and a new scheduler with the same
        // account is needed; otherwise clearing stopped keeps the live loop going.
        synchronized (instance.stopLock) {
            if (instance.stopLock) {
                instance = new SyncScheduler(instance.account);
            } else {
                instance.stopped = false;
            }
        }
    }

    public static Date getLastSyncDate() {
        return lastSyncDate;
    }

    public final boolean isRunnable() {
        // Parsed as !stopLock || (isInWindow() && flushTask != null): true while the thread is
        // alive, or after it ends if inside the window with a task set.
        return !this.stopLock || isInWindow() && flushTask != null;
    }

    public final PlayerState getState() {
        return this.state;
    }

    private static synchronized void setWindow(int start, int end) {
        // The modulo folds 24:00 (86400) to 0, e.g. 08:00 to 24:00 becomes 28800 to 0.
        windowStart = start % 86400;
        windowEnd = end % 86400;
    }

    public final void run() {
        int nextDelay = interval;
        boolean delayNext = false;
        // Once a path fires a menu close or open and sets this to 1, the finally block stops
        // firing menu resets; nothing sets it back to 0.
        int closedMenu = 0;

        while (true) {
            try {
                // Pending outgoing work is flushed before syncing, and failures here are swallowed
                // so the wait and fetch below still run.
                if (PendingOperationStore.getInstance().pendingCount() > 0) {
                    OutboxSender.flush(false);
                }

                this.client.syncFolder(MailClient.defaultFolder, false);
                PendingOperationStore.getInstance().process(this.client);
            } catch (Exception ignored) {
            }

            try {
                if (delayNext) {
                    delayNext = false;
                    Thread.sleep(this.intervalSeconds * 1000);
                } else if (pollMode == 1 && this.state.level == 2 && this.state.delay < this.intervalSeconds) {
                    Thread.sleep((this.intervalSeconds - this.state.delay) * 1000L);
                }

                if (isInWindow()) {
                    long now = System.currentTimeMillis();
                    boolean disconnect = false;
                    int waitSeconds;
                    // Mode 0 passes a wait of 0 with disconnect set; mode 1 passes state.delay as
                    // the wait.
                    if (pollMode == 0) {
                        waitSeconds = 0;
                        disconnect = true;
                        ScreenManager2.getManager().fireMenuOpen();
                    } else {
                        ScreenManager2.getManager().fireMenuReset();
                        waitSeconds = this.state.delay;
                    }

                    // The first argument is the wait plus 50, e.g. delay 280 gives 330.
                    this.client.refreshPage(waitSeconds + 50, disconnect);
                    ListCursor cursor = this.client.fetchCursor(waitSeconds);
                    lastSyncDate = new Date();
                    nextDelay = interval;
                    if (isInWindow() && !this.stopped) {
                        if (cursor.count > 0) {
                            this.fetchRecent(cursor.count, this.client);
                        } else if (pollMode == 1 && HttpConnection2.getNextRetryTime() <= now) {
                            this.adjustBackoff(true);
                        }

                        if (pollMode == 0 && !cursor.atEnd && cursor.selectedIndex >= 0) {
                            ScreenManager2.getManager().fireMenuOpen();
                            closedMenu = 1;
                            nextDelay = cursor.selectedIndex + 30;
                        }
                    }
                }

                if (!isInWindow() && !this.stopped) {
                    // Outside the window, queues a task for the next window start and ends this
                    // thread through resetClient.
                    scheduleDaily();
                    resetClient();
                }

                if (pollMode == 0 && !this.stopped) {
                    // Mode 0 hands the next run to the timer after nextDelay seconds and ends this
                    // thread the same way.
                    scheduleIn(nextDelay);
                    resetClient();
                }
            } catch (LocalizedException ex) {
                try {
                    if (!this.stopped) {
                        if (ex.code == 3) {
                            // Code 3 triggers a full account sync; the next pass waits only when
                            // that sync returns nonzero.
                            if (!this.syncSucceeded()) {
                                delayNext = true;
                            }
                        } else if (!this.errorReported && ex.code == 26 || ex.code == 68) {
                            ScreenManager2.getManager().showException(ex);
                            showAlert();
                            delayNext = true;
                            this.errorReported = true;
                        } else if (ex.code == 63 && pollMode == 1) {
                            // Code 63 in mode 1: waits two minutes, polls once with no wait, and
                            // counts the outcome as a failure for backoff.
                            Thread.sleep(120000L);
                            this.client.refreshPage(50, false);
                            ListCursor cursor = this.client.fetchCursor(0);
                            lastSyncDate = new Date();
                            if (pollMode == 1) {
                                this.adjustBackoff(false);
                            }

                            if (cursor.count > 0) {
                                this.fetchRecent(cursor.count, this.client);
                            }
                        } else {
                            ScreenManager2.getManager().fireMenuClose();
                            closedMenu = 1;
                            delayNext = true;
                        }
                    }
                } catch (Throwable t) {
                    ScreenManager2.getManager().fireMenuClose();
                    closedMenu = 1;
                    delayNext = true;
                    t.printStackTrace();
                }
            } catch (Throwable t) {
                delayNext = true;
                t.printStackTrace();
            } finally {
                if (closedMenu == 0) {
                    ScreenManager2.getManager().fireMenuReset();
                }

                // Swapping in TRUE under the old lock is what restartIfStopped reads to learn that
                // this thread is gone.
                synchronized (this.stopLock) {
                    if (this.stopped) {
                        this.stopLock = new Boolean(true);
                        return;
                    }
                }
            }
        }
    }

    public final boolean syncSucceeded() {
        return 0 == this.client.syncAccount(this.account, null);
    }

    /**
     * Example: a window of 79200 to 21600 (22:00 to 06:00) at 23:00 gives now 82800, which is
     * outside 21600 to 79200, so this returns true.
     */
    private static synchronized boolean isInWindow() {
        if (!enabled) {
            return false;
        } else if (windowStart == windowEnd) {
            return true;
        } else {
            Calendar cal;
            long now;
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so seconds are dropped and now is a
            // multiple of 60.
            now = (cal = Calendar.getInstance()).get(11) * 3600 + cal.get(12) * 60;
            if (windowStart < windowEnd) {
                if (windowStart <= now && now < windowEnd) {
                    return true;
                } else {
                    return false;
                }
            } else if (now >= windowEnd && now < windowStart) {
                // window wraps past midnight
                return false;
            } else {
                return true;
            }
        }
    }

    public final synchronized void fetchRecent(int fromIdx, MailClient client) {
        try {
            ScreenManager2.getManager().fireMenuOpen();
            client.refreshPage(30, true);
            int count = client.downloadMessages("Inbox");
            if (count > 0) {
                // Fetches the first min(count, 10) inbox records; one failed message does not stop
                // the rest.
                Enumeration en = MessageStore.getInbox().getRecords(0, Math.min(count, 10) - 1).elements();
                while (en.hasMoreElements()) {
                    try {
                        client.fetchMessage((EmailMessage) en.nextElement(), false);
                    } catch (LocalizedException ex) {
                    }
                }

                Vector last;
                // Past ten, also fetches the record at count - 1; e.g. count 25 fetches indexes 0
                // to 9 and 24.
                if (count > 10 && (last = MessageStore.getInbox().getRecords(count - 1, count - 1)).size() == 1) {
                    try {
                        client.fetchMessage((EmailMessage) last.firstElement(), false);
                    } catch (LocalizedException ex) {
                    }
                }

                ScreenManager2.getManager().onKeyPressed(Math.max(fromIdx, count));
                showAlert();
            }
        } finally {
            ScreenManager2.getManager().fireMenuReset();
        }

    }

    private static void showAlert() {
        Display display = Midlet.getDisplay();
        AppSettings settings;
        String user = (settings = new AppSettings()).getHost();
        // Plays the alarm when getConfirmDelete is set, or when getAutoLogin is set with an empty
        // getHost. getAutoLogin with a nonempty getHost plays the configured ringtone instead,
        // falling back to the alarm on any error.
        if (settings.getConfirmDelete() || settings.getAutoLogin() && (user == null || "".equals(user))) {
            AlertType.ALARM.playSound(display);
        } else if (settings.getAutoLogin() && user != null && !"".equals(user)) {
            try {
                BinaryItem ringtone = new BinaryItem();
                RingtoneSupport.play(new ByteArrayInputStream(ringtone.data), settings.getUser(),
                        settings.getSoundName());
            } catch (Exception ex) {
                AlertType.ALARM.playSound(display);
            }
        }

        if (settings.getShowPreview()) {
            display.vibrate(1500);
        }

    }

    /**
     * Three-level backoff on state.delay: levels 0 and 1 grow the delay on success, and at counter
     * 3 they shrink it and move up a level. At level 2, four failures or a counter over 50 drop
     * back to level 1.
     */
    private void adjustBackoff(boolean resetOnSuccess) {
        switch (this.state.level) {
            case 0:
                // The 840 cap is checked before any change, so a delay pushed past 840 is clamped
                // on the next call and moved to level 2.
                if (this.state.delay > 840) {
                    this.state.delay = 840;
                    this.state.setLevel((short) 2);
                    this.state.counter = 0;
                } else if (resetOnSuccess) {
                    this.state.addDelay(280);
                    this.state.counter = 0;
                } else if (this.state.counter == 3) {
                    this.state.addDelay(-280);
                    this.state.addDelay(50);
                    this.state.setLevel((short) 1);
                    this.state.counter = 0;
                } else {
                    this.state.tick();
                }
                break;
            case 1:
                if (this.state.delay > 840) {
                    this.state.delay = 840;
                    this.state.setLevel((short) 2);
                    this.state.counter = 0;
                } else if (resetOnSuccess) {
                    this.state.addDelay(50);
                    this.state.counter = 0;
                } else if (this.state.counter == 3) {
                    this.state.addDelay(-50);
                    this.state.setLevel((short) 2);
                    this.state.counter = 0;
                } else {
                    this.state.tick();
                }
                break;
            case 2:
                if (resetOnSuccess) {
                    this.state.tick();
                    this.state.failures = 0;
                } else {
                    this.state.failures++;
                    this.state.save();
                }

                if (this.state.failures > 3 || this.state.counter > 50) {
                    this.state.counter = 0;
                    this.state.failures = 0;
                    this.state.addDelay(-50);
                    this.state.setLevel((short) 1);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Turns four numeric strings into window seconds, leaving the window unchanged if any is null;
     * Byte.parseByte throws on non-numeric text. Example: 8, 30, 17, 0 gives 30600 to 61200, and
     * 0, 0, 24 selects the all-day window.
     */
    public static void reloadSettings() {
        AppSettings settings;
        String from = (settings = new AppSettings()).getTimeFrom();
        String to = settings.getTimeTo();
        String periodEnd = settings.getPeriodEnd();
        String periodStart = settings.getPeriodStart();
        if (from != null && to != null && periodEnd != null && periodStart != null) {
            byte fromHour = Byte.parseByte(from);
            byte fromMin = Byte.parseByte(to);
            byte periodEndHour = Byte.parseByte(periodEnd);
            byte periodStartMin = Byte.parseByte(periodStart);
            if (fromHour == 0 && fromMin == 0 && periodEndHour == 24) {
                setWindow(0, 0);
            } else {
                int startSecs = fromHour * 3600 + fromMin * 60;
                int endSecs = periodEndHour * 3600 + periodStartMin * 60;
                setWindow(startSecs, endSecs);
            }
        }

        enabled = settings.getPushEnabled();
        pollMode = settings.getPollMode();
        interval = settings.getIntervalSeconds();
        restartIfStopped();
    }

    /**
     * Example: windowStart 28800 at 22:00 (now 79200) waits 86400 - 50400 = 36000 s; a start equal
     * to now waits a full day.
     */
    private static synchronized void scheduleDaily() {
        Calendar cal;
        long now = (cal = Calendar.getInstance()).get(11) * 3600 + cal.get(12) * 60;
        long delaySec;
        if (windowStart > now) {
            delaySec = windowStart - now;
        } else {
            delaySec = 86400L - (now - windowStart);
        }

        if (flushTask != null) {
            flushTask.cancel();
        }

        // When disabled, the old task is still cancelled but nothing new is queued.
        if (enabled) {
            flushTask = new PeriodicFlushTask();
            timer.schedule(flushTask, delaySec * 1000L);
        }

    }

    private static synchronized void scheduleIn(int seconds) {
        if (flushTask != null) {
            flushTask.cancel();
        }

        flushTask = new PeriodicFlushTask();
        timer.schedule(flushTask, seconds * 1000);
    }

    public final AccountRecord2 getAccount() {
        return this.account;
    }

    /**
     * Always returns null after clearing the field.
     */
    static PeriodicFlushTask clearFlushTask() {
        flushTask = null;
        return flushTask;
    }

}
