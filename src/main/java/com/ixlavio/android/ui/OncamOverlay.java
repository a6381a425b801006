/*
 * Shows the layout whose resource id arrives in the "resource" extra and closes on the first touch
 * of its main view; without a non-zero id it closes at once.
 */
package com.ixlavio.android.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ixlavio.android.R;

public class OncamOverlay extends OncamBaseAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resource = getIntent().getIntExtra("resource", 0);  
        if (0 != resource) {
            setContentView(resource);
            // The layout must contain a view with id main; returning true consumes the touch.
            findViewById(R.id.main).setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    OncamOverlay.this.finish();
                    return true;
                }
            });
        } else {
            finish();
        }
    }
}
