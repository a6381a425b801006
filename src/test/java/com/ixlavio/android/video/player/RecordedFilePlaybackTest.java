package com.ixlavio.android.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Playing a recorded call: the player opens the recording, starts once its view has a surface,
 * knows how long the recording is, and stops at its end unless it loops.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedFilePlaybackTest {

    static {
        System.loadLibrary("oncam");
    }

    private final boolean[] started = { false };
    private final boolean[] stopped = { false };

    @Test
    public void recordedFileStartsAndReportsItsDuration() throws Exception {
        File recording = writeRecording(12500.0);

        OncamVideoFilePlayer player = play(recording, true);

        assertTrue(waitFor(started));
        assertEquals(12.5f, player.fileDuration(), 0.001f);
        assertEquals(12.5f, OncamVideoFilePlayer.getPlaybackDuration(recording.getAbsolutePath()), 0.001f);
        assertFalse(stopped[0]);
    }

    @Test
    public void recordingThatDoesNotLoopStopsAtItsEnd() throws Exception {
        play(writeRecording(300.0), false);

        assertTrue(waitFor(started));
        assertTrue(waitFor(stopped));
    }

    @Test
    public void aLoopingRecordingStopsWhenItsViewerStopsIt() throws Exception {
        OncamVideoFilePlayer player = play(writeRecording(12500.0), true);
        assertTrue(waitFor(started));

        player.stopPlayer();

        assertTrue(waitFor(stopped));
    }

    private OncamVideoFilePlayer play(File recording, boolean loop) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OncamVideoFilePlayer player = new OncamVideoFilePlayer(activity, recording.getAbsolutePath(), loop);
        player.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {
            @Override public void onPlayerInitialized(OncamVideoFilePlayer p) { }
            @Override public void onPlayerStarted(OncamVideoFilePlayer p) { started[0] = true; }
            @Override public void onPlayerStopped(OncamVideoFilePlayer p) { stopped[0] = true; }
            @Override public void onPlayerFatalError(OncamVideoFilePlayer p, Exception e) { }
            @Override public void onProgress(long progress) { }
            @Override public void onSeekVideoFrame(OncamTnumbnailImage image) { }
            @Override public void onInitialSeekVideoFrame(OncamTnumbnailImage image) { }
        });
        activity.setContentView(player.getPlayerView());
        // The window system gives the view its surface; the GL thread then starts playback.
        player.surfaceCreated(player.getHolder());
        player.surfaceChanged(player.getHolder(), PixelFormat.RGBA_8888, 320, 240);
        return player;
    }

    /**
     * Player events reach the listener through the main looper.
     */
    private static boolean waitFor(boolean[] event) throws InterruptedException {
        for (int i = 0; i < 250 && !event[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return event[0];
    }

    /**
     * A Matroska file with a header only: the segment's Info says 1 ms ticks and the duration.
     */
    private static File writeRecording(double durationMs) throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(new byte[] { 0x2A, (byte) 0xD7, (byte) 0xB1, (byte) 0x83, 0x0F, 0x42, 0x40 });   // TimecodeScale 1000000 ns
        info.write(new byte[] { 0x44, (byte) 0x89, (byte) 0x88 });                                  // Duration, 8-byte float
        info.write(ByteBuffer.allocate(8).putDouble(durationMs).array());

        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        segment.write(new byte[] { 0x15, 0x49, (byte) 0xA9, 0x66, (byte) (0x80 | info.size()) });  // Info
        info.writeTo(segment);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] { 0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, (byte) 0x8B,                  // EBML header:
                0x42, (byte) 0x82, (byte) 0x88, 'm', 'a', 't', 'r', 'o', 's', 'k', 'a' });           // DocType matroska
        file.write(new byte[] { 0x18, 0x53, (byte) 0x80, 0x67, (byte) (0x80 | segment.size()) });   // Segment
        segment.writeTo(file);

        File recording = File.createTempFile("recording", ".mkv");
        FileOutputStream out = new FileOutputStream(recording);
        try {
            file.writeTo(out);
        } finally {
            out.close();
        }
        return recording;
    }
}
