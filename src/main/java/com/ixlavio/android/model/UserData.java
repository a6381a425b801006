/*
 * Moves a show-more flag and a list of user entries through an Android Parcel. writeToParcel
 * writes the superclass part, then the flag byte, then the list. CREATOR runs checkParcel and then
 * the Parcel constructor, so reads and writes must change together.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class UserData extends HTTPObject {
    public boolean showMore = true;
    public ArrayList<UserInfo> userinfolist = null;
    
    public UserData() {
        
    }
    
    public UserData(Parcel in) {
        super();
        
        showMore = in.readByte() == 1;
        
        userinfolist = new ArrayList<UserInfo>();
        // The list is created before reading, so it is never null after unparceling; its elements
        // are resolved with the application's class loader.
        in.readList(userinfolist, OncamApplication.class.getClassLoader());
    }
    
    public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel in) {
            checkParcel(in);
            
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }};

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (showMore ? 1 : 0));
        out.writeList(userinfolist);
    }
    
    @Marker
    private static UserData createForMobileClient(boolean showMore, ArrayList<UserInfo> userinfolist) {
        UserData userData = new UserData();
        userData.showMore = showMore;
        userData.userinfolist = userinfolist;
        
        return userData;
    }
}
