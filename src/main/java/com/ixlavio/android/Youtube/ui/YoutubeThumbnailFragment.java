/*
 * Shows one video's thumbnail as the background of a RelativeLayout that it creates in
 * onCreateView. The setters only store plain fields, so they must be called before the view is
 * created. The image loads asynchronously and the layout starts invisible, so the host must show
 * it later.
 */
package com.ixlavio.android.Youtube.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

public class YoutubeThumbnailFragment extends Fragment {
    
    private static final String TAG = YoutubeThumbnailFragment.class.getSimpleName();

    private ViewGroup.MarginLayoutParams layoutParams;
    private String videoId;
    private View.OnClickListener clickListener;

    /**
     * A no-argument constructor lets the framework re-create the fragment. Such a re-created
     * fragment starts with null fields and so gets the red placeholder.
     */
    public YoutubeThumbnailFragment() {
    }

    public void setLayoutParams(ViewGroup.MarginLayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }
    
    public void setClickListener(View.OnClickListener clickListener)
    {
    	this.clickListener = clickListener;
    }
    
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final RelativeLayout layout = new RelativeLayout(getActivity());
        // Without parameters, the container's defaults apply.
        if (this.layoutParams!=null) layout.setLayoutParams(this.layoutParams);
        // A missing id shows a solid red layout, not an empty one.
        if (this.videoId == null) {
            Log.WARNING(TAG, "no videoId, displaying red thumbnail");
            layout.setBackgroundColor(Color.RED);
        } else {
            // The thumbnail URL is built directly from the video id.
            String thumbnailUrl = "http://img.youtube.com/vi/"+this.videoId+"/0.jpg";
            // The background is set only in onLoadingComplete. On a failed load nothing is set and
            // the layout keeps no background.
            ImageLoader.getInstance().loadImage(thumbnailUrl, 
                    CommonUtils.getStandartAvatarOptions(), new SimpleImageLoadingListener() {
                @Override 
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // setBackground exists from API 16; older versions use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                        layout.setBackground(new BitmapDrawable(layout.getResources(), loadedImage));
                    } else {
                        layout.setBackgroundDrawable(new BitmapDrawable(layout.getResources(), loadedImage));
                    }
                }
            });
        }
        // A null listener is allowed and simply leaves the layout without a click action.
        layout.setOnClickListener(clickListener);
        layout.setVisibility(View.INVISIBLE);
        return layout;
    }
    
}
