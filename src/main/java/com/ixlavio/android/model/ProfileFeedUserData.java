/*
 * Groups three parts of one response: a user, a detailed profile and a news feed. It is parceled
 * as three nullable Parcelables. writeToParcel and the Parcel constructor must keep the order
 * user, profile, feed, because each slot is read back by position.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

public class ProfileFeedUserData extends HTTPObject {

    public UserInfo userData;
    
    public DetailedProfileInfo profileInfo;
    
    public NewsFeed newsFeed;

    /**************************************************************************************
     * Parcelable Support
     */

    public static final Parcelable.Creator<ProfileFeedUserData> CREATOR = new Parcelable.Creator<ProfileFeedUserData>() {
        @Override
        public ProfileFeedUserData createFromParcel(Parcel in) {

            checkParcel(in);
            return new ProfileFeedUserData(in);
        }

        @Override
        public ProfileFeedUserData[] newArray(int size) {
            return new ProfileFeedUserData[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        super.writeToParcel(out, flags);
        // A null part is written as writeSerializable(null). That writes a null class name, which
        // readParcelable reads back as null, so the later slots keep their positions.
        if (this.userData != null) {
            // PARCELABLE_WRITE_RETURN_VALUE is passed on to the nested object's writeToParcel.
            out.writeParcelable(this.userData, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            out.writeSerializable(null);
        }
        if (this.profileInfo != null) {
            out.writeParcelable(this.profileInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            out.writeSerializable(null);
        }
        if (this.newsFeed != null) {
            out.writeParcelable(this.newsFeed, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            out.writeSerializable(null);
        }
    }

    /**
     * Used by the parcel-creator to create an {@link HTTPObject} from a
     * {@link Parcelable}.
     */
    public ProfileFeedUserData(Parcel in) {

        // Reads the three parts in write order, using the application's class loader to find each
        // nested class.
        this.userData = in.readParcelable(OncamApplication.class.getClassLoader());
        this.profileInfo = in.readParcelable(OncamApplication.class.getClassLoader());
        this.newsFeed = in.readParcelable(OncamApplication.class.getClassLoader());
    }

    /**************************************************************************************
     * Mobile client support
     */

    public ProfileFeedUserData() {
    }

    @Marker
    private static ProfileFeedUserData createForMobileClient(UserInfo userData,DetailedProfileInfo profileInfo,NewsFeed newsFeed) {

        // Delegates to the three-argument constructor.
        return new ProfileFeedUserData(userData,profileInfo,newsFeed);
    }

    public ProfileFeedUserData(UserInfo userData,DetailedProfileInfo profileInfo,NewsFeed newsFeed){
        this.userData = userData;
        this.profileInfo = profileInfo;
        this.newsFeed = newsFeed;
    }
}
