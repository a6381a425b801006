package com.example.circleloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
