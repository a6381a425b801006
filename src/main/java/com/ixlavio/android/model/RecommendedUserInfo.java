/*
 * Holds a recommended user's profile summary and follow counts, with identity based only on the
 * numeric id. equals accepts RecommendedUserInfo, FollowerInfo, FollowingInfo and PeopleInfo and
 * compares their user_id or id with this id. hashCode hashes toString, which is built from the id
 * alone. Parcelling writes and reads the eleven fields in one fixed order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class RecommendedUserInfo extends HTTPObject {

    public final int id;
    public final String name;
    public final String username;
    public final String firstName;
    public final String lastName;
    public final String shortbio;
    public final String profile_image;
    public final String profile_url;
    /**
     * The only non-final field, so the follow state can be updated in place while the other values
     * stay as constructed.
     */
    public String follow_status;
    public final int followers_count;
    public final int events_count;


    @Marker
    private static RecommendedUserInfo createForMobileClient(int id, String name, String username,
                                                             String firstName, String lastName,
                                                             String shortbio, String profile_image,
                                                             String profile_url, String follow_status,
                                                             int followers_count, int events_count) {
        return new RecommendedUserInfo(id, name, username, firstName, lastName, shortbio,
                profile_image, profile_url, follow_status, followers_count, events_count);

    }

    /**
     * Derived from toString, so two instances with the same id hash alike. For id 42 the hashed
     * text is RecommendedUserInfo@42.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public RecommendedUserInfo(int id, String name, String username, String firstName, String lastName, String shortbio, String profile_image, String profile_url, String follow_status, int followers_count, int events_count) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.shortbio = shortbio;
        this.profile_image = profile_image;
        this.profile_url = profile_url;
        this.follow_status = follow_status;
        this.followers_count = followers_count;
        this.events_count = events_count;
    }

    /**
     * Contains only the class name and the id, so changing any other field leaves hashCode
     * unchanged.
     */
    @Override
    public String toString() {
        return RecommendedUserInfo.class.getSimpleName() + "@" + id;
    }

    /**
     * Types are checked in order. For example, a FollowerInfo whose user_id is 42 equals a
     * RecommendedUserInfo with id 42. Any other type, or null, gives false.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof RecommendedUserInfo) {
            return ((RecommendedUserInfo) object).id == id;
        } else if (object instanceof FollowerInfo) {
            return ((FollowerInfo) object).user_id == id;
        } else if (object instanceof FollowingInfo) {
            return ((FollowingInfo) object).user_id == id;
        } else if (object instanceof PeopleInfo) {
            return ((PeopleInfo) object).id == id;
        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Field order here must match the Parcel constructor: id first, then the eight strings
        // from name to follow_status, then followers_count and events_count.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(shortbio);
        dest.writeString(profile_image);
        dest.writeString(profile_url);
        dest.writeString(follow_status);
        dest.writeInt(followers_count);
        dest.writeInt(events_count);
    }

    /**
     * Assigns every field from the parcel in the write order. Java requires each final field to be
     * set exactly once here.
     */
    public RecommendedUserInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        username = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        shortbio = in.readString();
        profile_image = in.readString();
        profile_url = in.readString();
        follow_status = in.readString();
        followers_count = in.readInt();
        events_count = in.readInt();
    }

    public static final Parcelable.Creator<RecommendedUserInfo> CREATOR = new Parcelable.Creator<RecommendedUserInfo>() {
        @Override
        public RecommendedUserInfo createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public RecommendedUserInfo[] newArray(int size) {
            return createArray(size);
        }

        // checkParcel runs on the parcel before the fields are read.
        public RecommendedUserInfo readFromParcel(Parcel in) {
            checkParcel(in);
            return new RecommendedUserInfo(in);
        }

        public RecommendedUserInfo[] createArray(int size) {
            return new RecommendedUserInfo[size];
        }
    };

}
