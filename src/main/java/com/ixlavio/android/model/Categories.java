/*
 * Holds a status string and a list of Category entries and moves them through a Parcel. The status
 * goes first, then the list, whose elements are resolved with the application class loader.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class Categories extends HTTPObject {
    public String      status;
    /**
     * Starts null in a new instance, but after unparcelling it is always a fresh, non-null list.
     */
    public ArrayList<Category>  list = null;

    @Marker
    private static Categories createForMobileClient(String status, ArrayList<Category> categlist) {
        Categories data = new Categories();
        data.status = status;
        data.list = categlist;
        return data;
    }

    public Categories()
    {

    }

    public  Categories(Parcel in)
    {
        status = in.readString();
        list = new ArrayList<Category>();
        in.readList(list, OncamApplication.class
                .getClassLoader());
    }

    @Override
    public  int 	describeContents()     {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data goes first, and CREATOR runs checkParcel before the constructor
        // reads the status.
        super.writeToParcel(dest, flags);
        dest.writeString(status);
        dest.writeList(list);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<Categories> CREATOR = new Parcelable.Creator<Categories>(){
        @Override
        public Categories createFromParcel(Parcel in) {
            checkParcel(in);
            return new Categories(in);
        }

        @Override
        public Categories[] newArray(int i) {
            return new Categories[i];
        }
    };
}
