package com.ixlavio.android.ui.v4.fragments;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the v4 pages. A page may name itself (its screen takes the title while the page is
 * shown) and give its action count and action listener.
 */
public class BaseFragment extends SherlockFragment {

    public BaseFragment() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getTitleText();
        if (title != null && getActivity() != null)
            getActivity().setTitle(title);
    }

    /**
     * Title of the page; null leaves the screen's title as it is.
     */
    protected String getTitleText() {
        return getTitle();
    }

    protected int getMenuItemCount() {
        return getTabCount();
    }

    protected View.OnClickListener createActionClickListener() {
        return getClickListener();
    }

    // Other names pages use for the three above.
    protected String getTitle() {
        return null;
    }

    protected int getTabCount() {
        return 0;
    }

    protected View.OnClickListener getClickListener() {
        return null;
    }
}
