/*
 * Groups a list of EventInfo under a status string, together with a count and a showMore flag. It
 * is built either by the private createForMobileClient factory or from a Parcel. The writer emits
 * the HTTPObject data, then count, showMore, status and the list, and the Parcel constructor reads
 * them in that same order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class EventCategory extends HTTPObject {
	public EventCategory() {
		super();
	}

	public int count = 0;
	public boolean showMore = true;
	public String status = null;
	public ArrayList<EventInfo> eventinfolist = null;

	/** Parcelable stuff */

	public EventCategory(Parcel in) {
		super();
		count = in.readInt();
		showMore = in.readByte() == 1;
		status = in.readString();
		// A fresh list is always allocated before reading, so a list written as null comes back
		// empty rather than null. The application class loader lets each EventInfo element be
		// rebuilt.
		eventinfolist = new ArrayList<EventInfo>();
		in.readList(eventinfolist,
				OncamApplication.class.getClassLoader());

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(count);
		dest.writeByte((byte) (showMore ? 1 : 0));
		dest.writeString(status);
		dest.writeList(eventinfolist);
	}

	public static final Creator<EventCategory> CREATOR = new Creator<EventCategory>() {
		public EventCategory createFromParcel(Parcel in) {
			checkParcel(in);
			return new EventCategory(in);
		}

		public EventCategory[] newArray(int size) {
			return new EventCategory[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	@Marker
	private static EventCategory createForMobileClient(int count,
			boolean showMore, String status,
			ArrayList<EventInfo> eventinfolist) {
		EventCategory info = new EventCategory();

		info.count = count;
		info.showMore = showMore;
		info.status = status;
		// The caller's list is stored by reference, not copied.
		info.eventinfolist = eventinfolist;
		return info;

	}

}
