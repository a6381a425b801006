/*
 * Holds another user's public profile and moves it between a Parcel, a JSON object and plain
 * fields. The Parcel constructor and writeToParcel use one shared field order, with the follow
 * flag stored as a single byte. toJSON turns the numbers and the flag into strings, so a reader of
 * that JSON gets text such as "12" or "true" rather than typed values.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherUserProfileInfo extends HTTPObject implements Parcelable {
	public static final Creator<OtherUserProfileInfo> CREATOR = new Creator<OtherUserProfileInfo>() {
		@Override
		public OtherUserProfileInfo createFromParcel(Parcel input) {
			return readFromParcel(input);
		}

		@Override
		public OtherUserProfileInfo[] newArray(int size) {
			return createArray(size);
		}

        public OtherUserProfileInfo readFromParcel(Parcel input)
        {
            checkParcel(input);
            return new OtherUserProfileInfo(input);
        }

        public OtherUserProfileInfo[] createArray(int size)
				{
					return new OtherUserProfileInfo[size];
				}
	};
	public String profilePicture;
	public String firstName;
	public String lastName;
	public String canvasImage;
	public String userName;
	public String location;
	public String shortbio;
	public int followersCount;
	public int followingsCount;
	public boolean isFollow;
	public int views;

	public OtherUserProfileInfo() {
	}

	/**
	 * A JSONException is caught and printed, so the object comes back with the fields put before
	 * the failure. With Android's org.json, putting a null value removes the key, so null fields
	 * are left out.
	 */
	public JSONObject toJSON() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("profilePicture", profilePicture);
			jObject.put("canvasImage", canvasImage);
			jObject.put("firstName", firstName);
			jObject.put("lastName", lastName);
			jObject.put("userName", userName);
			jObject.put("location", location);
			jObject.put("shortbio", shortbio);
			// Concatenating with "" stores the value as text, e.g. followersCount 12 becomes "12"
			// and isFollow becomes "true" or "false".
			jObject.put("followersCount", ""+followersCount);
			jObject.put("followingsCount", ""+followingsCount);
			jObject.put("isFollow", ""+isFollow);
			jObject.put("views", ""+views);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObject;
	}

    /**
     * Field order must match writeToParcel exactly; a mismatch would shift every later value.
     */
    public OtherUserProfileInfo(Parcel source) {
        profilePicture = source.readString();
        canvasImage = source.readString();
        firstName = source.readString();
        lastName = source.readString();
        userName = source.readString();
        location = source.readString();
        shortbio = source.readString();
        followersCount = source.readInt();
        followingsCount = source.readInt();
        // Only a byte equal to 1 reads as true; writeToParcel writes 1 or 0.
        isFollow = source.readByte() == 1;
        views = source.readInt();
    }

	/**
	 * The parameter order puts canvasImage before firstName, matching the parcel order rather than
	 * the field declaration order.
	 */
	public OtherUserProfileInfo(String profilePicture, String canvasImage, String firstName, String lastName, String userName, String location, String shortbio, int followers, int followings, boolean isFollow, int views) {
		this.profilePicture = profilePicture;
		this.canvasImage = canvasImage;
		this.firstName = firstName;
		this.lastName = lastName;
		this.userName = userName;
		this.location = location;
		this.shortbio = shortbio;
		this.followersCount = followers;
		this.followingsCount = followings;
		this.isFollow = isFollow;
		this.views = views;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(profilePicture);
		dest.writeString(canvasImage);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(userName);
		dest.writeString(location);
		dest.writeString(shortbio);
		dest.writeInt(followersCount);
		dest.writeInt(followingsCount);
		dest.writeByte((byte) (isFollow ? 1 : 0));
		dest.writeInt(views);
	}

	/**
	 * Private static factory that fills a new instance through the no-argument constructor; it
	 * sets the same fields as the public all-fields constructor.
	 */
	@Marker
	private static OtherUserProfileInfo createForMobileClient(String profilePicture, String canvasImage, String firstName, String lastName, String userName, String location, String shortbio, int followers, int followings, boolean isFollow, int views) {
        OtherUserProfileInfo otherUserProfileInfo = new OtherUserProfileInfo();
        otherUserProfileInfo.profilePicture = profilePicture;
        otherUserProfileInfo.canvasImage = canvasImage;
        otherUserProfileInfo.firstName = firstName;
        otherUserProfileInfo.lastName = lastName;
        otherUserProfileInfo.userName = userName;
        otherUserProfileInfo.location = location;
        otherUserProfileInfo.shortbio = shortbio;
        otherUserProfileInfo.followersCount = followers;
        otherUserProfileInfo.followingsCount = followings;
        otherUserProfileInfo.isFollow = isFollow;
        otherUserProfileInfo.views = views;
        return otherUserProfileInfo;
	}
}
