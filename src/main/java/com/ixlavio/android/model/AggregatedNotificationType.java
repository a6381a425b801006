/*
 * Describes one aggregated notification group: a count, a show-more flag and a list of
 * AggregatedUserData entries. Its Parcel read and write mirror each other field by field. The list
 * travels through writeList and readList, and each element is unparcelled with the application
 * class loader.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

public class AggregatedNotificationType extends HTTPObject
{
	public int totalCount;

	public boolean showMore;

	public List<AggregatedUserData> userList;

	//Notification Types
	public static final int TypeRequestDropin = 0x6F;
	public static final int TypeGrantText = 0x70;
	public static final int TypeGrantTextPrivCall = 0x71;
	public static final int TypeGrantTextPrivCallDropin = 0x72;
	public static final int TypePnFollow = 0x73;
	
	/**
	 * Index_Type is not written to the Parcel, so an unparcelled copy always holds -1.
	 */
	public int Index_Type = -1;
	
	@Marker
	private static AggregatedNotificationType createForMobileClient(int count,  boolean show, ArrayList<AggregatedUserData>   dataList)
	{
		return new AggregatedNotificationType(count, show, dataList);
	}

	/**
	 * The no-argument form starts with an empty, non-null list, while the three-argument form
	 * keeps whatever list it is given, including null.
	 */
	public AggregatedNotificationType()
	{
		userList = new ArrayList<AggregatedUserData>();
	}

	public AggregatedNotificationType(int count,  boolean show, List<AggregatedUserData>    dataList)
	{
		this.totalCount = count;
		this.showMore = show;
		this.userList = dataList;
	}

	public AggregatedNotificationType(Parcel in)
	{
		totalCount = in.readInt();
		// Only the byte 1 reads as true.
		showMore = ((in.readByte() == 1)  ? true : false); 
		// A fresh list is created before readList fills it, so the unparcelled list is never null.
		userList = new ArrayList<AggregatedUserData>();
		in.readList(userList, OncamApplication.class
				.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(totalCount);
		dest.writeByte((byte) (showMore ? 1 : 0));
		dest.writeList(userList);
	}

	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<AggregatedNotificationType> CREATOR = new Parcelable.Creator<AggregatedNotificationType>()
	{
		@Override
		public AggregatedNotificationType createFromParcel(Parcel in) {
			checkParcel(in);
			return new AggregatedNotificationType(in);
		}

		@Override
		public AggregatedNotificationType[] newArray(int size) {
			return new AggregatedNotificationType[size];
		}
	};
}
