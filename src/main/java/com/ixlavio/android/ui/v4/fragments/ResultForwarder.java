package com.ixlavio.android.ui.v4.fragments;

/**
 * Takes a search box's text on to the screen: textChanged when it comes from a text change,
 * submitted when it was submitted, the query, and an ActivityResultListener.
 */
public interface ResultForwarder {

	boolean forward(boolean textChanged, boolean submitted, String query, ActivityResultListener listener);

}
