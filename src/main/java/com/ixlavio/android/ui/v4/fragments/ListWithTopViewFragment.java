package com.ixlavio.android.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.ixlavio.android.R;

/**
 * A fragment that is very similar to the MeasuredListFragment except that it always inflates the list-with-top-view layout
 */
public class ListWithTopViewFragment extends LeakWatchedListFragment {

    private static String KEY_MEASURED_LIST = "measuredList";
    BaseAdapter adapter;
    View headerView = null;
    View footerView = null;
    private boolean userVisibleHint = false;

    /**
     * The measuredList argument is stored, but onCreateView ignores it and always inflates the
     * list-with-top-view layout.
     */
    public static ListWithTopViewFragment newInstance(boolean measuredList) {
        ListWithTopViewFragment f = new ListWithTopViewFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_MEASURED_LIST, measuredList);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.v4_oncam_listwithtopview_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Headers and footers go in before the adapter. On older ListView versions, addHeaderView
        // after setAdapter throws.
        if (headerView != null) {
            this.getListView().addHeaderView(headerView);
        }

        if (footerView != null) {
            this.getListView().addFooterView(footerView);
        }

        synchronized (this) {
            super.setListAdapter(adapter);
        }

        getListView().setFastScrollEnabled(true);
        getListView().setScrollingCacheEnabled(true);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;

        //don't do anything if the view hasn't been loaded yet.
        synchronized (this) {
            // A non-null list adapter is taken to mean the list view already exists.
            if (getListAdapter() != null) {
                ListAdapter current = getListAdapter();
                super.setListAdapter(null);
                this.getListView().addHeaderView(this.headerView);
                super.setListAdapter(current);
            }
        }
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;


        synchronized (this) {
            if (getListAdapter() != null) {
                this.getListView().addFooterView(this.footerView);
            }
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Any adapter passed here must be a BaseAdapter, or the cast throws ClassCastException.
        setAdapterSafely((BaseAdapter) adapter);
    }

    public void setAdapterSafely(BaseAdapter adapter) {

        synchronized (this) {
            //we don't want to just blindly set this because the view might not be created. hence
            //we need to kind of wait for the view to be set.

            boolean isListLoaded = getView() != null;

            // If no view exists, the adapter is only stored here and applied in onViewCreated.
            this.adapter = adapter;

            if (isListLoaded) {
                super.setListAdapter(this.adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This clears the list's adapter and drops the reference. A new adapter set before the
        // next view is then only stored.
        setAdapterSafely(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.userVisibleHint = isVisibleToUser;
        super.setUserVisibleHint(userVisibleHint);
    }

    public boolean isUserVisible() {
        return this.userVisibleHint;
    }
}
