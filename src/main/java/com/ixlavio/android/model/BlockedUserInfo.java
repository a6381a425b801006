/*
 * Represents one blocked user, parcelled field by field and identified by user_id alone. toString,
 * hashCode and equals all derive from that id, and equals also matches UserInfo, FollowerInfo and
 * FollowingInfo objects with the same user id. toUserInfo converts the entry to a UserInfo that
 * carries the id, username and image URL.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class BlockedUserInfo extends HTTPObject {

	public int id;

	public int user_id;	

	public String username;

	public String firstName;

	public String lastName;

	public String name;

	public String image_url;
	
	public boolean blocked;

	public boolean showMore;

	@Marker
	private static BlockedUserInfo createForMobileClient(int id, int userId, String username, String fname, 
			String lname, String name, String imageUrl, boolean blocked, boolean showmore) {
		BlockedUserInfo blockedUser = new BlockedUserInfo();
		blockedUser.id = id;
		blockedUser.user_id = userId;
		blockedUser.username = username;
		blockedUser.firstName = fname;
		blockedUser.lastName = lname;
		blockedUser.name = name;
		blockedUser.image_url = imageUrl;
		blockedUser.blocked = blocked;
		blockedUser.showMore = showmore;
		return blockedUser;
	}

	public BlockedUserInfo()
	{

	}

	/**
	 * Fills only user_id and username; id and the other fields keep their defaults.
	 */
	public BlockedUserInfo(int id, String name)
	{
		this.user_id = id;
		this.username = name;
	}

	/**
	 * Reads in the exact order writeToParcel writes: two ints, five strings and two flag bytes,
	 * where only the byte 1 means true.
	 */
	BlockedUserInfo(Parcel in)
	{
		id = in.readInt();
		user_id = in.readInt();
		username = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		name = in.readString();
		image_url = in.readString();
		blocked = ((in.readByte() == 1) ? true : false);
		showMore = ((in.readByte() == 1) ? true : false);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(id);
		dest.writeInt(user_id);
		dest.writeString(username);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(name);
		dest.writeString(image_url);
		dest.writeByte((byte) (blocked ? 1 : 0));
		dest.writeByte((byte) (showMore ? 1 : 0));
	}

	public UserInfo toUserInfo()
	{
		// The id, the name fields and the blocked flag are not carried over.
		return new UserInfo(user_id, username, image_url);
	}

	@Override
	public int hashCode()
	{
		// Hashes the toString text, so objects with the same user_id hash alike whatever their
		// other fields hold.
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		// For user_id 42 this yields "BlockedUserInfo@42".
		return BlockedUserInfo.class.getSimpleName() + "@" + Integer.toString(this.user_id);
	}

	@Override
	public boolean equals(Object o)
	{
		// Starts false, so null or any type not listed below compares unequal, since instanceof is
		// false for null.
		boolean eq = false;

		if (o instanceof UserInfo)
		{
			UserInfo userInfo = (UserInfo) o;
			eq = (userInfo.userId == this.user_id);
		}
		else if (o instanceof FollowerInfo)
		{
			FollowerInfo followerInfo = (FollowerInfo) o;

			eq = (followerInfo.user_id == this.user_id);
		}

		else if (o instanceof FollowingInfo)
		{
			FollowingInfo followingInfo = (FollowingInfo) o;

			eq = (followingInfo.user_id == this.user_id);
		}
		else if (o instanceof BlockedUserInfo)
		{
			BlockedUserInfo blockedUserInfo = (BlockedUserInfo) o;
			eq = (blockedUserInfo.user_id == this.user_id);
		}
		return eq;
	}

	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<BlockedUserInfo> CREATOR = new Parcelable.Creator<BlockedUserInfo>()
	{
		@Override
		public BlockedUserInfo createFromParcel(Parcel in) {
			checkParcel(in);
			return new BlockedUserInfo(in);
		}

		@Override
		public BlockedUserInfo[] newArray(int size) {
			return new BlockedUserInfo[size];
		}
	};
}
