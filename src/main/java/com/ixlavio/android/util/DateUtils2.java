package com.ixlavio.android.util;

import com.ixlavio.android.OncamApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils2 {
    /**
     * Inclusive on both ends. A null date is caught and gives false.
     */
    public static boolean isBetween(Date startDate, Date endDate) {
        boolean isBewteen = false;

        Date currentDate = new Date();
        long currentTime = currentDate.getTime();

        try {
            long startTime = startDate.getTime();
            long endTime = endDate.getTime();

            isBewteen = currentTime >= startTime && currentTime <= endTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isBewteen;
    }

    /**
     * Shifts by the default zone's offset at that instant, e.g. UTC+2 adds 7,200,000 ms. The
     * result is wall-clock millis, not a true epoch instant. Non-positive input gives 0.
     */
    public static long toLocalMillis(long utcMillis) {
        if (utcMillis > 0) {
            long millis = utcMillis;
            TimeZone tz = TimeZone.getDefault();
            return millis + tz.getOffset(millis);
        }
        return 0;

    }

    public static long nowInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns "" for 0 or for any formatting failure, such as a bad pattern. It uses the app's
     * configured locale.
     */
    public static String formatMillis(long millis, String format) {
        if (millis == 0) {
            return "";
        }

        String timeStr = "";
        try {
            Date date = new Date(millis);
            SimpleDateFormat sdf = new SimpleDateFormat(format, OncamApplication.getInstance().getResources().getConfiguration().locale);
            timeStr = sdf.format(date);
        } catch (Exception ex) {
            //log no action for now
        }
        return timeStr;


    }

    /**
     * English locale, so month and day names do not follow the device language.
     */
    public static String formatDate(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Returns null when parsing fails.
     */
    public static Date parseDate(String dateStr, String format) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            date = sdf.parse(dateStr);
        } catch (Exception e) {

        }
        return date;

    }

    /**
     * Null, empty, "0" or non-numeric input gives the epoch date. Otherwise the value is seconds,
     * e.g. "1500000000" becomes 1,500,000,000,000 ms.
     */
    public static Date parseUnixSeconds(String epochSecondsStr) {
        Date date;
        if (epochSecondsStr == null || epochSecondsStr.length() == 0 || epochSecondsStr.equals("0")) {
            date = new Date(0);
        } else {
            try {
                date = new Date(Long.parseLong(epochSecondsStr) * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
                date = new Date(0);
            }
        }
        return date;
    }

    /**
     * Returns null when dateStr does not match in_format.
     */
    public static String reformatDate(String dateStr, String in_format, String out_format) {

        String res = null;
        //Parsing the date with the input format
        Date date = DateUtils2.parseDate(dateStr, in_format);
        if (date != null) {
            //Changing the date format
            res = DateUtils2.formatDate(date, out_format);
        }
        return res;
    }

    /**
     * Whole minutes, rounded down: 119 s left gives 1. Past or current times give 0.
     */
    public static long minutesUntil(long endTimeInEpochSeconds) {
        long nowInEpochSeconds = System.currentTimeMillis() / 1000;
        if (nowInEpochSeconds >= endTimeInEpochSeconds) {
            return 0;
        }
        return (endTimeInEpochSeconds - nowInEpochSeconds) / 60;
    }

    /**
     * currentTime is in millis. Codes 1, 2 and 3 add 8 h, 24 h and 7 days; any other positive code
     * adds nothing. The 7-day product, 604,800,000, still fits in an int.
     */
    public static String formatExpiryAfter(long currentTime, int serverExpiryIn) {
        if (currentTime <= 0 || serverExpiryIn <= 0) {
            return null;
        }
        long millis = 0;
        switch (serverExpiryIn) {
            case 1:
                //8 hours
                millis = 8 * 60 * 60 * 1000;
                break;
            case 2:
                //24 hours
                millis = 24 * 60 * 60 * 1000;
                break;
            case 3:
                //7 days
                millis = 7 * 24 * 60 * 60 * 1000;
                break;
        }
        currentTime = currentTime + millis;
        if (currentTime < System.currentTimeMillis()) {
            return null;
        }
        String res = formatMillis(currentTime, "MM/dd/yyyy HH:mm:ss");
        return res;
    }


    public static String formatExpiry(long expiryInEpochSeconds) {
        if (expiryInEpochSeconds <= 0) {
            return null;
        }
        long millis = expiryInEpochSeconds;
        // Up to 604800 (7 days in seconds), the value is read as a duration from now. Larger
        // values are read as absolute epoch seconds.
        if (expiryInEpochSeconds <= 604800) {
            millis = System.currentTimeMillis() + (expiryInEpochSeconds * 1000L);
        } else {
            millis = expiryInEpochSeconds * 1000L;
        }
        String res = formatMillis(millis, "MM/dd/yyyy HH:mm");
        return res;
    }

    /**
     * e.g. 3725 gives "01:02:05" and 125 gives "02:05". A zero duration is shown as "00:01".
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = (seconds % 3600) % 60;

        if (hours == 0 && minutes == 0 && seconds == 0) {
            seconds = 1;
        }

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Unparseable input counts as 0 and so shows "00:01".
     */
    public static String formatDurationString(String seconds) {
        String duration = "";

        int sec = 0;

        try {
            sec = Integer.parseInt(seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

        duration = formatDuration(sec);

        return duration;
    }

    /**
     * epoch is a millisecond string, e.g. "1500000000999" gives 1500000000. Non-numeric input
     * throws NumberFormatException.
     */
    public static long toSeconds(String epoch) {
        return Long.valueOf(epoch) / 1000;
    }

    /**
     * TimeUnit.convert truncates toward zero. The result is negative when t1 is before t0.
     */
    public static long elapsedIn(Date t0, Date t1, TimeUnit unit) {
        long diff = t1.getTime() - t0.getTime();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Start is moved to 00:00 and end to 01:00. The extra hour keeps a 23-hour DST day from
     * truncating to one day fewer, e.g. Mon 18:00 to Wed 09:00 gives 49 h, which is 2 days.
     */
    public static long daysBetween(Date t0, Date t1) {
        Calendar c0 = Calendar.getInstance();
        c0.setTime(t0);
        c0.set(Calendar.HOUR_OF_DAY, 0);
        c0.set(Calendar.MINUTE, 0);

        Calendar c1 = Calendar.getInstance();
        c1.setTime(t1);
        c1.set(Calendar.HOUR_OF_DAY, 1);
        c1.set(Calendar.MINUTE, 0);

        return elapsedIn(c0.getTime(), c1.getTime(), TimeUnit.DAYS);
    }

    /**
     * millis is read as calendar fields in the default zone. HOUR is the 12-hour field (0–11).
     * Only the largest non-zero of hour, minute and second is shown, e.g. "3h". All zero gives "".
     */
    public static String formatShortAge(long millis) {
        if (millis == 0) {
            return "";
        }

        String timeStr = "";
        try {
            Date date = new Date(millis);
            Calendar minCal = Calendar.getInstance();
            minCal.setTime(date);
            int hours = minCal.get(Calendar.HOUR);
            if (hours > 0) {
                timeStr = hours + "h";
            } else {
                int n = minCal.get(Calendar.MINUTE);
                if (n > 0) {
                    timeStr = n + "m";
                } else {
                    n = minCal.get(Calendar.SECOND);
                    if (n > 0) {
                        timeStr = n + "s";
                    }
                }
            }
        } catch (Exception ex) {
            //log no action for now
        }
        return timeStr;
    }

    /**
     * Only one unit is kept: the minutes within the hour, replaced by the hours within the day
     * once an hour has passed, e.g. 150,000 ms gives "2m" and 25 h gives "1hr". Under a minute
     * gives "0m".
     */
    public static String formatElapsed(long elapsedMillis) {
        if (elapsedMillis == 0) {
            return "";
        }

        String str = null;
        long elapsedSecs = elapsedMillis / 1000;
        long elapsedMinutes = elapsedSecs / 60;
        if (elapsedMinutes != 0) {
            long r = elapsedMinutes % 60;
            str = r + "m";
            long elapsedHours = elapsedMinutes / 60;
            if (elapsedHours != 0) {
                r = elapsedHours % 24;
                str = r + "hr";
            }
        }
        if (str == null) {
            str = "0m";
        }
        return str;
    }

}
