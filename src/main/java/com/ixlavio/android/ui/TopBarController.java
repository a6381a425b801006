/*
 * Process-wide controller for the width of the live chat's horizontal user list and its pagination
 * button. attach must be called first: it looks up the views from the chat activity and binds the
 * button's click handler. Widths are counted in item slots, and at most PAGE_SIZE items count as
 * visible. resizeForCount and updateLayout compute a target width from the user adapter's count
 * and the orientation, then animate the container's layout width over ANIMATION_DURATION
 * milliseconds. The pagination button is shown after a grow or hidden after a shrink when the
 * passed flag is true. Each button click advances pageOffset by one page, clamped to the total,
 * and scrolls the list there.
 */
package com.ixlavio.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlavio.android.R;

import org.lucasr.twowayview.TwoWayView;

public class TopBarController {
    /**
     * Created lazily by getInstance and cleared by release, so the next getInstance after a
     * release builds a new controller.
     */
    private static TopBarController instance;

    /**
     * Caps how many users are sized into the bar, and is also the step each pagination click
     * advances.
     */
    private static final int PAGE_SIZE = 22;

    private final int ANIMATION_DURATION = 250;

    private LinearLayout topBarLayout;
    private org.lucasr.twowayview.TwoWayView userList;
    private RelativeLayout listContainer;
    private int itemWidth;
    private OncamLiveChat chat;
    private ImageButton paginationButton;
    private int pageOffset = 0;

    public TopBarController() {}

    public static TopBarController getInstance() {
        if (instance == null) {
            synchronized (TopBarController.class) {
                instance = new TopBarController();
            }
        }
        return instance;
    }

    /**
     * Must run before refreshLayout, updateLayout or resizeForCount, since those read the views
     * and adapter reached through chat.
     */
    public void attach(OncamLiveChat chat) {
        this.chat = chat;
        setupViews();
    }

    /**
     * After release, updateLayout and refreshLayout on this object return early because chat is
     * null.
     */
    public void release() {
        chat = null;
        instance = null;
    }

    // ------------------------------------------------------- MARK: - Setup
    private void setupViews() {
        findViews();
    }

    private void findViews() {
        // Width of one list slot in pixels, the sum of two dimension resources. For example, if
        // they resolve to 64 and 6 px, every slot is 70 px and all width math below is in
        // multiples of 70.
        itemWidth = chat.getResources().getDimensionPixelSize(R.dimen.dimen_32dp) + chat.getResources().getDimensionPixelSize(R.dimen.dimen_3dp);

        topBarLayout = (LinearLayout) chat.findViewById(R.id.youtube_topbar_livelist);
        userList = (TwoWayView) chat.findViewById(R.id.userlisttop);
        listContainer = (RelativeLayout) chat.findViewById(R.id.twoWayViewBase);
        paginationButton = (ImageButton) chat.findViewById(R.id.paginationButton);
        bindListeners();
    }

    private void bindListeners() {
        paginationButton.setOnClickListener(new TopBarController.PaginationClickListener());
    }

    class PaginationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Example with 50 users: clicks move the offset to 22, then 44, then 66, which is
            // clamped to 50. Further clicks stay at 50. Only the portrait branch of adjustWidth
            // resets it to 0.
            pageOffset = pageOffset + PAGE_SIZE;
            int total = getTotalCount();

            if (pageOffset > total) {
                pageOffset = total;
            }

            userList.setSelection(pageOffset);
        }
    }


    // ---------------------------------------------------------- MARK: - Resize layout
    public void updateLayout(boolean isLandscape) {
        // Does nothing before attach or after release.
        if (chat != null){
            adjustWidth(chat, isLandscape);
        }
    }

    public void refreshLayout() {
        if (chat == null) {
            return;
        }

        if (chat.userListAdapter == null) {
            return;
        }

        resizeForCount();
    }

    // ----------------------------------------------- MARK: - Private resize methods
    private void adjustWidth(OncamLiveChat chat, boolean isLandscape) {
        if (chat == null) {
            return;
        }

        if (chat.userListAdapter == null) {
            return;
        }

        int shownElements = getVisibleCount();

        if (isLandscape) {
            // With fewer than 3 visible users, the landscape width is left unchanged.
            if (shownElements < 3) { //not enough items for cropping in landscape
                return;
            } else {
                //new width
                int prevWidth = listContainer.getLayoutParams().width;
                // Example: 10 users, 70 px slots and a current width of 140 give newWidth 700 and
                // diff 560. With 10 users hasMoreThanPage is false, so the button is not shown.
                // With 30 users, visible is capped at 22, the target becomes 1540, and the button
                // appears after the grow. A negative diff makes the grow animation narrow the
                // container instead.
                int newWidth = shownElements * itemWidth;
                int diff = newWidth - prevWidth;

                boolean additive = hasMoreThanPage();

                animateWidthGrow(listContainer, prevWidth, diff, additive);
            }
        } else {
            // Portrait returns paging to the first item. The shrink that follows scrolls the list
            // there as it starts and hides the button once it ends.
            pageOffset = 0;

            collapse(true);
        }
    }

    private int getVisibleCount() {
        int total = chat.userListAdapter.getCount();

        return total <= PAGE_SIZE ? total : PAGE_SIZE;
    }

    private boolean hasMoreThanPage() {
        return chat.userListAdapter.getCount() > PAGE_SIZE;
    }

    private boolean fitsOnPage() {
        return chat.userListAdapter.getCount() <= PAGE_SIZE;
    }

    private int getTotalCount() {
        return chat.userListAdapter.getCount();
    }

    private void collapse(boolean showArrows) {
        int visibleCount = getVisibleCount();
        int prevWidth = listContainer.getLayoutParams().width;
        int finalWidth;

        // The value computed here is passed to animateWidthShrink as the amount to remove, not as
        // a width. Example: at 700 px with 70 px slots and several users, it removes 560 and ends
        // at 140, two slots. With one user it ends at one slot.
        if (visibleCount == 1) { //if the user is left alone
            finalWidth = prevWidth - itemWidth;
        } else {
            finalWidth = prevWidth - (itemWidth * 2);
        }

        animateWidthShrink(listContainer, finalWidth, showArrows);
    }

    /**
     * Same computation as collapse with the button hidden at the end. The list ends at one slot
     * for a single user and two slots otherwise.
     */
    private void resetWidth() {
        //normalsize
        int visibleCount = getVisibleCount();
        int prevWidth = listContainer.getLayoutParams().width;
        int finalWidth;

        if (visibleCount == 1) { //if the user is left alone
            finalWidth = prevWidth - itemWidth;
        } else {
            finalWidth = prevWidth - (itemWidth * 2);
        }

        animateWidthShrink(listContainer, finalWidth, true);
    }

    // -------------------------------------------------------  MARK: - Public resize methods
    public void resizeForCount() { //refreshes the top bar according to user count
        int visibleCount = getVisibleCount();
        Boolean isLandscape;
        Button expandButton = chat.getExpandButton();

        // Landscape is read from a Boolean tag on the expand button. A missing button or tag is
        // treated as portrait.
        if (expandButton != null) {
            if (expandButton.getTag() != null) {
                isLandscape = (Boolean) expandButton.getTag();
            } else {
                isLandscape = false;
            }
        } else {
            isLandscape = false;
        }

        if (isLandscape) {
            int prevWidth = listContainer.getLayoutParams().width;
            int newWidth = visibleCount * itemWidth;

            if (newWidth > prevWidth) {
                int diff = newWidth - prevWidth;

                boolean additive = hasMoreThanPage();

                animateWidthGrow(listContainer, prevWidth, diff, additive);
            } else if (newWidth < prevWidth) {
                int diff = prevWidth - newWidth;

                boolean additive = fitsOnPage();

                animateWidthShrink(listContainer, diff, additive);
            }
        } else { //portrait mode

            // A count below 3 also means hasMoreThanPage is false in this branch, so a grow here
            // never shows the button.
            if (visibleCount < 3) {
                int prevWidth = listContainer.getLayoutParams().width;
                int newWidth = itemWidth * visibleCount;

                if (newWidth > prevWidth) {
                    int diff = newWidth - prevWidth;

                    boolean additive = hasMoreThanPage();

                    animateWidthGrow(listContainer, prevWidth, diff, additive);
                } else if (newWidth < prevWidth) {
                    // The shrink amount depends on the count, not on the current width. Example:
                    // at 140 px with one user left, it removes 70 and ends at 70. With zero users
                    // it removes 140 and ends at 0.
                    int diff = visibleCount == 1 ? itemWidth : itemWidth * 2;

                    boolean additive = fitsOnPage();

                    animateWidthShrink(listContainer, diff, additive);
                }
            } else {
                int prevWidth = listContainer.getLayoutParams().width;
                // With 3 or more users in portrait, the bar only grows to at least two slots and
                // is never shrunk here.
                int newWidth = itemWidth * 2; //min size in portrait mode

                if (newWidth > prevWidth) {
                    int diff = newWidth - prevWidth;
                    animateWidthGrow(listContainer, prevWidth, diff, false);
                }
            }

        }
    }

    // ------------------------------------------------------- MARK: - Animations
    public void animateWidthGrow(final View v, final int start, final int delta, final boolean showArrows) {

        class WidthGrowAnimation extends Animation {
            View view;

            public WidthGrowAnimation(View view) {
                this.view = view;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Interpolates linearly from start to start + delta. The layout params themselves
                // are written, so the new width persists after the animation ends, which is why
                // willChangeBounds returns true.
                int width = (int) (start + (delta * interpolatedTime));

                view.getLayoutParams().width = width;
                view.requestLayout();
            }

            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        }


        final WidthGrowAnimation growAnim = new WidthGrowAnimation(v);

        growAnim.setDuration(ANIMATION_DURATION);
        growAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The pagination button is revealed only once the grow has finished.
                if (showArrows) {
                    paginationButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(growAnim);

    }


    public void animateWidthShrink(final View v, final int delta, final boolean hideArrows) {
        // The starting width is captured when this method is called, not when the animation
        // actually begins.
        final int startingWidth = v.getLayoutParams().width;

        class WidthShrinkAnimation extends Animation {
            View view;

            public WidthShrinkAnimation(View view) {
                this.view = view;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Example: starting at 700 with a delta of 560, the width is 420 at the halfway
                // point and 140 at the end.
                int diff = (int) (delta * interpolatedTime);
                int width = startingWidth - diff;

                view.getLayoutParams().width = width;
                view.requestLayout();
            }

            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        }

        final WidthShrinkAnimation shrinkAnim = new WidthShrinkAnimation(v);

        shrinkAnim.setDuration(ANIMATION_DURATION);
        shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Scrolls to the current page as the shrink begins. After a portrait collapse the
                // offset was just reset to 0, so the list returns to its first item.
                userList.setSelection(pageOffset);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hideArrows) {
                    // Only hides the button; nothing in this class makes it visible again except a
                    // later grow with showArrows true.
                    paginationButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(shrinkAnim);
    }
}
