/*
 * Stand-in for the easing.interpolator library (Android easing interpolators), which no
 * registry serves: the easing directions that its interpolators take.
 */
package easing.interpolator;

public class EasingType {

    public enum Type {
        IN
    }
}
