/*
 * Holds an aggregated notification summary, which is a total count, a show-more flag and five
 * per-category AggregatedNotificationType groups, and carries it across Parcels. writeToParcel
 * emits the superclass data first, then the count, the flag byte and the five groups in a fixed
 * order. The Parcel constructor, reached through CREATOR after checkParcel, reads the same fields
 * back in that order. Any reordering on one side must be mirrored on the other, or every later
 * field is misread.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

public class AggregatedNotification extends HTTPObject {

	public int totalCount;

	public boolean showMore;

	public AggregatedNotificationType typeRequestDropin;

	public AggregatedNotificationType typeGrantTxt;

	public AggregatedNotificationType typeGrantTxtPriv;

	public AggregatedNotificationType typeGrantTxtPrivDropin;

	public AggregatedNotificationType typePnFollow;
	
	/**
	 * Builds an instance from all seven values by delegating to the full constructor, with the
	 * parameters mapping one-to-one onto the fields in declaration order.
	 */
	@Marker
	private static AggregatedNotification createForMobileClient(
			int totalCount, boolean showMore,  AggregatedNotificationType  typeDropIn, 
			AggregatedNotificationType typeTxt, AggregatedNotificationType typeTxtPriv,
			AggregatedNotificationType typeTxtPrivDropin, AggregatedNotificationType  typeFollow)
	{
		return new AggregatedNotification(totalCount, showMore, typeDropIn, typeTxt,
				typeTxtPriv, typeTxtPrivDropin, typeFollow);
	}

	public AggregatedNotification() {

	}

	/**
	 * Reads only the fields that follow the superclass data, and unparcels each group with the
	 * application class loader so its concrete class can be found.
	 */
	public AggregatedNotification(Parcel in)
	{
		totalCount = in.readInt();
		// Only the byte 1 counts as true, and writeToParcel writes either 1 or 0.
		showMore = ((in.readByte() == 1)  ? true : false); 
		
		typeRequestDropin = in.readParcelable(OncamApplication.class
				.getClassLoader());
		typeGrantTxt = in.readParcelable(OncamApplication.class.getClassLoader());
		typeGrantTxtPriv = in.readParcelable(OncamApplication.class.getClassLoader());
		typeGrantTxtPrivDropin = in.readParcelable(OncamApplication.class
				.getClassLoader());
		
		
		typePnFollow = in.readParcelable(OncamApplication.class
				.getClassLoader());
	
	}

	/**
	 * Assigns each argument to its field as given; the groups are stored by reference, so later
	 * changes to them show through this object.
	 */
	public AggregatedNotification(int totCount, boolean show, AggregatedNotificationType typereqDropin, AggregatedNotificationType typetxt,
			AggregatedNotificationType typetxtPriv, AggregatedNotificationType typetxtPrivdropin, AggregatedNotificationType typepnFollow	)
	{
		this.totalCount = totCount;
		this.showMore = show;
		this.typeRequestDropin = typereqDropin;
		this.typeGrantTxt = typetxt;
		this.typeGrantTxtPriv = typetxtPriv;
		this.typeGrantTxtPrivDropin = typetxtPrivdropin;
		this.typePnFollow = typepnFollow;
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
		if(typeRequestDropin != null) 
			dest.writeParcelable(typeRequestDropin, 1);
		else
			dest.writeSerializable(null);

		if(typeGrantTxt != null)    
			dest.writeParcelable(typeGrantTxt, 1);
		else
			dest.writeSerializable(null);

		if(typeGrantTxtPriv != null) 
			dest.writeParcelable(typeGrantTxtPriv, 1);
		else
			dest.writeSerializable(null);

		if(typeGrantTxtPrivDropin != null)   
			dest.writeParcelable(typeGrantTxtPrivDropin,1);
		else
			dest.writeSerializable(null);

		if(typePnFollow != null)
			dest.writeParcelable(typePnFollow, 1);
		else
			dest.writeSerializable(null);

	}

	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<AggregatedNotification> CREATOR = new Parcelable.Creator<AggregatedNotification>()
	{
		@Override
		public AggregatedNotification createFromParcel(Parcel in) {
			// checkParcel is called on the parcel first, and the constructor then reads from the
			// parcel's current position.
			checkParcel(in);
			return new AggregatedNotification(in);
		}

		@Override
		public AggregatedNotification[] newArray(int size) {
			return new AggregatedNotification[size];
		}
	};

}
