/*
 * Describes one user in a drop-in list by id, user id, username and image URL, plus a showMore
 * flag. Identity rests on user_id alone: toString, hashCode and equals all derive from it. equals
 * also matches UserInfo, FollowerInfo and FollowingInfo objects that carry the same user id. The
 * object is Parcelable, and the reader takes fields in the same order the writer puts them.
 */
package com.ixlavio.android.model;

import android.os.Parcel;

import com.ixlavio.android.util.Marker;

public class DropinUserInfo extends HTTPObject {

	public DropinUserInfo() {
		super();
	}

	public DropinUserInfo(int user_id, String username) {
		super();
		this.user_id = user_id;
		this.username = username;
	}

	public int id;
	public int user_id;
	public String username;
	public String image_url;
	public boolean showMore;

	/**
	 * Carries over only user_id, username and image_url; id and showMore are dropped.
	 */
	public UserInfo toUserInfo() {
		return new UserInfo(user_id, username, image_url);
	}

	@Override
	public int hashCode() {
		// Hashing the toString text ties the hash to user_id alone, for example "DropinUserInfo@7"
		// for user 7.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return DropinUserInfo.class.getSimpleName() + "@" + user_id;
	}

	@Override
	public boolean equals(Object obj) {
		// id, username and the other fields are ignored. A UserInfo whose userId is 7 equals a
		// DropinUserInfo with user_id 7, and null or any other type gives false.
		if (obj instanceof UserInfo) {
			return ((UserInfo) obj).userId == user_id;
		} else if (obj instanceof FollowerInfo) {
			return ((FollowerInfo) obj).user_id == user_id;
		} else if (obj instanceof FollowingInfo) {
			return ((FollowingInfo) obj).user_id == user_id;
		} else if (obj instanceof DropinUserInfo) {
			return ((DropinUserInfo) obj).user_id == user_id;
		}

		return false;
	}

	// Parcelable stuff
	DropinUserInfo(Parcel in) {
		super();
		id = in.readInt();
		user_id = in.readInt();
		username = in.readString();
		image_url = in.readString();
		showMore = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(id);
		dest.writeInt(user_id);
		dest.writeString(username);
		dest.writeString(image_url);
		dest.writeByte((byte) (showMore ? 1 : 0));
	}

	@Marker
	private static DropinUserInfo createForMobileClient(int id, int user_id,
			String username, String image_url, boolean showMore) {
		DropinUserInfo info = new DropinUserInfo();

		info.id = id;
		info.user_id = user_id;
		info.username = username;
		info.image_url = image_url;
		info.showMore = showMore;

		return info;
	}

	public static final Creator<DropinUserInfo> CREATOR = new Creator<DropinUserInfo>() {
		public DropinUserInfo createFromParcel(Parcel in) {
			checkParcel(in);
			return new DropinUserInfo(in);
		}

		public DropinUserInfo[] newArray(int size) {
			return new DropinUserInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}

}
