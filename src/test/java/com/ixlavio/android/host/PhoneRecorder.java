package com.ixlavio.android.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's recorder for the start command: Robolectric's MediaRecorder writes nothing, a phone's
 * leaves the recording in its output file when stopped; this one leaves a small file there (its
 * bytes are no real clip; the players here read only its presence).
 */
@Implements(MediaRecorder.class)
public class PhoneRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() == null)
            return;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[1024]);
        } catch (IOException e) {
            System.out.println("  (the phone's recorder could not write " + getOutputPath() + ": " + e + ")");
        }
    }
}
