/*
 * Holds a following record as a parcelable HTTPObject. It carries ids, username, image, follow
 * date and notify flag, plus account fields such as email, group, store, status, timestamps and
 * entity ids. writeToParcel emits the base header and then twenty-two fields, and CREATOR skips
 * that header with checkParcel before the Parcel constructor reads the fields back. Equality and
 * hashing go by user_id, matching UserInfo, FollowerInfo and PeopleInfo objects for the same user.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.DateUtils2;

import java.util.Date;

public class FollowingInfo extends HTTPObject {

	public int id;
	public String username;
	public int user_id;
	public String thumbimage;
	/**
	 * Starts at the epoch, so setTime in the Parcel constructor and getTime in writeToParcel never
	 * act on null; created_at and updated_at are initialized the same way.
	 */
	public Date follow_on = new Date(0);	
	public boolean notify;
	
	public String email;
	public int group_id;
	public int store_id;
	public String status;
    public int website_id ;
    public int increment_id ;
    public Date created_at = new Date(0);
    public Date updated_at = new Date(0);
    public boolean is_active;
    public boolean disable_auto_group_change;
    public int entity_type_id ;
    public int entity_id;
    public int attribute_set_id;
    public int follower;
    public String follow;    
    public int follower_id;
    
    
    public FollowingInfo() {
	}
    
    
	/**
	 * Read order follows writeToParcel, not the field declarations; for example, follower_id comes
	 * right after thumbimage. The two trailing booleans are single bytes, and only 1 reads as
	 * true. A new field must go at the same position in both methods.
	 */
	FollowingInfo(final Parcel parcel) {
		this.id = parcel.readInt();
		this.username = parcel.readString();
		this.user_id = parcel.readInt();
		this.thumbimage = parcel.readString();
		this.follower_id = parcel.readInt();
		this.follow = parcel.readString();
		this.status = parcel.readString();
		this.follow_on.setTime(parcel.readLong());
		this.notify = (parcel.readByte() == 1) ? true : false;
		this.follower = parcel.readInt();
		this.entity_id = parcel.readInt();
		this.entity_type_id = parcel.readInt();
		this.attribute_set_id = parcel.readInt();
		this.email = parcel.readString();
		this.website_id = parcel.readInt();
		this.group_id = parcel.readInt();
		this.increment_id = parcel.readInt();
		this.store_id = parcel.readInt();
		// Both timestamps are set in place on the existing Date objects from epoch milliseconds.
		this.created_at.setTime((parcel.readLong()));
		this.updated_at.setTime((parcel.readLong()));
		this.is_active = (parcel.readByte() ==1)?true:false;
		this.disable_auto_group_change = (parcel.readByte() ==1)?true:false;
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(id);
		parcel.writeString(username);
		parcel.writeInt(user_id);
		parcel.writeString(thumbimage);
		parcel.writeInt(follower_id);
		parcel.writeString(follow);
		parcel.writeString(status);
		// Dates are written as epoch milliseconds, so assigning null to any of the three date
		// fields makes these getTime calls throw.
		parcel.writeLong(follow_on.getTime());
		parcel.writeByte((byte) ((notify) ? 1 : 0));
		parcel.writeInt(follower);
		parcel.writeInt(entity_id);
		parcel.writeInt(entity_type_id);
		parcel.writeInt(attribute_set_id);
		parcel.writeString(email);
		parcel.writeInt(website_id);
		parcel.writeInt(group_id);
		parcel.writeInt(increment_id);
		parcel.writeInt(store_id);
		parcel.writeLong(created_at.getTime());
		parcel.writeLong(updated_at.getTime());
		parcel.writeByte((byte) ((is_active) ? 1 : 0));
		parcel.writeByte((byte) ((disable_auto_group_change) ? 1 : 0));
		
	}

	 /**
	  * Fills only seven fields and leaves the account fields at their defaults; the follow
	  * timestamp passes through DateUtils2.toLocalMillis before it is stored.
	  */
	 private static FollowingInfo createForMobileClient(final int id, final String username, final int user_id, final String thumbimage, final boolean notify,
			final long follow_on_timestamp, final int follower
			) {
        FollowingInfo value = new FollowingInfo();
		value.id = id;
		value.username = username;
		value.user_id = user_id;
		value.thumbimage = thumbimage;		
		value.notify = notify;
		value.follow_on.setTime(DateUtils2.toLocalMillis(follow_on_timestamp));
		value.follower =follower;
        return value;
	}
	
	@Override
	public int hashCode() {
		// Hashes the "UserInfo@" + user_id text, e.g. user_id 7 hashes "UserInfo@7", the same text
		// a FollowerInfo with that id produces.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return UserInfo.class.getSimpleName() + "@" + user_id;
	}	

	@Override
	public boolean equals(Object object) {
		// Starts as equal and is cleared on an id mismatch or an unlisted type; a PeopleInfo is
		// matched through its id field.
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
		} else if(object instanceof PeopleInfo) {
			PeopleInfo info = (PeopleInfo) object;
			if(info.id != user_id) {
				isEqual = false;
			}
		} else {
			isEqual = false;
		}
		return isEqual;
	}
	
    public static final Parcelable.Creator<FollowingInfo> CREATOR =
            new Parcelable.Creator<FollowingInfo>() {
        public FollowingInfo createFromParcel(Parcel in) {
        	return parseParcel(in);
        }

        public FollowingInfo[] newArray(int size) {
            return newTypedArray(size);
        }

    	public FollowingInfo[] newTypedArray(final int size) {
    		return new FollowingInfo[size];
    	}

    	public FollowingInfo parseParcel(final Parcel parcel) {
			HTTPObject.checkParcel(parcel);
    		return new FollowingInfo(parcel);
    	}
    };

}
