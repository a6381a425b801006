/*
 * Holds a friend's record id, user id, username, display name and image URL, and converts to
 * UserInfo or ContactInfo. Parceling writes the HTTPObject header and then five fields. CREATOR
 * skips that header with checkParcel before the Parcel constructor reads the fields back in the
 * same order. Equality goes by user_id and accepts UserInfo, FollowerInfo, FollowingInfo and
 * FriendUserInfo objects.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class FriendUserInfo extends HTTPObject {
	public int id;
	public int user_id;
	public String username;
	public String name;
	public String image_url;
	/**
	 * Keeps the user id, username and image; the record id and name are dropped.
	 */
	public UserInfo toUserInfo() {
		return new UserInfo(user_id, username, image_url);
	}
	/**
	 * Passes all five fields, with the record id first and user_id second.
	 */
	public ContactInfo toContactInfo() {
		return new ContactInfo(id, user_id, username,name, image_url);
	}
	public FriendUserInfo(){
	
	}
	
	/**
	 * Leaves id, name and image_url at their defaults.
	 */
	public FriendUserInfo(int user_id, String username) {
		this.user_id = user_id;
		this.username = username;
	}
	/**
	 * Reads id before user_id, matching writeToParcel; swapping either order would silently
	 * exchange the two ints.
	 */
	FriendUserInfo(final Parcel parcel) {
		this.id = parcel.readInt();
		this.user_id = parcel.readInt();
		this.username = parcel.readString();
		this.name = parcel.readString();
		this.image_url = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(id);
		parcel.writeInt(user_id);
		parcel.writeString(username);
		parcel.writeString(name);
		parcel.writeString(image_url);
	}

	@Marker
	private static FriendUserInfo createForMobileClient(final int id,final int user_id, final String username,
			String name,
			final String image_url) {		
		FriendUserInfo value = new FriendUserInfo();
		value.id = id;
		value.user_id = user_id;
		value.username = username;
		value.name = name;
		value.image_url = image_url;		
		return value;
	}
	
	@Override
	public int hashCode() {
		// Hashes "FriendUserInfo@" + user_id, e.g. user_id 9 hashes "FriendUserInfo@9", so
		// instances with equal ids hash alike.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return FriendUserInfo.class.getSimpleName() + "@" + user_id;
	}	

	@Override
	public boolean equals(Object object) {
		// Starts as equal and is cleared on an id mismatch or an unlisted type, including null.
		boolean isEqual = true;
		if(object instanceof UserInfo) {
			UserInfo info = (UserInfo) object;
			if(info.userId != user_id) {
				isEqual = false;
			}
		} else if(object instanceof FollowerInfo) {
			FollowerInfo info = (FollowerInfo) object;
			if(info.user_id != user_id) {
				isEqual = false;
			}
		} else if(object instanceof FollowingInfo) {
			FollowingInfo info = (FollowingInfo) object;
			if(info.user_id != user_id) {
				isEqual = false;
			}
		} else if(object instanceof FriendUserInfo) {
			FriendUserInfo info = (FriendUserInfo) object;
			if(info.user_id != user_id) {
				isEqual = false;
			}
		} else {
			isEqual = false;
		}
		return isEqual;
	}
	
	public static final Parcelable.Creator<FriendUserInfo> CREATOR =
	        new Parcelable.Creator<FriendUserInfo>() {
	    public FriendUserInfo createFromParcel(Parcel in) {
	    	return parseParcel(in);
	    }
	
	    public FriendUserInfo[] newArray(int size) {
	        return newTypedArray(size);
	    }
	
		public FriendUserInfo[] newTypedArray(final int size) {
			return new FriendUserInfo[size];
		}
	
		public FriendUserInfo parseParcel(final Parcel parcel) {
			HTTPObject.checkParcel(parcel);
			return new FriendUserInfo(parcel);
		}
	};

}
