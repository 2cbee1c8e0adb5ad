/*
 * Keeps a clock tied to a base date-time. setBaseDateTime and setTimeZoneId store the reference.
 * syncClock parses it and records SystemClock.elapsedRealtime, and syncedNowMillis adds the time
 * elapsed since then. Each formatter reads the shared timeZoneId and uses Locale.US. The setters
 * must run before syncClock. Until syncClock runs, both anchors are 0, so the synced time is only
 * the time since boot.
 */
package app.util;

import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    public static final long HOUR_SECONDS = 60 * 60;

    public static final long DAY_SECONDS = HOUR_SECONDS * 24;
    public static String baseDateTime = "2000-01-01 00:00:00";
    public static String timeZoneId = "America/Santo_Domingo";
    /**
     * Epoch millis of baseDateTime, taken at the last syncClock.
     */
    public static long baseEpochMillis;
    /**
     * elapsedRealtime at that same moment. It counts through deep sleep and ignores wall-clock
     * changes.
     */
    public static long syncElapsedMillis;

    public static long parseDateTime(String input) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        try {
            return format.parse(input).getTime();
        } catch (ParseException e) {
            // Input that cannot be parsed gives 0, the epoch, instead of an error.
            return 0;
        }
    }

    public static String generateUniqueId() {
        // Current millis have 13 digits, so the 18-char id is those digits followed by 5 random
        // ones.
        String input = syncedNowMillis() + DeviceUtils.randomDigits(18);
        return input.substring(0, 18);
    }

    public static String formatTime(long millis, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (format != null) {
            dateFormat = new SimpleDateFormat(format, Locale.US);
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return dateFormat.format(new Date(millis));
    }

    public static String reformatDateTime(String input, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (format != null) {
            dateFormat = new SimpleDateFormat(format, Locale.US);
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        // Parses the input with the default pattern, then formats it with the given one. Bad input
        // shows as the epoch in timeZoneId.
        return dateFormat.format(new Date(parseDateTime(input)));
    }

    public static String currentDateTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(syncedNowMillis()));
    }

    public static void setBaseDateTime(String baseDateTime) {
        TimeUtils.baseDateTime = baseDateTime;
    }

    public static long nowMillis() {
        return new Date(syncedNowMillis()).getTime();
    }

    public static void setTimeZoneId(String timeZoneId) {
        TimeUtils.timeZoneId = timeZoneId;
    }

    public static int dayOfMonth() {
        SimpleDateFormat format = new SimpleDateFormat("d", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        // format gets a long, which DateFormat accepts as a Number of epoch millis.
        String day = format.format(syncedNowMillis());
        return Integer.parseInt(day);
    }

    public static String currentHourMinute() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(syncedNowMillis()));
    }

    public static String currentTime12Hour() {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(syncedNowMillis()));
    }

    public static int currentMonth() {
        SimpleDateFormat monthFormat = new SimpleDateFormat("M", Locale.US);
        monthFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        String month = monthFormat.format(syncedNowMillis());
        return Integer.parseInt(month);
    }

    public static int currentYear() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        String year = format.format(syncedNowMillis());
        return Integer.parseInt(year);
    }

    public static void syncClock() {
        syncElapsedMillis = SystemClock.elapsedRealtime();
        baseEpochMillis = parseDateTime(baseDateTime);
    }

    public static long syncedNowMillis() {
        // elapsedRealtime is monotonic, so device clock changes after syncClock do not move this
        // value.
        long elapsed = SystemClock.elapsedRealtime() - syncElapsedMillis;
        return baseEpochMillis + elapsed;
    }
}
