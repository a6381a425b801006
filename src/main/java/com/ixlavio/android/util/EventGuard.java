/*
 * Throttles actions. perform runs the runnable only if duration milliseconds have passed since the
 * last run; with a duration of 500, a call made 300 ms after a run returns false.
 */
package com.ixlavio.android.util;

public class EventGuard {
    
    long timestamp = 0;
    final int duration;
    
    public EventGuard(int duration) {
        this.duration = duration;
    }
    
    public boolean perform(Runnable runnable) {
        if (0L == timestamp || duration <= (System.currentTimeMillis() - timestamp)) {
            timestamp = System.currentTimeMillis();
            runnable.run();
            return true;
        } else return false;
    }
    
}
