/*
 * Holds one person's profile and contact fields and converts them to and from several forms:
 * UserContact rows for the local user cache (getDao and the UserContact constructor), the UserInfo
 * and TopPeopleInfo models, and Android Parcels. Each conversion carries only some of the fields.
 * For example, url1, url2, subscription, online status and group fields pass through the cache but
 * not through a Parcel. Identity rests on the integer id alone: equals matches several user model
 * types by id, and hashCode is derived from toString, which embeds only id. getDao dereferences
 * the application session's user, so it needs a signed-in user.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class PeopleInfo extends HTTPObject implements DaoIdentified {

    /**
     * Values for the title field, read and written only through setTitle and getTitle; NO_TITLE is
     * the default.
     */
    public static final int NO_TITLE = 0;
    public static final int TITLE_RECENT = 1;
    public static final int TITLE_FAVOURITES = 2;
    public static final int TITLE_ROOMCAT = 4;

    /**
     * fromTopPeopleInfo puts TopPeopleInfo.id here and its user_id into id; only id takes part in
     * equals, hashCode and getId.
     */
    public int PID;

    public int id;

    public String username;

    public String name;

    public int follower;
    
    public String firstName;
    
    public String lastName;

    public String status;

    public String login;

    public String mesg;

    public int events;

    public String shortbio;

    public String url;

    public String image;
    
    public String privCall;

    public boolean isFollow;

    public boolean showMore; 
    
    public boolean isBlocked;

    private String url1;

    private String url2;

    private String fromMe;

    private String fromRoster;
    
    /**
     * Starts at the epoch rather than null, so getDao can call getTime() on a contact whose cache
     * row had no last-contacted value.
     */
    public Date lastContacted = new Date(0);

    public String subscription;
    
    /**
     * Stored in the cache as text through String.valueOf and parsed back by the UserContact
     * constructor; text that does not parse becomes 0.
     */
    public int onlineOfflinestatus;

    public String dropin;
    
    public String callType;
    
    public String hostId;

    /**
     * Holds a JID: getDao extracts the plain user id with UiUtils.getUserIdFromJid, and the
     * UserContact constructor builds it by appending a fixed domain suffix.
     */
    public String userid;
    
    public String[] groupParticipantIds;
    
    public String groupId;
    
    public boolean isLive;
    
    public String follow;
    
    public String callId;

    public long lastOnlineTime;
    
    public String getFollow() {
        return follow;
    }

    public void setFollow(String follow) {
        this.follow = follow;
    }

    /**
     * isVisible, title and contactType are neither parceled nor written by getDao, so they keep
     * their defaults after a Parcel or cache round trip.
     */
    private boolean isVisible = true;
    
    private int title = NO_TITLE;
    
    private String contactType;
    
    public PeopleInfo() {
    }

    /**
     * The single name argument fills both name and username.
     */
    public PeopleInfo(int userId, String userName) {
        this.id = userId;
        this.name = userName;
        this.username = userName;
    }

    /**
     * Passes username, not name, as the UserInfo name.
     */
    public UserInfo toUserInfo() {

        return new UserInfo(id, username, this.image);
    }

    @Override
    public UserContact getDao() {
        UserContact userContact = new UserContact();
        // The cached user id comes from the JID in userid, not from the int id field.
        userContact.setUserId(UiUtils.getUserIdFromJid(userid));
        userContact.setUserName(username);
        // The full name is first and last name joined by one space, e.g. "Ana" and "Ruiz" give
        // "Ana Ruiz".
        userContact.setFullName(firstName+" "+lastName);
        userContact.setFirstName(firstName);
        userContact.setLastName(lastName);
        userContact.setSubscription(subscription);
        userContact.setShortbio(shortbio);
        userContact.setUrl1(url1);
        userContact.setUrl2(url2);
        userContact.setImage(image);
        userContact.setIsOnline(String.valueOf(onlineOfflinestatus));
        userContact.setFromMe(fromMe);
        userContact.setFromRoster(fromRoster);
        userContact.setPrivCall(privCall);
        userContact.setDropin(dropin);
        // Tags the row with the signed-in user's id as its owner.
        userContact.setContactOwner(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()));
        // Stored as epoch milliseconds; the default lastContacted gives 0.
        userContact.setLastContacted(lastContacted.getTime());
        userContact.setLastOnlineTime(lastOnlineTime);
        return userContact;
    }

    /**
     * The decimal text of id, e.g. 42 gives "42".
     */
    @Override
    public String getId() {
        return String.valueOf(id);
    }
    
    /**
     * Copies only four fields, with this mapping: id to PID, user_id to id, name to username, and
     * description to name. Everything else keeps its default.
     */
    public static PeopleInfo fromTopPeopleInfo(TopPeopleInfo i) {

        PeopleInfo info = new PeopleInfo();
        
        info.PID = i.id;
        info.id = i.user_id;
        info.username = i.name;
        info.name = i.description;
        
        return info;
    }

    /**
     * id is passed in two argument positions. The follow text is "Unfollow" when isFollow is set
     * and null otherwise.
     */
    public TopPeopleInfo toTopPeopleInfo() {

        String follow_me;
        if (isFollow) {
            follow_me = "Unfollow";
        } else {
            follow_me = null;
        }
        return new TopPeopleInfo(id, firstName, lastName, name, username, id, image, events, follow_me);
    }

    /**
     * A numeric cache id becomes id directly, e.g. "123" gives 123. Any other text, such as a call
     * id, makes id its String hashCode and is kept unchanged in callId.
     */
    public PeopleInfo(UserContact userContact) {
        String userId = userContact.getUserId();
        try{
            this.id  = Integer.parseInt(userId);
        } catch (Exception e) {
            UiUtils.logLn("PM: CallId : This is call id not user id : "+ userId);
            // A non-numeric id is kept as the call id
            this.id = userId.hashCode();
            this.callId = userId;
        }
        this.username = userContact.getUserName();
        this.name = userContact.getFullName();
        this.firstName = userContact.getFirstName();
        this.lastName = userContact.getLastName();
        // Builds the JID from the raw cache id plus a fixed domain suffix; getDao strips it again
        // with UiUtils.getUserIdFromJid.
        this.userid = userContact.getUserId()+"@chatweb.ixlavio.com";
        this.subscription = userContact.getSubscription();
        this.shortbio = userContact.getShortbio();
        // url and url1 both take the cache's Url1 value.
        this.url = userContact.getUrl1();
        this.url1 = userContact.getUrl1();
        this.url2 = userContact.getUrl2();
        this.image = userContact.getImage();
        // With no cached value, lastContacted stays at the epoch default. A failure while building
        // the Date is only printed and also leaves the default.
        if(userContact.getLastContacted() != null){
            try{
                this.lastContacted = new Date(userContact.getLastContacted());
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        String isOnline = userContact.getIsOnline();
        // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text, which
        // leaves the status at 0; e.g. "1" gives 1 and "" gives 0.
        int isOnlineStatus = 0;
        try {
            isOnlineStatus = Integer.valueOf(isOnline);
        } catch (NumberFormatException nfe) {
            // NOP -  represents invalid input
        }

        this.onlineOfflinestatus = isOnlineStatus;

        this.fromMe = userContact.getFromMe();
        this.fromRoster = userContact.getFromRoster();
        this.privCall = userContact.getPrivCall();
        this.dropin = userContact.getDropin();
        this.callType = userContact.getCalltype();
        this.hostId = userContact.getModeratorId();
        this.groupId = userContact.getGroupId();
        this.isLive = userContact.isLive();
        this.groupParticipantIds = userContact.getGroupParticipantsIdsAsArray();
        this.lastOnlineTime = userContact.getLastOnlineTime();
        this.contactType = userContact.getContactType();
    }


    /**************************************************************************************
     * Parcelable Support
     */

    public static final Parcelable.Creator<PeopleInfo> CREATOR = new Parcelable.Creator<PeopleInfo>() {
        @Override
        public PeopleInfo createFromParcel(Parcel in) {

            // Runs HTTPObject's checkParcel on the parcel before the fields are read.
            checkParcel(in);
            return new PeopleInfo(in);
        }

        @Override
        public PeopleInfo[] newArray(int size) {
            return new PeopleInfo[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The superclass writes its data first, then this class appends its own fields.
        super.writeToParcel(out, flags);

        // Must stay in exactly the order read by PeopleInfo(Parcel). Booleans go as one byte each,
        // 1 or 0. url1, url2, fromMe, fromRoster, lastContacted, subscription and the online and
        // group fields are not written.
        out.writeInt(this.PID);
        out.writeInt(this.id);
        out.writeString(this.username);
        out.writeString(this.name);
        out.writeString(this.firstName);
        out.writeString(this.lastName);
        out.writeInt(this.follower);
        out.writeString(this.status);
        out.writeString(this.login);
        out.writeString(this.mesg);
        out.writeInt(this.events);
        out.writeString(this.shortbio);
        out.writeString(this.url);
        out.writeString(this.image);
        out.writeByte((byte) (this.isFollow ? 1 : 0));
        out.writeByte((byte) (this.showMore ? 1 : 0));
        out.writeByte((byte) (this.isBlocked ? 1 : 0));
        out.writeString(this.privCall);
        out.writeString(this.dropin);
    }

    /**
     * Used by the parcel-creator to create an {@link HTTPObject} from a
     * {@link Parcelable}.
     */
    PeopleInfo(Parcel in) {

        // Reads in the same order as writeToParcel. A byte of 1 means true and any other value
        // means false.
        this.PID = in.readInt();
        this.id = in.readInt();
        this.username = in.readString();
        this.name = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.follower = in.readInt();
        this.status = in.readString();
        this.login = in.readString();
        this.mesg = in.readString();
        this.events = in.readInt();
        this.shortbio = in.readString();
        this.url = in.readString();
        this.image = in.readString();
        this.isFollow = in.readByte() == 1;
        this.showMore = in.readByte() == 1;
        this.isBlocked = in.readByte() == 1;
        this.privCall = in.readString();
        this.dropin = in.readString();
    }

    /**************************************************************************************
     * Mobile client support
     */

    @Marker
    private static PeopleInfo createForMobileClient(int id, String username, String name, String firstName, String lastName, int follower, String status, String login, String mesg, int events, String shortbio, String url, String image, boolean isFollow, boolean showMore,boolean isBlocked) {

        // Fills every parceled field from its arguments except PID, privCall and dropin, which
        // keep their defaults.
        PeopleInfo result = new PeopleInfo();
        result.id = id;
        result.username = username;
        result.name = name;
        result.firstName = firstName;
        result.lastName = lastName;
        result.follower = follower;
        result.status = status;
        result.login = login;
        result.mesg = mesg;
        result.events = events;
        result.shortbio = shortbio;
        result.url = url;
        result.image = image;
        result.showMore = showMore;
        result.isFollow = isFollow;
        result.isBlocked = isBlocked;
        return result;
    }

    @Override
    public int hashCode() {

        // must be consistent with "equals"
        return toString().hashCode();
    }

    @Override
    public String toString() {

        // Uses UserInfo's simple class name, so id 7 gives "UserInfo@7".
        return UserInfo.class.getSimpleName() + '@' + this.id;
    }

    @Override
    public boolean equals(Object that) {

        // Compares this id with the user id field of a UserInfo, FollowerInfo, FollowingInfo or
        // PeopleInfo. Any other type, and null (instanceof is false for null), gives false.
        if (that instanceof UserInfo) {
            return ((UserInfo) that).userId == this.id;
        } else if (that instanceof FollowerInfo) {
            return ((FollowerInfo) that).user_id == this.id;
        } else if (that instanceof FollowingInfo) {
            return ((FollowingInfo) that).user_id == this.id;
        } else if (that instanceof PeopleInfo) {
            return ((PeopleInfo) that).id == this.id;
        } else {
            return false;
        }
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public String getFromMe() {
        return fromMe;
    }

    public void setFromMe(String fromMe) {
        this.fromMe = fromMe;
    }

    public String getFromRoster() {
        return fromRoster;
    }

    public void setFromRoster(String fromRoster) {
        this.fromRoster = fromRoster;
    }

    public Date getLastContacted() {
        return lastContacted;
    }

    public void setLastContacted(Date lastContacted) {
        this.lastContacted = lastContacted;
    }

    public String getUrl1() {
        return url1;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public void setTitle(int title) {
        
        // Any int is stored; it is not checked against the title constants.
        this.title =  title;
    }

    public int getTitle() {
        return this.title;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * @return the contactType
     */
    public String getContactType() {
        // Set only by the UserContact constructor; there is no setter.
        return contactType;
    }
}
