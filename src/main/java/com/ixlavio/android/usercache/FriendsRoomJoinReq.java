package com.ixlavio.android.usercache;

/**
 * A request to join a friends' room, as a row of FRIEND_ROOM_JOIN_REQ (see FriendRoomJoinReqDao).
 */
public class FriendsRoomJoinReq {

    private Long id;

    public FriendsRoomJoinReq() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
