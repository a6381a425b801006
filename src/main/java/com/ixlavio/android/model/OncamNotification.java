package com.ixlavio.android.model;

/**
 * A notification kept in NotificationStore's list for the current run. The store only holds
 * them; nothing in the app reads their content yet.
 */
public class OncamNotification {
}
