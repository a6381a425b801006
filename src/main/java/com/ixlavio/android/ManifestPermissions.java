/*
 * Permission names kept as string constants: the app's own C2D message permission and the
 * flashlight permission.
 */
package com.ixlavio.android;

public final class ManifestPermissions {

    public static final class Permission {
        public static final String C2D_MESSAGE = "com.ixlavio.android.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";

    }
}
