/*
 * A Runnable base holding a public callback that clearCallback drops by setting the field to null.
 */
package com.ixlavio.android.util;

public abstract class CallbackRunnable implements Runnable {

    public CommonUtils.Callback callback;

    public CallbackRunnable(CommonUtils.Callback callbacks) {
        callback = callbacks;
    }

    public void clearCallback() {
        callback = null;
    }

}
