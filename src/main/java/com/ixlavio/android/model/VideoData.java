/*
 * Holds a list of VideoInfo entries plus a boolean flag and carries them across Android Parcels.
 * writeToParcel lets the superclass write first, then appends the list and the flag as one byte.
 * The CREATOR calls checkParcel on the source before the Parcel constructor reads the list and the
 * flag back in that same order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

public class VideoData extends HTTPObject
{
	public List<VideoInfo> replaysSection = new ArrayList<VideoInfo>();
	public boolean showMoreReplays;
	
	public VideoData() {}
	
	public VideoData(List<VideoInfo> replaysSection, boolean showMoreReplays)
	{
		this.replaysSection = replaysSection;
		this.showMoreReplays = showMoreReplays;
	}
	
	public VideoData(Parcel source)
	{
		// The class loader is passed so the VideoInfo elements in the list can be rebuilt;
		// readList fills the freshly assigned list.
		source.readList(replaysSection = new ArrayList<VideoInfo>(), OncamApplication.class.getClassLoader());
		// Only a byte of exactly 1 reads as true; 0 or any other value gives false.
		showMoreReplays = source.readByte() == 1;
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
		
		dest.writeList(replaysSection);
		dest.writeByte((byte) (showMoreReplays ? 1 : 0));
	}

	/**
	 * Wraps the public constructor, which stores the given list reference as is rather than
	 * copying it.
	 */
	@SuppressWarnings("unused")
	@Marker
	private static VideoData createForMobileClient(ArrayList<VideoInfo> replaysSection, boolean showMoreReplays)
	{
		return new VideoData(replaysSection, showMoreReplays);
	}

	public static final Parcelable.Creator<VideoData> CREATOR = new Parcelable.Creator<VideoData>()
	{

		@Override
		public VideoData createFromParcel(Parcel source)
		{
			checkParcel(source);
			return new VideoData(source);
		}

		@Override
		public VideoData[] newArray(int size)
		{
			return new VideoData[size];
		}
	};
}
