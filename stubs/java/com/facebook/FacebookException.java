/*
 * Stand-in for the Facebook Android SDK's exception type (com.facebook.FacebookException).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
