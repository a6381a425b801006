/*
 * Stand-in for the easing.interpolator library (Android easing interpolators), which no
 * registry serves: the exponential easing curves.
 */
package easing.interpolator;

import android.view.animation.Interpolator;

public class ExpoInterpolator implements Interpolator {

    private final EasingType.Type type;

    public ExpoInterpolator(EasingType.Type type) {
        this.type = type;
    }

    @Override
    public float getInterpolation(float t) {
        switch (type) {
            case IN:
                return in(t);
            case OUT:
                return out(t);
            default:
                return t < 0.5f ? in(t * 2) / 2 : 0.5f + out(t * 2 - 1) / 2;
        }
    }

    private static float in(float t) {
        return t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1));
    }

    private static float out(float t) {
        return t == 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);
    }
}
