/*
 * Wraps a page of blocked users with a show-more flag and moves them through a Parcel. The flag
 * byte goes first, then the list, which is written with writeList and read back with the
 * application class loader.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class BlockedUserData extends HTTPObject {

	/**
	 * Defaults to true for a new instance; the Parcel constructor overwrites it and treats only
	 * the byte 1 as true.
	 */
	public boolean showMore = true;
	
	public ArrayList<BlockedUserInfo> blockedinfolist = null;


	@Marker
	private static BlockedUserData createForMobileClient(boolean showMore, ArrayList<BlockedUserInfo> userlist) {
		BlockedUserData data = new BlockedUserData();
		data.showMore = showMore;
		data.blockedinfolist = userlist;
		return data;
	}
	 
	public BlockedUserData()
    {
		 
    }
	
	public BlockedUserData(Parcel in)
	{
		showMore = ((in.readByte() == 1) ? true : false);
		
		// The reader always creates a new list, so after unparcelling it is non-null, even though
		// a freshly constructed instance starts with null.
		blockedinfolist = new ArrayList<BlockedUserInfo>();

		in.readList(blockedinfolist, OncamApplication.class
				.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (showMore ? 1 : 0));
		dest.writeList(blockedinfolist);
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<BlockedUserData> CREATOR = new Parcelable.Creator<BlockedUserData>()
	{
		@Override
		public BlockedUserData createFromParcel(Parcel in) {
			checkParcel(in);
			return new BlockedUserData(in);
		}

		@Override
		public BlockedUserData[] newArray(int size) {
			return new BlockedUserData[size];
		}
	};

}
