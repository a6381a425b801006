package com.ixlavio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the app's plain, full-screen activities (splash, overlays, alerts and the legacy tab
 * children): they show no title bar.
 */
public abstract class OncamBaseAppActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede setContentView, which the subclasses call after this.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
