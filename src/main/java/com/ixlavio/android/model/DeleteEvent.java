/*
 * Carries a single status string and moves it through Parcel after the parent's data.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeleteEvent extends HTTPObject
{
	public String status;

	public DeleteEvent()
	{
	}

	/**
	 * Reads status on the assumption that checkParcel has already run on this parcel through
	 * CREATOR.
	 */
	public DeleteEvent(Parcel in)
	{
		status = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parent header is written first for checkParcel, then status for the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(status);
	}

	public static final Parcelable.Creator<DeleteEvent> CREATOR = new Parcelable.Creator<DeleteEvent>()
	{
		public DeleteEvent createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new DeleteEvent(in);
		}

		public DeleteEvent[] newArray(int size)
		{
			return new DeleteEvent[size];
		}
	};

}
