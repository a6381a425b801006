package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text view whose clickable spans (names, links) react to taps, while touches elsewhere in the
 * text are left to the parent, so a list row holding it stays clickable and scrollable.
 */
public class LinkifiedTextView extends TextView {

    public LinkifiedTextView(Context context) {
        super(context);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (!(getText() instanceof Spanned) || getLayout() == null
                || (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)) {
            return super.onTouchEvent(event);
        }
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        Layout layout = getLayout();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0 || x > layout.getLineRight(line)) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP) {
            links[0].onClick(this);
        }
        return true;
    }
}
