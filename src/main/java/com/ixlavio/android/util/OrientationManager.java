package com.ixlavio.android.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Follows the device's tilt and tells a listener when the screen orientation it stands for
 * changes, as the device's clockwise rotation from its natural position: 0, 90, 180 or 270.
 * Between enable() and disable() only.
 */
public class OrientationManager extends OrientationEventListener {

    /**
     * Told the new rotation, 0, 90, 180 or 270, each time it changes.
     */
    public interface OncamOrientationListener {
        void onOrientationChanged(int orientation);
    }

    /**
     * Told a new requested screen orientation (an ActivityInfo.SCREEN_ORIENTATION_* value).
     */
    public interface OrientationCallback {
        void onOrientationChanged(int orientation);
    }

    private OncamOrientationListener landscapeStateListener = null;
    /**
     * -1 until the first reading, so that one is always reported.
     */
    private int orientation = -1;

    public OrientationManager(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void setLandscapeStateListener(OncamOrientationListener listener) {
        this.landscapeStateListener = listener;
    }

    /**
     * Takes the nearest quarter turn; a device lying flat gives no reading.
     */
    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int rotation = ((degrees + 45) / 90 % 4) * 90;
        if (rotation != orientation) {
            orientation = rotation;
            if (landscapeStateListener != null) {
                landscapeStateListener.onOrientationChanged(rotation);
            }
        }
    }
}
