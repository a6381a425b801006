package com.ixlavio.android.ui.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the profile page's option list: a title on the left and a value on the right (a
 * count, a label, or the mute state a mute controller keeps up to date).
 */
public class ProfileOptionView extends LinearLayout {

    private final TextView titleTextView;
    private final TextView valueTextView;

    public ProfileOptionView(Context context) {
        this(context, null);
    }

    public ProfileOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        titleTextView = new TextView(context);
        addView(titleTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        valueTextView = new TextView(context);
        valueTextView.setGravity(Gravity.RIGHT);
        addView(valueTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(int resId) {
        titleTextView.setText(resId);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setValue(int resId) {
        valueTextView.setText(resId);
    }

    public void setValue(String value) {
        valueTextView.setText(value);
    }

    public TextView getValueTextView() {
        return valueTextView;
    }
}
