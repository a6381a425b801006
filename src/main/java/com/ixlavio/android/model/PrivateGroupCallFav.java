/*
 * Describes a group call room and maps it to and from a UserContact cache row. roomId serves as
 * both the contact user id and getId, and the row is tagged with a fixed call type, marked live
 * and owned by the signed-in user. getDao writes url as Url2. The UserContact constructor reads
 * url from Url1 and also restores roomId, the host names and moderatorId, leaving hostUsername
 * null.
 */
package com.ixlavio.android.model;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.UserContact;

public class PrivateGroupCallFav implements DaoIdentified {
    
    public String url;

    public String roomId;
    
    public String moderatorId;
    
    public String hostFirstName;
    
    public String hostLastName;
    
    public String hostUsername;

    public PrivateGroupCallFav() {
    }

    @Override
    public UserContact getDao() {
        UserContact userContact = new UserContact();
        userContact.setUserId(roomId);
        userContact.setFirstName(hostFirstName);
        userContact.setLastName(hostLastName);
        userContact.setUrl2(url);
        userContact.setModeratorId(moderatorId);
        userContact.setContactOwner(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()));
        userContact.setCalltype("privategroupcallfav");
        // Host names joined by one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
        userContact.setFullName(hostFirstName+" "+hostLastName);
        userContact.setLive(true);
        userContact.setUserName(hostUsername);
        return userContact;
    }

    @Override
    public String getId() {
        return roomId;
    }

    public PrivateGroupCallFav(UserContact userContact) {
        this.roomId = userContact.getUserId();
        this.hostFirstName = userContact.getFirstName();
        this.hostLastName = userContact.getLastName();
        this.url = userContact.getUrl1();
        this.moderatorId = userContact.getModeratorId();
    }
}
