/*
 * Holds a news feed user's ids, username, first and last name and image URL, and carries them as a
 * Parcelable. toUserInfo converts it to a UserInfo. equals treats it as the same user as a
 * UserInfo, FollowerInfo, FollowingInfo or another NewsFeedUserInfo whenever the user id matches,
 * while hashCode and toString are both derived from user_id alone.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class NewsFeedUserInfo extends HTTPObject {
    public int id;
    public int user_id;
    public String username;
    public String firstName;
    public String lastName;
    public String image_url;

    public NewsFeedUserInfo() {
        // intentionally blank
    }

    public NewsFeedUserInfo(final int uid, final String uname) {
    	// Sets only the user id and username; id, the names and the image URL stay zero or null.
    	user_id = uid;
    	username = uname;
    }

    NewsFeedUserInfo(final Parcel in) {
    	id = in.readInt();
    	user_id = in.readInt();
    	username = in.readString();
    	firstName = in.readString();
    	lastName = in.readString();
    	image_url = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
    	// Superclass data is written before this class's six fields, which follow in the order id,
    	// user_id, username, firstName, lastName, image_url.
    	super.writeToParcel(dest, flags);
    	dest.writeInt(id);
    	dest.writeInt(user_id);
    	dest.writeString(username);
    	dest.writeString(firstName);
    	dest.writeString(lastName);
    	dest.writeString(image_url);
    }

    /************************ CREATOR *******************************************/
    public static final Parcelable.Creator<NewsFeedUserInfo> CREATOR = new Parcelable.Creator<NewsFeedUserInfo>() {
        public NewsFeedUserInfo createFromParcel(final Parcel source) {
            return readFromParcel(source);
        }

        public NewsFeedUserInfo readFromParcel(final Parcel source) {
            checkParcel(source);
            return new NewsFeedUserInfo(source);
        }

        public NewsFeedUserInfo[] newArray(final int size) {
            return (new NewsFeedUserInfo[size]);
        }
    };

    @Marker
    private static NewsFeedUserInfo createForMobileClient(final int id, final int user_id, final String username, final String firstName, final String lastName, final String image_url) {
        final NewsFeedUserInfo result = new NewsFeedUserInfo();
        result.id = id;
        result.user_id = user_id;
        result.username = username;
        result.firstName = firstName;
        result.lastName = lastName;
        result.image_url = image_url;
        return (result);
    }

    /**
     * @return a {@link UserInfo} instance representing this object
     */
    public UserInfo toUserInfo() {
        // Only user_id, username and image_url are carried over; id, firstName and lastName are
        // dropped.
        return (new UserInfo(user_id, username, image_url));
    }
    
    @Override
    public int hashCode() {
        // Because the hash comes from the toString label, two instances with the same user_id
        // always share a hash code.
        return (toString().hashCode());
    }

    public String toString() {
        return (NewsFeedUserInfo.class.getSimpleName() + "@" + user_id);
    }

    @Override
    public boolean equals(final Object obj) {
    	boolean result;

        // Only the user id is compared; username and the names play no part, and null or any other
        // type returns false.
        if (obj instanceof UserInfo) {
            result = ((UserInfo)obj).userId == user_id;
        } else if (obj instanceof FollowerInfo) {
            result = ((FollowerInfo)obj).user_id == user_id;
        } else if (obj instanceof FollowingInfo) {
            result = ((FollowingInfo)obj).user_id == user_id;

        } else if (obj instanceof NewsFeedUserInfo) {
            result = ((NewsFeedUserInfo)obj).user_id == user_id;
        } else {
            result = false;
        }

        return (result);
    }
}
