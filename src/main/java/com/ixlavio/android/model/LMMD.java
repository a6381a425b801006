/*
 * Holds nine integer fields with preset defaults (uid -1, the rest 0) and moves them through
 * Android parcels. writeToParcel emits the superclass data and then the nine ints in declaration
 * order. CREATOR calls checkParcel and then the parcel constructor, which reads the same nine ints
 * in the same order. createForMobileClient builds an instance by plain field assignment.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class LMMD extends HTTPObject {

    public static final Parcelable.Creator<LMMD> CREATOR = new Parcelable.Creator<LMMD>() {

        @Override
        public LMMD createFromParcel(Parcel source) {
            checkParcel(source);
            return new LMMD(source);
        }

        @Override
        public LMMD[] newArray(int size) {
            return new LMMD[size];
        }
    };


    /**
     * Starts at -1, unlike every other field's 0 default, so an instance built with the
     * no-argument constructor keeps -1 here until it is assigned.
     */
    public int uid = -1;
    public int ow = 0;
    public int oh = 0;
    public int tx = 0;
    public int ty = 0;
    public int tw = 0;
    public int th = 0;
    public int nv = 0;
    public int active = 0;

    public LMMD() {
    }

    /**
     * The read order must stay identical to writeToParcel, so a new field has to be added at the
     * same position in both methods.
     */
    public LMMD(Parcel source) {
        this.uid = source.readInt();
        this.ow = source.readInt();
        this.oh = source.readInt();
        this.tx = source.readInt();
        this.ty = source.readInt();
        this.tw = source.readInt();
        this.th = source.readInt();
        this.nv = source.readInt();
        this.active = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.uid);
        dest.writeInt(this.ow);
        dest.writeInt(this.oh);
        dest.writeInt(this.tx);
        dest.writeInt(this.ty);
        dest.writeInt(this.tw);
        dest.writeInt(this.th);
        dest.writeInt(this.nv);
        dest.writeInt(this.active);
    }

    @Marker
    private static LMMD createForMobileClient(int uid,
                                              int ow,
                                              int oh,
                                              int tx,
                                              int ty,
                                              int tw,
                                              int th,
                                              int nv,
                                              int active) {

        LMMD lmmd = new LMMD();
        lmmd.uid = uid;
        lmmd.ow = ow;
        lmmd.oh = oh;
        lmmd.tx = tx;
        lmmd.ty = ty;
        lmmd.tw = tw;
        lmmd.th = th;
        lmmd.nv = nv;
        lmmd.active = active;
        return lmmd;
    }
}
