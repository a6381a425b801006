/*
 * Stand-in for WebRTC's voice-engine recorder (org.webrtc.voiceengine.WebRtcAudioRecord), which
 * no registry serves: only the release of the static mute-broadcast receiver, which the app calls
 * when a drop-in ends. The recorder registers that receiver when the native voice engine starts
 * recording; the native stand-in records nothing, so here the release usually finds none.
 */
package org.webrtc.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

public class WebRtcAudioRecord {

    private static final String TAG = "WebRtcAudioRecord";

    private static Context receiverContext;
    private static BroadcastReceiver muteReceiver;

    /**
     * Unregisters the mute receiver if one is registered; safe to call when none is.
     */
    public static synchronized void unregisterMuteBroadcastReceiver() {
        if (muteReceiver != null && receiverContext != null) {
            try {
                receiverContext.unregisterReceiver(muteReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "mute receiver was not registered");
            }
        }
        muteReceiver = null;
        receiverContext = null;
    }
}
