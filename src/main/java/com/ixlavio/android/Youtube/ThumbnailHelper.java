/*
 * Places a video preview on screen in one of two ways. One is a player fragment whose size and
 * top-left offset come from a Bounds rectangle inside a RelativeLayout. The other is a thumbnail
 * fragment for a video id, added to a container through a fragment transaction.
 */
package com.ixlavio.android.Youtube;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.RelativeLayout;

import com.ixlavio.android.Youtube.ui.YoutubePlayerFragment;
import com.ixlavio.android.Youtube.ui.YoutubeThumbnailFragment;

public class ThumbnailHelper {
	private static final String FRAGMENT_TAG = "temporary_thumbnail";
	private static final String TAG = ThumbnailHelper.class.getSimpleName();

	public static class Bounds {
		
		/**
		 * Keeps the field defaults: a 100 by 100 box at the top-left corner.
		 */
		public Bounds(){}
		
		public Bounds(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
		
		public int x = 0;
		public int y = 0;
		public int width = 100;
		public int height = 100;
	}
	
	public static YoutubePlayerFragment createThumbnailView(final Bounds bounds){
		YoutubePlayerFragment player = new YoutubePlayerFragment();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bounds.width, bounds.height);
		// x and y become the left and top margins; right and bottom stay 0, so Bounds(10, 20, 300,
		// 200) gives a 300 by 200 view shifted 10 right and 20 down.
		lp.setMargins(bounds.x, bounds.y, 0, 0);
		player.setMarginLayoutParams(lp);
		
		return player;
	}
	
	public static YoutubeThumbnailFragment addThumbnailFragment(int container,  FragmentManager fragmentManager, String videoId) {
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    YoutubeThumbnailFragment thumbnailFragment = new YoutubeThumbnailFragment();
	    //call fragment methods here to configure it
	    thumbnailFragment.setVideoId(videoId);
	    
	    fragmentTransaction.add(container, thumbnailFragment, FRAGMENT_TAG);
	    // commit only schedules the transaction, so the returned fragment is not yet attached when
	    // this method returns.
	    fragmentTransaction.commit();
	    return thumbnailFragment;
	}
	
	
}
