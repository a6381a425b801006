/*
 * Carries one page of recommended users with a flag for whether more are available. It moves both
 * through parcels: the flag as one byte, then the list.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

/**
 * Helper class to pass recommended user information
 */
public class RecommendedUserData extends HTTPObject {

    public boolean showMore;
    public ArrayList<RecommendedUserInfo> recommendeduserinfolist;

    @Marker
    private static RecommendedUserData createForMobileClient(boolean showMore,
                                                             ArrayList<RecommendedUserInfo> recommendeduserinfolist) {
        // Sets both fields directly on a default instance, so a null list argument stays null.
        RecommendedUserData data = new RecommendedUserData();
        data.showMore = showMore;
        data.recommendeduserinfolist = recommendeduserinfolist;
        return data;
    }

    /**
     * Defaults to showMore true with no list. After a parcel round trip a null list comes back as
     * an empty ArrayList, because the Parcel constructor always creates one and readList adds
     * nothing for a list written as null.
     */
    public RecommendedUserData() {
        showMore = true;
        recommendeduserinfolist = null;
    }

    public RecommendedUserData(Parcel in) {
        // Only byte 1 counts as true, matching the 1 or 0 written by writeToParcel.
        showMore = in.readByte() == 1;
        recommendeduserinfolist = new ArrayList<>();
        in.readList(recommendeduserinfolist, OncamApplication.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (showMore ? 1 : 0));
        dest.writeList(recommendeduserinfolist);
    }

    public static final Parcelable.Creator<RecommendedUserData> CREATOR = new Parcelable.Creator<RecommendedUserData>() {
        @Override
        public RecommendedUserData createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public RecommendedUserData[] newArray(int size) {
            return createArray(size);
        }

        public RecommendedUserData readFromParcel(Parcel in) {
            checkParcel(in);
            return new RecommendedUserData(in);
        }

        public RecommendedUserData[] createArray(int size) {
            return new RecommendedUserData[size];
        }
    };

}
