/*
 * Represents one user who liked something, with their name, image and like time, and moves it
 * through Android parcels with the time stored as epoch milliseconds. Identity rests on user_id
 * alone: toString embeds it, hashCode hashes that string, and equals compares it against the user
 * id of several user-related types. toUserInfo narrows the entry to a UserInfo for code that works
 * with that type.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class LikeUserInfo extends HTTPObject {

    public static final Parcelable.Creator<LikeUserInfo> CREATOR = new Parcelable.Creator<LikeUserInfo>() {

        @Override
        public LikeUserInfo createFromParcel(Parcel source) {
            checkParcel(source);
            return new LikeUserInfo(source);
        }

        @Override
        public LikeUserInfo[] newArray(int size) {
            return new LikeUserInfo[size];
        }

    };

    public int id;
    public int user_id;
    public String username;
    public String firstName;
    public String lastName;
    public String image_url;
    /**
     * Every constructor sets this to epoch zero so that setTime can be called on it; writeToParcel
     * calls getTime, so it must not be null when the object is parceled.
     */
    public Date liked_on;

    public LikeUserInfo() {
        liked_on = new Date(0);
    }

    public LikeUserInfo(int userId, String username) {
        this.liked_on = new Date(0);
        this.user_id = userId;
        this.username = username;
    }

    /**
     * Reads in the same order writeToParcel writes; the trailing long restores liked_on into the
     * Date created just before.
     */
    LikeUserInfo(Parcel source) {
        this.liked_on = new Date(0);
        this.id = source.readInt();
        this.user_id = source.readInt();
        this.username = source.readString();
        this.firstName = source.readString();
        this.lastName = source.readString();
        this.image_url = source.readString();
        this.liked_on.setTime(source.readLong());
    }

    /**
     * Keeps only user_id, username and image_url; id, the first and last names and liked_on are
     * not carried over.
     */
    public UserInfo toUserInfo() {
        return new UserInfo(user_id, username, image_url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.username);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.image_url);
        dest.writeLong(liked_on.getTime());
    }

    @Marker
    private static LikeUserInfo createForMobileClient(int id, int user_id, String username,
                        String firstName, String lastName, String image_url, long liked_on) {
        LikeUserInfo userInfo = new LikeUserInfo();
        userInfo.id = id;
        userInfo.user_id = user_id;
        userInfo.username = username;
        userInfo.firstName = firstName;
        userInfo.lastName = lastName;
        userInfo.image_url = image_url;
        // The incoming millis pass through DateUtils2.toLocalMillis before being stored, unlike
        // the parcel path, which stores the value as read.
        userInfo.liked_on.setTime(DateUtils2.toLocalMillis(liked_on));
        return userInfo;
    }

    @Override
    public int hashCode() {
        // For user_id 42 the string is LikeUserInfo@42, so entries sharing a user_id hash alike
        // whatever their id or like time.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return LikeUserInfo.class.getSimpleName() + "@" + user_id;
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any of the user-related entities that refer to the same user id
        boolean result = true;
        // A null argument fails every instanceof test and yields false; the like id field takes no
        // part in the comparison.
        if (o instanceof UserInfo) {
            UserInfo ui = (UserInfo) o;
            if (ui.userId != user_id) {
                result = false;
            }
        } else if (o instanceof FollowerInfo) {
            FollowerInfo fi = (FollowerInfo) o;
            if (fi.user_id != user_id) {
                result = false;
            }
        } else if (o instanceof FollowingInfo) {
            FollowingInfo fi = (FollowingInfo) o;
            if (fi.user_id != user_id) {
                result = false;
            }
        } else if (o instanceof LikeUserInfo) {
            LikeUserInfo eui = (LikeUserInfo) o;
            if (eui.user_id != user_id) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

}
