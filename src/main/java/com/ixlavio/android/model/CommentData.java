/*
 * Wraps a list of comments and a flag saying whether more can be shown, and parcels both after the
 * parent's data.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

public class CommentData extends HTTPObject
{
	public boolean showMore = true;
	public ArrayList<CommentInfo> commentinfolist = null;

	public CommentData()
	{
	}

	/**
	 * A fresh list is always created before readList, so commentinfolist is non-null after
	 * unparcelling even though it starts as null otherwise. The OncamApplication class loader
	 * resolves the classes of the list's elements.
	 */
	public CommentData(Parcel in)
	{
		showMore = in.readByte() == 1;
		commentinfolist = new ArrayList<CommentInfo>();
		in.readList(commentinfolist, OncamApplication.class.getClassLoader());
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
		dest.writeByte((byte) (showMore == true ? 1 : 0));
		dest.writeList(commentinfolist);
	}

	public static final Parcelable.Creator<CommentData> CREATOR = new Parcelable.Creator<CommentData>()
	{
		public CommentData createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new CommentData(in);
		}

		public CommentData[] newArray(int size)
		{
			return new CommentData[size];
		}
	};

	/**
	 * Stores the given list reference as it is, so later changes to that list show up in the
	 * result.
	 */
	@Marker
	private static CommentData createForMobileClient(boolean showMore, ArrayList<CommentInfo> commentinfolist)
	{
		CommentData commentdata = new CommentData();
		commentdata.showMore = showMore;
		commentdata.commentinfolist = commentinfolist;
		return commentdata;
	}
}
