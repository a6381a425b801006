package com.ixlavio.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Repeating timers by id, each with one callback. A started timer calls its callback with
 * (id, "SUCCESS") every timeoutMillis on the main thread until it is stopped; the callback is
 * kept until cancelled.
 */
public class CallbackTimerRegistry {

    private static final String SUCCESS = "SUCCESS";
    private static final long DEFAULT_TIMEOUT_MILLIS = 60000;

    public interface ResultCallback {
        void onResult(int timerId, String description);
    }

    public static class TimerConfig {
        public long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        ResultCallback callback;
        Runnable tick;
    }

    private static CallbackTimerRegistry instance;

    private final Map<Integer, TimerConfig> timers = new HashMap<Integer, TimerConfig>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized CallbackTimerRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackTimerRegistry();
        }
        return instance;
    }

    /**
     * Sets the timer's callback, replacing an earlier one; the timer's settings are kept.
     */
    public synchronized void registerCallback(int id, ResultCallback callback) {
        TimerConfig config = timers.get(id);
        if (config == null) {
            config = new TimerConfig();
            timers.put(id, config);
        }
        config.callback = callback;
    }

    public synchronized TimerConfig getTimerConfig(int id) {
        return timers.get(id);
    }

    /**
     * (Re)starts the timer; the first call comes one timeout from now. Without a registered
     * callback nothing starts.
     */
    public synchronized void startTimer(final int id) {
        final TimerConfig config = timers.get(id);
        if (config == null || config.callback == null) {
            return;
        }
        stopTimer(id);
        config.tick = new Runnable() {
            @Override
            public void run() {
                ResultCallback callback;
                synchronized (CallbackTimerRegistry.this) {
                    if (config.tick != this) {
                        return;
                    }
                    callback = config.callback;
                    handler.postDelayed(this, config.timeoutMillis);
                }
                if (callback != null) {
                    callback.onResult(id, SUCCESS);
                }
            }
        };
        handler.postDelayed(config.tick, config.timeoutMillis);
    }

    public synchronized void stopTimer(int id) {
        TimerConfig config = timers.get(id);
        if (config != null && config.tick != null) {
            handler.removeCallbacks(config.tick);
            config.tick = null;
        }
    }

    /**
     * Stops the timer and forgets its callback and settings.
     */
    public synchronized void cancelCallback(int id) {
        stopTimer(id);
        timers.remove(id);
    }
}
