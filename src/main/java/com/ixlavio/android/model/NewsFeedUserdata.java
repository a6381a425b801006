/*
 * Pairs a news feed user record with the action it took and carries both as a Parcelable.
 * writeToParcel writes the user info and then the action inline with their own writeToParcel, and
 * the Parcel constructor rebuilds them in that same order. Both fields must therefore be non-null
 * when writing.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class NewsFeedUserdata extends HTTPObject {
    public NewsFeedUserInfo newsFeedUserInfo;
    public NewsFeedAction action;

    public NewsFeedUserdata() {
        // intentionally blank
    }

    public NewsFeedUserdata(final NewsFeedUserInfo newsInfo, final NewsFeedAction newsMiniaction) {
    	action = newsMiniaction;
    	newsFeedUserInfo = newsInfo;
    }

    NewsFeedUserdata(final Parcel in) {
    	// No type header precedes the nested objects, so their classes are fixed here.
    	newsFeedUserInfo = new NewsFeedUserInfo(in);
    	action = new NewsFeedAction(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
    	newsFeedUserInfo.writeToParcel(dest, flags);
    	action.writeToParcel(dest, flags);
    }

    /************************ CREATOR *******************************************/
    public static final Parcelable.Creator<NewsFeedUserdata> CREATOR = new Parcelable.Creator<NewsFeedUserdata>() {
        public NewsFeedUserdata createFromParcel(final Parcel source) {
            return readFromParcel(source);
        }

        public NewsFeedUserdata readFromParcel(final Parcel source) {
            checkParcel(source);
            return new NewsFeedUserdata(source);
        }

        public NewsFeedUserdata[] newArray(final int size) {
            return (new NewsFeedUserdata[size]);
        }
    };

    @Marker
    private static NewsFeedUserdata createForMobileClient(final NewsFeedUserInfo newsInfo, final NewsFeedAction newsMiniaction) {
        // Delegates to the public two-argument constructor, which stores the given references.
        return (new NewsFeedUserdata(newsInfo, newsMiniaction));
    }
}
