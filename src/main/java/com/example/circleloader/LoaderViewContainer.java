/*
 * A RelativeLayout that builds one LoaderView in code, adds it, and starts two motions on it: an
 * endlessly repeating view animation loaded from R.anim.rotate_anim, and the dot cycle run by
 * CircleAnimator. The attributes passed in reach only this layout.
 */
package com.example.circleloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class LoaderViewContainer extends RelativeLayout {

    private LoaderView loaderView;

    public LoaderViewContainer(Context context) {
        this(context, null, 0);
    }

    public LoaderViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loaderView = new LoaderView(getContext());

        addView(loaderView);

        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anim);
        rotate.setRepeatCount(Animation.INFINITE);

        loaderView.startAnimation(rotate);
        // The dot cycle posted here is dropped and posted again when the view attaches, through
        // LoaderView.onAttachedToWindow.
        loaderView.startCircleAnimation();
    }

}
