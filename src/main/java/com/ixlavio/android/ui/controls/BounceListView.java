/*
 * ListView that lets vertical overscroll reach a fixed 30 dp, converted to pixels once at
 * construction, whatever vertical limit the framework passes in. Horizontal overscroll is left as
 * the framework sets it.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BounceListView extends ListView {
    /**
     * Overscroll distance in density-independent pixels.
     */
    private static final int OVERSCROLL_DP = 30;

    private Context context;
    private int overscrollPx;

    public BounceListView(final Context context) {
        super(context);
        this.context = context;
        initOverscroll();
    }

    public BounceListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initOverscroll();
    }

    public BounceListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initOverscroll();
    }

    /**
     * Converts the dp value to pixels using the screen density, and the int cast truncates:
     * density 1.5 gives 45 px and density 2.0 gives 60 px.
     */
    private void initOverscroll() {
        overscrollPx = (int) (BounceListView
                        .this.context
                        .getResources()
                        .getDisplayMetrics()
                        .density * OVERSCROLL_DP);
    }

    @Override
    protected boolean overScrollBy(
                        final int deltaX,
                        final int deltaY,
                        final int scrollX,
                        final int scrollY,
                        final int scrollRangeX,
                        final int scrollRangeY,
                        final int maxOverScrollX,
                        final int maxOverScrollY,
                        final boolean isTouchEvent) {
        // Only the vertical limit is replaced; every other argument passes through unchanged.
        return super.overScrollBy(
                        deltaX,
                        deltaY,
                        scrollX,
                        scrollY,
                        scrollRangeX,
                        scrollRangeY,
                        maxOverScrollX,
                        overscrollPx,
                        isTouchEvent);
    }
}
