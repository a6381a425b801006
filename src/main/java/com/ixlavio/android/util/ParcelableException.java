/*
 * Wraps an Exception so that it can travel inside a Parcel. writeToParcel stores it with Java
 * serialization and CREATOR rebuilds it through the Parcel constructor, which reads it back with
 * readSerializable.
 */
package com.ixlavio.android.util;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableException implements Parcelable {
	
	static final long serialVersionUID = -1L;

	/**
	 * Android uses this static CREATOR when unmarshalling, so it must be named exactly this.
	 */
	public static final Parcelable.Creator<ParcelableException> CREATOR = new Parcelable.Creator<ParcelableException>() {
		@Override
		public ParcelableException createFromParcel(final Parcel in) {
			return new ParcelableException(in);
		}

		@Override
		public ParcelableException[] newArray(final int size) {
			return new ParcelableException[size];
		}
	};

	private Exception exception = null;

	public ParcelableException(final Parcel in) {
		// Must read in the same order and form that writeToParcel writes: a single serializable
		// value.
		exception = (Exception) in.readSerializable();
	}

	public ParcelableException(final Exception exception) {
		this.exception = exception;
	}

	@Override
	public int describeContents() {
		// No special content flags; no file descriptors are held.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeSerializable(this.exception);
	}

	@Override
	public String toString() {
		return ParcelableException.class.getSimpleName() + ": message=["
				+ this.exception.getMessage() + "]; cause=["
				+ this.exception.getCause() + "]";
	}
	
	public Exception getException() {
		return exception;
	}

}
