/*
 * Holds one news feed action: an action name and the time it was created, stored as a Date that
 * stays at epoch zero until set. Instances move between Android components as a Parcelable:
 * writeToParcel emits the name and then the time in milliseconds, and the package-private Parcel
 * constructor reads them back in that order. The event, user and video wrappers embed an action in
 * their own parcels by calling that writer and constructor directly.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class NewsFeedAction extends HTTPObject {
    public String action;
    public Date created_on = new Date(0);

    public NewsFeedAction() {
        // intentionally blank
    }

    public NewsFeedAction(final String actionName, final Date createdOn) {
        action = actionName;
        created_on = createdOn;
    }

    NewsFeedAction(final Parcel in) {
        action = in.readString();
        // Updates the Date made by the field initializer instead of replacing it.
        created_on.setTime(in.readLong());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(action);
        dest.writeLong(created_on.getTime());
    }

    /************************ CREATOR *******************************************/
    public static final Parcelable.Creator<NewsFeedAction> CREATOR = new Parcelable.Creator<NewsFeedAction>() {
        public NewsFeedAction createFromParcel(final Parcel source) {
            return readFromParcel(source);
        }

        public NewsFeedAction readFromParcel(final Parcel source) {
            checkParcel(source);
            return new NewsFeedAction(source);
        }

        public NewsFeedAction[] newArray(final int size) {
            return (new NewsFeedAction[size]);
        }
    };

    @Marker
    private static NewsFeedAction createForMobileClient(final String actionName, final long createdOn) {
        final NewsFeedAction result = new NewsFeedAction();
        result.action = actionName;
        // The raw createdOn value is passed through DateUtils2.toLocalMillis before it is stored.
        result.created_on.setTime(DateUtils2.toLocalMillis(createdOn));
        return (result);
    }
}
