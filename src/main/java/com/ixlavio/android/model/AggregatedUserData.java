/*
 * Holds one user entry inside an aggregated notification group and copies it through a Parcel in a
 * fixed order: the id, four strings, the update time in milliseconds, then two flag bytes. The
 * factory builds an entry from raw values and converts the access time with
 * DateUtils2.toLocalMillis. The Parcel path stores and restores the millisecond value unchanged.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class AggregatedUserData extends HTTPObject {

	public int caller_id;

	public String username;

	public String firstname;

	public String lastname;

	public String image_url;

	/**
	 * Defaults to the epoch; the factory and the Parcel constructor both call setTime on this same
	 * instance rather than replacing it.
	 */
	public Date updated_at = new Date(0);

	public boolean follow;

	/**
	 * The selection state is carried through the Parcel too, as the last byte.
	 */
	public boolean mIsSelected = false;

	@Marker
	private static AggregatedUserData createForMobileClient(int id, String name, String fname, String lname, String image, long lastAccess, boolean isFollow) {
		AggregatedUserData aggrUserData = new AggregatedUserData();
		aggrUserData.caller_id = id;
		aggrUserData.username = name;
		aggrUserData.firstname = fname;
		aggrUserData.lastname = lname;
		aggrUserData.image_url = image;
		aggrUserData.updated_at.setTime(DateUtils2.toLocalMillis(lastAccess));
		aggrUserData.follow = isFollow;
		return aggrUserData;
	}

	public AggregatedUserData() {
	 
	}

	public AggregatedUserData(Parcel in)
	{
		caller_id = in.readInt();
		username = in.readString();
		firstname = in.readString();
		lastname = in.readString();
		image_url = in.readString();
		updated_at.setTime(in.readLong());
		// Any non-zero byte reads as true here, unlike the classes that accept only 1.
		follow = (in.readByte() != 0);
		mIsSelected = (in.readByte() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(caller_id);
		dest.writeString(username);
		dest.writeString(firstname);
		dest.writeString(lastname);
		dest.writeString(image_url);
		dest.writeLong(updated_at.getTime());
		dest.writeByte((byte) (follow ? 1 : 0));
		dest.writeByte((byte) (mIsSelected ? 1 : 0));
	}

	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<AggregatedUserData> CREATOR = new Parcelable.Creator<AggregatedUserData>()
	{
		@Override
		public AggregatedUserData createFromParcel(Parcel in) {
			checkParcel(in);
			return new AggregatedUserData(in);
		}

		@Override
		public AggregatedUserData[] newArray(int size) {
			return new AggregatedUserData[size];
		}
	};

}
