/*
 * Base class for parcelable models that starts each record with a magic int and the concrete
 * class. Subclasses call super.writeToParcel first. The base CREATOR reads that header and hands
 * off to the subclass CREATOR by reflection. Subclass creators call checkParcel to skip the header
 * when they are used directly.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;

public abstract class HTTPObject implements Parcelable {

	/**
	 * Marks the start of a record; parseParcel and checkParcel both compare the first int against
	 * it.
	 */
	private static final int HTTPOBJECT_MAGIC = 0xdeadbeef;

	protected HTTPObject() {
	}
	
	protected HTTPObject(final Parcel parcel) {
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeInt(HTTPOBJECT_MAGIC);
		parcel.writeSerializable(getClass());
	}

    public static final Parcelable.Creator<HTTPObject> CREATOR =
            new Parcelable.Creator<HTTPObject>() {
        public HTTPObject createFromParcel(Parcel in) {
        	return parseParcel(in);
        }

        public HTTPObject[] newArray(int size) {
            return newTypedArray(size);
        }

    	public HTTPObject[] newTypedArray(final int size) {
    		return new HTTPObject[size];
    	}

    	// Reads the magic header and the concrete class, then delegates to that class's CREATOR
    	public HTTPObject parseParcel(final Parcel parcel) {
    		// A missing header yields null and leaves the parcel positioned after the int that was
    		// read.
    		if(!(HTTPOBJECT_MAGIC == parcel.readInt())) {
    			return null;
    		} else {
    			final Object serialized = parcel.readSerializable();
    			if(!(serialized instanceof Class) || !HTTPObject.class.isAssignableFrom((Class<?>) serialized)) {
    				return null;
    			}
    			Class<?> childClass = (Class<?>) serialized;
                try {
                    Object creator = childClass.getField("CREATOR").get(childClass);
                    Method createFromParcel = creator.getClass().getMethod("createFromParcel", Parcel.class);
                    // Here the child creator's checkParcel finds no header, because it is already
                    // consumed, and rewinds.
                    return (HTTPObject) createFromParcel.invoke(creator, parcel);
                } catch (final Exception e) {
                	e.printStackTrace();
                }
    		}
    		return null;
    	}
    };

	// Skips the magic header and class if present, otherwise rewinds to the original position
	public static void checkParcel(final Parcel parcel) {
		// Remembered so that a non-matching int can be put back.
		final int position = parcel.dataPosition();
		if(HTTPOBJECT_MAGIC == parcel.readInt()) {
			parcel.readSerializable();
		} else {
			parcel.setDataPosition(position);
		}
	}

}
