/*
 * Looks up cached contact rows through a greenDAO UserContactDao that one shared instance obtains
 * once from CacheHelper. Group lookups filter rows by the group section constant. The owner-scoped
 * lookup also matches the current user id and turns the first hit into a PrivateRoomInfo. Query
 * failures in the group methods are logged and reported to Crashlytics, so callers get null or
 * false instead of an exception.
 */
package com.ixlavio.android.usercache;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class UserDaoUtils {

    private final static String TAG = UserDaoUtils.class.getSimpleName();

    private UserContactDao contactDao;
    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile UserDaoUtils userDaoUtils;

    public static UserDaoUtils getInstance(Context ctx) {
        if (userDaoUtils == null) {
            synchronized (UserDaoUtils.class) {
                if (userDaoUtils == null) {
                    userDaoUtils = new UserDaoUtils(ctx);
                } else {
                    // Reached only when another thread created the instance between the two null
                    // checks; init leaves a DAO that is already set untouched.
                    userDaoUtils.init(ctx);
                }
            }
        }
        return userDaoUtils;
    }

    private UserDaoUtils(Context ctx) {
        init(ctx);
    }

    /**
     * Fetches the DAO only while the field is still null, so repeated calls keep the first one.
     */
    private void init(Context ctx) {
        if (contactDao == null) {
            contactDao = CacheHelper.getInstance(ctx).getUserContactDao();
        }
    }

    public PrivateRoomInfo getPrivateRoomInfoByGroupId(String groupId) {
        PrivateRoomInfo privateRoomInfo = null;
        try {
            if (groupId != null) {
                // Matches on three columns at once: the group id is stored in the UserId column,
                // the row must be in the group section, and it must belong to the signed-in user;
                // only the first match is used.
                List<UserContact> list = contactDao.queryBuilder()
                        .where(UserContactDao.Properties.UserId.eq(groupId),
                                UserContactDao.Properties.Section.eq(CacheHelper.GROUPSECTION),
                                UserContactDao.Properties.ContactOwner.eq(
                                        CommonUtils.getCurrentUserId())).list();
                if (!list.isEmpty()) {
                    UserContact contact = list.get(0);
                    if (contact != null) {
                        privateRoomInfo = new PrivateRoomInfo(contact);
                    }
                }
            }
        }catch(Exception e)
        {
            Log.DEBUG(TAG,e.toString());
            Crashlytics.logException(e);
        }
        return privateRoomInfo;
    }

    public boolean getPrivateRoomAvailableByGroupId(String id, String groupId) {

        boolean available = false;
        try{
            // A non-null id takes precedence and is treated as a group id for the owner-scoped
            // lookup; groupId is then ignored.
            if (id != null) {
                PrivateRoomInfo privateRoomInfo = getPrivateRoomInfoByGroupId(id);
                available = (privateRoomInfo != null);
            } else {
                if (groupId != null) {
                    // This branch loads every group-section row without an owner filter and
                    // compares each PrivateRoomInfo.groupId to the argument, stopping at the first
                    // equal one.
                    List<UserContact> list = contactDao.queryBuilder()
                            .where(UserContactDao.Properties.Section.eq(CacheHelper.GROUPSECTION)).list();
                    if (list != null && !list.isEmpty()) {
                        for (UserContact contact : list) {
                            PrivateRoomInfo privateRoomInfo = new PrivateRoomInfo(contact);
                            if(privateRoomInfo.groupId.equals(groupId))
                            {
                                available = true;
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e)
        {
            Log.DEBUG(TAG,e.toString());
            Crashlytics.logException(e);
        }
        return available;
    }

    public UserContact getUserContactById(String id) {
        UserContact userContact = null;

        // a null id never matches a row
        if (id == null) {
            return null;
        }
        // Matches by UserId only, with no section or owner filter, so a contact and a group
        // sharing an id can both match, and the first row returned is used.
        List<UserContact> list = contactDao.queryBuilder()
                .where(UserContactDao.Properties.UserId.eq(id))
                .list();
        if (list != null && !list.isEmpty()) {
            try {
                userContact = list.get(0);
            } catch (Exception e) {
                Log.DEBUG(TAG,e.toString());
                Crashlytics.logException(e);
            }
        }
        return userContact;
    }


    public UserContact getUserContactById(int id) {
        UserContact userContact = null;

        // The condition is built as raw text rather than a bound value: for id 42, the column is
        // followed by "=42" in the SQL.
        List<UserContact> list = contactDao.queryBuilder()
                .where(new WhereCondition.PropertyCondition(UserContactDao.Properties.UserId, "=" + id))
                .list();
        if (list != null && !list.isEmpty()) {
            try {
                userContact = list.get(0);
            } catch (Exception e) {
                Log.DEBUG(TAG,e.toString());
                Crashlytics.logException(e);
            }
        }
        return userContact;
    }

}
