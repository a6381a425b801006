/*
 * Stand-in for tyrantgit's HeartLayout widget (tyrantgit.widget.HeartLayout), which no registry
 * serves: a layout in which each added item floats up from the bottom centre, drifting sideways
 * and fading out, and is removed when it has gone. The items are the app's own StreamPointView
 * (a heart with a text on it).
 */
package tyrantgit.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import java.util.Random;

public class HeartLayout extends RelativeLayout {

    private static final long DURATION = 3000;
    private static final int[] COLORS = {
            Color.rgb(0xE9, 0x1E, 0x63), Color.rgb(0xFF, 0x57, 0x22), Color.rgb(0x9C, 0x27, 0xB0),
            Color.rgb(0x21, 0x96, 0xF3), Color.rgb(0x4C, 0xAF, 0x50)
    };

    private final Random random = new Random();

    public HeartLayout(Context context) {
        super(context);
    }

    public HeartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds one floating heart carrying the given text.
     */
    public void addStream(String text) {
        final StreamPointView view = new StreamPointView(getContext());
        view.setText(text, Color.WHITE, COLORS[random.nextInt(COLORS.length)]);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(view, params);
        start(view);
    }

    private void start(final View view) {
        float rise = getHeight() > 0 ? getHeight() * 0.8f : 600f;
        float drift = (random.nextFloat() - 0.5f) * (getWidth() > 0 ? getWidth() / 2f : 200f);

        ObjectAnimator up = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -rise);
        up.setInterpolator(new LinearInterpolator());
        ObjectAnimator side = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, drift);
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        fade.setInterpolator(new AccelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(up, side, fade);
        set.setDuration(DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(view);
            }
        });
        set.start();
    }
}
