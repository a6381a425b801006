/*
 * Bundles a hashtag entry of the news feed: its ids, the hashtag text, a call type string, the
 * host and receiver user records, and the action that produced it. It is Parcelable. Unlike the
 * other news feed wrappers, it writes its three nested objects with writeParcelable, so each
 * carries its own type and may be null. The Parcel constructor reads every field back in the order
 * written.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

public class NewsFeedHashtagdata extends HTTPObject {
    public int id;
    public int hashtagId;
    public String hashtagValue;
    public String callType;
    public NewsFeedUserInfo newsFeedHostInfo;
    public NewsFeedUserInfo newsFeedReceiverInfo;
    public NewsFeedAction action;

    public NewsFeedHashtagdata() {
        // intentionally blank
    }

    /**
     * id, hashtagId, hashtagValue and callType are left at their defaults; only the three object
     * references are set.
     */
    public NewsFeedHashtagdata(final NewsFeedUserInfo newsfeedHostInfo, final NewsFeedUserInfo newsfeedReceiverInfo, final NewsFeedAction newsminiaction) {
        action = newsminiaction;
        newsFeedHostInfo = newsfeedHostInfo;
        newsFeedReceiverInfo = newsfeedReceiverInfo;
    }

    NewsFeedHashtagdata(final Parcel in) {
    	// Fields are read in the same order that writeToParcel emits them: two ints, two strings,
    	// then three parcelables.
    	id = in.readInt();
    	hashtagId = in.readInt();
    	hashtagValue = in.readString();
    	callType = in.readString();
    	// The application class loader is passed so that the class names stored by writeParcelable
    	// can be resolved when the nested objects are rebuilt.
    	newsFeedHostInfo = in.readParcelable(OncamApplication.class.getClassLoader());
    	newsFeedReceiverInfo = in.readParcelable(OncamApplication.class.getClassLoader());
    	action = in.readParcelable(OncamApplication.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
    	dest.writeInt(id);
    	dest.writeInt(hashtagId);
    	dest.writeString(hashtagValue);
    	dest.writeString(callType);
    	// PARCELABLE_WRITE_RETURN_VALUE is handed to each nested writeToParcel as its flags.
    	dest.writeParcelable( newsFeedHostInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
    	dest.writeParcelable( newsFeedReceiverInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
    	dest.writeParcelable( action, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
    }

    /************************ CREATOR *******************************************/
    public static final Parcelable.Creator<NewsFeedHashtagdata> CREATOR = new Parcelable.Creator<NewsFeedHashtagdata>() {
        public NewsFeedHashtagdata createFromParcel(final Parcel source) {
            return readFromParcel(source);
        }

        public NewsFeedHashtagdata readFromParcel(final Parcel source) {
            checkParcel(source);
            return new NewsFeedHashtagdata(source);
        }

        public NewsFeedHashtagdata[] newArray(final int size) {
            return (new NewsFeedHashtagdata[size]);
        }
    };

    @Marker
    private static NewsFeedHashtagdata createForMobileClient(final NewsFeedUserInfo newsfeedHostInfo, final NewsFeedUserInfo newsfeedReceiverInfo,
    		final NewsFeedAction newsminiaction, final int id, int hashtagId, String hashtagValue, String callType) {
        // Fills every field, including those the public constructor leaves unset.
        final NewsFeedHashtagdata result = new NewsFeedHashtagdata();
        result.newsFeedHostInfo = newsfeedHostInfo;
        result.newsFeedReceiverInfo = newsfeedReceiverInfo;
        result.action = newsminiaction;
        result.id = id;
        result.hashtagId = hashtagId;
        result.hashtagValue = hashtagValue;
        result.callType = callType;
        return (result);
    }
}
