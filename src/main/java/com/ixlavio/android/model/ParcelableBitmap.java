/*
 * Wraps a Bitmap so it can pass through the same Parcel path as the other model types. Writing
 * delegates to the Bitmap's own writeToParcel, and reading rebuilds it through Bitmap.CREATOR.
 */
package com.ixlavio.android.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableBitmap extends HTTPObject implements Parcelable {

	public static final Creator<ParcelableBitmap> CREATOR = new Creator<ParcelableBitmap>() {
		@Override
		public ParcelableBitmap createFromParcel(Parcel input)
		{
			return readFromParcel(input);
		}

		@Override
		public ParcelableBitmap[] newArray(int size)
		{
			return createArray(size);
		}

        public ParcelableBitmap readFromParcel(Parcel input)
        {
            checkParcel(input);
            return new ParcelableBitmap(input);
        }

        public ParcelableBitmap[] createArray(int size)
        {
            return new ParcelableBitmap[size];
        }
	};

	private Bitmap container;

	public ParcelableBitmap(Bitmap bitmap) {
		container = bitmap;
	}

	ParcelableBitmap(Parcel source) {
		// Reads with Bitmap.CREATOR, the reverse of the delegated write.
		container = Bitmap.CREATOR.createFromParcel(source);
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
		// Adds PARCELABLE_WRITE_RETURN_VALUE to the caller's flags. The bitmap is dereferenced, so
		// it must not be null, for example after recycle.
		container.writeToParcel(dest, flags | Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	public Bitmap getBitmap() {
		return container;
	}

	/**
	 * Calling this twice is harmless: the isRecycled check skips the second recycle, and getBitmap
	 * returns null afterwards.
	 */
	public void recycle() {
		if (container != null && !container.isRecycled())
			container.recycle();
		container = null;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Drops the reference without recycling, so native memory is freed only if recycle was
		// called.
		container = null;
		super.finalize();
	}
}
