package com.example.circleloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoaderViewContainerTest {

    @Test
    public void loaderStartsItsRotationFromTheAppResources() {
        Application app = RuntimeEnvironment.getApplication();
        // the id is fixed in circleloader's R: the app's resource table must hold it
        assertEquals("rotate_anim", app.getResources().getResourceEntryName(R.anim.rotate_anim));

        LoaderViewContainer container = new LoaderViewContainer(app);

        assertEquals(1, container.getChildCount());
        Animation rotate = container.getChildAt(0).getAnimation();
        assertNotNull(rotate);
        assertTrue(rotate instanceof RotateAnimation);
        assertEquals(Animation.INFINITE, rotate.getRepeatCount());
        assertEquals(1000, rotate.getDuration());
    }

    @Test
    public void loaderLeftByItsScreenStopsAnimatingAndStartsAgainWhenShownAgain() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LoaderViewContainer container = new LoaderViewContainer(screen);
        screen.setContentView(container);
        View loader = container.getChildAt(0);
        ViewGroup parent = (ViewGroup) container.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        parent.removeView(container);
        shadowOf(loader).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(loader).wasInvalidated());

        parent.addView(container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(loader).wasInvalidated());
    }
}
