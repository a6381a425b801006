/*
 * Draws a stack of concentric circles centred in this layout and pulses them outward or inward on
 * a loop. init reads the styled attributes and builds one paint and one size for every circle,
 * then creates rippleCount RippleViews, each with its own staggered scale and alpha animators.
 * Each view gets animators in two sets: the normal set grows each circle from 1 to maxScale while
 * fading it out, and the inverse set shrinks it from maxScale to 1 while fading it in. start and
 * stop each read the inverse flag to choose which set to run or end, and they toggle the running
 * flag.
 */
package com.ixlavio.android.ui.v4.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.ixlavio.android.R;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {

    /**
     * Both lists share the same views, so only one of the two sets should be running at a time.
     */
    private static final int DEFAULT_RIPPLE_COUNT = 6;
    private static final int DEFAULT_DURATION = 3000;
    private static final int DEFAULT_STYLE = 0;
    private static final float DEFAULT_SCALE = 6.0f;

    private Paint paint;
    private int rippleColor;
    private float rippleWidth;
    private float baseRadius;
    private int duration;
    private int rippleCount;
    private int interval;
    private float maxScale;
    private int style;
    private RelativeLayout.LayoutParams layoutParams;
    private AnimatorSet animatorSet;
    private AnimatorSet inverseAnimatorSet;
    private ArrayList<Animator> animators;
    private ArrayList<Animator> inverseAnimators;
    private ArrayList<RippleView> views = new ArrayList<RippleView>();
    private ArrayList<RippleView> inverseViews = new ArrayList<RippleView>();
    private boolean running = false;
    private boolean inverse;

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Only the two constructors that take attributes call this, so a view built from code alone
     * has no circles or animators.
     */
    private void init(final Context context, AttributeSet attrs) {
        // In the layout editor preview this returns before reading attributes, so the preview
        // shows no circles.
        if (isInEditMode())
            return;

        if (null == attrs) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        // Attribute indices: color, stroke width, radius, duration, ripple count, max scale, style
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
        rippleColor = typedArray.getColor(0,
                getResources().getColor(R.color.rippelColor));
        rippleWidth = typedArray.getDimension(1,
                getResources().getDimension(R.dimen.dimen_2dp));
        baseRadius = typedArray.getDimension(2,
                getResources().getDimension(R.dimen.dimen_64dp));
        duration = typedArray.getInt(3, DEFAULT_DURATION);
        rippleCount = typedArray.getInt(4, DEFAULT_RIPPLE_COUNT);
        maxScale = typedArray.getFloat(5, DEFAULT_SCALE);
        style = typedArray.getInt(6, DEFAULT_STYLE);
        typedArray.recycle();

        // Spreads the start delays evenly over one cycle; with the defaults, 3000 / 6 = 500 ms, so
        // the circles start at 0, 500, 1000, up to 2500 ms.
        interval = duration / rippleCount;

        paint = new Paint();
        paint.setAntiAlias(true);
        // Style 0 fills the circles and zeroes rippleWidth, so neither the view size below nor the
        // inset in onDraw leaves room for a stroke.
        if (style == 0) {
            rippleWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(rippleWidth);
        }
        paint.setColor(rippleColor);

        // Each circle's square view is sized to hold the radius plus the stroke on both sides; for
        // example, a 128 px radius with a 4 px stroke gives 2 * (128 + 4) = 264 px.
        layoutParams = new LayoutParams((int) (2 * (baseRadius + rippleWidth)),
                (int)(2 * (baseRadius + rippleWidth)));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animators = new ArrayList<>();

        inverseAnimatorSet = new AnimatorSet();
        inverseAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        inverseAnimators = new ArrayList<>();

        for (int i = 0; i < rippleCount; i++) {
            final RippleView rippleView = new RippleView(getContext());
            addView(rippleView, layoutParams);
            this.views.add(rippleView);
            this.inverseViews.add(rippleView);
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, maxScale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Only the first cycle waits for this delay; after that, RESTART repeats keep the
            // circles one interval apart.
            scaleXAnimator.setStartDelay(i * interval);
            scaleXAnimator.setDuration(duration);
            this.animators.add(scaleXAnimator);

            // The inverse animators mirror the normal ones on the same view, with the same delay
            // and duration but the start and end values swapped.
            final ObjectAnimator scaleInvXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", maxScale, 1.0f);
            scaleInvXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleInvXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleInvXAnimator.setStartDelay(i * interval);
            scaleInvXAnimator.setDuration(duration);
            this.inverseAnimators.add(scaleInvXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, maxScale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * interval);
            scaleYAnimator.setDuration(duration);
            this.animators.add(scaleYAnimator);

            final ObjectAnimator scaleInvYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", maxScale, 1.0f);
            scaleInvYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleInvYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleInvYAnimator.setStartDelay(i * interval);
            scaleInvYAnimator.setDuration(duration);
            this.inverseAnimators.add(scaleInvYAnimator);

            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * interval);
            alphaAnimator.setDuration(duration);
            this.animators.add(alphaAnimator);

            final ObjectAnimator invAlphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 0f, 1.0f);
            invAlphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            invAlphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            invAlphaAnimator.setStartDelay(i * interval);
            invAlphaAnimator.setDuration(duration);
            this.inverseAnimators.add(invAlphaAnimator);
        }

        // Every animator in each set starts together; the per-animator start delays produce the
        // staggering.
        animatorSet.playTogether(animators);
        inverseAnimatorSet.playTogether(this.inverseAnimators);
    }

    /**
     * stop runs first, so the animator set still in use is ended before its reference is dropped.
     */
    public void release() {
        stop();
        animatorSet = null;
        inverseAnimatorSet = null;
        this.views.clear();
        this.inverseViews.clear();
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public boolean isInverse() {
        return inverse;
    }

    /**
     * If the ripples are already running, this does nothing. Otherwise it makes the chosen list's
     * views visible (each view starts INVISIBLE) before starting its animator set.
     */
    public void start() {
        if (!isRunning()) {
            if(isInverse()){
                for (RippleView rippleView : this.inverseViews){
                    rippleView.setVisibility(VISIBLE);
                }
                inverseAnimatorSet.start();
            }else {
                for (RippleView rippleView : this.views){
                    rippleView.setVisibility(VISIBLE);
                }
                animatorSet.start();
            }
            running = true;
        }
    }

    /**
     * Hides the views with GONE and calls end(), which jumps each animator to its end value
     * instead of leaving it partway.
     */
    public void stop() {
        if (isRunning()) {
            if(isInverse()){
                for (RippleView rippleView : this.inverseViews) {
                    rippleView.setVisibility(GONE);
                }
                inverseAnimatorSet.end();
            }else {
                for (RippleView rippleView : this.views) {
                    rippleView.setVisibility(GONE);
                }
                animatorSet.end();
            }

            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    private class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            this.setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle is centred in the view's smaller dimension. It is inset by rippleWidth so
            // that a stroke, which is centred on the path, stays inside the square.
            int radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - rippleWidth, paint);
        }
    }
}
