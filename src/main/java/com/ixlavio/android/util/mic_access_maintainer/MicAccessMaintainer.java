package com.ixlavio.android.util.mic_access_maintainer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Keeps the microphone open while the app is in the background, so that a drop-in or call that
 * starts there can still capture audio. OncamActivityLifecycleCallbacks starts it shortly after
 * the last activity pauses and stops it when an activity resumes.
 */
public final class MicAccessMaintainer {

    private static final int SAMPLE_RATE = 8000;

    private static AudioRecord audioRecord = null;

    private MicAccessMaintainer() {
    }

    public static synchronized boolean isAccessMaintained() {
        return audioRecord != null;
    }

    /**
     * Opens the microphone and keeps reading (and dropping) its samples until stopped. Nothing
     * happens without the record-audio permission or when the microphone can't be opened.
     */
    public static synchronized void startMaintainingAccess(Context context) {
        if (audioRecord != null || context == null)
            return;
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return;
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0)
            return;
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return;
            }
            record.startRecording();
        } catch (Exception e) {
            android.util.Log.e("MicAccessMaintainer", "unable to open the microphone: " + e);
            return;
        }
        audioRecord = record;
        final short[] buffer = new short[bufferSize / 2];
        Thread reader = new Thread("MicAccessMaintainer") {
            @Override
            public void run() {
                while (isCurrent(record)) {
                    if (record.read(buffer, 0, buffer.length) < 0)
                        break;
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized void stopMaintainingAccess(Context context) {
        if (audioRecord == null)
            return;
        AudioRecord record = audioRecord;
        audioRecord = null;
        try {
            record.stop();
        } catch (Exception e) {
        }
        record.release();
    }

    private static synchronized boolean isCurrent(AudioRecord record) {
        return audioRecord == record;
    }
}
