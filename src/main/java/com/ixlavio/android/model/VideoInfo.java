/*
 * Describes one video and its owner's name fields, and carries them across Android Parcels.
 * writeToParcel writes the superclass part, then a leading int, then every field in a fixed order.
 * The CREATOR runs checkParcel before the protected constructor reads the fields back in that
 * exact order. A second entry point, createForMobileClient, fills a fresh instance field by field
 * and passes the creation time through DateUtils2 before storing it.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class VideoInfo extends HTTPObject
{
	public String title;
	public int video_id;
	public String identifier;
	public String description;
	public int profile_id;
	public int user_id;
	public String video_path;
	public String thumbnail_path;
	public String duration;
	public int views;
	public String status;
	public String tags;
	/**
	 * Starts at epoch 0 and is never null, so the Parcel constructor and the factory can call
	 * setTime on it instead of allocating a new Date.
	 */
	public Date created_time = new Date(0);

	public String username;

	public String firstname;

	public String lastname;

	public int privacy;

	public VideoInfo()
	{
	}

	public VideoInfo(int videoId)
	{
		this.video_id = videoId;
	}
	
	/**
	 * Reads must stay in the same order and use the same types as writeToParcel; adding or
	 * reordering a field on only one side shifts every later value.
	 */
	protected VideoInfo(Parcel source)
	{
		// Discards the leading int that writeToParcel writes from its flags argument.
		source.readInt();
		video_id = source.readInt(); //int video_id;
		profile_id = source.readInt();//int profile_id;
		user_id  = source.readInt();//int user_id;
		video_path = source.readString();//String video_path;
		tags= source.readString();//String tags; 
		// The date travels as a long of milliseconds, written by getTime and restored with
		// setTime.
		created_time.setTime(source.readLong());//Date created_time;
		title = source.readString(); //String title; 
		identifier= source.readString();//String identifier; 
		description = source.readString();//String description; 
		thumbnail_path= source.readString();//String thumbnail_path;
		duration= source.readString();//String duration;
		views = source.readInt();//int views;
		status = source.readString();//String status;
		username = source.readString();//String username;
		firstname = source.readString();//String firstname;
		lastname = source.readString();//String lastname;
		privacy = source.readInt();//int privacy;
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
		
		// The flags value is written as a data int here; the Parcel constructor reads it and
		// throws it away.
		dest.writeInt(flags);
		dest.writeInt(video_id); //int video_id;
		dest.writeInt(profile_id);//int profile_id;
		dest.writeInt(user_id);//int user_id;
		dest.writeString(video_path);//String video_path;
		dest.writeString(tags);//String tags; 
		dest.writeLong(created_time.getTime());//Date created_time;
		dest.writeString(title); //String title; 
		dest.writeString(identifier);//String identifier; 
		dest.writeString(description); //String description; 
		dest.writeString(thumbnail_path); //String thumbnail_path;
		dest.writeString(duration);//String duration;
		dest.writeInt(views); //int views;
		dest.writeString(status); //String status;
		dest.writeString(username); //String username;
		dest.writeString(firstname); //String firstname;
		dest.writeString(lastname); //String lastname;
		dest.writeInt(privacy); //int privacy;
	}

	@SuppressWarnings("unused")
	@Marker
	private static VideoInfo createForMobileClient(
			String title, 
			int video_id,
			String identifier, 
			String desc,
			int profile_id, 
			int user_id,
			String video_path,
			String thumbnail_path,
			String duration, 
			int views,
			String status, 
			String tags,
			long created_time, 
			String username,
			String firstname, 
			String lastname,
			int privacy)
	{
		// A new instance owns its own Date(0), so the setTime call further down changes only this
		// object.
		VideoInfo videoInfo = new VideoInfo();
		
		videoInfo.title = title;
		videoInfo.video_id = video_id;
		videoInfo.identifier = identifier;
		videoInfo.description = desc;
		videoInfo.profile_id = profile_id;
		videoInfo.user_id = user_id;
		videoInfo.video_path = video_path;
		videoInfo.thumbnail_path = thumbnail_path;
		videoInfo.duration = duration;
		videoInfo.views = views;
		videoInfo.status = status;
		videoInfo.tags = tags;
		// The incoming long goes through DateUtils2.toLocalMillis before it is stored, unlike the
		// Parcel path, which stores the long exactly as it was written.
		videoInfo.created_time.setTime(DateUtils2.toLocalMillis(created_time));
		videoInfo.username = username;
		videoInfo.firstname = firstname;
		videoInfo.lastname = lastname;
		videoInfo.privacy = privacy;

		return videoInfo;
	}

	public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>()
	{

		@Override
		public VideoInfo createFromParcel(Parcel source)
		{
			// checkParcel runs on the source first, before the constructor reads any field.
			checkParcel(source);
			return new VideoInfo(source);
		}

		@Override
		public VideoInfo[] newArray(int size)
		{
			return new VideoInfo[size];
		}
	};
}
