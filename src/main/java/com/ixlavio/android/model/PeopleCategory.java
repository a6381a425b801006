/*
 * One page of people results: a total count, a show-more flag, a status string and a list of
 * PeopleInfo entries. Its Parcel constructor reads the fields in the order writeToParcel writes
 * them. The list is read with the application's class loader so the PeopleInfo entries can be
 * rebuilt.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class PeopleCategory extends HTTPObject implements Parcelable {
	public static final Creator<PeopleCategory> CREATOR = new Creator<PeopleCategory>() {
		@Override
		public PeopleCategory createFromParcel(Parcel input) {
			return readFromParcel(input);
		}

		@Override
		public PeopleCategory[] newArray(int size) {
			return createArray(size);
		}

		public PeopleCategory readFromParcel(Parcel input) {
			checkParcel(input);
			return new PeopleCategory(input);
		}

		public PeopleCategory[] createArray(int size) {
			return new PeopleCategory[size];
		}
	};
	/**
	 * Defaults for an empty instance: zero total, show-more on, and a null status and list.
	 */
	public int totalcount = 0;
	public boolean showMore = true;
	public String status = null;
	public ArrayList<PeopleInfo> peopleinfolist = null;

	public PeopleCategory() {
	}

	public PeopleCategory(Parcel source) {
		totalcount = source.readInt();
		showMore = source.readByte() == 1;
		status = source.readString();
		// A new list is allocated before reading because readList fills an existing list rather
		// than returning one.
		peopleinfolist = new ArrayList<PeopleInfo>();
		source.readList(peopleinfolist, OncamApplication.class.getClassLoader());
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
		dest.writeInt(totalcount);
		dest.writeByte((byte) (showMore ? 1 : 0));
		dest.writeString(status);
		// Written last, so it must also be read last in the Parcel constructor.
		dest.writeList(peopleinfolist);
	}

	/**
	 * Keeps the passed list itself rather than a copy, so later changes to that list show through
	 * this object.
	 */
	@Marker
	private static PeopleCategory createForMobileClient(int totalcount, boolean showMore, String status, ArrayList<PeopleInfo> peopleinfolist)
	{
		PeopleCategory peopleCategory = new PeopleCategory();
		peopleCategory.totalcount = totalcount;
		peopleCategory.showMore = showMore;
		peopleCategory.status = status;
		peopleCategory.peopleinfolist = peopleinfolist;
		return peopleCategory;
	}
}
