/*
 * Stand-in for the Google Cloud Messaging client library's constants
 * (com.google.android.gcm.GCMConstants): the broadcast actions and extras GCM delivers.
 */
package com.google.android.gcm;

public final class GCMConstants {

    /** A message from GCM (or from whoever stands in for its server). */
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    /** The answer to a registration. */
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";

    private GCMConstants() {
    }
}
