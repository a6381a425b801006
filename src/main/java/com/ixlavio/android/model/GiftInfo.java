/*
 * Describes a gift item by id, point cost, name and image URL, and is parcelable through
 * HTTPObject. writeToParcel writes the base header and four fields. CREATOR runs checkParcel to
 * skip the header, and the Parcel constructor then reads the four fields in the same order. status
 * is neither written nor read, so it comes back as 0 after a round trip.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;
import com.ixlavio.android.util.UiUtils;

public class GiftInfo extends HTTPObject {

    public int item_id;	    
    public int giftPoints;
    public String name;
    public int status;
    public String image_url;

    public GiftInfo() {
    }

    public GiftInfo(int item_id,  int giftPoints, String name, String image_url ) {
        this.item_id = item_id;
        this.giftPoints = giftPoints;
        this.image_url = image_url;
        this.name = name;

    }


    /**
     * The header must already be skipped, as CREATOR does with checkParcel; fields are read in
     * writeToParcel order.
     */
    public GiftInfo(final Parcel parcel) {

        this.item_id = parcel.readInt();
        this.giftPoints= parcel.readInt();
        this.name = parcel.readString();
        this.image_url = parcel.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(item_id);
        parcel.writeInt(giftPoints);
        parcel.writeString(name);
        parcel.writeString(image_url);

    }

    @Marker
    private static GiftInfo createForMobileClient(final int item_id, final int giftPoints, final String name, final String image_url) {
        // status stays at 0, and the built object is logged through its toString before it is
        // returned.
        GiftInfo value = new GiftInfo();
        value.item_id = item_id;
        value.giftPoints = giftPoints;
        value.name = name;
        value.image_url = image_url;

        UiUtils.logLn("GiftsAPI: object hash: value: "+ value.toString());
        return value;
    }

    @Override
    public int hashCode() {
        // The hash covers item_id, giftPoints, name and image_url through toString, so gifts with
        // equal values there hash alike; status does not affect it.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // For example, item 3 costing 50 points, named Rose and with a null image URL, reads
        // GiftInfo{item_id=3, giftPoints=50, name ='Rose', image_url='null'}.
        return "GiftInfo{" +
                "item_id=" + item_id +
                ", giftPoints=" + giftPoints +
                ", name ='" + name + '\'' +
                ", image_url='" + image_url + '\'' +
                '}';
    }

    public static final Parcelable.Creator<GiftInfo> CREATOR =
            new Parcelable.Creator<GiftInfo>() {
                public GiftInfo createFromParcel(Parcel in) {
                    return parseParcel(in);
                }

                public GiftInfo[] newArray(int size) {
                    return newTypedArray(size);
                }

                public GiftInfo[] newTypedArray(final int size) {
                    return new GiftInfo[size];
                }

                public GiftInfo parseParcel(final Parcel parcel) {
                    HTTPObject.checkParcel(parcel);
                    return new GiftInfo(parcel);
                }
            };

}
