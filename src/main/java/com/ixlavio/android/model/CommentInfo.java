/*
 * Represents one comment together with the commenting user's id, name and image, and parcels it
 * field by field after the parent's data. Identity rests on user_id alone: toString, hashCode and
 * equals all use it, so two comments by the same user compare equal and hash alike. toUserInfo
 * builds a user model from the same fields.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class CommentInfo extends HTTPObject
{
	public int id;
	public int user_id;
	public String username;
	public String firstName, lastName;
	public String image_url;
	public String comment;
	/**
	 * Starts at the epoch instead of null, so the Parcel constructor and createForMobileClient can
	 * call setTime on it directly. The time travels through the parcel as a long count of
	 * milliseconds.
	 */
	public Date commented_on = new Date(0);

	public CommentInfo()
	{
	}

	public CommentInfo(int user_id, String username)
	{
		super();
		this.user_id = user_id;
		this.username = username;
	}

	CommentInfo(Parcel in)
	{
		id = in.readInt();
		user_id = in.readInt();
		username = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		image_url = in.readString();
		comment = in.readString();
		commented_on.setTime(in.readLong());
	}

	/**
	 * Carries over only the user id, username and image URL; the names, comment text and time are
	 * left out.
	 */
	public UserInfo toUserInfo()
	{
		return new UserInfo(user_id, username, image_url);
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
		dest.writeInt(id);
		dest.writeInt(user_id);
		dest.writeString(username);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(image_url);
		dest.writeString(comment);
		dest.writeLong(commented_on.getTime());
	}

	public static final Parcelable.Creator<CommentInfo> CREATOR = new Parcelable.Creator<CommentInfo>()
	{
		public CommentInfo createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new CommentInfo(in);
		}

		public CommentInfo[] newArray(int size)
		{
			return new CommentInfo[size];
		}
	};

	@Marker
	private static CommentInfo createForMobileClient(int id, int user_id, String username, String firstName,
			String lastName, String image_url, String comment, long commented_on)
	{
		CommentInfo o = new CommentInfo();

		o.id = id;
		o.user_id = user_id;
		o.username = username;
		o.firstName = firstName;
		o.lastName = lastName;
		o.image_url = image_url;
		o.comment = comment;
		// The raw millisecond value passes through DateUtils2.toLocalMillis before it is stored.
		o.commented_on.setTime(DateUtils2.toLocalMillis(commented_on));
		return o;
	}

	@Override
	public int hashCode()
	{
		// Hashes the toString text, so user_id 42 gives the hash of "CommentInfo@42". All comments
		// by one user therefore share a hash, in line with equals.
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		return CommentInfo.class.getSimpleName() + "@" + user_id;
	}

	@Override
	public boolean equals(Object object)
	{
		// Equal to any user-like model that refers to the same user id
		if (object instanceof UserInfo) return ((UserInfo) object).userId == user_id;
		else if (object instanceof FollowerInfo) return ((FollowerInfo) object).user_id == user_id;
		else if (object instanceof FollowingInfo) return ((FollowingInfo) object).user_id == user_id;
		else if (object instanceof CommentInfo) return ((CommentInfo) object).user_id == user_id;
		else
			return false;
	}
}
