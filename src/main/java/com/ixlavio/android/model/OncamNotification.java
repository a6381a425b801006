package com.ixlavio.android.model;

/**
 * A notification the app keeps for the session in util/NotificationStore.
 */
public class OncamNotification {
}
