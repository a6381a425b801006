package com.ixlavio.android.util.mic_access_maintainer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixlavio.android.util.Log;

/**
 * Holds the microphone while the app is in the background, so a drop-in or call that reaches
 * the app there can capture sound at once. The lifecycle callbacks start it a little after the
 * app leaves the screen and stop it as soon as an activity resumes.
 */
public class MicAccessMaintainer {

    private static final String TAG = MicAccessMaintainer.class.getSimpleName();

    private static final int SAMPLE_RATE_HZ = 8000;

    private static AudioRecord recorder = null;
    private static Thread drainThread = null;

    public static synchronized boolean isAccessMaintained() {
        return recorder != null;
    }

    /**
     * Opens the microphone and reads it on a worker thread, dropping the samples. Without the
     * record permission, or when the microphone is taken, nothing is held.
     */
    public static synchronized void startMaintainingAccess(Context context) {
        if (recorder != null || context == null) {
            return;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.DEBUG(TAG, "no record audio permission");
            return;
        }

        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) {
            Log.ERROR(TAG, "microphone parameters not supported");
            return;
        }

        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.ERROR(TAG, "microphone not available");
            record.release();
            return;
        }
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.ERROR(TAG, "microphone not available");
            record.release();
            return;
        }
        recorder = record;

        final byte[] samples = new byte[minBuffer];
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isHolding(record) && record.read(samples, 0, samples.length) >= 0) {
                    // the samples are only drained
                }
            }
        }, "MicAccessMaintainer");
        drainThread.setDaemon(true);
        drainThread.start();
        Log.DEBUG(TAG, "microphone access maintained");
    }

    public static synchronized void stopMaintainingAccess(Context context) {
        if (recorder == null) {
            return;
        }
        AudioRecord record = recorder;
        recorder = null;
        drainThread = null;
        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
        }
        record.release();
        Log.DEBUG(TAG, "microphone released");
    }

    private static synchronized boolean isHolding(AudioRecord record) {
        return recorder == record;
    }
}
