package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the session keeps of the signed-in Facebook user beside its Graph JSON; it travels with
 * the session's parcel.
 */
public class FacebookInfo implements Parcelable {

    public static final Parcelable.Creator<FacebookInfo> CREATOR = new Parcelable.Creator<FacebookInfo>() {

        @Override
        public FacebookInfo createFromParcel(Parcel source) {
            return new FacebookInfo(source);
        }

        @Override
        public FacebookInfo[] newArray(int size) {
            return new FacebookInfo[size];
        }
    };

    public String id;
    public String accessToken;

    public FacebookInfo() {
    }

    FacebookInfo(Parcel in) {
        id = in.readString();
        accessToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accessToken);
    }
}
