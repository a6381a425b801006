/*
 * Holds a favorite user's id, username, names, image URL and drop-in flag, built from a
 * UserContact, from a Parcel or field by field. Parceling writes the HTTPObject header first and
 * then six fields. CREATOR skips that header with checkParcel, and the Parcel constructor then
 * reads the fields back in the same order. Equality compares only the user id, so an instance can
 * equal UserInfo, FollowerInfo and FollowingInfo objects that carry that id.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.Marker;

public class FavoriteUserInfo extends HTTPObject {
	public int user_id;
	public String username;
	public String firstName;
	public String lastName;
	public String image_url;
	
	public boolean isDropinAllowed;
	
	/**
	 * Carries only the id, username and image URL; the first name, last name and drop-in flag are
	 * dropped.
	 */
	public UserInfo toUserInfo() {
		return new UserInfo(user_id, username, image_url);
	}
	
	
	public FavoriteUserInfo(){
	}
	
	
	public FavoriteUserInfo(int user_id, String username) {
		this.user_id = user_id;
		this.username = username;
	}
	
	public FavoriteUserInfo(UserContact contact) throws NumberFormatException {

		// A non-numeric user id string throws NumberFormatException, as the constructor declares,
		// so no object is returned.
		this.user_id = Integer.valueOf(contact.getUserId());
		this.username = contact.getUserName();
		this.firstName = contact.getFirstName();
		this.lastName = contact.getLastName();
		this.image_url = contact.getUrl1();
		// Drop-in is allowed only for the codes "2" and "3"; "1", any other text or null gives
		// false.
		isDropinAllowed = (contact.getDropin() != null && (contact.getDropin().equals("2") || contact.getDropin().equals("3")));

	}
	
	public boolean isDropinAllowed() {
		return isDropinAllowed;
	}

	public void setDropinAllowed(boolean isDropinAllowed) {
		this.isDropinAllowed = isDropinAllowed;
	}

	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so the header must already be
	 * consumed; CREATOR does that with checkParcel.
	 */
	FavoriteUserInfo(final Parcel parcel) {
		this.user_id = parcel.readInt();
		this.username = parcel.readString();
		this.firstName = parcel.readString();
		this.lastName = parcel.readString();
		this.image_url = parcel.readString();
		// The flag travels as an int, so any non-zero value reads as true.
		this.isDropinAllowed = parcel.readInt() != 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(user_id);
		parcel.writeString(username);
		parcel.writeString(firstName);
		parcel.writeString(lastName);
		parcel.writeString(image_url);
		parcel.writeInt(isDropinAllowed ? 1 : 0);
	}

	/**
	 * Sets the five data fields only, so isDropinAllowed keeps its default of false.
	 */
	@Marker
	private static FavoriteUserInfo createForMobileClient(final int user_id, final String username,
			String firstName, String lastName,
			final String image_url) {		
		FavoriteUserInfo value = new FavoriteUserInfo();
		value.user_id = user_id;
		value.username = username;
		value.firstName = firstName;
		value.lastName = lastName;
		value.image_url = image_url;		
		return value;
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the toString text, e.g. user_id 42 hashes "FavoriteUserInfo@42", so
		// two instances with the same id hash alike.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return FavoriteUserInfo.class.getSimpleName() + "@" + user_id;
	}	

	@Override
	public boolean equals(Object object) {
		// Starts as equal and is cleared when the other object's id differs or its type is none of
		// the four listed; null falls to the final else.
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
		} else if(object instanceof FavoriteUserInfo) {
			FavoriteUserInfo info = (FavoriteUserInfo) object;
			if(info.user_id != user_id) {
				isEqual = false;
			}
		} else {
			isEqual = false;
		}
		return isEqual;
	}
	
	public static final Parcelable.Creator<FavoriteUserInfo> CREATOR =
	        new Parcelable.Creator<FavoriteUserInfo>() {
	    public FavoriteUserInfo createFromParcel(Parcel in) {
	    	return parseParcel(in);
	    }
	
	    public FavoriteUserInfo[] newArray(int size) {
	        return newTypedArray(size);
	    }
	
		public FavoriteUserInfo[] newTypedArray(final int size) {
			return new FavoriteUserInfo[size];
		}
	
		public FavoriteUserInfo parseParcel(final Parcel parcel) {
			HTTPObject.checkParcel(parcel);
			return new FavoriteUserInfo(parcel);
		}
	};

}
