package com.ixlavio.android.ui.controls;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the user scrolls within visibleThreshold rows of the end. While scroll
 * tracking is on, loading is paused and only the anchor is watched.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
   // The minimum amount of items to have below your current scroll position  before loading more.
   private static final int DEFAULT_VISIBLE_THRESHOLD = 15;
   
   // The current offset index of data followers have been loaded
   private int currentPage = 0;
   // The total number of items in the data followers after the last load
   private int previousTotalItems = 0;
   // True if we are still waiting for the last set of data follower to load.
   private boolean isLoading = true;

   // The minimum amount of items to have below your current scroll position
   private int visibleThreshold;

   private enum ScrollState {
      SCROLL_IDLE, SCROLL_UP, SCROLL_DOWN
   }

   /** The current state of scrolling */
   private ScrollState scrollState = ScrollState.SCROLL_IDLE;
   /** The position of the last first visible item */
   private int lastFirstVisibleItem;
   /** The anchor position when tracking scrolling */
   private int anchorPosition;
   /** Indicator if scrolling should be tracked */
   private boolean isTrackingScroll;

   public EndlessScrollListener() {
      this(DEFAULT_VISIBLE_THRESHOLD);
   }

   public EndlessScrollListener(int visibleThreshold) {
      this.visibleThreshold = visibleThreshold;
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      if (isTrackingScroll) {

         if (scrollState == ScrollState.SCROLL_IDLE) {
            boolean scrollingUp = isScrollingUp(firstVisibleItem);
            scrollState = scrollingUp ? ScrollState.SCROLL_UP : ScrollState.SCROLL_DOWN;
            if (scrollingUp) {
               // Relational operators bind before ==, and isTrackingScroll is true here, so this
               // equals firstVisibleItem >= anchorPosition. For example, with the anchor at 10,
               // moving up to row 9 stops tracking.
               isTrackingScroll = firstVisibleItem >= anchorPosition == isTrackingScroll;
            } else {
               isTrackingScroll = firstVisibleItem <= anchorPosition == isTrackingScroll;
            }
         } else {
            if (scrollState == ScrollState.SCROLL_UP) {
               isTrackingScroll = firstVisibleItem >= anchorPosition == isTrackingScroll;
            } else {
               isTrackingScroll = firstVisibleItem <= anchorPosition == isTrackingScroll;
            }
         }

         if (!isTrackingScroll) {
            scrollState = ScrollState.SCROLL_IDLE;
            anchorPosition = 0;
         }
      } else {
         // If it's still loading and the total item count has grown, the last load
         // has finished: reset the loading state and advance the page count
         if (totalItemCount < previousTotalItems) {
            currentPage = 0;
            previousTotalItems = 0;
            isLoading = true;
         }
         if (isLoading && (totalItemCount > previousTotalItems)) {
            isLoading = false;
            previousTotalItems = totalItemCount;
            currentPage++;
         }

         // If it isn't currently loading, we check to see if we have breached
         // the visibleThreshold and need to reload more data.
         if (!isLoading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
            onLoadMore(currentPage + 1);
            isLoading = true;
         }
      }
      lastFirstVisibleItem = firstVisibleItem;
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
      // don't care about this
   }

   public abstract void onLoadMore(int page);

   /**
    * Equal positions count as up, so a callback with no movement is read as scrolling up.
    */
   private boolean isScrollingUp(int firstVisibleItem) {
      return firstVisibleItem <= lastFirstVisibleItem;
   }

   public boolean isTrackingScrollEnabled() {
      return isTrackingScroll;
   }

   public void setTrackingScroll(boolean trackingScroll) {
      isTrackingScroll = trackingScroll;
   }

   public int getAnchorPosition() {
      return anchorPosition;
   }

   public void setAnchorPosition(int anchorPosition) {
      this.anchorPosition = anchorPosition;
   }

}
