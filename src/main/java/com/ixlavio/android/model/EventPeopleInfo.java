/*
 * Bundles a status string with a list of EventInfo and a list of PeopleInfo. It is built either
 * from a Parcel or by the private createForMobileClient factory, which stores the caller's lists
 * by reference. The writer emits the HTTPObject data, status, the event list and then the people
 * list, and the reader must take them in that order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class EventPeopleInfo extends HTTPObject {
	public EventPeopleInfo()
	{
		super();
	}

	public String status = null;
    public ArrayList<EventInfo> eventinfolist = null;
    public ArrayList<PeopleInfo> peopleinfolist = null;

	/** Parcelable stuff */

	public EventPeopleInfo(Parcel in) {
		super();
		status = in.readString();
		// Each list is freshly allocated before reading, so a list written as null comes back
		// empty. The application class loader resolves the element classes.
		eventinfolist = new ArrayList<EventInfo>();
		in.readList(eventinfolist,
				OncamApplication.class.getClassLoader());

peopleinfolist=new ArrayList<PeopleInfo>();
		in.readList(peopleinfolist,
				OncamApplication.class.getClassLoader());

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(status);
		dest.writeList(eventinfolist);
dest.writeList(peopleinfolist);
	}

	public static final Creator<EventPeopleInfo> CREATOR = new Creator<EventPeopleInfo>() {
		public EventPeopleInfo createFromParcel(Parcel in) {
			checkParcel(in);
			return new EventPeopleInfo(in);
		}

		public EventPeopleInfo[] newArray(int size) {
			return new EventPeopleInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	@Marker
	private static EventPeopleInfo createForMobileClient(String status,ArrayList<EventInfo> eventinfolist,ArrayList<PeopleInfo> peopleinfolist) {
		EventPeopleInfo info = new EventPeopleInfo();

		info.status = status;
		info.eventinfolist= eventinfolist;
		info.peopleinfolist= peopleinfolist;
		return info;

	}
}
