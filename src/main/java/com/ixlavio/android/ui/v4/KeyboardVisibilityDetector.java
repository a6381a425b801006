/*
 * Infers soft-keyboard visibility from layout passes. Once registered as a global layout listener,
 * each pass compares the root view's height with the visible window frame. Only transitions are
 * reported, once per opening and once per closing, to an optional KeyboardListener.
 */
package com.ixlavio.android.ui.v4;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityDetector implements
        ViewTreeObserver.OnGlobalLayoutListener {
    private View rootView;
    private KeyboardListener listener;

    private boolean keyboardIsOpen;

    private KeyboardVisibilityDetector() {
        super();
    }

    public KeyboardVisibilityDetector(View rootView, KeyboardListener listener) {
        super();
        this.rootView = rootView;
        this.listener = listener;
    }

    /**
     * Without a listener the open state is still tracked, but only subclasses overriding the
     * protected notify methods learn of changes.
     */
    public KeyboardVisibilityDetector(View rootView) {
        super();
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // For example, a root height of 1920 with a visible frame from 0 to 1100 gives 820, which
        // is above 100 and reports "shown". A difference of exactly 100 changes neither state.
        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
        if (!keyboardIsOpen && heightDiff > 100) {
            // if more than 100 pixels, its probably a keyboard...
            keyboardIsOpen = true;
            notifyKeyboardShown();
        } else if (keyboardIsOpen && heightDiff < 100) {
            keyboardIsOpen = false;
            notifyKeyboardHidden();
        }
    }

    /**
     * Exceptions thrown by the listener are caught and ignored, so the layout pass continues.
     */
    protected void notifyKeyboardShown() {
        if (listener != null) {
            try {
                listener.onKeyboardShown();
            } catch (Exception e) {
            }
        }
    }

    protected void notifyKeyboardHidden() {
        if (listener != null) {
            try {
                listener.onKeyboardHidden();
            } catch (Exception e) {
            }
        }
    }

    public static interface KeyboardListener {
        public void onKeyboardShown();

        public void onKeyboardHidden();
    }
}
