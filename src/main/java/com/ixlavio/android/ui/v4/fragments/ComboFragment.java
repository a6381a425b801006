/*
 * Wraps a Spinner in a fragment so callers can set its adapter, item listener, selection and an
 * optional header view either before or after the view exists. Values set early are stored in
 * fields and applied in onViewCreated, and later calls also push them straight to the live
 * spinner. When a header view is given, it is shown in place of the spinner and tapping it opens
 * the spinner's dropdown. Changes go through synchronized(this) blocks, so the stored values and
 * the spinner are updated together.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.ixlavio.android.R;

public class ComboFragment extends BaseFragment {
	/**
	 * Root of the inflated layout. A header view is appended to it with TableLayout parameters.
	 */
	ViewGroup container = null;
	View headerView = null;
	View footerView = null;
	BaseAdapter adapter = null;
	Spinner spinner = null;
	private AdapterView.OnItemSelectedListener itemSelectedListener = null;
	private int selection = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(
				R.layout.v4_basic_combo_fragment, null);
		spinner = (Spinner) container.findViewById(R.id.spinner);
		return container;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		synchronized (this) {
			if (itemSelectedListener != null) {
				spinner.setOnItemSelectedListener(itemSelectedListener);
			}
			if (headerView != null) {
				// addView throws if the child already has a parent. A header kept across view
				// recreation still belongs to the old container, so it is detached first.
				if (headerView.getParent() != null) {
					((ViewGroup) headerView.getParent()).removeView(headerView);
				}
				container.addView(headerView, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				// INVISIBLE hides the spinner but keeps it in the layout, so the header's click
				// can still call performClick on it and open its dropdown.
				spinner.setVisibility(View.INVISIBLE);
				headerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						spinner.performClick();
					}
				});
			}
		}
		setAdapter(adapter);
	}

	public void setAdapter(BaseAdapter adapter) {
		synchronized (this) {
			// Updates the spinner once it exists, if the view exists or an adapter was set before.
			// Otherwise the adapter is only stored.
			boolean needUpdate = spinner != null && (this.adapter != null || getView() != null);
			this.adapter = adapter;
			if (needUpdate) {
				spinner.setAdapter(this.adapter);
				spinner.setSelection(selection);
			}
		}
	}

	/**
	 * Clears both the spinner's adapter and the stored one, so a recreated view has no adapter
	 * until setAdapter is called again.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		setAdapter((BaseAdapter) null);
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		synchronized (this) {
			itemSelectedListener = listener;
			if (spinner != null) {
				// A null listener is stored but not applied, so an existing spinner keeps its
				// current listener.
				if (itemSelectedListener != null)
					spinner.setOnItemSelectedListener(itemSelectedListener);
			}
		}
	}

	public void setSelection(int position) {
		synchronized (this) {
			// Stored so that setAdapter can reapply the position each time the adapter is
			// replaced.
			selection = position;
			if (spinner != null)
				spinner.setSelection(position);

		}
	}

	public void setHeaderView(View header) {
		headerView = header;
		synchronized (this) {
			// Before the view exists the header is only stored, and onViewCreated attaches it
			// later.
			if (getView() != null) {
				container.addView(headerView, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				spinner.setVisibility(View.INVISIBLE);
				headerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						spinner.performClick();
					}
				});
			}
		}
	}

}
