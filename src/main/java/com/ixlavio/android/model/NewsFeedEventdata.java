/*
 * Pairs an event's details with the news feed action that produced it, plus two integer ids, and
 * carries them across Android components as a Parcelable. writeToParcel writes the nested
 * EventDetailInfo and NewsFeedAction inline with their own writeToParcel, then the two ids. The
 * Parcel constructor reads everything back in exactly that order, so adding a field means changing
 * both in step.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class NewsFeedEventdata extends HTTPObject {
    public int id;
    public int event_id;
    public EventDetailInfo info;
    public NewsFeedAction action;

    public NewsFeedEventdata() {
        // intentionally blank
    }

    public NewsFeedEventdata(final EventDetailInfo newsfeedinfo, final NewsFeedAction newsminiaction) {
        action = newsminiaction;
        info = newsfeedinfo;
    }

    /**
     * The nested objects are read without a type header, so they must have been written inline by
     * writeToParcel and not by writeParcelable.
     */
    NewsFeedEventdata(final Parcel in) {
        info = new EventDetailInfo(in);
        action = new NewsFeedAction(in);
        id = in.readInt();
        event_id = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        // Both info and action must be non-null here; a null one throws NullPointerException.
        info.writeToParcel(dest, flags);
        action.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(event_id);
    }

    /************************ CREATOR *******************************************/
    public static final Parcelable.Creator<NewsFeedEventdata> CREATOR = new Parcelable.Creator<NewsFeedEventdata>() {
        public NewsFeedEventdata createFromParcel(final Parcel source) {
            return readFromParcel(source);
        }

        public NewsFeedEventdata readFromParcel(final Parcel source) {
            checkParcel(source);
            return new NewsFeedEventdata(source);
        }

        public NewsFeedEventdata[] newArray(final int size) {
            return (new NewsFeedEventdata[size]);
        }
    };

    @Marker
    private static NewsFeedEventdata createForMobileClient(final EventDetailInfo newsfeedinfo,
                                                            final NewsFeedAction newsminiaction,
                                                            final int id, final int event_id) {
        final NewsFeedEventdata result = new NewsFeedEventdata();
        result.info = newsfeedinfo;
        result.action = newsminiaction;
        result.id = id;
        result.event_id = event_id;
        return (result);
    }
}
