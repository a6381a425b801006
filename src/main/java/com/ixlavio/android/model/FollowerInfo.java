/*
 * Holds a follower record: ids, names, bio, view and follower counts, follow date, and several
 * notification, live and drop-in flags. Instances are built from a Parcel, from a UserContact or
 * field by field, and convert to UserInfo and TopPeopleInfo views. A static helper sorts lists by
 * display name. Parceling writes the HTTPObject header and then seventeen fields; CREATOR skips
 * that header with checkParcel, and the Parcel constructor reads the fields back in the same
 * order. Equality and hashing go by user_id, so an instance matches UserInfo, FollowingInfo and
 * PeopleInfo objects for the same user.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FollowerInfo extends HTTPObject {

	public int id; 
	public String name;
	public String username;			
	public String firstName;
	public String lastName;
	public int user_id; 
	public String short_bio;
	public int views = 0;
	public String thumbimage;
	/**
	 * Starts at the epoch rather than null, so the Parcel constructor can call setTime and
	 * writeToParcel can call getTime without a null check.
	 */
	public Date follow_on = new Date(0);
	public boolean notify;
	public int followers = 0; // Broadcast Follower Count
	public boolean live;
	public boolean isFollow;
	public boolean notify_when_app_is_minimized_or_closed = false;
	public boolean notify_when_app_is_open = false;
	public boolean drop_in;
	public String getUsername() {
		return username;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
	
	public String getName(){
		return name;
	}

	public FollowerInfo() {
	}
	
	public FollowerInfo(int id, String name, String username, int user_id) {
		this.id = id;
		this.name = name;
		this.username = username;
		this.user_id = user_id;
	}

	/**
	 * Uses thumbimage as the image; the remaining fields are not carried over.
	 */
	public UserInfo toUserInfo() {
		return new UserInfo(user_id, username, thumbimage);
	}
	
	public TopPeopleInfo toTopPeopleInfo() {
			
		// The mode is "Unfollow" when this user is already followed, and null otherwise.
		String	modeOfFollow = null;
		if(isFollow)
			modeOfFollow = "Unfollow";
		else 
		modeOfFollow = null;
		
		return new TopPeopleInfo(id, firstName, lastName, name, username, user_id, thumbimage, followers, modeOfFollow);			
	}

	/**
	 * Field order here must match writeToParcel exactly; for example, follow_on is read after
	 * notify and before live. Each boolean is a single byte, and only 1 counts as true.
	 */
	FollowerInfo(final Parcel parcel) {
		this.id = parcel.readInt();
		this.name = parcel.readString();
		this.username = parcel.readString();
		this.firstName = parcel.readString();
		this.lastName = parcel.readString();
		this.user_id = parcel.readInt();
		this.short_bio = parcel.readString();
		this.views = parcel.readInt();
		this.thumbimage = parcel.readString();
		this.notify = (parcel.readByte() == 1) ? true : false;
		// Updates the existing Date object in place instead of replacing it.
		this.follow_on.setTime(parcel.readLong());
		this.live = (parcel.readByte() == 1) ? true : false;
		this.followers = parcel.readInt();	
		this.isFollow = (parcel.readByte() == 1) ? true : false;
		this.notify_when_app_is_minimized_or_closed = (parcel.readByte() == 1) ? true : false;
		this.notify_when_app_is_open = (parcel.readByte() == 1) ? true : false;
		this.drop_in = (parcel.readByte() ==1)?true:false;
	}
	
	/**
	 * Fills only the ids, names, username and image; the counts, flags and follow_on keep their
	 * defaults.
	 */
	public FollowerInfo(UserContact contact) throws NumberFormatException {
		// getId() must return non-null, because intValue() is called on it.
		this.id = contact.getId().intValue();
		// String concatenation turns a null part into the text "null"; e.g. first name "Ann" with
		// a null last name gives "Ann null".
		this.name = contact.getFirstName() + " " + contact.getLastName();
		this.firstName = contact.getFirstName();
		this.lastName = contact.getLastName();
		this.username = contact.getUserName();
		// A non-numeric user id throws NumberFormatException, so no object is returned.
		this.user_id = Integer.valueOf(contact.getUserId());
		this.thumbimage = contact.getUrl1();
		
	}
	
	/**
	 * Sorts the given list in place, case-insensitively by display name.
	 */
	public static void sortListByFirstNameLastName(List<FollowerInfo> followerList) {
		Collections.sort(followerList, new Comparator<FollowerInfo>(){
            public int compare(final FollowerInfo user1, final FollowerInfo user2) {
                return compareFirstNameLastName(user1, user2);
            }
            
            public int compareFirstNameLastName(final FollowerInfo user1, final FollowerInfo user2) {
                int returnVal;
                if (user1 != null && user2 != null) {
                	// The display name is name when set. Otherwise it is "first last", with a null
                	// last name treated as empty, or "" when firstName is null. For example, name
                	// null, first "Ann" and last null give "Ann ".
                	String name1 = (user1.name != null ? user1.name : (user1.firstName == null ? "" : user1.firstName + " " + (user1.lastName == null ?  "" : user1.lastName)));
                	String name2 = (user2.name != null ? user2.name : (user2.firstName == null ? "" : user2.firstName + " " + (user2.lastName == null ?  "" : user2.lastName)));
                	returnVal = name1.compareToIgnoreCase(name2);
                } else {
                    // When either element is null, the comparison reports -1 whichever way round
                    // they are passed.
                    returnVal = -1;
                }
                return returnVal;
            }
		});
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeString(username);
		parcel.writeString(firstName);
		parcel.writeString(lastName);
		parcel.writeInt(user_id);
		parcel.writeString(short_bio);
		parcel.writeInt(views);
		parcel.writeString(thumbimage);
		// Each boolean goes out as one byte, 1 or 0, matching the readByte() == 1 checks in the
		// Parcel constructor.
		parcel.writeByte((byte) ((notify) ? 1 : 0));
		// follow_on is sent as epoch milliseconds and must be non-null at this point.
		parcel.writeLong(follow_on.getTime());
		parcel.writeByte((byte) ((live) ? 1 : 0));
		parcel.writeInt(followers);
		parcel.writeByte((byte) ((isFollow) ? 1 : 0));
		parcel.writeByte((byte) ((notify_when_app_is_minimized_or_closed) ? 1 : 0));
		parcel.writeByte((byte) ((notify_when_app_is_open) ? 1 : 0));
		parcel.writeByte((byte) ((drop_in) ? 1 : 0));
	}

	@Marker
	private static FollowerInfo createForMobileClient(final int id,
			final String name,
			final String username,
			final String firstName,
			final String lastName,
			final int user_id,
			final String short_bio,
			final int views,
			final String thumbimage,					
			final long follow_on_timestamp, final boolean notify, final int followers,
			final boolean live, final boolean isFollow, final boolean notify_when_app_is_minimized_or_closed,
			final boolean notify_when_app_is_open, final boolean drop_in) {
		FollowerInfo value = new FollowerInfo();
		value.id = id;
		value.name = name;
		value.username = username;		
		value.firstName = firstName;
		value.lastName = lastName;
		value.user_id = user_id;
		value.short_bio = short_bio;
		value.views = views;
		value.thumbimage = thumbimage;		
		// The raw timestamp passes through DateUtils2.toLocalMillis before it is stored in
		// follow_on.
		value.follow_on.setTime(DateUtils2.toLocalMillis(follow_on_timestamp));
		value.notify = notify;
		value.followers = followers;
		value.live = live;
		value.isFollow = isFollow;
		value.notify_when_app_is_minimized_or_closed = notify_when_app_is_minimized_or_closed;
		value.notify_when_app_is_open = notify_when_app_is_open;
		value.drop_in = drop_in;
		return value;
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the toString text, e.g. user_id 42 hashes "UserInfo@42".
		// FollowingInfo builds the same text, so instances of the two types with equal ids hash
		// alike.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return UserInfo.class.getSimpleName() + "@" + user_id;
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
		} else if(object instanceof PeopleInfo) {
			PeopleInfo info = (PeopleInfo) object;
			// A PeopleInfo is compared through its id field against this object's user_id.
			if(info.id != user_id) {
				isEqual = false;
			}
		} else {
			isEqual = false;
		}
		return isEqual;
	}
	
    public static final Parcelable.Creator<FollowerInfo> CREATOR =
            new Parcelable.Creator<FollowerInfo>() {
        public FollowerInfo createFromParcel(Parcel in) {
        	return parseParcel(in);
        }

        public FollowerInfo[] newArray(int size) {
            return newTypedArray(size);
        }

    	public FollowerInfo[] newTypedArray(final int size) {
    		return new FollowerInfo[size];
    	}

    	public FollowerInfo parseParcel(final Parcel parcel) {
    		HTTPObject.checkParcel(parcel);
    		return new FollowerInfo(parcel);
    	}
    };
}
