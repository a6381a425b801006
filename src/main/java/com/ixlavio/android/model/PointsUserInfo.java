/*
 * One user's row in a points listing: id, avatar URL, names and point count. It can be parceled
 * for Android or turned into a UserInfo. writeToParcel writes user_id, image_url, username,
 * firstName, lastName and points in that order, and the Parcel constructor reads them in the same
 * order. Note that points goes last although it is declared third. hashCode comes from toString,
 * which embeds only user_id, so rows with the same user_id hash alike.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class PointsUserInfo extends HTTPObject {

    public int user_id;

    public String image_url;

    public int points;

    public String username;

    public String firstName;

    public String lastName;

    public UserInfo toUserInfo() {

        // Only user_id, username and image_url carry over; names and points are dropped.
        return new UserInfo(user_id, username, this.image_url);
    }

    /**************************************************************************************
     * Parcelable Support
     */

    public static final Parcelable.Creator<PointsUserInfo> CREATOR = new Parcelable.Creator<PointsUserInfo>() {
        @Override
        public PointsUserInfo createFromParcel(Parcel in) {

            // Runs HTTPObject's checkParcel on the parcel before the fields are read.
            checkParcel(in);
            return new PointsUserInfo(in);
        }

        @Override
        public PointsUserInfo[] newArray(int size) {
            return new PointsUserInfo[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The superclass writes first; any reordering of the writes below must be mirrored in the
        // Parcel constructor.
        super.writeToParcel(out, flags);

        out.writeInt(this.user_id);
        out.writeString(this.image_url);
        out.writeString(this.username);
        out.writeString(this.firstName);
        out.writeString(this.lastName);
        out.writeInt(this.points);
    }

    /**
     * Used by the parcel-creator to create an {@link HTTPObject} from a
     * {@link Parcelable}.
     */
    public PointsUserInfo(Parcel in) {
        // Reads in the write order, so points is read last.
        user_id = in.readInt();
        image_url = in.readString();
        username = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        points = in.readInt();
    }

    /**************************************************************************************
     * Mobile client support
     */

    public PointsUserInfo() {
    }

    public PointsUserInfo(int mUserId, String userName, String firstName, String lastName , int mPoints) {
        // image_url is not an argument here and stays null.
        this.user_id = mUserId;
        this.username = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.points = mPoints;

    }

    @Marker
    private static PointsUserInfo createForMobileClient(int user_id, String image_url, String username, String firstName, String lastName, String name, int points) {

        // Fills every field from the matching argument.
        PointsUserInfo result = new PointsUserInfo();
        result.user_id = user_id;
        result.image_url = image_url;
        result.username = username;
        result.firstName = firstName;
        result.lastName = lastName;
        result.points = points;
        return result;
    }

    @Override
    public int hashCode() {

        // must be consistent with "equals"
        return toString().hashCode();
    }

    @Override
    public String toString() {

        // For example, user_id 5 gives "PointsUserInfo@5".
        return PointsUserInfo.class.getSimpleName() + '@' + this.user_id;
    }
}
