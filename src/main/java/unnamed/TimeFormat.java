/*
 * Formats byte sizes, times of day and dates for display, shifted into a time zone given in tenths
 * of an hour through setTimeZone. The zone state is static and shared, so setTimeZone runs before
 * the local formatters, and until then every offset is zero. Date formatting and the daylight
 * lookup share one static Calendar and are synchronized on the class to keep its set-then-read
 * steps together.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeFormat {
   private static int timeZone;
   private static int offsetUnits;
   private static int localOffset;
   private static Calendar calendar = Calendar.getInstance();

   /**
    * The zone is given in tenths of an hour, so 55 gives 19,800,000 ms (5.5 hours). localOffset is
    * the difference from the device's raw offset. It is added to timestamps, less any daylight
    * saving the device zone applies, so the device-zone calendar shows the date in the configured zone.
    */
   public static void setTimeZone(int tz) {
      timeZone = tz;
      offsetUnits = tz * 3600 * 1000 / 10;
      // For example, zone 55 on a device with a raw offset of 3,600,000 gives a localOffset of
      // 16,200,000.
      localOffset = offsetUnits - TimeZone.getDefault().getRawOffset();
   }

   public static int getOffsetUnits() {
      return offsetUnits;
   }

   public static String formatSize(long size) {
      String sizeStr;
      // Below 1 KB, the hundredths of a KB are shown with two digits: 512 bytes gives 50, shown
      // as "0.50" plus the suffix, and 23 bytes gives 2, shown as "0.02".
      if(size < 1024L) {
         sizeStr = String.valueOf(size * 100L / 1024L);
         if(sizeStr.length() > 1) {
            sizeStr = sizeStr.substring(0, 2);
         } else {
            sizeStr = "0" + sizeStr;
         }

         return "0." + sizeStr + Localizer.findKey("KB");
      } else {
         if(size < 1048576L) {
            sizeStr = formatScaled(size, 1024, Localizer.findKey("KB"));
         } else {
            sizeStr = formatScaled(size, 1048576, Localizer.findKey("MB"));
         }

         return sizeStr;
      }
   }

   public static String formatHoursMinutes(Date date) {
      return formatHoursMinutes(date.getTime());
   }

   public static String formatTimeOfDay(long timestamp) {
      return formatHoursMinutes(timestamp);
   }

   public static String formatDate(Date date) {
      return formatDate(date.getTime());
   }

   /**
    * Adds the configured zone's offset, less the device's daylight saving, before the device
    * calendar reads the fields.
    */
   public static String formatLocalDate(long timestamp) {
      return formatDate(timestamp + localOffsetAt(timestamp));
   }

   public static String formatLocalDateWithYear(long timestamp) {
      return formatDateImpl(timestamp + localOffsetAt(timestamp), true);
   }

   private static long localOffsetAt(long timestamp) {
      // Daylight saving is looked up at the time already shifted by localOffset.
      return (long)localOffset - (long)daylightAt(timestamp + (long)localOffset);
   }

   /** The daylight saving, in milliseconds, that the device zone applies at the given time. */
   static synchronized int daylightAt(long time) {
      calendar.setTime(new Date(time));
      TimeZone zone = calendar.getTimeZone();
      // Milliseconds since local midnight, which is the form TimeZone.getOffset expects.
      int millis = ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60
            + calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
      return zone.getOffset(1, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK), millis) - zone.getRawOffset();
   }

   private static synchronized String formatDate(long timestamp) {
      return formatDateImpl(timestamp, false);
   }

   private static synchronized String formatDateImpl(long timestamp, boolean withYear) {
      String[] monthNames = getMonthNames();
      calendar.setTime(new Date(timestamp));
      // calendar.get(5), get(2) and get(1) read the day of month, the month index (0 to 11) and
      // the year.
      short day = (short)calendar.get(5);
      StringBuffer buffer = new StringBuffer();
      // Spanish puts the two-digit day first and other languages put the month name first, so day
      // 5 of the third month gives "05 " plus the third name, or that name plus " 05".
      if(Localizer.getLanguage().startsWith("es")) {
         if(day < 10) {
            buffer.append("0");
         }

         buffer.append(day);
         buffer.append(" ");
         buffer.append(monthNames[calendar.get(2)]);
      } else {
         buffer.append(monthNames[calendar.get(2)]);
         buffer.append(" ");
         if(day < 10) {
            buffer.append("0");
         }

         buffer.append(day);
      }

      if(withYear) {
         buffer.append(" ");
         buffer.append(calendar.get(1));
      }

      return buffer.toString();
   }

   /**
    * The localized "MONTHS" text holds the twelve month names separated by spaces.
    */
   private static String[] getMonthNames() {
      String[] names = new String[12];
      Tokenizer months = new Tokenizer(Localizer.findKey("MONTHS"), " ");
      // Fewer than twelve names leave the rest null, and extra names are ignored.
      for(int i = 0; months.hasMoreTokens() && i < 12; i++) {
         names[i] = months.nextToken();
      }

      return names;
   }

   private static String formatHoursMinutes(long timestamp) {
      long seconds = timestamp / 1000L;
      // Works on raw seconds plus the zone offset, with no calendar or daylight saving, so
      // timestamp 0 with zone 55 gives 19,800 seconds, shown as "05:30".
      seconds += (long)(timeZone * 3600 / 10);
      long hours = seconds / 3600L % 24L;
      long minutes = seconds / 60L % 60L;
      StringBuffer buffer = new StringBuffer();
      if(hours < 10L) {
         buffer.append("0");
      }

      buffer.append(hours);
      buffer.append(":");
      if(minutes < 10L) {
         buffer.append("0");
      }

      buffer.append(minutes);
      return buffer.toString();
   }

   private static String formatScaled(long size, int divisor, String suffix) {
      long whole = size / (long)divisor;
      String result;
      String fraction;
      // Below 10 units two decimals are shown: size*100/divisor has three digits here, and its
      // last two are the fraction. For example, 1536 bytes gives 150, shown as "1.50" plus the
      // suffix. From 10 units on only the whole part is shown, so 20480 bytes gives "20".
      if(whole < 10L) {
         fraction = String.valueOf(size * 100L / (long)divisor);
         if(fraction.length() > 2) {
            fraction = fraction.substring(1, 3);
         }

         result = whole + "." + fraction + suffix;
      } else {
         result = whole + suffix;
      }

      return result;
   }
}
