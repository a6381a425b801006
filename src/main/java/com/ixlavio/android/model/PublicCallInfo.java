/*
 * Describes a public call by its id, event id and hashtag together with host details. It moves the
 * call through parcels and turns it into a UserContact record through getDao. Parcelling covers
 * the id, event id, hashtag, host first and last names and url, in that order on both sides.
 * getDao reads the current session user, so it needs an application session with a logged-in user
 * when called.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.Marker;

public class PublicCallInfo extends HTTPObject implements DaoIdentified {

    public String public_call_id;
    public int event_id; //public call information
    public String hashtag;
    public String hostFirstName;
    public String hostLastName;
    public String url;
    public String hostUsername;
    public String hostId;
    public boolean isLive;

    @Marker
    private static PublicCallInfo createForMobileClient(String publicCallId, int eventId, String hashtag) {
        return new PublicCallInfo(publicCallId, eventId, hashtag);
    }

    @Marker
    private static PublicCallInfo createForMobileClient(int id, int eventId, String hashtag) {
        return new PublicCallInfo();
    }

    public PublicCallInfo() {
    }

    /**
     * Sets only the identifying trio; host fields stay null and isLive false.
     */
    public PublicCallInfo(String public_call_id, int event_id, String hashtag) {
        this.public_call_id = public_call_id;
        this.event_id = event_id;
        this.hashtag = hashtag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // hostUsername, hostId and isLive are not in the parcel format, so a copy read through
        // CREATOR has them null, null and false.
        super.writeToParcel(dest, flags);
        dest.writeString(public_call_id);
        dest.writeInt(event_id);
        dest.writeString(hashtag);
        dest.writeString(hostFirstName);
        dest.writeString(hostLastName);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<PublicCallInfo> CREATOR = new Parcelable.Creator<PublicCallInfo>() {
        @Override
        public PublicCallInfo createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public PublicCallInfo[] newArray(int size) {
            return createArray(size);
        }

        public PublicCallInfo readFromParcel(Parcel in) {
            checkParcel(in);
            return new PublicCallInfo(in);
        }

        public PublicCallInfo[] createArray(int size) {
            return new PublicCallInfo[size];
        }
    };

    public PublicCallInfo(Parcel in) {
        public_call_id = in.readString();
        event_id = in.readInt();
        hashtag = in.readString();
        hostFirstName = in.readString();
        hostLastName = in.readString();
        url = in.readString();
    }

    /**
     * Maps the call onto a contact. The call id becomes the user id, the host names fill the name
     * fields, and the contact owner is the current session user's id. A null name appears as the
     * text null in the full name, so two null host names give "null null".
     */
    @Override
    public UserContact getDao() {
        UserContact contact = new UserContact();
        contact.setUserId(String.valueOf(public_call_id));
        contact.setFirstName(hostFirstName);
        contact.setLastName(hostLastName);
        contact.setContactOwner(String.valueOf(OncamApplication.getInstance()
                .getSession().getUser().getUserId()));
        contact.setCalltype("publiccall");

        contact.setFullName(hostFirstName + " " + hostLastName);
        contact.setModeratorId(hostId);
        contact.setUrl2(url);
        contact.setLive(isLive);
        contact.setUserName(hostUsername);
        return contact;
    }

    /**
     * Returns the string call id, the same value getDao stores as the contact's user id.
     */
    @Override
    public String getId() {
        return public_call_id;
    }
}
