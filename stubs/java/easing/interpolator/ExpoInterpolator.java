/*
 * Stand-in for the easing.interpolator library (Android easing interpolators), which no
 * registry serves: the exponential easing curves.
 */
package easing.interpolator;

import android.view.animation.Interpolator;

public class ExpoInterpolator implements Interpolator {

    /**
     * The exponential curve in the given direction; IN (slow start, fast end) is the one
     * direction EasingType has.
     */
    public ExpoInterpolator(EasingType.Type type) {
    }

    @Override
    public float getInterpolation(float t) {
        return t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1));
    }
}
