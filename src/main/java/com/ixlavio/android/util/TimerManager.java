package com.ixlavio.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlavio.android.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each request code has one listener, one config and at most one active timer.
 */
public class TimerManager {
	public static final int STATUS_INACTIVE = 0;
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_COMPLETE = 3;
	public static final int STATUS_ABORTED = 4;
	public static final int STATUS_TIMED_OUT = 5;
	public static final int STATUS_FAILED = 6;
	public static final int STATUS_CANCELLED = 7;
	
	public static final String EVENT_TIMER_BEGUN = "TIMER_BEGUN";
	public static final String EVENT_TIMER_COMPLETED = "TIMER_COMPLETED";
	
	public class TimerConfig {
		/**
		 * How long the timer will run for before triggering.
		 */
		public int timeoutSeconds = 45;
		
		/**
		 * How often the timer will update.	
		 */
		public long intervalMs = 1000;
		
		/**
		 * Whether or not to display a progress bar.
		 */
		public boolean showProgress = false;
		
		/**
		 * Whether or not the progress dialog will be cancellable.
		 */
		public boolean cancelable = false;
		
		/**
		 * Text for dialog title
		 */
		public String title = null;
		
		/**
		 * Text for dialog message
		 */
		public String message = null;
		
		/**
		 * Cancel the timer on back if set to <code>true</code>.
		 */
		public boolean dismissOnBack = false;
		
		/**
		 * Context for displaying progress dialog and using string resources.
		 */
		public Context context;
		
	}
	
	/**
	 * Each map has its own lock, and no step holds two of them at once, so a check and the put
	 * that follows it are separate steps.
	 */
	private Map<Integer, TimerListener> callbacks = Collections.synchronizedMap(new HashMap<Integer, TimerListener>());
	private Map<Integer, TimerConfig> timerConfigs = Collections.synchronizedMap(new HashMap<Integer, TimerConfig>());
	private Map<Integer, WaitingTimer> activeTimers = Collections.synchronizedMap(new HashMap<Integer, WaitingTimer>());

	private static volatile TimerManager instance = null;
	
	public static TimerManager getInstance() {
		if (instance == null) {
			synchronized (TimerManager.class) {
				if (instance == null) {
					instance = new TimerManager();
				}
			}
		}
		return instance;
	}
	
	
	/**
	 * Register two things.<br/>
	 * 1. A {@link TimerListener} to receive {@link TimerListener#onFinish} and 
	 * {@link TimerListener#onTick} events for a specific request code.<br/>
	 * 2. A {@link TimerConfig} that this manager will use to handle associated 
	 * timers, unless one is already set.<br/>
	 * @param requestCode Your choice for managing specific timers.
	 * @param callback The listener for the request code.
	 * @throws IllegalArgumentException If request code already exists.
	 * @see #getTimerConfig, #setTimerConfig
	 */
	public void registerCallback(int requestCode, TimerListener callback)
			throws IllegalArgumentException {
		// A duplicate request code throws. The existing listener is kept.
		TimerListener check;
		synchronized (callbacks){
			check = callbacks.get(requestCode);
		}
		if (check != null) {
			throw new IllegalArgumentException("Request code (" + requestCode + ") already registered.");
		}
		
		synchronized(callbacks) {
			callbacks.put(requestCode, callback);
		}
		
		TimerConfig config;
		synchronized(timerConfigs) {
			config = timerConfigs.get(requestCode);
		}
		// A config set earlier through setTimerConfig is kept, not replaced by the defaults.
		if (config == null) {
			config = new TimerConfig();
			synchronized (timerConfigs) {
				timerConfigs.put(requestCode, config);
			}
		}
	}
	
	public TimerConfig getTimerConfig(int requestCode) {
		synchronized (timerConfigs) {
			return timerConfigs.get(requestCode);
		}
	}
	
	/**
	 * null is replaced by the defaults: 45 ticks of 1000 ms, no dialog.
	 */
	public void setTimerConfig(int requestCode, TimerConfig config) {
		if (config == null) {
			config = new TimerConfig();
		}
		synchronized (timerConfigs) {
			timerConfigs.put(requestCode, config);
		}
	}
	
	/**
	 * The previous timer is only flagged. It stops at its next tick and still sends onCancel to
	 * the listener registered for this code.
	 */
	public void startTimer(int requestCode) {
		TimerListener callback;
		
		synchronized (callbacks) {
			callback = callbacks.get(requestCode);
		}
		
		if (callback == null) {
			throw new IllegalArgumentException("Callback not "
					+ "registered for request code (" + requestCode + ").");
		}
		else {
			WaitingTimer activeTimer; 
			
			synchronized (activeTimers) {
				activeTimer = activeTimers.get(requestCode);
			}
			
			if (activeTimer != null) {
				activeTimer.cancel();
			}
			
			TimerConfig tc;
			synchronized (timerConfigs) {
				tc = timerConfigs.get(requestCode);	
			}

			
			WaitingTimer timer = new WaitingTimer(tc, requestCode);
			timer.launch();
			synchronized (activeTimers) {
				activeTimers.put(requestCode, timer);
			}
		}
	}
	/**
	 * delay does not postpone the start. It is stored as durationMs and passed back in onFinish and
	 * onCancel, while the timer starts at once.
	 */
	public void startTimerWithDelay(int requestCode, long delay) {
		TimerListener callback;
		synchronized (callbacks) {
			callback = callbacks.get(requestCode);
		}

		if (callback == null) {
			throw new IllegalArgumentException("Callback not "
					+ "registered for request code (" + requestCode + ").");
		}
		else {
			WaitingTimer activeTimer;

			synchronized (activeTimers) {
				activeTimer = activeTimers.get(requestCode);
			}

			if (activeTimer != null) {
				activeTimer.cancel();
			}

			TimerConfig tc;
			synchronized (timerConfigs) {
				tc = timerConfigs.get(requestCode);
			}


			WaitingTimer timer = new WaitingTimer(tc, requestCode, delay);
			timer.launch();
			synchronized (activeTimers) {
				activeTimers.put(requestCode, timer);
			}
		}
	}

	/**
	 * Does nothing when no timer is active for the code. Status values decide an early finish.
	 */
	public void putStatus(int requestCode, String key, int status) {
        synchronized (activeTimers) {

            WaitingTimer wt = activeTimers.get(requestCode);
			if (wt != null) {
				(wt.getStatusMap()).put(key, status);
			}
        }
	}
	
	/**
	 * Only existing keys are updated. An empty map stays empty.
	 */
	public void setAllStatus(int requestCode, int status) {
		synchronized (activeTimers) {
			WaitingTimer wt = activeTimers.get(requestCode);
			if (wt != null) {
				Map<String, Integer> sMap = wt.getStatusMap();
				if (!sMap.isEmpty()) {
					for (String k : sMap.keySet()) {
						sMap.put(k, status);
					}
				}
			}
		}
	}
	
	public void putStatusWithMessage(int requestCode, String key, int status, String message) {
		synchronized (activeTimers) {
			WaitingTimer wt = activeTimers.get(requestCode);
			if (wt != null) {
				(wt.getStatusMap()).put(key, status);
				(wt.getMessageMap()).put(key, message);
			}
		}
	}
	
	public boolean isRegistered(int requestCode) {
		TimerListener callback;
		synchronized(callbacks) {
			callback = callbacks.get(requestCode);
		}
		return callback != null;
	}
	
	/**
	 * This method removes any record that involves the specified request code.
	 * @param requestCode
	 */
	public void removeCallback(int requestCode) {
		synchronized(callbacks) {
			callbacks.remove(requestCode);
		}
		synchronized(timerConfigs) {
			timerConfigs.remove(requestCode);
		}
		synchronized(activeTimers) {
			activeTimers.remove(requestCode);
		}
	}
	
	/**
	 * Flags the active timer of the request code as cancelled.
	 */
	public void cancelTimer(int requestCode) {
		WaitingTimer activeTimer;

		synchronized (activeTimers) {
			activeTimer = activeTimers.get(requestCode);
		}
		if (activeTimer != null) {
			activeTimer.cancel();
		}
	}
	
	/**
	 * Each timer runs its own thread. Dialog and listener calls are posted to the main looper.
	 */
	private class WaitingTimer implements Runnable{
		private int requestCode;
		private TimerConfig config;
		ProgressDialog pd;
		private Map<String, Integer> statusMap;
		private Map<String, String> messageMap;
		private Thread thread;
		private volatile boolean cancelled;
		private long durationMs;
			
		public WaitingTimer(TimerConfig config, int requestCode) {
			super();
			this.config = config;
			this.requestCode = requestCode;

			this.statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());
			
			this.messageMap = Collections.synchronizedMap(new HashMap<String, String>());
			
			this.thread = new Thread(this);
		}
		public WaitingTimer(TimerConfig config, int requestCode, long duration) {
			super();
			this.config = config;
			this.requestCode = requestCode;

			this.durationMs = duration;
			this.statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());

			this.messageMap = Collections.synchronizedMap(new HashMap<String, String>());

			this.thread = new Thread(this);
		}



		public void cancel() {
			this.cancelled = true;
		}
		
		public synchronized Map<String, Integer> getStatusMap() {
			return this.statusMap;
		}
		
		public synchronized Map<String, String> getMessageMap() {
			return this.messageMap;
		}
		
		@Override
		public void run() {
			// Runs on the timer thread. The result reaches the listener on the main thread.
			final Integer result = runTimer();			

				Handler uiHandler = new Handler(Looper.getMainLooper());

				uiHandler.post(new Runnable() {
					public void run() {
						onTimerFinished(result);
					}
				});

		}
		
		/**
		 * The dialog appears only with showProgress set and a context. Back cancels only when
		 * dismissOnBack is set. A failed show is logged and the timer continues.
		 */
		private void showDialog() {
			if (config != null && config.showProgress && config.context != null) {

				pd = new ProgressDialog(config.context) {
					@Override
					public void onBackPressed() {
						if (config.dismissOnBack) {
		            		cancelTimer(requestCode);
		            	}
					}
				};
				
				if (config.title != null) {
					pd.setTitle(config.title);
				}
				else {
					pd.setTitle(config.context.getString(R.string.loading_));
				}

				if (config.message != null) {
					pd.setMessage(config.message);
				}
				else {
					pd.setMessage(config.context.getString(R.string.please_wait_));
				}
				
				if (!config.cancelable) {
					pd.setCancelable(false);
					pd.setCanceledOnTouchOutside(false);
				}
				
				
			 	try {
			 		pd.show();
			 	}
			 	catch (Exception ex) {
			 		Log.ERROR("", "GenericWaitingTimer: Unable to display progress dialog");
			 	}			 	
			}			
		}
		
		/**
		 * Counts timeoutSeconds ticks of intervalMs each, e.g. 45 × 1000 ms ≈ 45 s. A value of 0
		 * ends at once with STATUS_TIMED_OUT.
		 */
		protected Integer runTimer(String... params) {
			int counter = config.timeoutSeconds;
			Integer result = STATUS_TIMED_OUT;
			
			while (counter != 0) {
			    UiUtils.logLn("\n\n");
				try {
					Thread.sleep(config.intervalMs);
				} catch (Exception e) {
				}
				// Checked after each sleep and before the tick is reported.
				if (cancelled) {
					result = STATUS_CANCELLED;
					break;
				}
				// Reports the count before the decrement, so ticks run from timeoutSeconds down to
				// 1.
				final int tick = counter;
				Handler uiHandler = new Handler(Looper.getMainLooper());

				uiHandler.post(new Runnable() {
					public void run() {
						onProgressUpdate(new Integer[]{Integer.valueOf(tick)});
					}
				});
				
				if (statusMap != null && !statusMap.isEmpty()) {

                    UiUtils.logLn("PG: GenericWaitingTimer: AsyncTimer: StatusMap : " + statusMap);

					// A snapshot, so the check is not affected by puts from other threads during
					// iteration.
					List<Integer> statusValues = new CopyOnWriteArrayList<Integer>(statusMap.values());

                    UiUtils.logLn("PG: GenericWaitingTimer: AsyncTimer: StatusValues : " + statusValues);

					if (statusValues != null && !statusValues.isEmpty()) {
						boolean isComplete = true;
						for (int statusValue : statusValues) {
							if (statusValue != STATUS_COMPLETE && statusValue != STATUS_ABORTED) {
								isComplete = false;
								break;
							}
						}
						// Every status is complete or aborted: stop before the timeout
						if (isComplete) {
							// An early end reports STATUS_FAILED, which is distinct from
							// STATUS_TIMED_OUT.
							result = STATUS_FAILED;
							break;
						}
					}
				}
				counter--;
			}
			
			// Both breaks happen before the decrement, so counter reaches 0 only after the full
			// countdown.
			if (counter == 0) {  
				result = STATUS_TIMED_OUT;
			}
			return result;
		}
		
		/**
		 * Each tick reaches the listener through onTick, carrying the remaining count.
		 */
		protected void onProgressUpdate(Integer... values) {
			TimerListener callback;
			synchronized(callbacks){
				callback = callbacks.get(requestCode);
			}
			
			if (callback != null) {
				callback.onTick(requestCode, values[0], cancelled, statusMap, messageMap);
			}
		}

		/**
		 * The dialog is dismissed first. Then the listener receives onCancel if the timer was
		 * flagged, and onFinish with the result otherwise.
		 */
		protected void onTimerFinished(Integer result) {
			if (pd != null) {
				try {
					pd.dismiss();
				}
				catch (Exception ex) {
					Log.ERROR("", "GenericWaitingTimer: Unable to dismiss progress dialog");
				}
			}
			
			TimerListener callback;
			synchronized(callbacks){
				callback = callbacks.get(requestCode);
			}

			if (callback != null) 	{
				if (cancelled) {
					callback.onCancel(requestCode, durationMs);
				}
				else {
					callback.onFinish(requestCode, result, durationMs, statusMap, messageMap);
				}
			}
		}
		
		/**
		 * The dialog is posted to the main thread while the thread starts at once. The first tick
		 * comes after intervalMs.
		 */
		private void launch() {
			Handler uiHandler = new Handler(Looper.getMainLooper());

			uiHandler.post(new Runnable() {
				public void run() {
					showDialog();
				}
			});
			this.thread.start();
		}
	}
		
	/**
	 * A TimerListener receives {@link #onFinish} events when the timer
	 * belonging to the registered request code ends, or {@link #onCancel}
	 * when the timer was cancelled. While the timer is active, {@link #onTick}
	 * events are triggered on every tick (presumably to update a progress bar or message).
	 */
	public interface TimerListener {
	    public abstract void onTick(int requestCode, int remainingSeconds,
	    							  boolean cancellingTimer, Map<String, Integer> statusMap,
	    							  Map<String, String> messageMap);
	    
	    public abstract void onFinish(int requestCode, int result, long duration, Map<String, Integer> statusMap, Map<String, String> messageMap );

        public abstract void onCancel(int requestCode, long duration);
	}
}
