package com.ixlavio.android.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table USER_CONTACT: the cached contacts, groups and calls of each owner, by section
 * (recent, favorite, group, secret).
*/
public class UserContactDao extends AbstractDao<UserContact, Long> {

    public static final String TABLENAME = "USER_CONTACT";

    /**
     * Properties of entity UserContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property UserName = new Property(2, String.class, "userName", false, "USER_NAME");
        public final static Property FullName = new Property(3, String.class, "fullName", false, "FULL_NAME");
        public final static Property FirstName = new Property(4, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(5, String.class, "lastName", false, "LAST_NAME");
        public final static Property IsOnline = new Property(6, String.class, "isOnline", false, "IS_ONLINE");
        public final static Property Subscription = new Property(7, String.class, "subscription", false, "SUBSCRIPTION");
        public final static Property Shortbio = new Property(8, String.class, "shortbio", false, "SHORTBIO");
        public final static Property Image = new Property(9, String.class, "image", false, "IMAGE");
        public final static Property Url1 = new Property(10, String.class, "url1", false, "URL1");
        public final static Property Url2 = new Property(11, String.class, "url2", false, "URL2");
        public final static Property FromMe = new Property(12, String.class, "fromMe", false, "FROM_ME");
        public final static Property FromRoster = new Property(13, String.class, "fromRoster", false, "FROM_ROSTER");
        public final static Property LastContacted = new Property(14, Long.class, "lastContacted", false, "LAST_CONTACTED");
        public final static Property PrivCall = new Property(15, String.class, "privCall", false, "PRIV_CALL");
        public final static Property Dropin = new Property(16, String.class, "dropin", false, "DROPIN");
        public final static Property ModeratorId = new Property(17, String.class, "moderatorId", false, "MODERATOR_ID");
        public final static Property ContactType = new Property(18, String.class, "contactType", false, "CONTACT_TYPE");
        public final static Property UnreadMessage = new Property(19, String.class, "unreadMessage", false, "UNREAD_MESSAGE");
        public final static Property UnreadCount = new Property(20, String.class, "unreadCount", false, "UNREAD_COUNT");
        public final static Property ContactOwner = new Property(21, String.class, "contactOwner", false, "CONTACT_OWNER");
        public final static Property Section = new Property(22, String.class, "section", false, "SECTION");
        public final static Property HistoryId = new Property(23, Long.class, "historyId", false, "HISTORY_ID");
        public final static Property CallType = new Property(24, String.class, "calltype", false, "CALLTYPE");
        public final static Property IsLive = new Property(25, boolean.class, "isLive", false, "IS_LIVE");
        public final static Property GroupId = new Property(26, String.class, "groupId", false, "GROUP_ID");
        public final static Property GroupParticipantsIds = new Property(27, String.class, "groupParticipantsIds", false, "GROUP_PARTICIPANTS_IDS");
        public final static Property LastOnlineTime = new Property(28, Long.class, "lastOnlineTime", false, "LAST_ONLINE_TIME");
        public final static Property MemberNum = new Property(29, Long.class, "memberNum", false, "MEMBER_NUM");
    };

    private DaoSession daoSession;

    public UserContactDao(DaoConfig config) {
        super(config);
    }
    
    public UserContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_CONTACT' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'USER_ID' TEXT," + // 1: userId
                "'USER_NAME' TEXT," + // 2: userName
                "'FULL_NAME' TEXT," + // 3: fullName
                "'FIRST_NAME' TEXT," + // 4: firstName
                "'LAST_NAME' TEXT," + // 5: lastName
                "'IS_ONLINE' TEXT," + // 6: isOnline
                "'SUBSCRIPTION' TEXT," + // 7: subscription
                "'SHORTBIO' TEXT," + // 8: shortbio
                "'IMAGE' TEXT," + // 9: image
                "'URL1' TEXT," + // 10: url1
                "'URL2' TEXT," + // 11: url2
                "'FROM_ME' TEXT," + // 12: fromMe
                "'FROM_ROSTER' TEXT," + // 13: fromRoster
                "'LAST_CONTACTED' INTEGER," + // 14: lastContacted
                "'PRIV_CALL' TEXT," + // 15: privCall
                "'DROPIN' TEXT," + // 16: dropin
                "'MODERATOR_ID' TEXT," + // 17: moderatorId
                "'CONTACT_TYPE' TEXT," + // 18: contactType
                "'UNREAD_MESSAGE' TEXT," + // 19: unreadMessage
                "'UNREAD_COUNT' TEXT," + // 20: unreadCount
                "'CONTACT_OWNER' TEXT," + // 21: contactOwner
                "'SECTION' TEXT," + // 22: section
                "'HISTORY_ID' INTEGER," + // 23: historyId
                "'CALLTYPE' TEXT," + // 24: calltype
                "'IS_LIVE' INTEGER NOT NULL," + // 25: isLive
                "'GROUP_ID' TEXT," + // 26: groupId
                "'GROUP_PARTICIPANTS_IDS' TEXT," + // 27: groupParticipantsIds
                "'LAST_ONLINE_TIME' INTEGER," + // 28: lastOnlineTime
                "'MEMBER_NUM' INTEGER);"); // 29: memberNum
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_CONTACT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserContact entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(3, userName);
        }
 
        String fullName = entity.getFullName();
        if (fullName != null) {
            stmt.bindString(4, fullName);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(5, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(6, lastName);
        }
 
        String isOnline = entity.getIsOnline();
        if (isOnline != null) {
            stmt.bindString(7, isOnline);
        }
 
        String subscription = entity.getSubscription();
        if (subscription != null) {
            stmt.bindString(8, subscription);
        }
 
        String shortbio = entity.getShortbio();
        if (shortbio != null) {
            stmt.bindString(9, shortbio);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(10, image);
        }
 
        String url1 = entity.getUrl1();
        if (url1 != null) {
            stmt.bindString(11, url1);
        }
 
        String url2 = entity.getUrl2();
        if (url2 != null) {
            stmt.bindString(12, url2);
        }
 
        String fromMe = entity.getFromMe();
        if (fromMe != null) {
            stmt.bindString(13, fromMe);
        }
 
        String fromRoster = entity.getFromRoster();
        if (fromRoster != null) {
            stmt.bindString(14, fromRoster);
        }
 
        Long lastContacted = entity.getLastContacted();
        if (lastContacted != null) {
            stmt.bindLong(15, lastContacted);
        }
 
        String privCall = entity.getPrivCall();
        if (privCall != null) {
            stmt.bindString(16, privCall);
        }
 
        String dropin = entity.getDropin();
        if (dropin != null) {
            stmt.bindString(17, dropin);
        }
 
        String moderatorId = entity.getModeratorId();
        if (moderatorId != null) {
            stmt.bindString(18, moderatorId);
        }
 
        String contactType = entity.getContactType();
        if (contactType != null) {
            stmt.bindString(19, contactType);
        }
 
        String unreadMessage = entity.getUnreadMessage();
        if (unreadMessage != null) {
            stmt.bindString(20, unreadMessage);
        }
 
        String unreadCount = entity.getUnreadCount();
        if (unreadCount != null) {
            stmt.bindString(21, unreadCount);
        }
 
        String contactOwner = entity.getContactOwner();
        if (contactOwner != null) {
            stmt.bindString(22, contactOwner);
        }
 
        String section = entity.getSection();
        if (section != null) {
            stmt.bindString(23, section);
        }
 
        Long historyId = entity.getHistoryId();
        if (historyId != null) {
            stmt.bindLong(24, historyId);
        }
 
        String calltype = entity.getCalltype();
        if (calltype != null) {
            stmt.bindString(25, calltype);
        }
        stmt.bindLong(26, entity.isLive() ? 1L : 0L);
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(27, groupId);
        }
 
        String groupParticipantsIds = entity.getGroupParticipantsIds();
        if (groupParticipantsIds != null) {
            stmt.bindString(28, groupParticipantsIds);
        }
 
        Long lastOnlineTime = entity.getLastOnlineTime();
        if (lastOnlineTime != null) {
            stmt.bindLong(29, lastOnlineTime);
        }
 
        Long memberNum = entity.getMemberNum();
        if (memberNum != null) {
            stmt.bindLong(30, memberNum);
        }
    }

    @Override
    protected void attachEntity(UserContact entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserContact readEntity(Cursor cursor, int offset) {
        UserContact entity = new UserContact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fullName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // firstName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lastName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // isOnline
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // subscription
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // shortbio
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // image
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // url1
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // url2
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // fromMe
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // fromRoster
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // lastContacted
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // privCall
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // dropin
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // moderatorId
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // contactType
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // unreadMessage
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // unreadCount
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // contactOwner
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // section
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // historyId
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // calltype
            cursor.getShort(offset + 25) != 0, // isLive
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // groupId
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // groupParticipantsIds
            cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28), // lastOnlineTime
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29) // memberNum
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserContact entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFullName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFirstName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLastName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsOnline(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSubscription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setShortbio(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setImage(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUrl1(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUrl2(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFromMe(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setFromRoster(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLastContacted(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setPrivCall(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDropin(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setModeratorId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setContactType(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setUnreadMessage(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setUnreadCount(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setContactOwner(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setSection(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setHistoryId(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setCalltype(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setLive(cursor.getShort(offset + 25) != 0);
        entity.setGroupId(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setGroupParticipantsIds(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setLastOnlineTime(cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28));
        entity.setMemberNum(cursor.isNull(offset + 29) ? 0 : cursor.getLong(offset + 29));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserContact entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserContact entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
