package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Wraps a scrolling view (T) under a PullToRefreshHeader. Pulling the view past its first item
 * (or, in PULL_UP_TO_REFRESH mode, past its last one) shows the header; releasing it once the
 * header is fully out starts a refresh: the header shows its refreshing state and the
 * OnRefreshListener is called. onRefreshComplete hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** Pulled distance is divided by this, so the header follows the finger at half speed. */
    private static final float FRICTION = 2.0f;

    private static final int STATE_RESET = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    /**
     * The header's look follows the theme: index 1 its background, 2 its title color, 3 its
     * subtitle color (ascending attribute ids, as obtainStyledAttributes needs).
     */
    private static final int[] HEADER_ATTRS = {
            android.R.attr.colorForeground, android.R.attr.colorBackground,
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private final T refreshableView;
    private final int touchSlop;
    private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
    private PullToRefreshHeader header;
    private int headerHeight;
    private int state = STATE_RESET;
    private float initialY;
    private float lastY;
    private boolean beingDragged;
    private CharSequence lastUpdatedLabel;
    private OnRefreshListener onRefreshListener;
    private final AttributeSet attrs;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        updateHeader();
    }

    /**
     * Makes the view that is wrapped.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * The wrapped view, for its adapter and listeners.
     */
    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public final void setMode(Mode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            updateHeader();
        }
    }

    /**
     * Text under the header title, e.g. the time of the last update.
     */
    public void setLastUpdatedLabel(CharSequence label) {
        lastUpdatedLabel = label;
        if (header != null) {
            header.setSubHeaderText(label);
        }
    }

    /**
     * Ends the refresh (or a pull in progress) and hides the header.
     */
    public final void onRefreshComplete() {
        state = STATE_RESET;
        beingDragged = false;
        header.showPullState();
        scrollTo(0, 0);
    }

    private void updateHeader() {
        if (header != null) {
            removeView(header);
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, HEADER_ATTRS);
        header = new PullToRefreshHeader(getContext(), mode, a);
        a.recycle();
        if (lastUpdatedLabel != null) {
            header.setSubHeaderText(lastUpdatedLabel);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mode == Mode.PULL_UP_TO_REFRESH) {
            addView(header, lp);
        } else {
            addView(header, 0, lp);
        }
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        applyHeaderPadding();
    }

    /** The header sits just outside the visible area until it is pulled in. */
    private void applyHeaderPadding() {
        if (mode == Mode.PULL_UP_TO_REFRESH) {
            setPadding(0, 0, 0, -headerHeight);
        } else {
            setPadding(0, -headerHeight, 0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (header != null && header.getHeight() > 0 && header.getHeight() != headerHeight) {
            headerHeight = header.getHeight();
            applyHeaderPadding();
        }
        super.onLayout(changed, l, t, r, b);
    }

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    private boolean isReadyForPull() {
        return mode == Mode.PULL_UP_TO_REFRESH ? isReadyForPullUp() : isReadyForPullDown();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (state == STATE_REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == STATE_REFRESHING) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isReadyForPull()) {
                    return false;
                }
                initialY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    checkDragStart(event);
                }
                if (beingDragged) {
                    lastY = event.getY();
                    pull();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (state == STATE_RELEASE_TO_REFRESH) {
                        startRefreshing();
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A pull starts once the finger has moved past the touch slop in the pull direction while
     * the list is at its end.
     */
    private void checkDragStart(MotionEvent event) {
        float dy = event.getY() - lastY;
        if (isReadyForPull() && Math.abs(dy) > touchSlop
                && (mode == Mode.PULL_UP_TO_REFRESH ? dy < 0 : dy > 0)) {
            lastY = event.getY();
            beingDragged = true;
        }
    }

    private void pull() {
        int distance;
        if (mode == Mode.PULL_UP_TO_REFRESH) {
            distance = Math.round(Math.max(initialY - lastY, 0) / FRICTION);
            scrollTo(0, distance);
        } else {
            distance = Math.round(Math.max(lastY - initialY, 0) / FRICTION);
            scrollTo(0, -distance);
        }
        if (distance >= headerHeight && state != STATE_RELEASE_TO_REFRESH) {
            state = STATE_RELEASE_TO_REFRESH;
            header.showReleaseState();
        } else if (distance < headerHeight && state == STATE_RELEASE_TO_REFRESH) {
            state = STATE_PULL_TO_REFRESH;
            header.showResetState();
        } else if (state == STATE_RESET && distance > 0) {
            state = STATE_PULL_TO_REFRESH;
        }
    }

    private void startRefreshing() {
        state = STATE_REFRESHING;
        header.showRefreshingState();
        scrollTo(0, mode == Mode.PULL_UP_TO_REFRESH ? headerHeight : -headerHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    /**
     * The list shows its first item from its top edge (or is empty).
     */
    protected static boolean isFirstItemVisible(AbsListView view) {
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (view.getFirstVisiblePosition() != 0) {
            return false;
        }
        return view.getChildCount() == 0 || view.getChildAt(0).getTop() >= view.getListPaddingTop();
    }

    /**
     * The list shows its last item down to its bottom edge (or is empty).
     */
    protected static boolean isLastItemVisible(AbsListView view) {
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int last = adapter.getCount() - 1;
        if (view.getLastVisiblePosition() < last || view.getChildCount() == 0) {
            return false;
        }
        View lastChild = view.getChildAt(view.getChildCount() - 1);
        return lastChild.getBottom() <= view.getHeight() - view.getListPaddingBottom();
    }
}
