/*
 * Activity base that asks for a window without a title bar; subclasses must set their content view
 * only after calling super.onCreate.
 */
package com.ixlavio.android.ui;

import android.os.Bundle;
import android.view.Window;

public class NoTitleActivity extends OncamBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
