/*
 * Carries a dated points summary made of a list of PointsUserInfo entries and total view and point
 * counts, and parcels it for Android. writeToParcel and the Parcel constructor must agree on the
 * order date, list, views, points. showMore is not parceled, so a restored object gets true from
 * its field initializer.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class PointsUserData extends HTTPObject {

    public String date;

    public boolean showMore = true;

    /**
     * Null after the no-arg constructor. The Parcel constructor always replaces it with a new
     * list, which is empty when a null list was written.
     */
    public ArrayList<PointsUserInfo> pointsuserinfo = null;

    public int total_views;

    public int total_points;

    /**************************************************************************************
     * Parcelable Support
     */

    public static final Parcelable.Creator<PointsUserData> CREATOR = new Parcelable.Creator<PointsUserData>() {
        @Override
        public PointsUserData createFromParcel(Parcel in) {

            checkParcel(in);
            return new PointsUserData(in);
        }

        @Override
        public PointsUserData[] newArray(int size) {
            return new PointsUserData[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        super.writeToParcel(out, flags);

        out.writeString(this.date);
        // writeList writes each element with writeValue, so each PointsUserInfo entry goes in as a
        // Parcelable.
        out.writeList(this.pointsuserinfo);
        out.writeInt(this.total_views);
        out.writeInt(this.total_points);
    }

    /**
     * Used by the parcel-creator to create an {@link HTTPObject} from a
     * {@link Parcelable}.
     */
    public PointsUserData(Parcel in) {

        this.date = in.readString();
        this.pointsuserinfo = new ArrayList<PointsUserInfo>();
        // Uses the application's class loader to locate the element class when rebuilding each
        // entry.
        in.readList(this.pointsuserinfo, OncamApplication.class.getClassLoader());
        this.total_views = in.readInt();
        this.total_points = in.readInt();
    }

    /**************************************************************************************
     * Mobile client support
     */

    public PointsUserData() {
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up here.
     */
    public PointsUserData(String mDate, ArrayList<PointsUserInfo> mPointsUserInfo, int mTotal_views, int mTotal_points) {

        this.date = mDate;
        this.pointsuserinfo = mPointsUserInfo;
        this.total_views = mTotal_views;
        this.total_points = mTotal_points;
    }

    @Marker
    private static PointsUserData createForMobileClient(String mDate, ArrayList<PointsUserInfo> mPointsUserInfo, int mTotal_views, int mTotal_points) {

        // Same result as the four-argument constructor, built through the no-arg constructor
        // instead.
        PointsUserData result = new PointsUserData();
        result.date = mDate;
        result.pointsuserinfo = mPointsUserInfo;
        result.total_views = mTotal_views;
        result.total_points = mTotal_points;
        return result;
    }
}
