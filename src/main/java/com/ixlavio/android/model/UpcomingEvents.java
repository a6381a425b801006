/*
 * Moves a status string, a show-more flag and a list of event entries through an Android Parcel.
 * writeToParcel writes the superclass part, then status, flag and list. CREATOR runs checkParcel
 * and then the Parcel constructor, which reads those three fields back in the same order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;

import java.util.ArrayList;

public class UpcomingEvents extends HTTPObject {
    public String status = null;
    public boolean showMore = true;
    public ArrayList<TopPeopleInfo> eventinfolist = null;
    
    
    public UpcomingEvents() {
        
    }

    public UpcomingEvents(Parcel in) {
        super();
        
        status = in.readString();
        // The flag travels as one byte: true is written as 1, and any other byte reads back as
        // false.
        showMore = in.readByte() == 1;
        
        eventinfolist = new ArrayList<TopPeopleInfo>();
        in.readList(eventinfolist, OncamApplication.class.getClassLoader());
    }
    
    public static final Parcelable.Creator<UpcomingEvents> CREATOR = new Parcelable.Creator<UpcomingEvents>() {
        @Override
        public UpcomingEvents createFromParcel(Parcel in) {
            checkParcel(in);
            
            return new UpcomingEvents(in);
        }

        @Override
        public UpcomingEvents[] newArray(int size) {
            return new UpcomingEvents[size];
        }};

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(status);
        out.writeByte((byte) (showMore ? 1 : 0));
        out.writeList(eventinfolist);
    }
}
