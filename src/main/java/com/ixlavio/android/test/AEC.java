/*
 * Runs a native loop that captures microphone audio at 16 kHz and plays it back, so echo handling
 * can be tried live. The start/stop button opens the loop with startCaptureAndPlayback and keeps
 * the returned int in captureHandle. The AEC/AGC check boxes and the tail-length bar pass that
 * handle to the native setters. Stopping, or destroying the screen, hands the handle to
 * stopCaptureAndPlayback and resets it to 0. A platform AcousticEchoCanceler can run alongside,
 * and another check box switches the audio mode between communication and normal.
 */
package com.ixlavio.android.test;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlavio.android.R;

/**
 * Test activity for native echo cancelation.
 */
public class AEC extends Activity {
	/**
	 * Sample rate in Hz, used both for the minimum buffer size query and for the native loop, so
	 * the two always agree.
	 */
	final static int sampleRate = 16000;
	Button startStopButton;
	CheckBox aecCheckBox;
	CheckBox agcCheckBox;
	SeekBar tailLengthBar;
	TextView tailLengthText;
	CheckBox platformAecCheckBox;
	CheckBox audioRouteCheckBox;
	/**
	 * Handle from startCaptureAndPlayback; it is 0 whenever the loop is not running, and the check
	 * box and seek bar listeners still pass it in that state.
	 */
	int captureHandle;
	AudioManager audioManager;
	boolean running = false;
	
	/**
	 * Non-null only while running with the platform box checked and creation succeeded; it is
	 * released and cleared on stop and in onDestroy.
	 */
	AcousticEchoCanceler echoCanceler = null;
	
    @Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.aec_test);
    	audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    	
    	startStopButton = (Button)findViewById(R.id.aec_test_startstopbutton);
    	aecCheckBox = (CheckBox)findViewById(R.id.aec_test_aecOnOff);
    	agcCheckBox = (CheckBox)findViewById(R.id.aec_test_agcOnOff);
    	tailLengthBar = (SeekBar)findViewById(R.id.aec_test_tailLength);
    	tailLengthText = (TextView)findViewById(R.id.aec_test_tailLengthText);
    	platformAecCheckBox = (CheckBox)findViewById(R.id.aec_test_platformAEC);
    	audioRouteCheckBox = (CheckBox)findViewById(R.id.aec_test_audioroute);
    	
    	// The platform box can only be ticked when the device reports an echo canceler; the start
    	// path also checks isEnabled before creating one.
    	platformAecCheckBox.setEnabled(AcousticEchoCanceler.isAvailable());
    	setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    	
    	platformAecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling takes effect live only while an effect exists; otherwise the box state
				// is read at the next start.
				if (echoCanceler != null) {
					echoCanceler.setEnabled(isChecked);
				}
			}
    	});
    	
    	audioRouteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				audioManager.setMode(isChecked ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
			}
    	});
    	
    	startStopButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick (View v) {
				// running is flipped at the end of both branches, so successive clicks alternate
				// between stop and start.
				if (running) {
					stopCaptureAndPlayback(captureHandle);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					startStopButton.setText("Start capture and playback");
					audioManager.setSpeakerphoneOn(false);
					if (echoCanceler != null) {
						echoCanceler.release();
						echoCanceler = null;
					}
					captureHandle = 0;
				}
				else {
					audioManager.setSpeakerphoneOn(true);
					// Smallest buffer in bytes for 16-bit mono at sampleRate, handed to the native
					// side as its buffer size.
					int minRecordingBufferSize = AudioRecord.getMinBufferSize(sampleRate, 
	    					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The mode is set before the native loop opens, so capture and playback start
					// under the chosen routing.
					audioManager.setMode(audioRouteCheckBox.isChecked() ? 
							AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
					captureHandle = startCaptureAndPlayback(sampleRate, minRecordingBufferSize, aecCheckBox.isChecked());
					if (platformAecCheckBox.isEnabled() && platformAecCheckBox.isChecked()) {
						// Session 0 is passed as given; create can return null, and the run then
						// continues with only the native canceler.
						echoCanceler = AcousticEchoCanceler.create(0);
						if (echoCanceler != null) {
							echoCanceler.setEnabled(true);
						}
					}
					startStopButton.setText("Stop");
					audioManager.setSpeakerphoneOn(true);
				}
				running = !running;
			}
    	});
    	
    	aecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each box sends both flags, reading the other box's current state, so the native
				// side always receives the full AEC/AGC pair.
				setAEC(captureHandle, isChecked, agcCheckBox.isChecked());
			}
    	});
    	
    	agcCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAEC(captureHandle, aecCheckBox.isChecked(), isChecked);
			}
    	});
    	
    	tailLengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch (SeekBar seekBar) {
				// The tail length reaches the native side only when the drag ends, while the label
				// follows every user move; programmatic changes update neither.
				setAECParams(captureHandle, seekBar.getProgress());
			}
			@Override public void onStartTrackingTouch (SeekBar seekBar) {

			}
			@Override public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					tailLengthText.setText(progress + "ms");
				}
			}																    		
    	});
    }
    
    @Override
    protected void onDestroy () {
    	// If the screen closes while running, this stops the native loop and restores normal mode
    	// and speaker routing, so those audio settings do not outlive it.
    	if (running) {
    		stopCaptureAndPlayback(captureHandle);
    		captureHandle = 0;
    		running = false;
    		audioManager.setMode(AudioManager.MODE_NORMAL);
    		audioManager.setSpeakerphoneOn(false);
    	}
    	if (echoCanceler != null) {
    		echoCanceler.release();
    		echoCanceler = null;
    	}
    	super.onDestroy();
    }
    
    native void setAEC (int captureHandle, boolean aec, boolean agc);
    native void setAECParams (int captureHandle, int echoTailInMs);
    native int startCaptureAndPlayback (int sampleRate, int bufferSize, boolean aec);
    native void stopCaptureAndPlayback (int captureHandle);
}
