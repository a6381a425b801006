/*
 * Models one user as a mutable bean that both carries profile and session data and announces its
 * own changes. Each setter stores its value and then calls notifyObjectChanged, which cancels this
 * object's pending notification and reposts it 300 ms later on the main thread. A burst of setter
 * calls therefore ends in one onChanged callback to each registered ChangeListener. The object is
 * also Parcelable: writeToParcel writes the superclass data and then every parcelled field in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Identity rests on the numeric userId alone.
 */
package com.ixlavio.android.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.Marker;

import java.util.HashSet;
import java.util.Set;

/**
 * Constructors assign fields directly and never notify; only setters schedule change
 * notifications.
 */
public class UserInfo extends HTTPObject {



    /**
     * Builds the instance through setters rather than field writes, so each call reschedules the
     * same pending notification. It fires once, 300 ms after the last setter, to whichever
     * listeners are registered by then. Fields this variant doesn't take keep the no-argument
     * constructor's values, for example an empty jabberPassword.
     */
    @Marker
    private static UserInfo createForMobileClient(int userId, String userName, String realname,
                                                  String shortBio, String location,
                                                  String profilePictureUrl, boolean isPublishing, boolean isHost) {

        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(userId);
        userInfo.setUserName(userName);
        userInfo.setRealname(realname);
        userInfo.setShortBio(shortBio);
        userInfo.setLocation(location);
        userInfo.setProfilePictureUrl(profilePictureUrl);
        userInfo.setIsPublishing(isPublishing);
        userInfo.setIsHost(isHost);
        return userInfo;
    }

    /**
     * Fuller variant of the factory above that also fills name parts, timezone, image and profile
     * URLs, follower count, the three link and verification flags, Facebook id, jabberPassword and
     * follow state. It makes one setter call per argument, so its eighteen arguments still end in
     * one coalesced notification.
     */
    @Marker
    private static UserInfo createForMobileClient(int userId, String userName, String realname,
                                                  String firstname, String lastName,
                                                  String shortBio, String location, String timezone,
                                                  String profilePictureUrl,
                                                  String canvasImageUrl, String profileUrl, int followersCount,
                                                  boolean fbLink, boolean phoneRegistered, boolean isVerified,
                                                  long facebookId, String jabberPassword, boolean isFollow) {

        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(userId);
        userInfo.setUserName(userName);
        userInfo.setRealname(realname);
        userInfo.setFirstName(firstname);
        userInfo.setLastName(lastName);
        userInfo.setShortBio(shortBio);
        userInfo.setLocation(location);
        userInfo.setTimezone(timezone);
        userInfo.setProfilePictureUrl(profilePictureUrl);
        userInfo.setCanvasImageUrl(canvasImageUrl);
        userInfo.setProfileUrl(profileUrl);
        userInfo.setFollowersCount(followersCount);
        userInfo.setFbLink(fbLink);
        userInfo.setPhoneRegistered(phoneRegistered);
        userInfo.setIsVerified(isVerified);
        userInfo.setFacebookId(facebookId);
        userInfo.setJabberPassword(jabberPassword);
        userInfo.setIsFollow(isFollow);
        return userInfo;
    }

    /**
     * Called on the main thread with the changed object itself, so a listener reads the field
     * values current at delivery time, not the values from the moment of each setter call.
     */
    public static interface ChangeListener {
        void onChanged(UserInfo userInfo);
    }

    /**
     * Debounce window in milliseconds: setter calls at 0, 100 and 200 ms produce one callback at
     * about 500 ms.
     */
    private static final long NOTIFY_DELAY = 300;
    /**
     * Shared by every instance and bound to the main looper when the class loads, which is why all
     * ChangeListener callbacks run on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The sole identity key used by equals, hashCode and toString, so changing it on an object
     * already stored in a hash-based collection leaves that entry under the old hash.
     */
    int userId = 0;
    int clientId;
    int checkInId;
    int slotNum;
    /**
     * This field and the two camera and microphone flags below start at non-zero defaults; the
     * Parcel constructor overwrites them with whatever was written.
     */
    int bwPreset = 1;
    boolean inSealthMode;
    boolean inPreviewMode;
    boolean inQueue;
    boolean isPublishing;
    boolean hasWebcam = true;
    boolean hasMic = true;
    boolean isManager;
    boolean isHost;
    int userType;
    int twitterPost;
    int facebookPost;
    int youtubePost;

    boolean loggedInAsFB = false;
    private String facebookUserName;
    private String userRealName;
    private String webcamPic;
    private String profilePic;
    private String userEmail;
    private String hostStyle;
    private String location;
    private boolean fbLink, phone_registered, is_verified;
    private String youtubeUserName;
    private String broadcastStreamName;
    private String twitterUserName;
    private String groupName;

    private String userName;
    private String realname;
    private String profileUrl;
    private int followersCount;
    private String profilePictureUrl;
    private String canvasImageUrl;
    private String shortBio;
    private String firstName;
    private String lastName;
    private String profilePicture;
    private String dob;
    private String timezone;
    private long facebookId = 0;
    /**
     * These six counters have getters but no setters; apart from their zero initial values, only
     * the Parcel constructor assigns them.
     */
    private int facebookCommentPost=0, facebookRecordings=0, facebookCheckin=0;
    private int twitterCommentPost=0, twitterRecordings=0, twitterCheckin=0;
    /**
     * Starts at 50 and is carried through the parcel like the counters above.
     */
    private int microphoneVolumeLevel = 50;
    private String jabberPassword;
    private boolean isFollow;

    /**
     * Assigned only by the UserContact constructor and not part of the parcel layout, so a copy
     * rebuilt from a Parcel reads 0.
     */
    private int isOnlineOrOffline;



    public boolean getFbLink() {
        return fbLink;
    }

    public boolean getPhoneRegistered() {
        return phone_registered;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
        notifyObjectChanged(this);
    }

    public String getTimezone() {
        return timezone;
    }

    public void setFbLink(boolean fbLink) {
        this.fbLink = fbLink;
        notifyObjectChanged(this);
    }

    public void setPhoneRegistered(boolean phone_registered) {
        this.phone_registered = phone_registered;
        notifyObjectChanged(this);
    }

    public boolean getIsVerified() {
        return is_verified;
    }

    public void setIsVerified(boolean is_verified) {
        this.is_verified = is_verified;
        notifyObjectChanged(this);
    }

    public String getDOB() {
        return dob;
    }

    public void setDOB(String dob) {
        this.dob = dob;
        notifyObjectChanged(this);
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
        notifyObjectChanged(this);
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
        notifyObjectChanged(this);
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
        notifyObjectChanged(this);
    }

    public String getCanvasImageUrl() {
        return canvasImageUrl;
    }

    public void setCanvasImageUrl(String canvasImageUrl) {
        this.canvasImageUrl = canvasImageUrl;
        notifyObjectChanged(this);
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public String getShortBio() {
        return shortBio;
    }

    public void setShortBio(String shortBio) {
        this.shortBio = shortBio;
        notifyObjectChanged(this);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        notifyObjectChanged(this);
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
        notifyObjectChanged(this);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        notifyObjectChanged(this);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        notifyObjectChanged(this);
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
        notifyObjectChanged(this);
    }

    /**
     * Starts the two name fields, profilePic and jabberPassword as empty strings rather than null.
     * The other constructors leave every field they don't take at its declared initial value, so
     * realname or jabberPassword can be null there.
     */
    public UserInfo() {
        this.userId = 0;
        this.userName = "";
        this.realname = "";
        this.profilePic = "";
        this.jabberPassword="";
    }



    public UserInfo(int userId, String userName, String profilePic) {
        this.userId = userId;
        this.userName = userName;
        this.profilePic = profilePic;
    }

    public UserInfo(int userId, String userName, String realname, String profilePic) {
        this.userId = userId;
        this.userName = userName;
        this.realname = realname;
        this.profilePic = profilePic;
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them after the superclass data;
     * adding, removing or reordering a field in only one of the two methods shifts every later
     * read. It reads nothing for the superclass, so the parcel's position must already be past
     * what super.writeToParcel wrote when this runs.
     */
    public UserInfo(Parcel parcel){
        userId = parcel.readInt();
        clientId = parcel.readInt();
        checkInId = parcel.readInt();
        slotNum = parcel.readInt();
        bwPreset = parcel.readInt();

        userType = parcel.readInt();
        twitterPost = parcel.readInt();
        facebookPost = parcel.readInt();
        youtubePost = parcel.readInt();


        facebookUserName = parcel.readString();
        userRealName = parcel.readString();
        webcamPic = parcel.readString();
        profilePic = parcel.readString();
        userEmail = parcel.readString();
        hostStyle = parcel.readString();
        fbLink = parcel.readByte() != 0;
        phone_registered = parcel.readByte() != 0;
        is_verified = parcel.readByte() != 0;
        youtubeUserName = parcel.readString();
        broadcastStreamName = parcel.readString();
        twitterUserName = parcel.readString();
        groupName = parcel.readString();
        profileUrl = parcel.readString();


        followersCount = parcel.readInt();
        profilePictureUrl = parcel.readString();
        canvasImageUrl = parcel.readString();
        shortBio = parcel.readString();
        userName = parcel.readString();
        realname = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        profilePicture = parcel.readString();
        location = parcel.readString();
        dob = parcel.readString();
        timezone = parcel.readString();

        facebookId = parcel.readLong();
        facebookCommentPost = parcel.readInt();
        facebookRecordings = parcel.readInt();
        facebookCheckin = parcel.readInt();
        twitterCommentPost = parcel.readInt();
        twitterRecordings = parcel.readInt();
        twitterCheckin = parcel.readInt();
        microphoneVolumeLevel = parcel.readInt();

        // Nine flags travel as one array, so the index order must match the array literal in
        // writeToParcel: index 0 is inSealthMode through index 8 loggedInAsFB. readBooleanArray
        // also needs the array length to equal the written one, nine here.
        boolean[] b = new boolean[9];
        parcel.readBooleanArray(b);
        inSealthMode = b[0];
        inPreviewMode = b[1];
        inQueue = b[2];
        isPublishing = b[3];
        hasWebcam = b[4];
        hasMic = b[5];
        isManager = b[6];
        isHost = b[7];
        loggedInAsFB = b[8];

        jabberPassword = parcel.readString();
        // Written as a single byte; any nonzero byte reads as true.
        isFollow = (parcel.readByte() == 0 ? false : true);

    }


    /**
     * Boxes the primitive field, so the result is never null; the same holds for the other Integer
     * and Boolean getters.
     */
    public Integer getUserId() {
        return userId;
    }


    public void setUserId(int userId) {
        this.userId = userId;
        notifyObjectChanged(this);
    }

    public Integer getClientId() {
        return clientId;
    }

    /**
     * Takes a boxed Integer and unboxes it on assignment, so passing null throws
     * NullPointerException before any notification is posted; the other Integer and Boolean
     * setters behave the same way.
     */
    public void setClientId(Integer value) {
        clientId = value;
        notifyObjectChanged(this);
    }

    public Integer getCheckInId() {
        return checkInId;
    }

    public void setCheckInId(Integer value) {
        checkInId = value;
        notifyObjectChanged(this);
    }

    public Integer getSlotNum() {
        return slotNum;
    }

    public void setSlotNum(Integer value) {
        slotNum = value;
        notifyObjectChanged(this);
    }

    public Integer getBwPreset() {
        return bwPreset;
    }

    public void setBwPreset(Integer value) {
        bwPreset = value;
        notifyObjectChanged(this);
    }

    public long getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(long facebookId) {
        this.facebookId = facebookId;
        notifyObjectChanged(this);
    }
    public Boolean getInSealthMode() {
        return inSealthMode;
    }

    public void setInSealthMode(Boolean value) {
        inSealthMode = value;
        notifyObjectChanged(this);
    }

    public Boolean getInPreviewMode() {
        return inPreviewMode;
    }

    public void setInPreviewMode(Boolean value) {
        inPreviewMode = value;
        notifyObjectChanged(this);
    }

    public Boolean getInQueue() {
        return inQueue;
    }

    public void setInQueue(Boolean value) {
        inQueue = value;
        notifyObjectChanged(this);
    }

    public Boolean getIsPublishing() {
        return isPublishing;
    }

    public void setIsPublishing(Boolean value) {
        isPublishing = value;
        notifyObjectChanged(this);
    }

    public Boolean getHasWebcam() {
        return hasWebcam;
    }

    public void setHasWebcam(Boolean value) {
        hasWebcam = value;
        notifyObjectChanged(this);
    }

    public Boolean getHasMic() {
        return hasMic;
    }

    public void setHasMic(Boolean value) {
        hasMic = value;
        notifyObjectChanged(this);
    }

    public Boolean getIsManager() {
        return isManager;
    }

    public void setIsManager(Boolean value) {
        isManager = value;
        notifyObjectChanged(this);
    }

    public Boolean getIsHost() {
        return isHost;
    }

    public void setIsHost(Boolean value) {
        isHost = value;
        notifyObjectChanged(this);
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer value) {
        userType = value;
        notifyObjectChanged(this);
    }

    public Integer getTwitterPost() {
        return twitterPost;
    }

    public void setTwitterPost(Integer value) {
        twitterPost = value;
        notifyObjectChanged(this);
    }

    public Integer getFacebookPost() {
        return facebookPost;
    }

    public void setFacebookPost(Integer value) {
        facebookPost = value;
        notifyObjectChanged(this);
    }

    public Integer getYoutubePost() {
        return youtubePost;
    }

    public void setYoutubePost(Integer value) {
        youtubePost = value;
        notifyObjectChanged(this);
    }

    public boolean getLoggedInAsFB() {
        return loggedInAsFB;
    }

    public void setLoggedInAsFB(boolean loggedInAsFB) {
        this.loggedInAsFB = loggedInAsFB;
        notifyObjectChanged(this);
    }

    public String getFacebookUserName() {
        return facebookUserName;
    }

    public void setFacebookUserName(String facebookUserName) {
        this.facebookUserName = facebookUserName;
        notifyObjectChanged(this);
    }

    public String getUserRealName() {
        return userRealName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
        notifyObjectChanged(this);
    }

    public String getWebcamPic() {
        return webcamPic;
    }

    public void setWebcamPic(String webcamPic) {
        this.webcamPic = webcamPic;
        notifyObjectChanged(this);
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
        notifyObjectChanged(this);
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
        notifyObjectChanged(this);
    }

    public String getHostStyle() {
        return hostStyle;
    }

    public void setHostStyle(String hostStyle) {
        this.hostStyle = hostStyle;
        notifyObjectChanged(this);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
        notifyObjectChanged(this);
    }

    public String getYoutubeUserName() {
        return youtubeUserName;
    }

    public void setYoutubeUserName(String youtubeUserName) {
        this.youtubeUserName = youtubeUserName;
        notifyObjectChanged(this);
    }

    public String getBroadcastStreamName() {
        return broadcastStreamName;
    }

    public void setBroadcastStreamName(String broadcastStreamName) {
        this.broadcastStreamName = broadcastStreamName;
        notifyObjectChanged(this);
    }

    public String getTwitterUserName() {
        return twitterUserName;
    }

    public void setTwitterUserName(String twitterUserName) {
        this.twitterUserName = twitterUserName;
        notifyObjectChanged(this);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
        notifyObjectChanged(this);
    }


    public String getProfileUrl() {
        return profileUrl;
    }


    public void setJabberPassword(String jabberPassword) {
        this.jabberPassword = jabberPassword;
        notifyObjectChanged(this);
    }

    public void setIsFollow(boolean isFollow) {
        this.isFollow = isFollow;
        notifyObjectChanged(this);
    }


    public int getFacebookCommentPost() {
        return facebookCommentPost;
    }

    public int getFacebookRecordings() {
        return facebookRecordings;
    }

    public int getFacebookCheckin() {
        return facebookCheckin;
    }

    public int getTwitterCommentPost() {
        return twitterCommentPost;
    }

    public int getTwitterRecordings() {
        return twitterRecordings;
    }

    public int getTwitterCheckin() {
        return twitterCheckin;
    }


    public String getJabberPassword() {
        return jabberPassword;
    }

    /**
     * Listeners for this instance only. As a HashSet it ignores a second registration of an equal
     * listener, and removing an absent one does nothing. Access is synchronized on the set itself
     * because registration and delivery can happen on different threads.
     */
    private Set<ChangeListener> broadcastSet = new HashSet<ChangeListener>();
    /**
     * One Runnable per instance, so removeCallbacks cancels only this object's pending
     * notification and leaves other instances' notifications queued.
     */
    Runnable notifyCallback = new Runnable() {
        @Override
        public void run() {
            notifyObjectChangedImpl(UserInfo.this);
        }
    };

    /**
     * Runs on the main thread through notifyCallback once the debounce window has passed without
     * further setter calls.
     */
    private static void notifyObjectChangedImpl(UserInfo userInfo) {
        Set<ChangeListener> broadcastSetCopy;
        synchronized (userInfo.broadcastSet) {
            // The snapshot is taken under the lock and iterated outside it. A listener can
            // therefore register or unregister during onChanged without a
            // ConcurrentModificationException and without user code running under the lock; such
            // changes take effect from the next notification.
            broadcastSetCopy = new HashSet<ChangeListener>(userInfo.broadcastSet);
        }
        for (ChangeListener listener : broadcastSetCopy)
            listener.onChanged(userInfo);
    }

    // Coalesces rapid changes into a single delayed notification on the main thread.
    private static void notifyObjectChanged(UserInfo userInfo) {
        // Dropping the queued callback before reposting is what restarts the 300 ms window;
        // without it, each setter would produce its own callback, and the larger factory would
        // deliver eighteen.
        mainHandler.removeCallbacks(userInfo.notifyCallback);
        // Handler.postDelayed may be called from any thread; delivery still happens on the main
        // looper.
        mainHandler.postDelayed(userInfo.notifyCallback, NOTIFY_DELAY);
    }

    public void registerChangeListener(ChangeListener listener) {
        synchronized (broadcastSet) {
            broadcastSet.add(listener);
        }
    }

    public void unregisterChangeListener(ChangeListener listener) {
        synchronized (broadcastSet) {
            broadcastSet.remove(listener);
        }
    }


    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass portion comes first; the Parcel constructor starts reading at userId, so
        // whatever runs before it must account for this portion.
        super.writeToParcel(dest, flags);

        // From here on, the order is the parcel layout: the ints, then the strings with the three
        // link bytes among them, then the counters, the boolean array, jabberPassword and the
        // follow byte. Keep it in step with the Parcel constructor.
        dest.writeInt(userId);
        dest.writeInt(clientId);
        dest.writeInt(checkInId);
        dest.writeInt(slotNum);
        dest.writeInt(bwPreset);

        dest.writeInt(userType);
        dest.writeInt(twitterPost);
        dest.writeInt(facebookPost);
        dest.writeInt(youtubePost);
        dest.writeString(facebookUserName);
        dest.writeString(userRealName);
        dest.writeString(webcamPic);
        dest.writeString(profilePic);
        dest.writeString(userEmail);
        dest.writeString(hostStyle);
        dest.writeByte((byte) (fbLink ? 1 : 0));
        dest.writeByte((byte) (phone_registered ? 1 : 0));
        dest.writeByte((byte) (is_verified ? 1 : 0));
        dest.writeString(youtubeUserName);
        dest.writeString(broadcastStreamName);
        dest.writeString(twitterUserName);
        dest.writeString(groupName);
        dest.writeString(profileUrl);


        dest.writeInt(followersCount);
        dest.writeString(profilePictureUrl);
        dest.writeString(canvasImageUrl);
        dest.writeString(shortBio);
        dest.writeString(userName);
        dest.writeString(realname);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(profilePicture);
        dest.writeString(location);
        dest.writeString(dob);
        dest.writeString(timezone);

        dest.writeLong(facebookId);
        dest.writeInt(facebookCommentPost);
        dest.writeInt(facebookRecordings);
        dest.writeInt(facebookCheckin);
        dest.writeInt(twitterCommentPost);
        dest.writeInt(twitterRecordings);
        dest.writeInt(twitterCheckin);
        dest.writeInt(microphoneVolumeLevel);

        boolean[] b = new boolean[]{inSealthMode, inPreviewMode, inQueue, isPublishing, hasWebcam, hasMic, isManager, isHost, loggedInAsFB};
        dest.writeBooleanArray(b);

        dest.writeString(jabberPassword);
        dest.writeByte((byte) (isFollow ?1:0));
    }

    /**
     * Standard Parcelable factory that the platform finds through the field name CREATOR;
     * checkParcel is called before the Parcel constructor reads any field.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel parcel) {
            checkParcel(parcel);
            return new UserInfo(parcel);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }

    };

    public boolean getIsFollow() {
        return isFollow;
    }

    /**
     * Derived from toString, so two UserInfo objects with the same userId hash alike: userId 42
     * gives the hash of the string UserInfo@42.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Holds only the simple class name and userId, for example UserInfo@42; no other field is
     * included.
     */
    public String toString() {
        return UserInfo.class.getSimpleName() + "@" + userId;
    }

    /**
     * Equality rests on the id alone: another UserInfo matches on its userId, FollowerInfo and
     * FollowingInfo on their user_id field, and PeopleInfo on its id. Null or any other type gives
     * false, since instanceof is false for null.
     */
    public boolean equals(Object obj) {
        if (obj instanceof UserInfo) {
            return ((UserInfo) obj).userId == userId;
        }
        else if (obj instanceof  FollowerInfo){
            FollowerInfo followerInfo = (FollowerInfo) obj;
            return followerInfo.user_id == userId;
        }else if (obj instanceof  FollowingInfo){
            FollowingInfo followingInfo = (FollowingInfo) obj;
            return followingInfo.user_id == userId;
        }else if (obj instanceof PeopleInfo){
            PeopleInfo peopleInfo = (PeopleInfo) obj;
            return peopleInfo.id == userId;
        }
        else {
            return false;
        }
    }

    /**
     * Builds a user from a cached contact without posting any notification, because it assigns
     * fields directly.
     */
    public UserInfo(UserContact contact){
        String userName = contact.getUserId();
        // Takes the text before the first @ as the numeric id, so 42@host becomes 42, and an id
        // with no @ is parsed whole. A non-numeric prefix throws NumberFormatException out of this
        // constructor, and a null id throws NullPointerException.
        this.userId = Integer.valueOf(userName.split("@")[0]);
        this.userName = contact.getUserName();
        this.realname = contact.getFullName();
        this.profilePic = contact.getUrl1();
        this.firstName = contact.getFirstName();
        this.lastName = contact.getLastName();

        // Online state falls back to 0: null, blank and non-numeric values such as abc all leave
        // it 0, while 1 yields 1. Padded text such as " 1" passes the blank check but fails
        // parsing, so it also gives 0.
        String isOnline = contact.getIsOnline();
        int online = 0;
        if (isOnline != null && !isOnline.trim().isEmpty()) {
            try {
                online = Integer.valueOf(isOnline);
            } catch (NumberFormatException e) {

            }
        }
        this.isOnlineOrOffline = online;
    }

    /**
     * Returns the parsed online value from the contact as an int, not a boolean; 0 also covers
     * every object not built from a UserContact.
     */
    public int getIsOnline(){
        return isOnlineOrOffline;
    }


}
