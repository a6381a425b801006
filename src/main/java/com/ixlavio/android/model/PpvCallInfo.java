/*
 * Describes a hosted call room and maps it to and from a UserContact cache row. roomId serves as
 * both the contact user id and getId, url is stored as Url2, and the row is tagged with a fixed
 * call type, marked live and owned by the signed-in user. The UserContact constructor restores
 * only roomId, the host names and url, so hostId and hostUsername come back null.
 */
package com.ixlavio.android.model;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.UserContact;

public class PpvCallInfo implements DaoIdentified {
    
    public String url;

    public String roomId;
    
    public String hostId;
    
    public String hostFirstName;
    
    public String hostLastName;
    
    public String hostUsername;

    public PpvCallInfo() {
    }

    @Override
    public UserContact getDao() {
        UserContact userContact = new UserContact();
        userContact.setUserId(roomId);
        userContact.setFirstName(hostFirstName);
        userContact.setLastName(hostLastName);
        userContact.setUrl2(url);
        userContact.setContactOwner(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()));
        userContact.setCalltype("ppvpubliccall");
        // Host names joined by one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
        userContact.setFullName(hostFirstName+" "+hostLastName);
        userContact.setModeratorId(hostId);
        userContact.setLive(true);
        userContact.setUserName(hostUsername);
        return userContact;
    }

    @Override
    public String getId() {
        return roomId;
    }

    public PpvCallInfo(UserContact userContact) {
        this.roomId = userContact.getUserId();
        this.hostFirstName = userContact.getFirstName();
        // Read back from Url2, the field getDao writes url into.
        this.url = userContact.getUrl2();
        this.hostLastName = userContact.getLastName();
    }
}
