/*
 * Holds one cached contact row, either a person or a group, owned by the signed-in user, with
 * profile, presence, call and unread fields. It is tied to greenDAO so it can delete, update or
 * refresh itself and load its chat histories on first use. __setDaoSession attaches the session;
 * until then those active operations throw DaoException. For group call entries it decides whether
 * the entry may be archived and, given a UserContactDao, finds or deletes matching archived
 * entries in the recent section. Group participants are kept as one comma-separated string and
 * compared as sorted arrays.
 */
package com.ixlavio.android.usercache;

import com.google.common.base.Function;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.util.CommonUtils;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.Property;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UserContact {

    private Long id;
    private String userId;
    private String userName;
    private String fullName;
    private String firstName;
    private String lastName;
    private String isOnline;
    private String subscription;
    private String shortbio;
    private String image;
    private String url1;
    private String url2;
    private String fromMe;
    private String fromRoster;
    private Long lastContacted;
    private String privCall;
    private String dropin;
    private String moderatorId;
    private String contactType;
    private String unreadMessage;
    private String unreadCount;
    private String contactOwner;
    private String section;
    private Long historyId;
    private String calltype;
    private boolean isLive;
    private String groupId;
    private String groupParticipantsIds;
    private Long lastOnlineTime;
    /**
     * Defaults to 0, and constructors and getMemberNum also turn null into 0.
     */
    private Long memberNum = new Long(0);

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient UserContactDao myDao;

    /**
     * Cached result of getHistories; null means not yet loaded, or cleared by resetHistories.
     */
    private List<ChatHistory> histories;

    public UserContact() {
    }

    public UserContact(UserInfo userInfo) {
        // The user id is turned into a string by concatenation, so 42 becomes "42".
        userId = "" + userInfo.getUserId();
        userName = userInfo.getUserName();
        fullName = userInfo.getFirstName() + " " + userInfo.getLastName();
        firstName = userInfo.getFirstName();
        lastName = userInfo.getLastName();
        shortbio = userInfo.getShortBio();
        url1 = userInfo.getProfilePictureUrl();
        // Both picture fields take the same profile picture URL.
        url2 = userInfo.getProfilePictureUrl();
        // The owner is the user of the current application session, so this constructor needs a
        // session that has a user.
        contactOwner = String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId());
        calltype = null;
        // Last online time starts at now, in milliseconds since the epoch.
        lastOnlineTime = (new Date()).getTime();
    }

    /**
     * Copies every data field except id, so the copy has no key. daoSession, myDao and histories
     * stay unset, so the copy is detached until a session is attached.
     */
    public UserContact(UserContact userContact) {
        userId = userContact.userId;
        userName = userContact.userName;
        fullName = userContact.fullName;
        firstName = userContact.firstName;
        lastName = userContact.lastName;
        isOnline = userContact.isOnline;
        subscription = userContact.subscription;
        shortbio = userContact.shortbio;
        image = userContact.image;
        url1 = userContact.url1;
        url2 = userContact.url2;
        fromMe = userContact.fromMe;
        fromRoster = userContact.fromRoster;
        lastContacted = userContact.lastContacted;
        privCall = userContact.privCall;
        dropin = userContact.dropin;
        moderatorId = userContact.moderatorId;
        contactType = userContact.contactType;
        unreadMessage = userContact.unreadMessage;
        unreadCount = userContact.unreadCount;
        contactOwner = userContact.contactOwner;
        section = userContact.section;
        historyId = userContact.historyId;
        calltype = userContact.calltype;
        isLive = userContact.isLive;
        groupId = userContact.groupId;
        groupParticipantsIds = userContact.groupParticipantsIds;
        // A null lastOnlineTime or memberNum is copied as 0, so both are non-null in the copy.
        lastOnlineTime = (userContact.lastOnlineTime) == null ? 0 : userContact.lastOnlineTime;
        memberNum = userContact.memberNum == null ? 0 : userContact.memberNum;
    }

    public UserContact(Long id) {
        this.id = id;
    }

    public UserContact(Long id, String userId, String userName, String fullName, String firstName,
                       String lastName, String isOnline, String subscription, String shortbio, String image,
                       String url1, String url2, String fromMe, String fromRoster, Long lastContacted,
                       String privCall, String dropin, String moderatorId, String contactType,
                       String unreadMessage, String unreadCount, String contactOwner, String section,
                       Long historyId, String calltype, boolean isLive, String groupId,
                       String groupParticipantsIds, Long lastOnlineTime, Long memberNum) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.isOnline = isOnline;
        this.subscription = subscription;
        this.shortbio = shortbio;
        this.image = image;
        this.url1 = url1;
        this.url2 = url2;
        this.fromMe = fromMe;
        this.fromRoster = fromRoster;
        this.lastContacted = lastContacted;
        this.privCall = privCall;
        this.dropin = dropin;
        this.moderatorId = moderatorId;
        this.contactType = contactType;
        this.unreadMessage = unreadMessage;
        this.unreadCount = unreadCount;
        this.contactOwner = contactOwner;
        this.section = section;
        this.historyId = historyId;
        this.calltype = calltype;
        this.isLive = isLive;
        this.groupId = groupId;
        this.groupParticipantsIds = groupParticipantsIds;
        // The same null-to-0 rule as the copy constructor applies to lastOnlineTime and memberNum.
        this.lastOnlineTime = lastOnlineTime == null ? 0 : lastOnlineTime;
        this.memberNum = memberNum == null ? 0 : memberNum;
    }

    /**
     * Tells whether this moderated contact may be archived: public and private group calls only
     * when moderated by the current user, pay-per-view public calls never.
     */
    public boolean isDueForArchiving() {
        // Without a moderator the contact is never due. With one, calltype must be non-null, since
        // each branch calls equals on it.
        if(moderatorId != null ) {
            if (calltype.equals("publiccall")
                    && !moderatorId.equals(CommonUtils.getCurrentUserId())) {
                return false;
            } else if(calltype.equals("privategroupcallfav")
                    && !moderatorId.equals(CommonUtils.getCurrentUserId())) {
                return false;
            } else if (calltype.equals("privategroupcall")
                    && !moderatorId.equals(CommonUtils.getCurrentUserId())) {
                return false;
            } else if(calltype.equals("ppvpubliccall")) {
                return false;
            }
            // Any other call type is due, and so is any of the three types above when the current
            // user moderates it. For example, a publiccall moderated by the current user returns
            // true, and the same call moderated by someone else returns false.
            return true;
        }
        return false;
    }

    /**
     * Looks up the archived group contact of the current user that matches this one and returns its id,
     * or null if there is none. For favourite private group calls, public calls and group calls the
     * matching archived contacts are deleted instead and null is returned.
     */
    public Long getArchivedDuplicateId(UserContactDao userContactDao) {
        UserContact archivedDuplicate = null;
        // Group calls are matched on groupId and all other types on moderatorId; calltype must be
        // non-null here.
        Property idProperty = (calltype.equals("groupcall")) ?
                UserContactDao.Properties.GroupId : UserContactDao.Properties.ModeratorId;
        String idValue = (calltype.equals("groupcall")) ?
                groupId : moderatorId;
        // First pass: non-live group entries of the same call type in the recent section that the
        // current user owns.
        List<UserContact> archivedContacts = userContactDao.queryBuilder()
                .where(idProperty.eq(idValue),
                        UserContactDao.Properties.IsLive.eq(0),
                        UserContactDao.Properties.CallType.eq(calltype),
                        UserContactDao.Properties.ContactType.eq("group"),
                        UserContactDao.Properties.Section.eq(CacheHelper.RECENTSECTION),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
                .list();
        // Private group calls match on participants. The own list is sorted once and each
        // candidate is compared in sorted order, so "7,3,5" matches a stored "5,7,3"; the first
        // match's id is returned, or null. groupParticipantsIds must be set, since a null array
        // would reach Arrays.sort and throw.
        if (calltype.equals("privategroupcall")) {
            String[] participantsList = getGroupParticipantsIdsAsArray();
            Arrays.sort(participantsList);
            for (UserContact contact : archivedContacts) {
                if (areParticipantsSame(participantsList, contact)) {
                    archivedDuplicate = contact;
                    break;
                }
            }
            return  archivedDuplicate == null ? null : archivedDuplicate.id;
        } else if(calltype.equals("privategroupcallfav")
                || calltype.equals("publiccall")) {
            // This second query drops the IsLive filter, so live entries with the same id, type,
            // section and owner are deleted too.
            archivedContacts = userContactDao.queryBuilder()
                    .where(idProperty.eq(idValue),
                            UserContactDao.Properties.CallType.eq(calltype),
                            UserContactDao.Properties.ContactType.eq("group"),
                            UserContactDao.Properties.Section.eq(CacheHelper.RECENTSECTION),
                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
                    .list();
            // If none exist, control falls through to the final return with archivedDuplicate
            // still null, so these call types always yield null.
            if(!archivedContacts.isEmpty()) {
                userContactDao.deleteInTx(archivedContacts);
                return  null;
            }
        } else if(calltype.equals("privategroupcall")
                || calltype.equals("groupcall")) {
            // Neither live state nor call type is filtered here, so every group entry in the
            // current user's recent section with that id is deleted.
            archivedContacts = userContactDao.queryBuilder()
                    .where(idProperty.eq(idValue),
                            UserContactDao.Properties.ContactType.eq("group"),
                            UserContactDao.Properties.Section.eq(CacheHelper.RECENTSECTION),
                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
                    .list();
            // An empty result also ends in null through the final return.
            if(!archivedContacts.isEmpty()) {
                userContactDao.deleteInTx(archivedContacts);
                return  null;
            }
        } else {
            // Any other call type takes the first row of the first query, in the order the query
            // returns rows, as the duplicate.
            archivedDuplicate = archivedContacts.isEmpty() ? null : archivedContacts.get(0);
        }
        return  archivedDuplicate == null ? null : archivedDuplicate.id;
    }

    private void checkMyDao(String methodName) {
        if (myDao == null) {
            throw new RuntimeException("myDao is null, use " + methodName +
                    "(UserContactDao contactDao) instead");
        }
    }

    /**
     * givenParticipantsIds must already be sorted, and the contact must have participants, since a
     * null array fails on its length. Sorting is by string, so "10" comes before "9". Duplicates
     * count, so "3,3,5" differs from "3,5,5".
     */
    public static boolean areParticipantsSame(String[] givenParticipantsIds, UserContact contact) {
        String[] participantsList = contact.getGroupParticipantsIdsAsArray();
        if (participantsList.length != givenParticipantsIds.length) {
            return false; // Different participantsList, return false without sorting
        }
        // Sorting the freshly split array leaves the contact's stored string unchanged.
        Arrays.sort(participantsList);
        return Arrays.equals(givenParticipantsIds, participantsList);
    }

    /**
     * Sorts its own participants first, because the static overload expects sorted input.
     */
    public boolean areParticipantsSame(UserContact contact) {
        String[] participantsList = getGroupParticipantsIdsAsArray();
        Arrays.sort(participantsList);
        return UserContact.areParticipantsSame(participantsList, contact);
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, after which delete, update and refresh throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getUserContactDao() : null;
    }

    public String getCalltype() {
        return calltype;
    }

    public void setCalltype(String calltype) {
        this.calltype = calltype;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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

    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public String getShortbio() {
        return shortbio;
    }

    public void setShortbio(String shortbio) {
        this.shortbio = shortbio;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public Long getLastContacted() {
        return lastContacted;
    }

    public void setLastContacted(Long lastContacted) {
        this.lastContacted = lastContacted;
    }

    public String getPrivCall() {
        return privCall;
    }

    public void setPrivCall(String privCall) {
        this.privCall = privCall;
    }

    public String getDropin() {
        return dropin;
    }

    public void setDropin(String dropin) {
        this.dropin = dropin;
    }

    public String getModeratorId() {
        return moderatorId;
    }

    public void setModeratorId(String moderatorId) {
        this.moderatorId = moderatorId;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getUnreadMessage() {
        return unreadMessage;
    }

    public void setUnreadMessage(String unreadMessage) {
        this.unreadMessage = unreadMessage;
    }

    public String getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(String unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getContactOwner() {
        return contactOwner;
    }

    public void setContactOwner(String contactOwner) {
        this.contactOwner = contactOwner;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Long getHistoryId() {
        return historyId;
    }

    public void setHistoryId(Long historyId) {
        this.historyId = historyId;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupParticipantsIds() {
        return groupParticipantsIds;
    }

    public Long getLastOnlineTime() {
        // Returns 0 rather than null when no time is stored.
        return lastOnlineTime == null ? 0 : lastOnlineTime;
    }

    public Long getMemberNum() {
        return memberNum == null ? 0 : memberNum;
    }

    public void setMemberNum(long memberNum) {
        this.memberNum = memberNum;
    }

    public void setLastOnlineTime(Long lastOnlineTime) {
        // A null argument is stored as 0, so the field stays non-null.
        this.lastOnlineTime = lastOnlineTime == null ? 0 : lastOnlineTime;
    }

    public String[] getGroupParticipantsIdsAsArray() {
        // Splits on commas without trimming, so "3, 5" yields "3" and " 5". Returns null when no
        // participants are stored.
        return groupParticipantsIds != null ? groupParticipantsIds.split(",") : null;
    }

    public void setGroupParticipantsIds(String groupParticipantsIds) {
        this.groupParticipantsIds = groupParticipantsIds;
    }

    public void setGroupParticipantsIds(List<String> groupParticipantsIdsList) {
        // Joins the ids with commas and no trailing comma, so ["3","5"] gives "3,5", the form that
        // getGroupParticipantsIdsAsArray splits back.
        StringBuilder groupParticipantsListBuilder = new StringBuilder();
        for (Iterator<String> iterator = groupParticipantsIdsList.iterator(); iterator.hasNext(); ) {
            groupParticipantsListBuilder.append(iterator.next());
            if (iterator.hasNext()) {
                groupParticipantsListBuilder.append(",");
            }
        }
        this.groupParticipantsIds = groupParticipantsListBuilder.toString();
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ChatHistory> getHistories() {
        // The query runs outside the lock, so concurrent first calls may each query. The lock
        // keeps only the first stored list, and every caller returns that field's list.
        if (histories == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Loads this contact's histories by its id through the ChatHistoryDao.
            List<ChatHistory> histories = daoSession.getChatHistoryDao()._queryUserContact_Histories(id);
            synchronized (this) {
                if (this.histories == null) {
                    this.histories = histories;
                }
            }
        }
        return histories;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetHistories() {
        histories = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * A Guava Function that maps a contact to its userId, for example to turn a list of contacts
     * into ids. A null input fails when getUserId is called on it.
     */
    public static class UserIdFunctions {
        public static Function<? super UserContact, String> userIdFunction() {
            return new Function<UserContact, String>() {
                @Override
                public String apply(final UserContact input) {
                    return toUserId(input);
                }

                public String toUserId(final UserContact input) {
                    return input.getUserId();
                }
            };
        }
    }

}
