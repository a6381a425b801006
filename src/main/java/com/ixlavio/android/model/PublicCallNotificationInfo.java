/*
 * Plain holder for the user and contact fields of a public call notification. Its constructor is
 * package-private, so only code in this package constructs it directly.
 */
package com.ixlavio.android.model;

public class PublicCallNotificationInfo {
    public String userJid;
    public String username;
    public String firstname;
    public String lastname;
    public String lastContacted;
    public String notifyAppOpened;
    public String notifyAppMinimized;
    public String url1;
    public String url2;

    PublicCallNotificationInfo() {
    }
}
