/*
 * Runs background mail polling on one low-priority thread held in a static instance; start
 * replaces that instance and stop winds it down. Each pass flushes queued outgoing operations,
 * waits when an error or the adaptive delay calls for it, asks the server for a cursor, and syncs
 * the inbox when the cursor reports new items. Polling runs only inside the daily window loaded by
 * reload. Outside the window, or after each pass in mode 0, the thread ends and a timer task is
 * armed for the next start. Mode 1 tunes the request delay through the staged backoff in
 * adjustBackoff.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class Connection2
                   implements Runnable
{
	/**
	 * Replaced with a fresh client by stop, so the stopped client is not reused.
	 */
	private SyncClient client;

    /**
     * Checked at the end of every loop pass; once true, the thread marks itself finished and
     * returns.
     */
    private boolean stopping = false;

	private Thread thread = null;

    /**
     * Becomes true only when run returns; restart reads it to choose between creating a new
     * instance and clearing stopping.
     */
    private Boolean finished = new Boolean(false);

    private LoginSettings settings;

    // window in which the inbox is checked
    private static int quietStart = 0;
    /**
     * Seconds since midnight, reduced modulo one day; equal start and end allow polling at any
     * time.
     */
    private static int quietEnd = 0;
    
    /**
     * When false, every isAllowed check fails and scheduleNext arms no timer.
     */
    private static boolean scheduleEnabled = true;
    /**
     * Poll mode from settings: 0 does one check per thread run and then hands over to the timer,
     * while 1 keeps looping with adaptive delays.
     */
    private static byte mode = 0;
    /**
     * Poll interval from settings, used as the default delay in seconds before the next mode 0
     * run.
     */
    private static int interval;

    private static Date lastCheck = null;

    /**
     * Shared backoff state: run reads stage and delay, and adjustBackoff changes delay, stage,
     * ticks and tries.
     */
    private GameProgress progress = new GameProgress();

    private static Connection2 instance = null;

    /**
     * One static timer shared by all instances; pendingTask is the task currently armed on it and
     * is cancelled before any replacement.
     */
    private static Timer scheduler = new Timer();
    private static PeriodicFlushTask pendingTask = null;

    /**
     * Seconds to wait after an error, and the target length of a mode 1 stage 2 cycle.
     */
    private int pollSeconds = 560;

    // error reported?
    private boolean errorReported = false;

    private Connection2(final LoginSettings settings) {
    	client = new SyncClient();
        this.settings = settings;
        
        // start background thread
        thread = new Thread(this);
        // The polling thread starts inside the constructor.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static Connection2 get() {
        return instance;
    }

    public static void start(final LoginSettings settings) {
	    // The old instance is only flagged to stop, so its thread ends after its current pass
	    // while the new one starts at once.
	    if (instance != null) {
            instance.stopping = true;
	    }

        instance = new Connection2(settings);
    }

    public static void stop() {
	    if (instance != null) {
            instance.stopping = true;

            // stop is called on the client, which is then swapped for a new one; the flag ends the
            // loop at the end of the current pass.
            instance.client.stop();
            instance.client = new SyncClient();
	    }
    }

    public static void restart() {
        if (instance == null) {
            return;
        }
        
        // If the thread already ended, a new instance with the same settings is started; otherwise
        // clearing stopping lets the running loop carry on.
        synchronized (instance.finished) {
            if (instance.finished) {
                instance = new Connection2(instance.settings);
            } else {
                instance.stopping = false;
            }
        }
    }

    public static Date getLastCheck() {
        return lastCheck;
    }

    public final boolean canRun() {
        // True while the thread is still running, or when the window allows polling and a timer
        // task is pending.
        return !finished || (isAllowed() && pendingTask != null);
    }

    public final GameProgress getProgress() {
        return progress;
    }
    
    private static synchronized void setQuietHours(final int start, final int end) {
        // Values wrap at one day. Example: 24:00 gives 86400, which becomes 0.
        quietStart = start % (24 * 3600);
        quietEnd = end % (24 * 3600);
    }

    public final void run() {
        // Delay for the next mode 0 scheduling; it is reset to interval after each cursor request
        // that returns.
        int timeout = interval;
        boolean closeWindow = true;
        boolean showError = false;

        while (true) {
            // process anything queued before checking
            try {
                // Queued outgoing mail and pending operations go out before every check, and any
                // failure there is swallowed so polling still proceeds.
                if (PendingOperationStore.getInstance().size() > 0) {
                    OutboxSender.send(false);
                }

                client.setTimeout(SyncClient.baseTimeout / 1000, false);
                PendingOperationStore.getInstance().processAll(client);
            } catch (Exception ex) {
                // ignore
            }

            try {
                try {
                    // close window unless told otherwise
                    closeWindow = true;
                    
                    // wait before retry if error
                    if (showError) {
                        showError = false;
                        
                        // After an error, the pass waits pollSeconds (560 by default) before
                        // trying again.
                        Thread.sleep(pollSeconds * 1000);
                    // use adaptive refresh if enabled
                    } else if (mode == 1 && progress.stage == 2 &&
                               progress.delay < pollSeconds) 
                    {
                        // In mode 1 stage 2, the wait tops up the server delay to pollSeconds.
                        // Example: a delay of 400 sleeps 160 seconds.
                        Thread.sleep((pollSeconds - progress.delay) * 1000L);
                    }

                    if (isAllowed()) {
                        boolean pushed = false;
                        // Start time of the request, compared later with the last network
                        // activity.
                        long start =
                            System.currentTimeMillis();

                        int delay = 0;

                        // Mode 0 requests with no delay and the pushed flag; mode 1 passes the
                        // current adaptive delay.
                        if (mode == 0) {
                            pushed = true;
                            ScreenManager.getCurrent().selectLeftSoftKeyMenu();
                        } else {
                            ScreenManager.getCurrent().selectDefaultSoftKeys();
                            delay = progress.delay;
                        }

                        // The client timeout is the requested delay plus a margin of 50.
                        client.setTimeout(delay + 50, pushed);
                        ListCursor list = client.getCursor(delay);
                        lastCheck = new Date();

                        // remember next sync for retries, etc
                        timeout = interval;

                        // handle the unread message count
                        if (isAllowed() && !stopping) {
                            // New items trigger a sync. In mode 1, a poll with no network activity
                            // since it started counts as a backoff success. In mode 0, a cursor
                            // that has not expired and has a selected value sets the next run to
                            // that value plus 30 and keeps the menu shown; example: selected 90
                            // gives 120.
                            if (list.count > 0) {
                                syncInbox(list.count, client);
                            } else if (mode == 1 &&
                                        NetworkRequest.getLastActivityTime() <= start)
                            {
                                // adjust timing for next request
                                adjustBackoff(true);
                            } else if (mode == 0) {
                                // next check is when more mail
                                if (!list.expired && list.selected >= 0) {
                                    ScreenManager.getCurrent().selectLeftSoftKeyMenu();
                                    closeWindow = false;
                                    timeout = list.selected + 30;
                                }
                            }
                        }
                    }
                    
                    // shut down until the allowed window starts again
                    if (!isAllowed() && !stopping) {
                        // Outside the window, the timer is armed for the next window start and the
                        // thread ends through stop, which acts on the current static instance.
                        scheduleNext();
                        stop();
                    }

                    // only execute once, if not waiting
                    if (mode == 0 && !stopping) {
                        // Mode 0 runs a single pass: timeout sets when the next run starts, and
                        // then the thread ends.
                        scheduleAt(timeout);
                        stop();
                    }
                } catch (CodedException ex) {
                    try {
                        if (!stopping) {
                            // Code 3 causes a wait before retrying only when a fresh login attempt
                            // fails.
                            if (ex.code == 3) {
                                if (!isLoggedIn()) {
                                    showError = true;
                                }
                            } else if ((!errorReported && ex.code == 26) ||
                                        ex.code == 68)
                            {
                                // Code 68, or code 26 the first time, shows the message, alerts
                                // the user and waits before retrying.
                                ScreenManager.getCurrent().showErrorDialog(ex.getMessage());
                                notifyUser();
                                
                                // wait a while and try again
                                showError = true;
                                errorReported = true;
                            } else if (ex.code == 63 &&
                                       mode == 1)
                            {
                                // Code 63 in mode 1 waits two minutes, retries with a 50 timeout
                                // and zero delay, and records a backoff failure.
                                Thread.sleep(120 * 1000);

                                client.setTimeout(50, false);
                                ListCursor list = client.getCursor(0);
                                lastCheck = new Date();

                                // adjust timing for next request
                                if (mode == 1) {
                                    adjustBackoff(false);
                                }

                                if (list.count > 0) {
                                    syncInbox(list.count, client);
                                }
                            } else {
                                // put off for retry
                                ScreenManager.getCurrent().selectRightSoftKeyMenu();

                                // Any other code keeps the right soft-key menu up and waits
                                // pollSeconds before the next try.
                                closeWindow = false;
                                showError = true;
                            }
                        }
                    } catch (Throwable t) {
                        // A failure inside the error handling is treated like an unknown code.
                        ScreenManager.getCurrent().selectRightSoftKeyMenu();

                        closeWindow = false;
                        showError = true;

                        t.printStackTrace();
                    }
                } catch (Throwable t) {
                    // Non-coded failures also wait pollSeconds on the next pass.
                    showError = true;

                    t.printStackTrace();
                }
            } finally {
                // Soft keys return to default unless a branch asked to keep its menu.
                if (closeWindow) {
                    ScreenManager.getCurrent().selectDefaultSoftKeys();
                }
                
                // The stop check sits in finally, so a pass ends the thread even after an error.
                synchronized (finished) {
                    if (stopping) {
                        finished = new Boolean(true);

                        // terminate thread
                        return;
                    }
                }
            }
        }
    }

    public final boolean isLoggedIn() {
        // Performs a login with the stored settings; a result of 0 counts as logged in.
        return client.login(settings) == 0;
    }

    private static synchronized boolean isAllowed() {
        if (!scheduleEnabled) {
            return false;
        }

        // Equal bounds, including the all-day 0 to 0 setting, allow polling at any time.
        if (quietStart == quietEnd) {
            return true;
        }

        // allowed interval
        Calendar calendar = Calendar.getInstance();
        
        // Seconds since midnight, at minute resolution.
        long now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                   calendar.get(Calendar.MINUTE) * 60;

        // When start is before end, the window is start up to end; otherwise it wraps past
        // midnight. Example: 22:00 to 06:00 allows 23:00 (82800) but not 12:00 (43200).
        if (quietStart < quietEnd) {
            if (quietStart <= now && now < quietEnd) {
                return true;
            }
        } else {
            if (!(now >= quietEnd && now < quietStart)) {
                return true;
            }
        }

        return false;
    }

    /**
     * max is the count the cursor reported; the points added are the larger of it and the synced
     * count.
     */
    public final synchronized void syncInbox(final int max, SyncClient client) {
        try {
            ScreenManager.getCurrent().selectLeftSoftKeyMenu();

            client.setTimeout(30, true);
            // count is what the inbox sync returns; zero or less skips fetching and notifying and
            // leaves only the soft-key reset.
            int count = 0;
            
            // check for new mail
            if ((count = client.syncFolder("Inbox")) > 0) {
                // go and fetch top 10 unread messages
                // from the inbox
                Enumeration items = MessageStore2.getInbox().getItems(0,
                    Math.min(count, 10) - 1).elements();

                // Bodies of items 0 to min(count, 10) - 1 are fetched, and each message that fails
                // is skipped.
                while (items.hasMoreElements()) {
                    try {
                        client.downloadBody((EmailMessage)items.nextElement(), false);
                    } catch (CodedException ex) {
                        // skip
                    }
                }

                // fetch the last message as well
                if (count > 10) {
                    // With more than ten, the item at count - 1 is also fetched. Example: count 14
                    // fetches indices 0 to 9 and 13.
                    Vector list = MessageStore2.getInbox().getItems(count - 1, count - 1);

                    if (list.size() == 1) {
                        try {
                            client.downloadBody((EmailMessage)list.firstElement(), false);
                        } catch (CodedException ex) {
                            // skip
                        }
                    }
                }

                // Example: a cursor count of 3 and a synced count of 5 add 5 points.
                ScreenManager.getCurrent().addPoints(Math.max(max, count));
                
                // maximize if minimized
                if (Midlet.getInstance().isMinimized()) {
                    Midlet.getInstance().maximizeApp();
                }

                notifyUser();
            }
        } finally {
            // Restores default soft keys even if the sync throws; the exception itself propagates
            // to run.
            ScreenManager.getCurrent().selectDefaultSoftKeys();
        }
    }

    private static void notifyUser() {
        try {
            Display display = Midlet.getDisplay();
        
            AppSettings settings = new AppSettings();

            String ringTone = settings.getRingtone();

            // Plays the system alarm when the clock setting is on, or when full screen is on with
            // no ringtone set.
            if (settings.isShowClock() ||
                (settings.isFullScreen() && 
                    (ringTone == null || "".equals(ringTone))))
            {
                AlertType.ALARM.playSound(display);
            } else if (settings.isFullScreen() && 
                       ringTone != null && !"".equals(ringTone))
            {
                // With a ringtone and full screen, the bundled sound data is played instead,
                // falling back to the alarm on any exception.
                try {
                    SoundData soundData = new SoundData();

                    InputStream is = new ByteArrayInputStream(soundData.data);
                
                    SoundPlayer.play(is, settings.getWallpaper(),
                                           settings.getVolume(), false);
                } catch (Exception ex) {
                    // use system sound anyways
                    AlertType.ALARM.playSound(display);
                }
            }

            // Vibration for 1500 ms does not depend on the sound choice; every failure in this
            // method is swallowed.
            if (settings.isAlerts()) {
                display.vibrate(1500);
            }
        } catch (Throwable t) {
            // swallow
        }
    }

    /**
     * Stages climb from 0 through 1 to 2. A stage 0 success adds 280 and a stage 1 success adds
     * 50. A failure with ticks at 3 undoes that step and moves up a stage; any other failure calls
     * backoff(). Stage 2 counts failures in tries and drops back to stage 1, 50 lower, once tries
     * exceeds 3 or ticks exceeds 50.
     */
    private void adjustBackoff(final boolean success) {
        switch (progress.stage) {
            case 0:
                // cap the delay
                if (progress.delay > 840) {
                    progress.delay = 840;
                    progress.setStage((short) 2);
                    progress.ticks = 0;
                    break;
                }

                // on success, reset count,
                // on failure, increment
                if (success) {
                    progress.addDelay(70 << 2);
                    progress.ticks = 0;
                } else {
                    // Example: delay 560 failing with ticks at 3 becomes 560 - 280 + 50 = 330 in
                    // stage 1.
                    if (progress.ticks == 3) {
                        progress.addDelay(-(70 << 2));
                        progress.addDelay(50);
                        progress.setStage((short) 1);                    
    
                        progress.ticks = 0;
                    } else {
                        progress.backoff();                    
                    }
                }
                break;
                
            case 1:
                // cap the delay
                if (progress.delay > 840) {
                    progress.delay = 840;
                    progress.setStage((short) 2);
                    progress.ticks = 0;
                    break;
                }

                // on success, reset count,
                // on failure, increment
                if (success) {
                    progress.addDelay(50);
                    progress.ticks = 0;
                } else {
                    if (progress.ticks == 3) {
                        progress.addDelay(-50);
                        progress.setStage((short) 2);                    
    
                        progress.ticks = 0;
                    } else {
                        progress.backoff();                    
                    }
                }
                break;
            
            case 2:
                // on success, reset count,
                // on failure, increment
                if (success) {
                    progress.backoff();
                    progress.tries = 0;
                } else {
                    progress.tries++;
                    progress.backoff();
                }

                if ((progress.tries > 3) || (progress.ticks > 50)) {
                    // limit reached, step back
                    progress.ticks = 0;
                    progress.tries = 0;
                    progress.addDelay(-50);
                    progress.setStage((short) 1);                
                }
                break;
        }
    }

    /**
     * Reload the settings
     */
    public static void reload() {
        // Byte.parseByte throws NumberFormatException on non-numeric text, which propagates; if
        // any of the four values is missing, the window is left unchanged.
        AppSettings settings = new AppSettings();
        
        String startHourText = settings.getStartHour();
        String startMinuteText = settings.getStartMinute();
        String endHourText = settings.getEndHour();
        String endMinuteText = settings.getEndMinute();

        if (startHourText != null && startMinuteText != null &&
            endHourText != null && endMinuteText != null)
        {
            byte startHour = Byte.parseByte(startHourText);
            byte startMinute = Byte.parseByte(startMinuteText);
            byte endHour = Byte.parseByte(endHourText);
            byte endMinute = Byte.parseByte(endMinuteText);

            // all day
            if (startHour == 0 && startMinute == 0 && endHour == 24) {
                setQuietHours(0, 0);
            } else {
                // Example: 08:30 to 24:00 gives 30600 and 0, a wrapping window that allows polling
                // from 08:30 up to midnight.
                setQuietHours(startHour * 3600 + startMinute * 60,
                              endHour * 3600 + endMinute * 60);
            }
        }
        
        // isAutoLogin decides scheduleEnabled.
        scheduleEnabled = settings.isAutoLogin();

        // load mode, interval
        mode = settings.getStatus();
        interval = settings.getPoolingInterval();

        // ready for new timers
        restart();
    }

    private static synchronized void scheduleNext() {
        long delay = 0;

        Calendar calendar = Calendar.getInstance();
        long now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                   calendar.get(Calendar.MINUTE) * 60;

        // figure out next execution
        if (quietStart > now) {
            // Seconds until the window start, today or tomorrow. Example: now 23:00 (82800) and
            // start 08:30 (30600) give 30600 + 86400 - 82800 = 34200; when now equals the start, a
            // full day is used.
            delay = quietStart - now;
        } else {
            delay = quietStart + ((24 * 3600) - now);
        }

        if (pendingTask != null) {
            pendingTask.cancel();
        }

        // skip if not scheduled
        if (scheduleEnabled) {
            // With scheduling disabled, the old task is still cancelled but no new one is armed.
            pendingTask = new PeriodicFlushTask();
            scheduler.schedule(pendingTask, delay * 1000);
        }
    }

    private static synchronized void scheduleAt(final int delay) {
        if (pendingTask != null) {
            pendingTask.cancel();
        }

        pendingTask = new PeriodicFlushTask();
        // delay is in seconds, converted to milliseconds for the timer.
        scheduler.schedule(pendingTask, delay * 1000);
    }

    public final LoginSettings getSettings() {
        return settings;
    }

    static PeriodicFlushTask clearPendingTask() {
        // Forgets the pending task and returns null; canRun then depends only on whether the
        // thread has finished.
        pendingTask = null;
        return null;
    }
}
