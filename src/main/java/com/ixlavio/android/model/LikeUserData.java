/*
 * Wraps a list of LikeUserInfo entries with a showMore flag and carries them through Android
 * parcels, writing the flag as one byte before the list and reading them back in that order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class LikeUserData extends HTTPObject {

    public static final Parcelable.Creator<LikeUserData> CREATOR = new Parcelable.Creator<LikeUserData>() {

        @Override
        public LikeUserData createFromParcel(Parcel source) {
            checkParcel(source);
            return new LikeUserData(source);
        }

        @Override
        public LikeUserData[] newArray(int size) {
            return new LikeUserData[size];
        }
    };

    public boolean showMore;
    public ArrayList<LikeUserInfo> likeinfolist;

    /**
     * By default showMore is true and the list is null, so callers must check for null before
     * iterating.
     */
    public LikeUserData() {
        this.showMore = true;
        this.likeinfolist = null;
    }

    /**
     * Always allocates a fresh list before readList fills it, so an unparceled instance has a
     * non-null list even though the default constructor leaves it null; elements are loaded with
     * the application class loader.
     */
    public LikeUserData(Parcel source) {
        this.showMore = (source.readByte() == 1);
        this.likeinfolist = new ArrayList<LikeUserInfo>();
        source.readList(this.likeinfolist, OncamApplication.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.showMore ? 1 : 0));
        dest.writeList(likeinfolist);
    }

    @Marker
    private static LikeUserData createForMobileClient(boolean showMore,
            ArrayList<LikeUserInfo> likeinfolist) {
        LikeUserData likeuserData = new LikeUserData();
        likeuserData.showMore = showMore;
        likeuserData.likeinfolist = likeinfolist;
        return likeuserData;
    }
}
