/*
 * ScrollView subclass that adds no behaviour. Its three constructors pass straight to ScrollView's
 * matching ones, so it can be created from code or inflated from XML.
 */
package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

	public VerticalScrollView(Context context) {
		super(context);
	}
	
	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
