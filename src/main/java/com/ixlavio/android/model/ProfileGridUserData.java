/*
 * Bundles a user, that user's detailed profile and a ProfileGrid into one parcelable value. Each
 * nested object is written inline after a one-byte presence flag. On reading, the flag decides
 * between that type's CREATOR and readSerializable. The three slots are always written and read in
 * the fixed order user, profile, grid.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

/**
 * Helper class to pass user data with grids
 */
public class ProfileGridUserData extends HTTPObject {

    /**
     * Nested objects are not written as separate Parcelables. Each one writes its own fields
     * inline, and its CREATOR reads them back.
     */
    public UserInfo userData;
    public DetailedProfileInfo profileInfo;
    public ProfileGrid profileGrid;


    @Marker
    private static ProfileGridUserData createForMobileClient(UserInfo userData,
                                                             DetailedProfileInfo profileInfo,
                                                             ProfileGrid profileGrid) {
        return new ProfileGridUserData(userData, profileInfo, profileGrid);
    }

    /**
     * Leaves all three references null. writeToParcel handles each null through its flag byte.
     */
    public ProfileGridUserData() {
    }

    public ProfileGridUserData(UserInfo userData, DetailedProfileInfo profileInfo,
                               ProfileGrid profileGrid) {
        this.userData = userData;
        this.profileInfo = profileInfo;
        this.profileGrid = profileGrid;
    }

    /**
     * For each slot, a nonzero flag means the nested object was written inline, so its CREATOR
     * reads it, including that type's own checkParcel step. A zero flag means
     * writeSerializable(null) was written, and readSerializable consumes that marker and returns
     * null.
     */
    public ProfileGridUserData(Parcel in) {
        userData = in.readByte() != 0 ? UserInfo.CREATOR.createFromParcel(in) : (UserInfo) in.readSerializable();
        profileInfo = in.readByte() != 0 ? DetailedProfileInfo.CREATOR.createFromParcel(in) : (DetailedProfileInfo) in.readSerializable();
        profileGrid = in.readByte() != 0 ? ProfileGrid.CREATOR.createFromParcel(in) : (ProfileGrid) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Example: with userData null this writes byte 0 and then a null serializable. With
        // userData set, it writes byte 1 followed by everything UserInfo.writeToParcel writes,
        // starting with its base class data.
        dest.writeByte((byte) (userData != null ? 1 : 0));
        if (userData != null) {
            userData.writeToParcel(dest, flags);
        } else {
            dest.writeSerializable(null);
        }
        dest.writeByte((byte) (profileInfo != null ? 1 : 0));
        if (profileInfo != null) {
            profileInfo.writeToParcel(dest, flags);
        } else {
            dest.writeSerializable(null);
        }
        dest.writeByte((byte) (profileGrid != null ? 1 : 0));
        if (profileGrid != null) {
            profileGrid.writeToParcel(dest, flags);
        } else {
            dest.writeSerializable(null);
        }
    }

    public static final Parcelable.Creator<ProfileGridUserData> CREATOR = new Parcelable.Creator<ProfileGridUserData>() {
        @Override
        public ProfileGridUserData createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ProfileGridUserData[] newArray(int size) {
            return createArray(size);
        }

        // checkParcel runs before the constructor reads the three flagged slots.
        public ProfileGridUserData readFromParcel(Parcel in) {
            checkParcel(in);
            return new ProfileGridUserData(in);
        }

        public ProfileGridUserData[] createArray(int size) {
            return new ProfileGridUserData[size];
        }
    };
}
