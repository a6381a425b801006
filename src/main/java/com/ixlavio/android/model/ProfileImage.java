/*
 * Parcelable pair of image strings, a small and a large thumbnail. writeToParcel writes them after
 * the base class data, and the Parcel constructor reads them back in the same order once the
 * creator has run checkParcel.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class ProfileImage extends HTTPObject {

    public String thumb_small;
    public String thumb_large;

    @Marker
    private static ProfileImage createForMobileClient(String thumb_small, String thumb_large) {
        return new ProfileImage(thumb_small, thumb_large);
    }

    /**
     * Leaves both strings null.
     */
    public ProfileImage() {
    }

    public ProfileImage(String thumb_small, String thumb_large) {
        this.thumb_small = thumb_small;
        this.thumb_large = thumb_large;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // thumb_small must stay before thumb_large, because the Parcel constructor reads the two
        // strings by position.
        dest.writeString(thumb_small);
        dest.writeString(thumb_large);
    }

    public static final Parcelable.Creator<ProfileImage> CREATOR = new Parcelable.Creator<ProfileImage>() {
        @Override
        public ProfileImage createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ProfileImage[] newArray(int size) {
            return createArray(size);
        }

        public ProfileImage readFromParcel(Parcel in) {
            checkParcel(in);
            return new ProfileImage(in);
        }

        public ProfileImage[] createArray(int size) {
            return new ProfileImage[size];
        }
    };

    public ProfileImage(Parcel in) {
        thumb_small = in.readString();
        thumb_large = in.readString();
    }

}
