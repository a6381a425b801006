package com.ixlavio.android.ui.v4.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the pages of the main screen and of the playback overlays. A subclass calls refresh()
 * at the end of its constructor: the first call runs onPrepare (which sets the content view) and
 * every call runs onUpdate.
 */
public class BaseView extends FrameLayout {

    /** The activity hosting the view. */
    protected SherlockFragmentActivity activity;

    private boolean prepared = false;

    public BaseView(Context context) {
        super(context);
        activity = (SherlockFragmentActivity) context;
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (SherlockFragmentActivity) context;
    }

    public void refresh() {
        if (!prepared) {
            prepared = true;
            onPrepare();
        }
        onUpdate();
    }

    /**
     * Builds the view, once.
     */
    protected void onPrepare() {
    }

    /**
     * Brings the view up to date, on every refresh.
     */
    protected void onUpdate() {
    }

    /**
     * Returns true when the view handled the back key.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void setContentView(int layoutResId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }
}
