/*
 * A single category with an id, name and value, copied through a Parcel in that order after the
 * superclass data.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class Category  extends HTTPObject {
    public int      id;

    public String name;

    public String value;

    /**
     * Gives the same result as the three-argument constructor, built through the no-argument one
     * and then field assignments.
     */
    @Marker
    private static Category createForMobileClient(int id, String name, String value) {
        Category data = new Category();
        data.id = id;
        data.name = name;
        data.value = value;
        return data;
    }

    public Category(){

    }
    public Category(int id, String name, String value){
        this.id = id;
        this.name = name;
        this.value = value;
    }
    /**
     * Reads id, name and value in write order, after CREATOR has called checkParcel on the parcel.
     */
    public Category(Parcel in){
        id = in.readInt();
        name = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(value);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>(){
        @Override
        public Category createFromParcel(Parcel in) {
            checkParcel(in);
            return new Category(in);
        }

        @Override
        public Category[] newArray(int i) {
            return new Category[i];
        }
    };
}
