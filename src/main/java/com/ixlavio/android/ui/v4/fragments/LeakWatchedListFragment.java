/*
 * List fragment base that, when LeakCanary is enabled, hands each destroyed instance to the
 * application's reference watcher after the base onDestroy.
 */
package com.ixlavio.android.ui.v4.fragments;

import com.actionbarsherlock.app.SherlockListFragment;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.UiUtils;

public class LeakWatchedListFragment extends SherlockListFragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UiUtils.isLeakCanaryEnabled()) {
            // watch fragment
            OncamApplication.getRefWatcher(getActivity()).watch(this);
        }
    }
}
