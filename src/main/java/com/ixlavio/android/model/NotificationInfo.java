/*
 * Carries a pushed notification's fields, filled from a Bundle, a Parcel or a caller id and
 * username, and lets listeners watch an instance for changes. Listeners go into a per-instance set
 * guarded by its own monitor. A change notice posts this instance's own Runnable to a shared
 * main-thread Handler after a short delay, and any notice still pending is cancelled first. When
 * the Runnable runs, it copies the listener set and calls each listener on the main thread. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.ixlavio.android.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class NotificationInfo extends HTTPObject implements Parcelable {
	/**
	 * Debounce window in milliseconds: repeated change notices within this span collapse into one
	 * listener call.
	 */
	private static final long NOTIFY_DELAY = 300; // milliseconds
	public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
		@Override
		public NotificationInfo createFromParcel(Parcel input)
		{
			return readFromParcel(input);
		}

		@Override
		public NotificationInfo[] newArray(int size)
		{
			return createArray(size);
		}

        // Runs checkParcel on the parcel before building the instance from it, so any parcel it
        // rejects never reaches the field-reading constructor.
        public NotificationInfo readFromParcel(Parcel input)
        {
            checkParcel(input);
            return new NotificationInfo(input);
        }

        public NotificationInfo[] createArray(int size)
        {
            return new NotificationInfo[size];
        }
	};

	/**
	 * Callback told which instance changed; it is always invoked on the main thread.
	 */
	public interface ChangeListener {
		public void onChanged(NotificationInfo changedNotifoObject);
	}

	/**
	 * Static and bound to the main looper, so every instance's delayed notice runs on the UI
	 * thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guarded by synchronizing on the set itself; registration, removal and the snapshot taken
	 * before notifying all lock it.
	 */
	private Set<ChangeListener> broadcastSet = new HashSet<ChangeListener>();
	/**
	 * Stays -1 until a caller assigns an id; no constructor sets it.
	 */
	public int notificationId = -1;

	/**
	 * A null bundle leaves every field at its default, so isRead stays null rather than false.
	 */
	public NotificationInfo(Bundle bundleRecieved){
	    if(bundleRecieved != null){
            shortMsg = bundleRecieved.getString("shortMsg");
            callerId = bundleRecieved.getString("caller_id");
            collapseKey = bundleRecieved.getString("collapse_key");
            username = bundleRecieved.getString("username");
            count = bundleRecieved.getString("count");
            from = bundleRecieved.getString("from");
            type = bundleRecieved.getString("type");
            callId = bundleRecieved.getString("call_id");
            msg = bundleRecieved.getString("msg");
            fullname = bundleRecieved.getString("fullname");
            groupName = bundleRecieved.getString("group_name");
            // Two keys can carry the video id; the first wins, and an id that is blank after
            // trimming counts as absent, e.g. "  " under the first key falls through to "ytId".
            String tempYoutubeVideoId1 = bundleRecieved.getString("youtube_video_id");
            String tempYoutubeVideoId2 = bundleRecieved.getString("ytId");
            if(tempYoutubeVideoId1!=null && tempYoutubeVideoId1.trim().length()>0){
                youtubeVideoId = tempYoutubeVideoId1;
            }else if(tempYoutubeVideoId2!=null && tempYoutubeVideoId2.trim().length()>0){
                youtubeVideoId = tempYoutubeVideoId2;
            } else {
                youtubeVideoId = null;
            }
            // A missing or non-numeric "sent" value makes parseLong throw, so the timestamp falls
            // back to 0.
            String sentString = bundleRecieved.getString("sent");
            try {
				sentUnixTimestamp = Long.parseLong(sentString);
			} catch (Exception e) {
				e.printStackTrace();
				sentUnixTimestamp = 0L;
			}
            // Bundle.getLong yields 0 when the key is absent.
            receivedUnixTimestamp = bundleRecieved.getLong("received_unix_timestamp");
            isRead = false;
	    }
	}

	/**
	 * Each read must line up with the matching write in writeToParcel; reordering either side
	 * shifts every later field.
	 */
	public NotificationInfo(Parcel source) {
        shortMsg = source.readString();
        callerId = source.readString();
        collapseKey = source.readString();
        username = source.readString();
        count = source.readString();
        from = source.readString();
        type = source.readString();
        callId = source.readString();
        msg = source.readString();
        fullname = source.readString();
        groupName = source.readString();
        youtubeVideoId = source.readString();
        sentUnixTimestamp = source.readLong();
        receivedUnixTimestamp = source.readLong();
        isRead = source.readByte() != 0;
	}

	public NotificationInfo(String callerId, String username) {
		this.callerId = callerId;
		this.username = username;
	}

	/**
	 * Copies the listeners under the lock and calls them outside it, so a listener can register or
	 * unregister during the callback without touching the set being iterated.
	 */
	private static void notifyObjectChangedImpl(NotificationInfo changedUserObject) {
		Set<ChangeListener> sentTo = null;
		synchronized (changedUserObject.broadcastSet) {
			sentTo = new HashSet<ChangeListener>(changedUserObject.broadcastSet);
		}

		for (ChangeListener listener : sentTo) {
			listener.onChanged(changedUserObject);
		}
	}

	/**
	 * Cancelling before reposting restarts the delay: notices at 0 ms and 200 ms produce one call
	 * at about 500 ms.
	 */
	private static void notifyObjectChanged(NotificationInfo changedUserObject) {
		mainHandler.removeCallbacks(changedUserObject.notifyCallback);

		mainHandler.postDelayed(changedUserObject.notifyCallback, NOTIFY_DELAY);
	}

	Runnable notifyCallback = new Runnable() {
		public void run() {
			notifyObjectChangedImpl(NotificationInfo.this);
		}
	};

	public void registerChangeListener(ChangeListener caller) {
		synchronized (broadcastSet) {
			broadcastSet.add(caller);
		}
	}

	public void unregisterChangeListener(ChangeListener caller) {
		synchronized (broadcastSet) {
			broadcastSet.remove(caller);
		}
	}

	/**
	 * Parses the first whitespace-separated token: "42" gives 42, "42 x" gives 42, while "42x",
	 * "abc", null or a value beyond int range give -1.
	 */
	public int getCallerId() {
		return callerId != null && new Scanner(callerId).hasNextInt() ? new Scanner(callerId).nextInt() : -1;
	}

	public String shortMsg;
	public String callerId;
	public String collapseKey;
	public String username;
	public String count;
	public String from;
	public String type;
    public String callId;
    public String msg;
    public String fullname;
    public String groupName;
    public String youtubeVideoId;
    /**
     * Boxed and possibly null, e.g. after the caller-id constructor.
     */
    public Long sentUnixTimestamp;
    public Long receivedUnixTimestamp;
    public Boolean isRead;

    @Override
	public int describeContents()
	{
		return 0;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(shortMsg);
        dest.writeString(callerId);
        dest.writeString(collapseKey);
        dest.writeString(username);
        dest.writeString(count);
        dest.writeString(from);
        dest.writeString(type);
        dest.writeString(callId);
        dest.writeString(msg);
        dest.writeString(fullname);
        dest.writeString(groupName);
        dest.writeString(youtubeVideoId);
        // The timestamps and the read flag are boxed and may be null; null is written as 0
        // (unread).
        dest.writeLong(sentUnixTimestamp != null ? sentUnixTimestamp : 0L);
        dest.writeLong(receivedUnixTimestamp != null ? receivedUnixTimestamp : 0L);
        dest.writeByte((byte) (isRead != null && isRead ? 1 : 0));
    }
}
