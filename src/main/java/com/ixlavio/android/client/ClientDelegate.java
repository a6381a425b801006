/*
 * Fans out connection, media, room and recording events from static entry points to every
 * registered ClientListener. Each on... or resultOf... method fetches the lazily created
 * singleton, wraps the matching listener call in a ListenerAction, and passes it to
 * notifyListeners. notifyListeners routes the action to that delegate's runAction. runAction
 * snapshots the listener set under its lock and calls each listener in turn on the caller's
 * thread, so delivery is synchronous and in no defined order. The listener set and the singleton
 * reference are the only shared state, and listeners join or leave that set through addListener
 * and removeListener.
 */
package com.ixlavio.android.client;

import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.RoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ClientDelegate {

	/**
	 * Receiver for every event this class dispatches. Each callback runs on the thread that called
	 * the raising static method, with no hand-off to another thread.
	 */
	public static interface ClientListener {
		
		/**
		 * Called when the connection is established, or re-established
		 * when isReconnection is set.
		 */
		void connectionEstablished(boolean isReconnection);
		
		/**
		 * Called when the connection was dropped.
		 * @param code
		 * @param description
		 */
		void connectionDropped(int code, String description);
		
		/**
		 * Called when a connection attempt fails.
		 * @param code
		 * @param description
		 */
		void connectionFailed(int code, String description);
		
		/**
		 * Called when connection re-tries succeed
		 */
		void connectionRestored();

		/**
		 * Called when publishing session is established successfully.
		 */
		void publishingStarted();

		/**
		 * Called when publishing session is stopped.
		 */
		void publishingStopped();
		
		/**
		 * Called when playback session is established successfully.
		 */
		void playbackStarted();

		/**
		 * Called when playback session is stopped.
		 */
		void playbackStopped();
		
		/**
		 * Called when video input is paused.
		 */
		void videoInputPaused();
		
		/**
		 * Counterpart to videoInputPaused, raised by onVideoInputResumed.
		 */
		void videoInputResumed();

		/**
		 * Called when audio input is paused, raised by onAudioInputPaused.
		 */
		void audioInputPaused();
		
		/**
		 * Counterpart to audioInputPaused, raised by onAudioInputResumed.
		 */
		void audioInputResumed();

		/**
		 * Called when the given user pauses.
		 * @param username
		 */
		void userPaused(String username);
		
		/**
		 * Called when the given user resumes.
		 * @param username
		 */
		void userUnpaused(String username);
		
		/**
		 * Called when the host enters the room.
		 */
		void hostEntered();
		
		/**
		 * Called when the host leaves the room.
		 */
		void hostLeft();

		/**
		 * Called when the room info is updated.
		 */
		void roomInfoUpdated(RoomInfo roomInfo);
		
		/**
		 * Received an invite from the others.
		 */
		void incomingInvite();
		
		/**
		 * Got kicked by the host.
		 */
		void incomingKick();
		
		/**
		 * Called when recording has been started successfully
		 */
		void recordingStarted();
		
		/**
		 * Called when recording has been stopped successfully
		 */
		void recordingStopped();
		
		/**
		 * Called when recording has been cancelled successfully
		 */
		void recordingCancelled();
		
		/**
		 * Called on incoming LMMD data.
		 */
		void incomingLmmd(int ow, int oh, int tx, int ty, int tw,
				int th);
		
		/**
		 * Called with a list of incoming LMMD entries.
		 */
		void lmmdReceived(ArrayList<LMMD> mMotionDetails);

		/**
		 * Called when the stream has been adapted.
		 */
		void streamAdapted(boolean dropBFrame, float fps, int videoRate, int audioRate, float packetLoss);
		
		/**
		 * Called as a result of makeRoomPublic call
		 */
		void makeRoomPublicResult(int value);
		
		/**
		 * Called as a result of updateRoom call
		 */
		void updateRoomResult(int value);
		
		/**
		 * Called as a result of setRoomTitle call
		 */
		void setRoomTitleResult(int value);
		
		
		/**
		 * Called as a result of makeVisible call
		 */
		void makeVisibleResult(int value);
				
		/**
		 * Called as a result of a user invite
		 * @param toUser associated UserInfo
		 */
		void userInviteResult(int value, UserInfo toUser);
		
		/**
		 * Called as a result of a user kick
		 * @param toUser associated UserInfo
		 */
		void userKickResult(int value, UserInfo toUser);
		
		/**
		 * Called as a result of starting a recording
		 */
		void startRecordingResult(int value);
		
		/**
		 * Called as a result of stopping a recording
		 */
		void stopRecordingResult(int value);
		
		/**
		 * Called as a result of cancelling a recording
		 */
		void cancelRecordingResult(int value);
		
		/**
		 * Called once the meta data has been received.
		 */
		void metaDataReceived();
		
	}
		
	/**
	 * One pending listener call. Subclasses capture the event's arguments and implement onAction,
	 * while the stored delegate tells the static notifyListeners whose listener set to walk.
	 */
	private abstract static class ListenerAction<V extends ClientListener> {
		
		/**
		 * Fixed at construction. It is never null here, because every action is created with
		 * getInstance(), which always returns an instance.
		 */
		private final ClientDelegate _delegate;
		
		public final ClientDelegate getDelegate() {
			return _delegate;
		}
		
		public ListenerAction(ClientDelegate delegate) {
			_delegate = delegate;
		}
		
		/**
		 * Invoked once per listener in the snapshot, so an implementation must not rely on any
		 * listener order.
		 */
		public abstract void onAction(V listener);
		
	}
		
	/**
	 * Created on the first getInstance call and never reset afterwards.
	 */
	private static ClientDelegate _instance = null;
	/**
	 * A HashSet, so a listener registered twice is held only once and iteration order is
	 * unspecified. Every access synchronizes on the set itself.
	 */
	private Set<ClientListener> _listeners = new HashSet<ClientListener>();
		
	/**
	 * Returns false if an equal listener is already registered, because the set keeps one copy per
	 * equals/hashCode.
	 */
	public boolean addListener(ClientListener listener) {
		synchronized(_listeners) {
			return _listeners.add(listener);
		}
	}

	/**
	 * Returns false when the listener was not registered. A removal made during dispatch does not
	 * stop the current event from reaching that listener, since runAction works on a snapshot.
	 */
	public boolean removeListener(ClientListener listener) {
		synchronized(_listeners) {
			return _listeners.remove(listener);
		}
	}
	
	/**
	 * Lazy singleton. The null check and the creation both happen under the class lock, so
	 * concurrent first calls still create exactly one instance.
	 */
	public static ClientDelegate getInstance() {
		synchronized (ClientDelegate.class) {
			if (_instance == null) {
				_instance = new ClientDelegate();
			}
		}
		return _instance;
	}
	
	/**
	 * Runs the action immediately on the current thread; nothing is queued.
	 */
	protected void runAction(ListenerAction<ClientListener> action) {
		Set<ClientListener> listenerSet;
		synchronized (_listeners) {
			// Copying under the lock and iterating outside it lets a listener add or remove
			// listeners from inside a callback without a ConcurrentModificationException. It also
			// keeps the lock from being held while listener code runs.
			listenerSet = new HashSet<ClientListener>(_listeners);
		}
		// Calls run synchronously, one after another. An exception from one listener propagates to
		// the caller, and the remaining listeners in the snapshot are not called.
		for (ClientListener listener : listenerSet) {
			action.onAction(listener);
		}
	}
	
	/**
	 * Static bridge that lets the static event methods reach the instance method runAction through
	 * the delegate stored in the action.
	 */
	protected static void notifyListeners(ListenerAction<ClientListener> action) {
		action.getDelegate().runAction(action);
	}
	
	//////////////////////////////////////////////////////////////// LISTENERS //////////////////////////////////////////////////////////////////////////////////
	
	protected static void onConnectionEstablished(final boolean isReconnection) {
		// Logged once per event and again per listener inside onAction, so with two listeners this
		// event produces three log lines.
		UiUtils.logLn("PG: NO_INCOMING: ClientDelegate: onConnectionEstablished: isReconnection: "+isReconnection);
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				UiUtils.logLn("PG: NO_INCOMING: ClientDelegate: onConnectionEstablished: onAction: _listener: "+_listener);
				_listener.connectionEstablished(isReconnection);
			}
		});
	}

	/**
	 * Passes the error code and description through unchanged. Each later on... and resultOf...
	 * method follows this same fetch, wrap and dispatch pattern, using its own listener method.
	 */
	protected static void onConnectionDropped(final int errorCode,
			final String string) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.connectionDropped(errorCode,string);
			}
		});
	}
	
	/**
	 * Same shape as onConnectionDropped, but reports through connectionFailed instead.
	 */
	protected static void onConnectionFailed(final int errorCode,
			final String string) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.connectionFailed(errorCode,string);
			}
		});
	}
	
	/**
	 * Carries no arguments. This is a separate callback from connectionEstablished(true), and
	 * nothing here links or orders the two.
	 */
	protected static void onConnectionRestored() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.connectionRestored();
			}
		});
	}

	/**
	 * The publishing, playback, video and audio events that follow carry no payload. Each maps
	 * one-to-one onto the listener method of the same name without the "on" prefix.
	 */
	protected static void onPublishingStarted() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.publishingStarted();
			}
		});
	}
	
	protected static void onPublishingStopped() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.publishingStopped();
			}
		});
	}
	
	protected static void onPlaybackStarted() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.playbackStarted();
			}
		});
	}
	
	protected static void onPlaybackStopped() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.playbackStopped();
			}
		});
	}

	protected static void onVideoInputPaused() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.videoInputPaused();
			}
		});
	}
	
	protected static void onVideoInputResumed() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.videoInputResumed();
			}
		});
	}

	protected static void onAudioInputPaused() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.audioInputPaused();
			}
		});
	}
	
	protected static void onAudioInputResumed() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.audioInputResumed();
			}
		});
	}
	
	/**
	 * Forwards the username unchanged. Note that this entry point and its unpause partner map to
	 * userPaused and userUnpaused, not to methods with matching names.
	 */
	protected static void onIncomingUserPause(final String username) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.userPaused(username);
			}
		});
	}

	protected static void onIncomingUserUnpause(final String username) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.userUnpaused(username);
			}
		});
	}
	
	/**
	 * Host presence events carry no payload. They map to hostEntered and hostLeft.
	 */
	protected static void onHostEntered() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.hostEntered();
			}
		});
	}
	
	protected static void onHostLeft() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.hostLeft();
			}
		});
	}
	
	/**
	 * Every listener receives the same RoomInfo reference that was captured here.
	 */
	protected static void onRoomInfoUpdated(final RoomInfo roomInfo) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.roomInfoUpdated(roomInfo);
			}
		});
	}
	
	/**
	 * The invite and kick notifications carry no payload. They map to incomingInvite and
	 * incomingKick.
	 */
	protected static void onIncomingInvite() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.incomingInvite();
			}
		});
	}
	
	protected static void onIncomingKick() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.incomingKick();
			}
		});
	}
	
	/**
	 * The recording lifecycle events map to recordingStarted, recordingStopped and
	 * recordingCancelled. They are separate from the resultOf...Recording replies further down.
	 */
	protected static void onRecordingStarted() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.recordingStarted();
			}
		});
	}

	protected static void onRecordingStopped() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.recordingStopped();
			}
		});
	}
	
	protected static void onRecordingCancelled() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.recordingCancelled();
			}
		});
	}
	
	/**
	 * The six ints are forwarded in the same order as received. They share one type, so swapping
	 * parameters here would misroute values without any compile error.
	 */
	protected static void onIncomingLmmd(final int ow, final int oh,
			final int tx, final int ty, final int tw, final int th) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.incomingLmmd(ow,oh,tx,ty,tw,th);
			}
		});
	}
	
	/**
	 * Maps to lmmdReceived rather than to a method of matching name. The very list passed in goes
	 * to every listener without a copy, so a change one listener makes is seen by the listeners
	 * called after it.
	 */
	protected static void onIncomingLmmdNv(final ArrayList<LMMD> nvLmmdList) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.lmmdReceived(nvLmmdList);
			}
		});
	}

	/**
	 * These parameters are not declared final but are never reassigned, which is what lets the
	 * anonymous class capture them.
	 */
	protected static void onStreamAdapted(boolean dropBFrame, float fps,
			int videoRate, int audioRate, float packetLoss) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.streamAdapted(dropBFrame, fps, videoRate, audioRate,packetLoss);
			}
		});
	}

	/**
	 * Each resultOf... method forwards the int it receives without interpreting it. The int is
	 * named err here and value on the listener side.
	 */
	protected static void resultOfMakeRoomPublic(final int err) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.makeRoomPublicResult(err);
			}
		});
	}

	protected static void resultOfUpdateRoom(final int err) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.updateRoomResult(err);
			}
		});
	}

	protected static void resultOfSetRoomTitle(final int err) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.setRoomTitleResult(err);
			}
		});
	}

	protected static void resultOfMakeVisible(final int err) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.makeVisibleResult(err);
			}
		});
	}

	/**
	 * Also forwards the UserInfo unchanged, which lets listeners match the result to a user.
	 */
	protected static void resultOfUserInvite(final int err, final UserInfo userInfo) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.userInviteResult(err, userInfo);
			}
		});
	}

	/**
	 * The kick counterpart of resultOfUserInvite, delivered through userKickResult.
	 */
	protected static void resultOfUserKick(final int err, final UserInfo userInfo) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.userKickResult(err, userInfo);
			}
		});
	}

	/**
	 * Each of the three recording-request results maps to its own listener method ending in
	 * Result.
	 */
	protected static void resultOfStartRecording(final int err) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.startRecordingResult(err);
			}
		});
	}

	protected static void resultOfStopRecording(final int err) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.stopRecordingResult(err);
			}
		});
	}
	
	protected static void resultOfCancelRecording(final int err) {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.cancelRecordingResult(err);
			}
		});
	}

	/**
	 * This name differs from the listener method it raises, which is metaDataReceived. It carries
	 * no payload.
	 */
	protected static void callDelegateSetReceivedMetaData() {
		ClientDelegate delegate = getInstance();
		notifyListeners(new ClientDelegate.ListenerAction<ClientDelegate.ClientListener>(delegate) {
			@Override
			public void onAction(ClientListener _listener) {
				_listener.metaDataReceived();
			}
		});
	}
}
