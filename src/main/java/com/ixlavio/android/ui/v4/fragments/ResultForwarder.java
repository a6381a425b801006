package com.ixlavio.android.ui.v4.fragments;

/**
 * Passes a status, cancel flag and message on to an ActivityResultListener.
 */
public interface ResultForwarder {

	boolean forward(boolean status, boolean canceled, String message, ActivityResultListener listener);

}
