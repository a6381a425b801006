/*
 * Pull-to-refresh header view with a title, an optional subtitle, an arrow and a progress spinner.
 * The constructor inflates the layout and builds two 150 ms arrow rotations, from 0 to -180
 * degrees and back. It picks the labels by mode, applies colours and a background from the
 * TypedArray, and starts in the pull state. The caller then switches states as the gesture moves
 * on: showReleaseState flips the arrow, showRefreshingState swaps the arrow for the spinner, and
 * showResetState turns the arrow back.
 */
package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlavio.android.R;

public class PullToRefreshHeader extends FrameLayout {

	/**
	 * Length in milliseconds of both the flip and the reset rotation.
	 */
	static final int ANIMATION_DURATION = 150;

	private final Animation flipAnimation;
	private final Animation resetAnimation;

	private final TextView titleText, subtitleText;
	private final ImageView arrowImage;
	private final ProgressBar progressBar;

	private String pullLabel;
	private String releaseLabel;
	private String refreshingLabel;

	public PullToRefreshHeader(Context context, PullToRefreshBase.Mode mode, TypedArray attrs) {
		super(context);
		LayoutInflater headerInflater = LayoutInflater.from(context);

		ViewGroup header = (ViewGroup) headerInflater.inflate(R.layout.refreshheader, this);
		titleText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		subtitleText = (TextView) header.findViewById(R.id.pull_to_refresh_sub_text);
		arrowImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);

		final LinearInterpolator interpolator = new LinearInterpolator();
		// Pivots of 0.5 relative to the view rotate the arrow around its centre. setFillAfter
		// keeps it turned once the animation ends.
		flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f);
		flipAnimation.setInterpolator(interpolator);
		flipAnimation.setDuration(ANIMATION_DURATION);
		flipAnimation.setFillAfter(true);

		resetAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f);
		resetAnimation.setInterpolator(interpolator);
		resetAnimation.setDuration(ANIMATION_DURATION);
		resetAnimation.setFillAfter(true);

		// Only PULL_UP_TO_REFRESH gets the from-bottom strings; every other mode uses the default
		// labels.
		switch (mode) {
			case PULL_UP_TO_REFRESH:
				// Load in labels
				pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
				refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
				releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
				break;
			default:
				// Load in labels
				pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
				refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
				releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
				break;
		}

		// Index 2 sets the colour of both the title and the subtitle; a null colour list falls
		// back to black.
		if (attrs.hasValue(2)) {
			ColorStateList colors = attrs.getColorStateList(2);
			if (null == colors) {
				colors = ColorStateList.valueOf(Color.BLACK);
			}
			setTextColor(colors);
		}

		// Index 3 is applied after index 2, so it overrides just the subtitle colour that index 2
		// set.
		if (attrs.hasValue(3)) {
			ColorStateList colors = attrs.getColorStateList(3);
			if (null == colors) {
				colors = ColorStateList.valueOf(Color.BLACK);
			}
			setSubTextColor(colors);
		}

		// Index 1 sets the background only when the drawable it gives is not null.
		if (attrs.hasValue(1)) {
			Drawable background = attrs.getDrawable(1);
			if (null != background) {
				setBackgroundDrawable(background);
			}
		}

		// The labels must be loaded before this call, because showPullState reads pullLabel.
		showPullState();
	}

	/**
	 * Reset the View so that the PULL TO REFRESH state is visible
	 */
	public void showPullState() {
		titleText.setText(Html.fromHtml(pullLabel));
		arrowImage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// The subtitle is shown only if it already holds text.
		if (TextUtils.isEmpty(subtitleText.getText())) {
			subtitleText.setVisibility(View.GONE);
		} else {
			subtitleText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Animate the View so that the RELEASE TO REFRESH state is visible
	 */
	public void showReleaseState() {
		titleText.setText(Html.fromHtml(releaseLabel));
		// Clearing first replaces any rotation still running, so the flip always starts from the
		// arrow's current reset position.
		arrowImage.clearAnimation();
		arrowImage.startAnimation(flipAnimation);
	}

	/**
	 * The label setters only store the text; it appears on the next show call that uses it.
	 */
	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
	}

	/**
	 * Reset the View so that the REFRESHING state is visible
	 */
	public void showRefreshingState() {
		titleText.setText(Html.fromHtml(refreshingLabel));
		arrowImage.clearAnimation();
		// INVISIBLE keeps the arrow's layout space, while the progress bar it replaces is switched
		// between GONE and VISIBLE.
		arrowImage.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		subtitleText.setVisibility(View.GONE);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	/**
	 * Unlike showPullState, this only rotates the arrow back and restores the pull label; it
	 * leaves all visibilities as they are.
	 */
	public void showResetState() {
		titleText.setText(Html.fromHtml(pullLabel));
		arrowImage.clearAnimation();
		arrowImage.startAnimation(resetAnimation);
	}

	/**
	 * Colours the title and the subtitle together; call setSubTextColor afterwards to give the
	 * subtitle its own colour.
	 */
	public void setTextColor(ColorStateList color) {
		titleText.setTextColor(color);
		subtitleText.setTextColor(color);
	}

	public void setSubTextColor(ColorStateList color) {
		subtitleText.setTextColor(color);
	}

	public void setTextColor(int color) {
		setTextColor(ColorStateList.valueOf(color));
	}

	public void setSubTextColor(int color) {
		setSubTextColor(ColorStateList.valueOf(color));
	}

	/**
	 * An empty or null label only hides the subtitle and keeps its old text, which showPullState
	 * checks when it decides whether to show it.
	 */
	public void setSubHeaderText(CharSequence label) {
		if (TextUtils.isEmpty(label)) {
			subtitleText.setVisibility(View.GONE);
		} else {
			subtitleText.setText(label);
			subtitleText.setVisibility(View.VISIBLE);
		}
	}

}
