/*
 * Endless-scroll listener for the calls view: each load-more request fetches call history unless a
 * fetch is already running, and always returns true.
 */
package com.ixlavio.android.ui.v4.view;

class OncamCallsView$1 extends OncamCallsView.EndlessScrollListener {
    final OncamCallsView callsView;

    OncamCallsView$1(final OncamCallsView view) {
        callsView = view;
        view.super();
    }

    @Override
    public boolean onLoadMore(final int n, final int n2) {
        if (!callsView.historyLoading) {
            callsView.fetchCallHistory();
        }
        return true;
    }
}
