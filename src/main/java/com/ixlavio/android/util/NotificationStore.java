package com.ixlavio.android.util;

import com.ixlavio.android.model.OncamNotification;

import java.util.ArrayList;

public class NotificationStore {

    private static volatile ArrayList<OncamNotification> notifications = new ArrayList<>();

    public static ArrayList<OncamNotification> getNotifications() {
        return notifications;
    }

    /**
     * The add runs later on the posted thread, so the list may not contain it yet when this
     * returns.
     */
    public static void addNotification(final OncamNotification notification) {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<OncamNotification> updated = new ArrayList<>(notifications);
                updated.add(notification);
                notifications = updated;
            }
        });
    }
}
