package com.ixlavio.android.ui.v4.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches for the device being unlocked (ACTION_USER_PRESENT) while a screen is registered, and
 * tells its listeners, so camera surfaces frozen by the lock screen can be revived. Also holds
 * the log tags of these messages.
 */
public class ComponentLogTags {

    public static final String TAG = ComponentLogTags.class.getSimpleName();
    public static final String LOG_TAG = "StatusMonitor";
    public static final String UNLOCK_TAG = "UnlockMonitor: ";
    public static final String LOG_PREFIX = "UnlockMonitor: ";

    public interface UnlockListener {
        void onUnlock();
    }

    public interface StatusListener {
        void onStatusChanged();
    }

    private final List<UnlockListener> unlockListeners = new ArrayList<UnlockListener>();
    private final List<StatusListener> statusListeners = new ArrayList<StatusListener>();
    private BroadcastReceiver receiver;

    public void addListener(UnlockListener listener) {
        unlockListeners.add(listener);
    }

    public void addListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Starts watching; the listeners are called on each unlock until unregister.
     */
    public void register(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    for (UnlockListener listener : new ArrayList<UnlockListener>(unlockListeners)) {
                        listener.onUnlock();
                    }
                    for (StatusListener listener : new ArrayList<StatusListener>(statusListeners)) {
                        listener.onStatusChanged();
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public void unregister(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            receiver = null;
        }
    }

    public void attach(Context context) {
        register(context);
    }

    public void detach(Context context) {
        unregister(context);
    }
}
