/*
 * Groups contacts into three lists, sms, oncam and email, plus a status string, and parcels them
 * after the parent's data. The Parcel constructor reads status and then the lists in the order
 * writeToParcel writes them. It creates each list before filling it, so all three are non-null
 * afterward.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class ContactLists extends HTTPObject
{
	public String status;
	public ArrayList<ContactInfo> sms = null;
	public ArrayList<ContactInfo> oncam = null;
	public ArrayList<ContactInfo> email = null;

	public ContactLists()
	{
	}

	public ContactLists(Parcel in)
	{
		status = in.readString();
		sms = new ArrayList<ContactInfo>();
		// Element classes are resolved with the OncamApplication class loader. Reading the lists
		// in a different order from the writes would put contacts into the wrong group.
		in.readList(sms, OncamApplication.class.getClassLoader());
		oncam = new ArrayList<ContactInfo>();
		in.readList(oncam, OncamApplication.class.getClassLoader());
		email = new ArrayList<ContactInfo>();
		in.readList(email, OncamApplication.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(status);
		dest.writeList(sms);
		dest.writeList(oncam);
		dest.writeList(email);
	}

	public static final Parcelable.Creator<ContactLists> CREATOR = new Parcelable.Creator<ContactLists>()
	{
		public ContactLists createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new ContactLists(in);
		}

		public ContactLists[] newArray(int size)
		{
			return new ContactLists[size];
		}
	};

	/**
	 * Keeps the caller's list references rather than copies.
	 */
	@Marker
	private static ContactLists createForMobileClient(final String status, final ArrayList<ContactInfo> sms,
			final ArrayList<ContactInfo> oncam, final ArrayList<ContactInfo> email)
	{
		final ContactLists list = new ContactLists();
		list.status = status;
		list.sms = sms;
		list.oncam = oncam;
		list.email = email;
		return list;
	}

}
