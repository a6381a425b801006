/*
 * Describes a group call with its participants and maps it to a UserContact cache row tagged with
 * a fixed call type, marked live and owned by the signed-in user. getDao builds the row's display
 * name from the participants list, so that list must be set, not null. The UserContact constructor
 * restores only roomId, url (from Url1) and moderatorId, leaving participants and participantsIds
 * null.
 */
package com.ixlavio.android.model;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.UiUtils;

import java.util.Iterator;
import java.util.List;

public class PrivateGroupCallInfo implements DaoIdentified {

    /**
     * First and last name of one participant, used only to build the display name in getDao.
     */
    public static class FullName {
        public String firstName;
        public String lastName;
    }

    public List<FullName> participants;
    
    public String url;

    public String roomId;
    
    public String moderatorId;

    public String hostUsername;

    public List<String> participantsIds; 

    public PrivateGroupCallInfo() {
    }

    @Override
    public UserContact getDao() {
        UserContact userContact = new UserContact();
        userContact.setUserId(roomId);
        userContact.setUrl2(url);
        userContact.setModeratorId(moderatorId);
        userContact.setContactOwner(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()));
        userContact.setCalltype("privategroupcall");
        final StringBuilder fullName = new StringBuilder("");
        // Each participant's name is shortened by UiUtils.abbreviateFullName. A ", " goes between
        // entries only when another follows, so two participants give "A, B" with no trailing
        // separator, and an empty list gives "".
        for (final Iterator<FullName> iter = this.participants.iterator(); iter.hasNext();) {
            final FullName n = iter.next();
            fullName.append(UiUtils.abbreviateFullName(n.firstName, n.lastName, 12, 8));
            if (iter.hasNext()) {
                fullName.append(", ");
            }
        }
        userContact.setFullName(fullName.toString());
        userContact.setLive(true);
        // The id list is handed over as is, separately from the display names.
        userContact.setGroupParticipantsIds(participantsIds);
        userContact.setUserName(hostUsername);
        return userContact;
    }

    @Override
    public String getId() {
        return roomId;
    }

    public PrivateGroupCallInfo(UserContact userContact) {
        this.roomId = userContact.getUserId();
        this.url = userContact.getUrl1();
        this.moderatorId = userContact.getModeratorId();
    }
}
