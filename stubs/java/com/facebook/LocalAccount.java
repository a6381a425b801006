/*
 * Part of the stand-in for the Facebook Android SDK (com.facebook), which is a sign-in and sharing
 * service that can't be reached here. The stand-in signs in one local account, named by these
 * settings (system properties, with the defaults below): facebook.account.id,
 * facebook.account.first_name, facebook.account.last_name, facebook.account.email,
 * facebook.account.gender, facebook.account.birthday. LoginManager signs in through it.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class LocalAccount {

    private LocalAccount() {
    }

    /**
     * Signs the local account in, or widens its session, with the given permissions added to
     * those already granted; the token becomes the current one.
     */
    public static synchronized AccessToken signIn(Collection<String> permissions) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        Set<String> granted = new HashSet<String>();
        String token = "LOCAL-" + UUID.randomUUID().toString().replace("-", "");
        if (current != null && current.getUserId().equals(id())) {
            granted.addAll(current.getPermissions());
            token = current.getToken();
        }
        granted.addAll(permissions);
        AccessToken accessToken = new AccessToken(token, id(), granted);
        AccessToken.setCurrentAccessToken(accessToken);
        return accessToken;
    }

    public static synchronized void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    static String id() {
        return System.getProperty("facebook.account.id", "100000000000001");
    }

    /**
     * The account as the Graph API's me-request returns it.
     */
    static JSONObject me() throws JSONException {
        String firstName = System.getProperty("facebook.account.first_name", "Local");
        String lastName = System.getProperty("facebook.account.last_name", "Tester");
        JSONObject user = new JSONObject();
        user.put("id", id());
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("name", firstName + " " + lastName);
        user.put("email", System.getProperty("facebook.account.email", "local.tester@localhost"));
        user.put("gender", System.getProperty("facebook.account.gender", "male"));
        user.put("birthday", System.getProperty("facebook.account.birthday", "01/01/1990"));
        return user;
    }
}
