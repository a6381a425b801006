package com.ixlavio.android.util;

/**
 * Reloads the signed-in user's stream points at once, through the stream points callback that
 * the main screen registers on timer 1 (the same callback the timer calls every 30 seconds).
 */
public class StreamPointsLoader {

    private static final int STREAM_POINTS_TIMER = 1;

    public static void getPoints() {
        CallbackTimerRegistry.ResultCallback callback;
        CallbackTimerRegistry registry = CallbackTimerRegistry.getInstance();
        synchronized (registry) {
            CallbackTimerRegistry.TimerConfig config = registry.getTimerConfig(STREAM_POINTS_TIMER);
            callback = config != null ? config.callback : null;
        }
        if (callback != null) {
            callback.onResult(STREAM_POINTS_TIMER, "SUCCESS");
        }
    }
}
