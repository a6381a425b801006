/*
 * Shows the call screen by inflating its layout with no parent view, and adds no behaviour of its
 * own.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.android.R;

public class OncamCallScreenFragment extends BaseFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.v4_oncam_call_screen_fragment, null);
    }
}
