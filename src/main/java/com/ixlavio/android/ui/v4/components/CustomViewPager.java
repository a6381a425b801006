package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * View pager whose swiping can be switched off in two independent ways: disableSwipe/enableSwipe
 * (the screen's mode, e.g. an open invite) and lockSwiping/unlockSwiping (a page busy with a
 * gesture of its own, e.g. the camera). Pages change by swiping only while enabled and unlocked;
 * setCurrentItem always works.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled = true;
    private boolean swipeLocked = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwipe() {
        swipeEnabled = true;
    }

    public void disableSwipe() {
        swipeEnabled = false;
    }

    public void lockSwiping() {
        swipeLocked = true;
    }

    public void unlockSwiping() {
        swipeLocked = false;
    }

    private boolean canSwipe() {
        return swipeEnabled && !swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canSwipe() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe() && super.onTouchEvent(event);
    }
}
