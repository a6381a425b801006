/*
 * Carries a hashtag as an integer id plus its text and moves it through Android parcels.
 * writeToParcel emits the superclass data, then id, then value; CREATOR runs checkParcel and then
 * the package-private constructor, which reads id and value back in that same order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

/**
 * This class defines the Entity HashtagData
 *
 */
public class HashtagData extends HTTPObject {

    public static final Parcelable.Creator<HashtagData> CREATOR = new Parcelable.Creator<HashtagData>() {

        @Override
        public HashtagData createFromParcel(Parcel source) {
            checkParcel(source);
            return new HashtagData(source);
        }

        @Override
        public HashtagData[] newArray(int size) {
            return new HashtagData[size];
        }
    };

    public int id;
    public String value;

    public HashtagData() {
    }

    public HashtagData(int id, String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Reads fields in the order writeToParcel writes them; swapping the two reads would misassign
     * the data.
     */
    HashtagData(Parcel source) {
        this.id = source.readInt();
        this.value = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.id);
        dest.writeString(this.value);
    }

    @Marker
    private static HashtagData createForMobileClient(int id, String value) {
        HashtagData data = new HashtagData();
        data.id = id;
        data.value = value;
        return data;
    }

    /**
     * Worked example: id 2 with a null value gives 31 * 2 + 0 = 62.
     */
    @Override
    public int hashCode() {
        // The hash follows id and value, so instances with equal fields hash alike.
        return 31 * id + (value == null ? 0 : value.hashCode());
    }
}
