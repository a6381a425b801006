package com.ixlavio.android.util;

/**
 * Marker annotation.
 */
public @interface Marker {

}
