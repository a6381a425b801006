/*
 * Drives a video player page running inside a WebView and passes its events back to Java
 * listeners. Commands go out as javascript: URLs that call functions in the page. Events come back
 * through this object, registered as jsInterface, and its annotated methods switch to the UI
 * thread before they touch the tracker or the listeners. loadVideo or loadVideoInPlace must run
 * first: they choose the Youku or YouTube page from the assets, store the id and reset the
 * tracker. playerState, written by onPlayerStateChange, decides whether play, pause and seek on an
 * unstarted Youku video take a separate path.
 */
package com.ixlavio.android.Youtube.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class YTPlayerController {
	private WebView 		           webView;
	private PlayerVideoListener        videoListener;
	private PlaybackListener           playbackListener;
	private PlayerStateListener        stateListener;
	private Activity 			       activity;
	// Starts at -1, the value the Youku checks treat as unstarted; only onPlayerStateChange
	// changes it, and loading a new video does not reset it.
	public  int                        playerState = -1;
    // Package-visible and shared between the UI-thread callbacks and callers of isPlaying and
    // getCurrentSeconds.
    PlaybackTracker                    playbackTracker;
	
	// Stays null until a load method runs; the Youku checks in play, pause and seek read it.
	private String                     videoId = null;
	
	public YTPlayerController(Activity activity, WebView webView) {
    	this.webView = webView;
    	this.activity = activity;
    	this.playbackTracker = new PlaybackTracker();
	}
	
	public void setVideoListener(PlayerVideoListener listener) {
		this.videoListener = listener;
	}
	
	public void setPlaybackListener(PlaybackListener listener) {
		this.playbackListener = listener;
	}
	
	public void setStateListener(PlayerStateListener listener) {
		this.stateListener = listener;
	}
	
	public void stopVideo() {
		UiUtils.logLn("PG: YT: YTPlayerController: stop()");
		if (this.webView!=null) {
			this.webView.loadUrl("javascript:stopVideo()");
		}
	}
	
	public void playVideo() {
		UiUtils.logLn("PG: YT: YTPlayerController: play()");
		if (this.webView!=null) {
			// An unstarted Youku video cannot simply resume, so it is started through playVideoYK;
			// every other case calls the page's playVideo.
			if (playerState == -1 && CommonUtils.isYouku(this.videoId)) {
				playYoukuVideo();
			} else {
				this.webView.loadUrl("javascript:playVideo()");
			}
		}
	}
	
	public void pauseVideo() {
		UiUtils.logLn("PG: YT: YTPlayerController: pause()");
		if (this.webView!=null) {
			if (playerState == -1 && CommonUtils.isYouku(this.videoId)) {
				// an unstarted Youku video has nothing to pause
			} else {
				this.webView.loadUrl("javascript:pauseVideo()");
			}
		}
	}
	
	public void playYoukuVideo() {
		UiUtils.logLn("PG: YT: YTPlayerController: playVideoYK()");
		// If no state listener is set this does nothing at all, so the Youku video cannot start
		// without one. The listener is asked for the time before the page call is queued.
		if (this.webView!=null && this.stateListener!=null) {
			this.stateListener.onRequestTime();
			this.webView.loadUrl("javascript:playVideoYK()");
		}
	}
	
	public void seekTo(int pos) {
		UiUtils.logLn("PG: YT: YTPlayerController: seek("+pos+")");
		if (this.webView!=null) {
			// For an unstarted Youku video the seek starts playback instead, and pos is dropped.
			if (playerState == -1 && CommonUtils.isYouku(this.videoId)) {
				playYoukuVideo();
			} else {
				this.webView.loadUrl("javascript:seekTo("+pos+")");
			}
		}
	}
	
	/**
	 * Creates a new web page using loadDataWithBaseURL() with JavaScript in an external html file.
	 * 
	 * @param videoId
	 *            ID of the YouTube or Youku video
	 */
	public void loadVideo(String videoId) {
		this.videoId = videoId;
		// Clears the playing flag and zeroes the position before anything loads, so isPlaying and
		// getCurrentSeconds do not report the previous video.
		this.playbackTracker.setPlaying(false, 0);
		if (this.webView!=null) {
            if (CommonUtils.isYouku(videoId)) {
                String data = readAsset(activity, "yk_player.html");
                // The page's placeholder tokens are replaced with an MD5 hash of a string that
                // includes the current time in milliseconds, and with a client id value. The hash
                // therefore differs on every load.
                data = data.replace("VERSION_TIMESTAMP_SIGNATURE", CommonUtils.md5("1_"+new Date().getTime()+"_YOUKU_CLIENT_SECRET"));
                data = data.replace("CLIENT_ID", "YOUKU_CLIENT_ID");
                // The video id travels in the base URL's query string, where the page script can
                // read it; the HTML itself comes from the asset.
                webView.loadDataWithBaseURL("http://example.com?yk_id=" + videoId, data, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(this, "jsInterface");
            } else {
                // The YouTube page needs no token replacement; it is loaded against a YouTube base
                // URL, again with the id in the query.
                String data = readAsset(activity, "yt_player.html");
                webView.loadDataWithBaseURL("https://www.youtube.com?yt_id=" + videoId, data, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(this, "jsInterface");
            }
		}
	}
	
	/**
	 * Creates a new web page using loadDataWithBaseURL() with JavaScript in an external html file.
	 * 
	 * @param videoId
	 *            ID of the YouTube or Youku video
	 */
	public void loadVideoInPlace(String videoId) {
		// Performs the same steps as loadVideo: it stores the id, resets the tracker, loads the
		// matching asset page and registers the bridge.
		this.videoId = videoId;
		this.playbackTracker.setPlaying(false, 0);
		if (this.webView!=null) {
            if (CommonUtils.isYouku(videoId)) {
                String data = readAsset(activity, "yk_player.html");
                data = data.replace("VERSION_TIMESTAMP_SIGNATURE", CommonUtils.md5("1_"+new Date().getTime()+"_YOUKU_CLIENT_SECRET"));
                data = data.replace("CLIENT_ID", "YOUKU_CLIENT_ID");
                webView.loadDataWithBaseURL("http://example.com?yk_id=" + videoId, data, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(this, "jsInterface");
            } else {
                String data = readAsset(activity, "yt_player.html");
                webView.loadDataWithBaseURL("https://www.youtube.com?yt_id=" + videoId, data, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(this, "jsInterface");
            }
		}
	}
    
    // Reads an asset as text in the platform default charset. Lines are joined without their
    // terminators, so the result has no line breaks. Any failure is swallowed and returns whatever
    // was read, which is an empty string when the asset cannot be opened; the Youku replacements
    // then change nothing.
    public String readAsset(Context context, String asset) {
        StringBuilder returnString = new StringBuilder();
        InputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {

            fis = context.getResources().getAssets()
                    .open(asset, AssetManager.ACCESS_UNKNOWN);
            isr = new InputStreamReader(fis);
            input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
        }
        catch (Exception e) {
            e.getMessage();
        } finally {
            // Each stream is closed with a null check, because the try block may fail before later
            // streams exist.
            try {
                if (isr != null) {
                    isr.close();

                }
                if (fis != null) {
                    fis.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e2) {
                e2.getMessage();
            }
        }
        return returnString.toString();
    }
	
	// Loads about:blank so the player page stops. pauseTimers pauses JavaScript timers for every
	// WebView in the process, and nothing here resumes them.
	public void clearWebView() {
		if (this.webView!=null) {
			this.webView.clearHistory();
			this.webView.clearCache(true);
			this.webView.loadUrl("about:blank");
			this.webView.freeMemory();
			this.webView.pauseTimers();
		}
	}
	
	// Only queues the request. The answer arrives later through getCurrentTime(float), which
	// updates the tracker and calls onPosition.
	public void requestCurrentTime() {
		if (this.webView!=null) {
			this.webView.loadUrl("javascript:getCurrentTime()");
		}
	}
	
	// Calls the same page function as requestCurrentTime, so the result arrives the same way.
	public void refreshCurrentTime() {
		if (this.webView!=null) {
			this.webView.loadUrl("javascript:getCurrentTime()");
		}
	}
	
	// True only while updates keep arriving: the flag must be set and refreshed within the last
	// 500 ms, through getCurrentTime, playerStateUpdate or setCurrentSeconds.
	public boolean isPlaying() {
		return this.playbackTracker.isActive();
	}
	
	public int getCurrentSeconds() {
		return this.playbackTracker.getSeconds();
	}
	
	public int getCurrentMillis() {
		return this.playbackTracker.getMillis();
	}
	
	public void setCurrentSeconds(int seconds) {
		this.playbackTracker.setSeconds(seconds);
	}

	/**
	 * Interface method: called from JavaScript with the video duration
	 */
	@JavascriptInterface
	public void setVideoDuration(final float duration) {
		// JavaScript bridge methods run on a WebView background thread, so listener work is moved
		// to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The cast truncates toward zero, so 212.7 seconds becomes 212.
				int durationSeconds = (int)duration; // seconds
				
				// Listeners hear the duration before the ready event, so a handler for
				// onVideoReady can already rely on it.
				if (stateListener!=null) stateListener.onDuration(durationSeconds);
				if (videoListener!=null) videoListener.onVideoReady();
			}
		});
	}
	
    
	/**
	 * Interface method: called from JavaScript on a player error; ignored
	 */
	@JavascriptInterface
	public void onPlayerError(final int error) {
	}
    
	/**
	 * Interface method: called from JavaScript with the current playback position
	 */
	@JavascriptInterface
	public void getCurrentTime(final float time) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int pos = (int)time; // seconds
				
				// Also refreshes the tracker timestamp, which keeps isPlaying true while position
				// reports arrive; the playing flag itself is not changed.
				playbackTracker.setSeconds(pos);
				if (stateListener!=null) stateListener.onPosition(pos);
			}
		});
	}
    
	/**
	 * Interface method: called from JavaScript when the video starts loading
	 */
	@JavascriptInterface
	public void onLoading() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    // Loading is treated as not playing, so isPlaying turns false at once and does not
			    // wait 500 ms.
			    playbackTracker.setPlaying(false);
				if (videoListener!=null) videoListener.onVideoLoading();
			}
		});
	}
    
	/**
	 * Interface method: called from JavaScript when the video has loaded
	 */
	@JavascriptInterface
	public void onLoaded(final String loadedVideoId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                playbackTracker.setPlaying(false);
				if (videoListener!=null) videoListener.onVideoLoaded(loadedVideoId);
			}
		});
	}
	
	/**
	 * Interface method: called from JavaScript when the player state changes
	 */
	@JavascriptInterface
	public void onPlayerStateChange(final int state) {
        // Stored right away on the bridge thread, before the finishing check, so playerState stays
        // current even when listeners are skipped.
        this.playerState = state;
        // No listener is called once the activity is finishing.
        if (activity!=null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// -1 is reported as an error, 0 as ended, 1 as playing, 2 as paused and 3 as
					// buffering. 5 and any other value change nothing apart from playerState.
					if (state == -1) {
						if (videoListener!=null) videoListener.onVideoError("unstarted ("+state+")");
					} else
					if (state == 0) {
					    playbackTracker.setPlaying(false);
						if (videoListener!=null) videoListener.onVideoEnded();
					} else
					if (state == 1) {
					    playbackTracker.setPlaying(true);
						if (playbackListener!=null) playbackListener.onPlaying();
					} else
					if (state == 2) {
					    playbackTracker.setPlaying(false);
						if (playbackListener!=null) playbackListener.onPaused();
					} else
					if (state == 3) {
					    playbackTracker.setPlaying(false);
						if (playbackListener!=null) playbackListener.onBuffering(true);
					} else
					if (state == 5) {
						// nothing
					}
				}
			});
        }
	}
    
    /*** interface method: called from JavaScript with the player state and position ***/
    @JavascriptInterface
    public void playerStateUpdate(final int state, final float seconds) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 1 sets the flag; 2 and 0 clear it. Both paths also store the truncated
                // position. Other states leave the tracker as it was.
                if (state == 1) {
                    playbackTracker.setPlaying(true, (int) seconds);
                } else if (state == 2 || state == 0) {
                    playbackTracker.setPlaying(false, (int) seconds);
                }
                // Listeners always receive the raw state and the untruncated float seconds,
                // whichever branch ran.
                if (stateListener!=null) stateListener.onStateUpdate(state, seconds);
            }
        });
    }

	
}
