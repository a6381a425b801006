/*
 * Declares a single no-argument callback used to run a deferred action.
 */
package com.ixlavio.android.ui.v4.fragments;

public interface ActionCallback {
	void invoke();
}
