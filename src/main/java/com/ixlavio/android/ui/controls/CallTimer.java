/*
 * Measures wall-clock time between start and stop with System.currentTimeMillis. While running,
 * the elapsed seconds are split into day, hour, minute and second fields and turned into a
 * zero-padded "HH : MM : SS" string. stop records the end time and clears those fields and
 * strings.
 */
package com.ixlavio.android.ui.controls;

import java.util.concurrent.TimeUnit;

public class CallTimer {

    private long startTime = 0L;
    private long stopTime = 0L;

    private boolean running = false;
    private long hours = 0;
    private long minutes = 0;
    private long days = 0;
    private long seconds = 0;

    /**
     * Set by getFormattedElapsed and emptied by stop. They are package-private, so other classes
     * in this package can read them.
     */
    String hoursText;
    String minutesText;
    String secondsText;

    public void start() {
        this.startTime = System.currentTimeMillis();
        this.running = true;
    }

    public void stop() {

        this.stopTime = System.currentTimeMillis();
        this.running = false;

        hours = 0;
        minutes = 0;
        days = 0;
        seconds = 0;

        hoursText = "";
        minutesText = "";
        secondsText = "";
    }

    public long getElapsedMillis() {

        // Before any start both times are 0, so the result is 0. After stop the value stays fixed
        // at stopTime minus startTime.
        return running ?
                System.currentTimeMillis() - startTime : stopTime - startTime;
    }


    public long getElapsedSeconds() {
        long seconds = 0;
        // Only the running branch refreshes the broken-down fields; once stopped it returns the
        // fixed count and leaves them alone.
        if (running) {
            seconds = (System.currentTimeMillis() - startTime)/1000;

            this.days = (int) TimeUnit.SECONDS.toDays(seconds);
            this.hours = TimeUnit.SECONDS.toHours(seconds) - (this.days*24);
            this.minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)*60);
            this.seconds = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds)*60);
        } else {
            seconds = (stopTime - startTime) / 1000;
        }
        return seconds;
    }

    public String getFormattedElapsed()
    {
        // Stays empty when the timer is not running, so callers get "" instead of a stale value.
        String hms = "";
        if (running) {

            long seconds = (System.currentTimeMillis() - startTime)/1000;

            // Each field is what remains below the next larger unit. For 3725 s: days 0, hours 1,
            // minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, giving "01 : 02 : 05". Hours count
            // within the day only, and days never appear in the string.
            this.days = (int) TimeUnit.SECONDS.toDays(seconds);
            this.hours = TimeUnit.SECONDS.toHours(seconds) - (this.days*24);
            this.minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)*60);
            this.seconds = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds)*60);

            hoursText = hours < 10 ? "0"+String.valueOf(hours): String.valueOf(hours);
            minutesText = minutes < 10 ? "0"+String.valueOf(minutes): String.valueOf(minutes);
            secondsText = this.seconds < 10 ? "0"+String.valueOf(this.seconds): String.valueOf(this.seconds);

            hms = hoursText + " : " +
                    minutesText + " : " +
                    secondsText;
        }

        return hms;
    }
}
