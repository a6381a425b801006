/*
 * Drives a LoaderView through two kinds of frame callbacks. One ValueAnimator at a time moves the
 * dots' ring distance from mRadius down to 0 and back through updateCenters, while a separately
 * repeating animator feeds its fraction to updateRadius. Control runs from goInside, posted on the
 * Handler, to the end of the inward leg, then startAnimationToOutside, then the end of the outward
 * leg, then startAnimation, so only one leg runs at a time. goInside and stopAnimation share
 * isRadiusAnimationStarted and mRadiusAnimator, which keep the pulse to a single instance per
 * start.
 */
package com.example.circleloader;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import easing.interpolator.EasingType;
import easing.interpolator.ExpoInterpolator;

/**
 * Runs a loop: wait 1000 ms, move the dots inward over 800 ms, move them out over 300 ms, then
 * wait again. A separate endless animator pulses the dot sizes and is started only once, and
 * again only after stopAnimation.
 */
public class CircleAnimator {

    /**
     * Holds the leg that is currently running. goInside and startAnimationToOutside replace it
     * with a new animator each time, so stopAnimation reaches only the latest one.
     */
    private ValueAnimator mAnimator;

    private LoaderView mLoaderView;

    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs this
     * object, and goInside runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Set when goInside starts the pulse and cleared by stopAnimation, so repeated cycles do not
     * stack extra pulse animators.
     */
    private boolean isRadiusAnimationStarted;

    private ValueAnimator mRadiusAnimator;

    /**
     * Maps t to ((2t-1)^3+1)/2, which is steep at both ends and flat in the middle. For example, 0
     * maps to 0, 0.25 to 0.4375, 0.5 to 0.5 and 1 to 1.
     */
    public class HesitateInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            float newTime = (2f * input) - 1f;
            return (newTime * newTime * newTime + 1f) * 0.5f;
        }

    }

    /**
     * When the inward leg finishes, this starts the outward one.
     */
    private Animator.AnimatorListener mGoToCenterAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            startAnimationToOutside();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * The ring distance at rest, in pixels; both legs scale it by the animated fraction.
     */
    private int mRadius;

    private ValueAnimator.AnimatorUpdateListener mGoToCenterUpdateAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The distance falls linearly with the fraction from mRadius to 0. With mRadius at
            // 270, a fraction of 0.5 gives 135.
            float radius = (mRadius - animation.getAnimatedFraction() * mRadius );
            Log.i("radius", "mGoToCenterUpdateAnimationListener " + radius);
            mLoaderView.updateCenters(radius);
        }
    };

    /**
     * mAnimator is non-null from here on, which stopAnimation relies on because it calls the
     * animator without a null check. goInside replaces this animator before anything runs.
     */
    public CircleAnimator(LoaderView loaderView, int radius) {
        mLoaderView = loaderView;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(800);
        mRadius = radius;
    }

    /**
     * This only posts the delayed start. Calling it twice before the post runs queues goInside
     * twice, which is why LoaderView calls stopAnimation first.
     */
    public void startAnimation() {
        mHandler.postDelayed(goInside, 1000);
    }

    /**
     * Drops the pending cycle and ends both animators, so none of them keeps the view; startAnimation
     * begins again from the wait.
     */
    public void stopAnimation() {
        mHandler.removeCallbacks(goInside);
        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would otherwise chain into the next leg or post goInside again.
        mAnimator.removeAllListeners();
        mAnimator.cancel();
        // This stays null until goInside has run for the first time.
        if (mRadiusAnimator != null) {
            mRadiusAnimator.cancel();
        }
        isRadiusAnimationStarted = false;
    }

    private Animator.AnimatorListener mGoToCircumferenceAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The outward leg ending schedules the next cycle, until stopAnimation.
            startAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private ValueAnimator.AnimatorUpdateListener mGoToCircumferenceUpdateAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The distance rises from 0 back to mRadius, so the outward leg ends with the dots on
            // their rest ring.
            float radius = animation.getAnimatedFraction() * mRadius;
            mLoaderView.updateCenters(radius);
        }
    };

    /**
     * Replaces mAnimator while the finished inward animator is still inside its end callback; the
     * old animator is simply dropped. The outward leg lasts 300 ms with an exponential ease-in.
     */
    private void startAnimationToOutside() {
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setInterpolator(new ExpoInterpolator(EasingType.Type.IN));
        mAnimator.setDuration(300);
        mAnimator.removeAllListeners();
        mAnimator.removeAllUpdateListeners();
        mAnimator.addListener(mGoToCircumferenceAnimationListener);
        mAnimator.addUpdateListener(mGoToCircumferenceUpdateAnimationListener);
        mAnimator.start();
    }

    /**
     * Starts the 800 ms accelerating inward leg. The pulse starts only on the first run after
     * construction or after stopAnimation, then repeats every 1000 ms, apart from the 2100 ms move
     * cycle (1000 + 800 + 300).
     */
    private Runnable goInside = new Runnable() {
        @Override
        public void run() {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setInterpolator(new AccelerateInterpolator());
            mAnimator.setDuration(800);
            mAnimator.removeAllListeners();
            mAnimator.removeAllUpdateListeners();
            mAnimator.addListener(mGoToCenterAnimationListener);
            mAnimator.addUpdateListener(mGoToCenterUpdateAnimationListener);
            mAnimator.start();

            if(!isRadiusAnimationStarted) {
                ValueAnimator radiusAnimator = ValueAnimator.ofFloat(0f, 1f);
                radiusAnimator.setInterpolator(new LinearInterpolator());
                radiusAnimator.setDuration(1000);
                radiusAnimator.addUpdateListener(mRadiusUpdateAnimationListener);
                // RESTART jumps the fraction from 1 back to 0. updateRadius gives full size at
                // both ends, so the sizes show no jump.
                radiusAnimator.setRepeatMode(ValueAnimator.RESTART);
                radiusAnimator.setRepeatCount(ValueAnimator.INFINITE);
                radiusAnimator.start();
                mRadiusAnimator = radiusAnimator;

                isRadiusAnimationStarted = true;
            }
        }
    };

    private ValueAnimator.AnimatorUpdateListener mRadiusUpdateAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Passes on the raw pulse fraction; LoaderView turns it into radii.
            mLoaderView.updateRadius(animation.getAnimatedFraction());
        }
    };

}
