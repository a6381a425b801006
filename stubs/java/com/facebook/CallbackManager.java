/*
 * Stand-in for the Facebook Android SDK's CallbackManager (com.facebook.CallbackManager): it
 * holds the login callback registered with LoginManager. The stand-in's sign-in opens no screen,
 * so no activity result is its own.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * @return true if the result belonged to a Facebook screen
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
