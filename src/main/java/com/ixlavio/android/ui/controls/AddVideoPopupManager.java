/*
 * Slides a popup up from the bottom of a bound root view while fading in an overlay, and slides it
 * back down to hide it, all through one shared instance. bind() must run first: it looks up the
 * popup, the overlay and two buttons, and until then show() and hide() do nothing. Both methods
 * start a ValueAnimator over the popup's top margin and attach the same update and end listeners,
 * which use animationState to pick the final layout. reset() drops the views and the shared
 * instance, so the next getInstance() returns a new object that needs bind() again.
 */
package com.ixlavio.android.ui.controls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlavio.android.R;
import com.ixlavio.android.util.UiUtils;

public class AddVideoPopupManager
{
	private static AddVideoPopupManager instance = null;
	
	private View rootView;
	private View overlayView;
	private View popupLayout;
	
	// 1 = showing, 2 = hiding, -1 = idle
	private int animationState = -1;
	private boolean animating = false;
	/**
	 * The most recent animator from show() or hide(); hide() cancels it before starting its own.
	 */
	private ValueAnimator currentAnimator = null;
	
	private static final long animationDuration = 1000;
	
	private AddVideoPopupManager()
    {
    }
	
	public static AddVideoPopupManager getInstance()
	{
		if (instance == null)
		{
			synchronized(AddVideoPopupManager.class)
	        {
				instance = new AddVideoPopupManager();
	        }
		}
		return instance;
	}
	
	public void bind(View rootView)
	{
		this.rootView = rootView;
		
		overlayView = rootView.findViewById(R.id.addVideoOverlayView);
		popupLayout = rootView.findViewById(R.id.addVideoPopupLayout);
		
		// Both the cancel and the chatter button just hide the popup.
		rootView.findViewById(R.id.addVideoCancelButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
		
		rootView.findViewById(R.id.addVideoChatterButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
	}
	
	public void reset()
	{
		popupLayout = null;
		overlayView = null;
		rootView = null;
		instance = null;
	}
	
	public void show()
	{
		if (rootView != null)
		{
			animationState = 1;
			animating = true;

			rootView.setVisibility(View.VISIBLE);
			
			// Runs the top margin from the root's current height down to 0, so the popup rises
			// from below while the overlay's alpha climbs from 0 to 1.
			final ValueAnimator animator = ObjectAnimator.ofInt(new int[] { rootView.getHeight(), 0 });
			currentAnimator = animator;
			
			animator.addUpdateListener(animationUpdateListener);
			animator.setDuration(animationDuration);
			animator.addListener(animationListener);
			animator.start();
		}
	}
	
	public void hide()
	{
		if (rootView != null && rootView.getVisibility() == View.VISIBLE)
		{
			// Android's Animator.cancel() also fires onAnimationEnd, and animationState still
			// holds the old value at that moment, so a running show is first snapped to its shown
			// layout before state 2 is set.
			if (currentAnimator != null)
			{
				currentAnimator.cancel();
			}
			animationState = 2;
			animating = true;

			final ValueAnimator animator = ObjectAnimator.ofInt(new int[] { 0, rootView.getHeight() });
			currentAnimator = animator;
			
			animator.addUpdateListener(animationUpdateListener);
			animator.setDuration(animationDuration);
			animator.addListener(animationListener);
			animator.start();
		}
	}
	
	ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener()
	{
		@Override
		public void onAnimationUpdate(ValueAnimator updatedAnimation)
		{
			try
			{
				int animatedValue = (Integer) updatedAnimation.getAnimatedValue();
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupLayout.getLayoutParams();
				params.topMargin = animatedValue;
				popupLayout.setLayoutParams(params);
				
				// Alpha follows how far the popup has risen: with a 1000 px root and a margin of
				// 250, alpha is 1 - 250/1000 = 0.75.
				float alpha = 1.0f - (float) animatedValue / (float) rootView.getHeight();
				overlayView.setAlpha(alpha);
			}
			catch (Exception e)
			{
				// Update ticks that fire after reset() has nulled the views throw here and are
				// only logged.
				UiUtils.logLn("PM: 3407 AddVideoChatterUiManager animatorUpdateListener " + e.getMessage());
			}
		}
	};
	
	Animator.AnimatorListener animationListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationStart(Animator animation)
		{
		}
		
		@Override
		public void onAnimationEnd(Animator animation)
		{
			try
			{
				animating = false;
				// A hide ends with the root invisible, and a show ends with margin 0 and full
				// alpha set explicitly; either way the state returns to idle.
				if (animationState == 2)
				{
					rootView.setVisibility(View.INVISIBLE);
				}
				else if (animationState == 1)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupLayout.getLayoutParams();
					params.topMargin = 0;
					popupLayout.setLayoutParams(params);
					
					overlayView.setAlpha(1.0f);
				}
				animationState = -1;
			}
			catch (Exception e) {}
		}
		
		@Override
		public void onAnimationCancel(Animator animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}
	};
}
