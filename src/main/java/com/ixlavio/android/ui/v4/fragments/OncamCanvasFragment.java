/*
 * Inflates a fixed layout as the fragment's whole view, with no state or behaviour beyond what
 * BaseFragment provides.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.android.R;

public class OncamCanvasFragment extends BaseFragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_oncam_canvas_fragment, null);
	}
}
