/*
 * Holds the profile data shown for one user: follower, following, event and video counts, bio and
 * image strings, a set of boolean flags, and a linked UserInfo. Instances come from the
 * no-argument constructor, the UserInfo constructor, or the private createForMobileClient factory,
 * which fills every field except userInfo. The object moves between Android components as a
 * Parcelable. writeToParcel emits the HTTPObject data first and then each field in a fixed order.
 * The Parcel constructor reads them back in exactly that order, so the two lists must be edited
 * together.
 */
package com.ixlavio.android.model;

import android.os.Parcel;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

public class DetailedProfileInfo extends HTTPObject {

	public DetailedProfileInfo() {
		super();
	}

	/**
	 * Wraps an existing UserInfo. Every other field keeps its declared default, so the counts
	 * start at 0 and status, shortbio and profimage start as the empty string.
	 */
	public DetailedProfileInfo(UserInfo userInfo) {
		super();
		this.userInfo = userInfo;
	}

	/**
	 * Builds a fresh default instance and copies each argument into the field of the same name.
	 * userInfo has no parameter here and stays null.
	 */
	@Marker
	private static DetailedProfileInfo createForMobileClient(String status,
			int views, String shortbio, String profimage, boolean isFollow,
			boolean videoRecordingFBPost, boolean videoRecordingTWTPost,
			boolean videoRecordingYTPost, boolean youtubeLink,
			boolean twitterLink, boolean blockOtherUserTorRecordInMyProfile,
			int count_followers, int count_followings, int count_events,
			int count_videos, String username, String first_name,
			String last_name, boolean profile_owner_follow,
			boolean dropin_granted, String location, String canvas_image,
			boolean is_verified) {

		DetailedProfileInfo info = new DetailedProfileInfo();

		info.status = status;
		info.views = views;
		info.shortbio = shortbio;
		info.profimage = profimage;
		info.isFollow = isFollow;
		info.videoRecordingFBPost = videoRecordingFBPost;
		info.videoRecordingTWTPost = videoRecordingTWTPost;
		info.videoRecordingYTPost = videoRecordingYTPost;
		info.youtubeLink = youtubeLink;
		info.twitterLink = twitterLink;
		info.blockOtherUserTorRecordInMyProfile = blockOtherUserTorRecordInMyProfile;
		info.count_followers = count_followers;
		info.count_followings = count_followings;
		info.count_events = count_events;
		info.count_videos = count_videos;
		info.username = username;
		info.first_name = first_name;
		info.last_name = last_name;
		info.profile_owner_follow = profile_owner_follow;
		info.dropin_granted = dropin_granted;
		info.location = location;
		info.canvas_image = canvas_image;
		info.is_verified = is_verified;
		return info;
	}

	public UserInfo userInfo = null;
	public int count_followers = 0;
	public int count_followings = 0;
	public int count_events = 0;
	public int count_videos = 0;
	/**
	 * status, shortbio and profimage default to the empty string, while username, first_name,
	 * last_name, location and canvas_image default to null, so code reading the latter must allow
	 * for null.
	 */
	public String status = "";
	public int views = 0;
	public String shortbio = "";
	public String profimage = "";
	public boolean isFollow = false;
	public boolean videoRecordingFBPost = false;
	public boolean videoRecordingTWTPost = false;
	public boolean videoRecordingYTPost = false;
	public boolean youtubeLink = false;
	public boolean twitterLink = false;
	public boolean blockOtherUserTorRecordInMyProfile = false;
	public String username;
	public String first_name;
	public String last_name;
	public boolean profile_owner_follow = false;
	public boolean dropin_granted = false;
	public String location;
	public String canvas_image;
	public boolean is_verified = false;

	/** Parcelable stuff */

	public DetailedProfileInfo(Parcel in) {
		super();
		// userInfo has to be read first because writeToParcel writes it first after the superclass
		// data. The application class loader is passed so that the nested object's Creator can be
		// found.
		userInfo = in.readParcelable(OncamApplication.class.getClassLoader());
		count_followers = in.readInt();
		count_followings = in.readInt();
		count_events = in.readInt();
		count_videos = in.readInt();
		status = in.readString();
		views = in.readInt();
		shortbio = in.readString();
		profimage = in.readString();
		// Each boolean travels as one byte. Only the value 1 reads back as true, which matches the
		// 1 or 0 the writer emits.
		isFollow = in.readByte() == 1;
		videoRecordingFBPost = in.readByte() == 1;
		videoRecordingTWTPost = in.readByte() == 1;
		videoRecordingYTPost = in.readByte() == 1;
		youtubeLink = in.readByte() == 1;
		twitterLink = in.readByte() == 1;
		blockOtherUserTorRecordInMyProfile = in.readByte() == 1;
		username = in.readString();
		first_name = in.readString();
		last_name = in.readString();
		profile_owner_follow = in.readByte() == 1;
		dropin_granted = in.readByte() == 1;
		location = in.readString();
		canvas_image = in.readString();
		is_verified = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass data goes first, ahead of every field read back by the Parcel
		// constructor.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(userInfo, 1);
		dest.writeInt(count_followers);
		dest.writeInt(count_followings);
		dest.writeInt(count_events);
		dest.writeInt(count_videos);
		dest.writeString(status);
		dest.writeInt(views);
		dest.writeString(shortbio);
		dest.writeString(profimage);
		dest.writeByte((byte) (isFollow ? 1 : 0));
		dest.writeByte((byte) (videoRecordingFBPost ? 1 : 0));
		dest.writeByte((byte) (videoRecordingTWTPost ? 1 : 0));
		dest.writeByte((byte) (videoRecordingYTPost ? 1 : 0));
		dest.writeByte((byte) (youtubeLink ? 1 : 0));
		dest.writeByte((byte) (twitterLink ? 1 : 0));
		dest.writeByte((byte) (blockOtherUserTorRecordInMyProfile ? 1 : 0));
		dest.writeString(username);
		dest.writeString(first_name);
		dest.writeString(last_name);
		dest.writeByte((byte) (profile_owner_follow ? 1 : 0));
		dest.writeByte((byte) (dropin_granted ? 1 : 0));
		dest.writeString(location);
		dest.writeString(canvas_image);
		dest.writeByte((byte) (is_verified ? 1 : 0));
	}

	public static final Creator<DetailedProfileInfo> CREATOR = new Creator<DetailedProfileInfo>() {
		public DetailedProfileInfo createFromParcel(Parcel in) {
			// checkParcel is handed the parcel before the constructor starts reading fields in
			// writer order.
			checkParcel(in);
			return new DetailedProfileInfo(in);
		}

		public DetailedProfileInfo[] newArray(int size) {
			return new DetailedProfileInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}

}
