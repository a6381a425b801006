/*
 * Tracks one recorded call's metadata, its remote URLs, the local file paths and its download
 * progress, and carries it across Android Parcels. updatePandingData merges a newer copy into this
 * one only when both share the same uploadId. Writing and reading go through writeToParcel and the
 * package-private Parcel constructor, which must keep the same field order. The CREATOR calls
 * checkParcel before that constructor runs.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoRecording extends HTTPObject
{
	/**
	 * 5 * 60 * 1000 = 300000 milliseconds.
	 */
	public static final long MAX_DOWNLOADING_ATTEMP_TIME = 5 * 60 * 1000;//5 minutes
	
	public long startTimeStamp;
	
	public String from;
	public String to;

	public String recordingCallType;
	public String subtype;
	public String uuid;
	public String uploadId;
	public String room;
	public String url;
	public String callId;
	public long urlStateStamp;
	
	public String sdCardVideoPath;
	public int downloadAttempt = 0;
	public int isDownloading = 0;

	public String url1;
	public String sdCardVideoPath1;

	/**
	 * The check calls equals on modifierVR.uploadId, so that value must not be null or this throws
	 * a NullPointerException. When the ids differ, nothing is changed.
	 */
	public void updatePandingData(VideoRecording modifierVR)
	{
		if(modifierVR.uploadId.equals(this.uploadId))
		{
			// startTimeStamp is kept; callId only when the other one has it
			urlStateStamp = modifierVR.urlStateStamp;
			
			from = modifierVR.from;
			to = modifierVR.to;
			recordingCallType = modifierVR.recordingCallType;
			subtype = modifierVR.subtype;
			uuid = modifierVR.uuid;
			// Because the ids already match, this assignment leaves the value unchanged.
			uploadId = modifierVR.uploadId;
			room = modifierVR.room;
			url = modifierVR.url;
			sdCardVideoPath = modifierVR.sdCardVideoPath;
			downloadAttempt = modifierVR.downloadAttempt;
			isDownloading = modifierVR.isDownloading;
			url1 = modifierVR.url1;
			sdCardVideoPath1 = modifierVR.sdCardVideoPath1;
			// A null callId in the modifier keeps the current one; for example, a current "c1" and
			// an incoming null leaves "c1".
			callId = modifierVR.callId == null ? callId : modifierVR.callId;
		}
	}
	
	public VideoRecording()
	{
	}

	/**
	 * The order is startTimeStamp, urlStateStamp, then the strings and ints exactly as
	 * writeToParcel emits them, with callId last.
	 */
	VideoRecording(Parcel source)
	{
		startTimeStamp = source.readLong();
		urlStateStamp = source.readLong();
		from = source.readString();
		to = source.readString();
		recordingCallType = source.readString();
		subtype = source.readString();
		uuid = source.readString();
		uploadId = source.readString();
		room = source.readString();
		url = source.readString();
		sdCardVideoPath = source.readString();
		downloadAttempt = source.readInt();
		isDownloading = source.readInt();
		url1 = source.readString();
		sdCardVideoPath1 = source.readString();
		callId = source.readString();

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeLong(startTimeStamp);
		dest.writeLong(urlStateStamp);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(recordingCallType);
		dest.writeString(subtype);
		dest.writeString(uuid);
		dest.writeString(uploadId);
		dest.writeString(room);
		dest.writeString(url);
		dest.writeString(sdCardVideoPath);
		dest.writeInt(downloadAttempt);
		dest.writeInt(isDownloading);
		dest.writeString(url1);
		dest.writeString(sdCardVideoPath1);
		dest.writeString(callId);
	}

	public static final Parcelable.Creator<VideoRecording> CREATOR = new Parcelable.Creator<VideoRecording>()
	{

		@Override
		public VideoRecording createFromParcel(Parcel source)
		{
			// checkParcel is applied to the source before the constructor reads any field.
			checkParcel(source);
			return new VideoRecording(source);
		}

		@Override
		public VideoRecording[] newArray(int size)
		{
			return new VideoRecording[size];
		}
	};
}
