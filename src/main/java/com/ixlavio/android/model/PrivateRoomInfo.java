/*
 * A group room that can be filled from a cache row, from a PrivateRoomItems.Item, or field by
 * field. It maps back to a UserContact tagged with a fixed call type and owned by the signed-in
 * user. roomId serves as both the contact user id and getId. The class is Serializable, and its
 * nested subclasses add nothing but a distinct runtime type. The UserContact constructor does not
 * restore isLive, firstName or lastName, so they keep their defaults.
 */
package com.ixlavio.android.model;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.UserContact;

import java.io.Serializable;

import org.jivesoftware.smackx.packet.PrivateRoomItems;

public class PrivateRoomInfo implements DaoIdentified, Serializable {

    public String roomId;

    public String name;
    
    /**
     * Set only by setPrivateRoomItems and not written to the cache row.
     */
    public boolean isJoined;
    
    public String url;

    public String moderatorId;
    
    public String firstName;
    
    public String lastName; 

    public boolean isLive;
    
    public String username;
    
    public String groupId;

    public int memberNum;

    public PrivateRoomInfo() {
    }

    @Override
    public UserContact getDao() {
        UserContact userContact = new UserContact();
        userContact.setUserId(roomId);
        userContact.setFullName(name);
        userContact.setUrl1(url);
        userContact.setModeratorId(moderatorId);
        userContact.setContactOwner(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()));
        userContact.setCalltype("groupcall");
        userContact.setLive(this.isLive);
        userContact.setFirstName(this.firstName);
        userContact.setLastName(this.lastName);
        userContact.setGroupId(this.groupId);
        userContact.setUserName(this.username);
        userContact.setMemberNum(this.memberNum);
        return userContact;
    }

    @Override
    public String getId() {
        return roomId;
    }

    public PrivateRoomInfo(UserContact userContact) {
        this.roomId = userContact.getUserId();
        this.name = userContact.getFullName();
        this.url = userContact.getUrl1();
        this.moderatorId = userContact.getModeratorId();
        this.username = userContact.getUserName();
        this.groupId = userContact.getGroupId();
        // The cache returns a boxed count; a null count becomes 0.
        this.memberNum = userContact.getMemberNum() != null ? userContact.getMemberNum().intValue() : 0;
    }
    
    /**
     * Adds no fields or behaviour. Only the runtime type differs: the special rows "all
     * followers", "all favourites" and "pay per call" of the call popup (rooms) and of the share
     * popup (items).
     */
    public static class FollowersRoom extends PrivateRoomInfo {
        
    }

    public static class FavoritesRoom extends PrivateRoomInfo {
        
    }

    public static class PayPerCallRoom extends PrivateRoomInfo {
        
    }

    public static class AllFollowersItem extends PrivateRoomInfo {
    }

    public static class AllFavoritesItem extends PrivateRoomInfo {
    }

    public static class PayPerCallItem extends PrivateRoomInfo {
    }
    
    /**
     * Copies the item's id, subject, avatar, admin and member count, and marks the room joined.
     * firstName, lastName, isLive, username and groupId keep whatever values they already had.
     */
    public void setPrivateRoomItems(PrivateRoomItems.Item item) {
        this.roomId = item._name;
        this.name = item._subject;
        this.url = item._avatar;
        this.moderatorId = item._admin;
        this.isJoined = true;
        this.memberNum = item._memberNum;
    }
}
