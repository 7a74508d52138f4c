/*
 * Turns byte counts and epoch-millisecond times into display text: sizes in KB or MB, a 24-hour
 * clock, and localized "day month" or "month day" dates. setOffsetHours stores a user-chosen hour
 * offset that the other methods share. The clock shifts by whole hours directly. Dates are first
 * shifted by that offset minus the device zone's raw offset and daylight saving, then read from
 * one shared Calendar. Month names come from the localized MONTHS key, split once when the class
 * loads.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Formats email dates for different purposes. */
public final class DateUtil {
    /**
     * offsetMillis and localOffsetMillis stay zero until setOffsetHours runs, so until then dates
     * come out in the device's own zone.
     */
    private static int offsetHours = 0, offsetMillis = 0, localOffsetMillis = 0;
    private static String monthNames[] = new String[12];
    private static Calendar calendar;

    static {
        // At most twelve space-separated tokens are taken; if fewer are present, the remaining
        // monthNames entries stay null.
        String text = Localizer.findKey("MONTHS");
        Tokenizer months = new Tokenizer(text, " ");
        int i = 0;

        while (months.hasMoreTokens() && i < 12) {
            monthNames[i] = months.nextToken();
            i++;
        }
        calendar = Calendar.getInstance();
    }

    public static void setOffsetHours(int hours) {
        offsetHours = hours;
        // Example: hours 2 with a device raw offset of one hour gives offsetMillis 7,200,000 and
        // localOffsetMillis 3,600,000. The raw offset is taken off because the shared Calendar
        // already applies the device zone.
        localOffsetMillis = (offsetMillis = hours * 3600 * 1000) -
                TimeZone.getDefault().getRawOffset();
    }

    public static int getOffsetHours() {
        return offsetHours;
    }

    public static int getOffsetMillis() {
        return offsetMillis;
    }

    /** Formats the given byte size to a friendly size in Kb or Mb.
     * @param size the size in bytes.
     * @return the formatted size string for display.
     */
    public static String formatSize(long size) {
        // format size
        String result;
        // Sizes are truncated, not rounded, at every step.
        if (size >= 1024) {
            if (size >= 1024 * 1024) {
                result = formatScaled(size, 1024 * 1024, Localizer.findKey("MB"));
            } else {
                result = formatScaled(size, 1024, Localizer.findKey("KB"));
            }
        } else {
            // less than 1Kb: show a decimal fraction (0.80Kb)
            String decimals = String.valueOf((long)(size * 100L / 1024L));
            // Example: 50 bytes gives 5000 / 1024 = 4, padded to "04", so the text is "0.04" plus
            // the KB suffix; 820 bytes gives "0.80".
            if (decimals.length() < 2) {
                decimals = "0" + decimals;
            }
            if (decimals.length() > 1) {
                decimals = decimals.substring(0, 2);
            }
            result = "0." + decimals + Localizer.findKey("KB");
        }
        return result;
    }

    public static String formatClockDate(java.util.Date date) {
        return formatClockText(date.getTime());
    }

    public static String formatClockMillis(long millis) {
        return formatClockText(millis);
    }

    public static String formatDate(java.util.Date a) {
        return formatDateMillis(a.getTime());
    }
    
    public static String formatDateLocal(long time) {
        // The offset is computed from the time itself, so daylight saving is judged at the instant
        // being shown.
        return formatDateMillis(time + localOffsetAt(time));
    }
    
    public static String formatDateTimeLocal(long time) {
        return formatDateInternal(time + localOffsetAt(time), true);
    }

    /** localOffsetMillis less the daylight saving the device zone applies at that time. */
    private static long localOffsetAt(long time) {
        return (long)localOffsetMillis - TimeFormat.daylightAt(time + localOffsetMillis);
    }
    
    /**
     * Both formatting methods lock the class because every call reuses the single static calendar;
     * without the lock, concurrent calls could read each other's setTime.
     */
    private static synchronized String formatDateMillis(long time) {
        return formatDateInternal(time, false);
    }
    
    private static synchronized String formatDateInternal(long time, boolean extended) {
        calendar.setTime(new Date(time));
        short date = (short)calendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer result = new StringBuffer();
        // LINT: what about other languages that end time with -> month year?
        if (Localizer.getLanguage().startsWith("es")) {
            if (date < 10) {
                result.append("0");
            }
            result.append(date);
            result.append(" ");
            result.append(monthNames[calendar.get(Calendar.MONTH)]);
        } else {
            result.append(monthNames[calendar.get(Calendar.MONTH)]);
            result.append(" ");
            if (date < 10) {
                result.append("0");
            }
            result.append(date);
        }
        // Only formatDateTimeLocal asks for the year, which is appended after a space.
        if (extended) {
            result.append(" ");
            result.append(calendar.get(Calendar.YEAR));
        }
        return result.toString();
    }

    /** Formats a string with the 24h format (HH:MM).
     * @param date the date to format.
     * @return the 24h clock text.
     */
    private static String formatClockText(long date) {
        long seconds = date / 1000L;
        // Works from raw epoch milliseconds plus offsetHours, with no time zone or daylight
        // saving. Example: 45,000,000 ms is 45,000 s, which is hour 12, and an offset of 2 gives
        // 14; the minute is 750 % 60 = 30, so the text is "14:30".
        long hours = (seconds / 3600L + offsetHours) % 24L;
        long min = (seconds / 60L) % 60L;
        StringBuffer message = new StringBuffer();

        if (hours < 10) {
            message.append("0");
        }
        message.append(hours);
        message.append(":");
        if (min < 10) {
            message.append("0");
        }
        message.append(min);
        return message.toString();
    }


    private static String formatScaled(long size, int scale, String multiplier) {
        long bytes = size / scale;
        String result;
        // Below ten units, two decimals are shown; from ten up, only the whole number.
        if (bytes < 10) {
            // Here size*100/scale has three digits and the first equals bytes, so characters 1 and
            // 2 are the fraction. Example: 2,500,000 at scale 1,048,576 gives 2 and 238, so "2.38"
            // plus the MB suffix; 15,360 at 1024 skips this and gives "15" plus the KB suffix.
            String decimals = String.valueOf((long)(size * 100L / scale));
            if (decimals.length() > 2) {
                decimals = decimals.substring(1, 3);
            }
            result = "" + bytes + "." + decimals + multiplier;
        } else {
            result = "" + bytes + multiplier;
        }
        return result;
    }

}
