/*
 * Carries a status string and fourteen on/off preferences for social posting, linking and
 * notifications, and copies them through an Android Parcel. writeToParcel writes superclass data,
 * then the status, then one byte per flag. The CREATOR checks the parcel, and the Parcel
 * constructor reads the same sequence back. createForMobileClient builds an instance from one
 * argument per field.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class Settings extends HTTPObject {
  /**
   * Starts as an empty string rather than null; every flag below defaults to false.
   */
  public String  status                           = "";
  public boolean videoRecordingFBPost             = false;
  public boolean videoRecordingTWTPost            = false;
  public boolean videoRecordingYTPost             = false;
  public boolean youtubeLink                      = false;
  public boolean blockOtherUserTorecordInMyProfile =false;
  public boolean twitterLink                      = false;
  public boolean oncamNotification                = false;
  
  public boolean notify_my_followers_when_i_go_on = false;
  public boolean notify_when_people_follow_go_on  = false;
  public boolean notify_when_my_contacts_create_events = false;
  public boolean notify_when_my_contacts_call_me = false;
  public boolean notify_when_my_contacts_text_message_me = false;
  public boolean notify_when_my_contacts_dropin_on_me = false;
  public boolean notify_when_people_follow_me = false;

  /**
   * Leaves every field at its declared default: an empty status and all flags false.
   */
  public Settings() {
    
  }
  
  /**
   * Reads the status and then the flags in the exact order writeToParcel writes them; a byte of 1
   * becomes true and any other byte false. A new flag needs its read and its write at the same
   * position, since one missing or moved byte shifts every later flag, for example putting
   * youtubeLink's value into blockOtherUserTorecordInMyProfile.
   */
  public Settings(Parcel in) {
    this.status = in.readString();
    this.videoRecordingFBPost = in.readByte() == 1 ? true : false;
    this.videoRecordingTWTPost = in.readByte() == 1 ? true : false;
    this.videoRecordingYTPost = in.readByte() == 1 ? true : false;
    this.youtubeLink = in.readByte() == 1 ? true : false;
    this.blockOtherUserTorecordInMyProfile = in.readByte() == 1 ? true : false;
    this.twitterLink = in.readByte() == 1 ? true : false;
    this.oncamNotification = in.readByte() == 1 ? true : false;
    this.notify_my_followers_when_i_go_on = in.readByte() == 1 ? true : false;
    this.notify_when_people_follow_go_on = in.readByte() == 1 ? true : false;
    this.notify_when_my_contacts_create_events = in.readByte() == 1 ? true : false;
    this.notify_when_my_contacts_call_me = in.readByte() == 1 ? true : false;
    this.notify_when_my_contacts_text_message_me = in.readByte() == 1 ? true : false;
    this.notify_when_my_contacts_dropin_on_me = in.readByte() == 1 ? true : false;
    this.notify_when_people_follow_me = in.readByte() == 1 ? true : false;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The superclass writes its data first, so this class's fields always follow it in the parcel.
    super.writeToParcel(dest, flags);
    dest.writeString(this.status);
    // Each flag becomes a single byte, 1 for true and 0 for false, giving fourteen bytes after the
    // status string.
    dest.writeByte((byte) (this.videoRecordingFBPost ? 1 : 0));
    dest.writeByte((byte) (this.videoRecordingTWTPost ? 1 : 0));
    dest.writeByte((byte) (this.videoRecordingYTPost ? 1 : 0));
    dest.writeByte((byte) (this.youtubeLink ? 1 : 0));
    dest.writeByte((byte) (this.blockOtherUserTorecordInMyProfile ? 1 : 0));
    dest.writeByte((byte) (this.twitterLink ? 1 : 0));
    dest.writeByte((byte) (this.oncamNotification ? 1 : 0));
    dest.writeByte((byte) (this.notify_my_followers_when_i_go_on ? 1 : 0));
    dest.writeByte((byte) (this.notify_when_people_follow_go_on ? 1 : 0));
    dest.writeByte((byte) (this.notify_when_my_contacts_create_events ? 1 : 0));
    dest.writeByte((byte) (this.notify_when_my_contacts_call_me ? 1 : 0));
    dest.writeByte((byte) (this.notify_when_my_contacts_text_message_me ? 1 : 0));
    dest.writeByte((byte) (this.notify_when_my_contacts_dropin_on_me ? 1 : 0));
    dest.writeByte((byte) (this.notify_when_people_follow_me ? 1 : 0));
  }
  
  public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
    public Settings createFromParcel(Parcel in) {
      // checkParcel runs on the incoming parcel first; only then does the constructor read the
      // status and the fourteen flags.
      checkParcel(in);
      return new Settings(in);
    }
    
    public Settings[] newArray(int size) {
      return new Settings[size];
    }
  };
  
  /**
   * Copies each argument into the field of the same name on a default instance. The parameter list
   * places twitterLink before blockOtherUserTorecordInMyProfile, unlike the parcel order, but
   * assignment is by name, so each value still lands in its own field.
   */
  @Marker
  private static Settings createForMobileClient(String status, boolean videoRecordingFBPost, boolean videoRecordingTWTPost,
      boolean videoRecordingYTPost, boolean youtubeLink,  boolean twitterLink, boolean blockOtherUserTorecordInMyProfile, boolean oncamNotification,
      boolean notify_my_followers_when_i_go_on, boolean notify_when_people_follow_go_on, boolean notify_when_my_contacts_create_events, boolean notify_when_my_contacts_call_me,
      boolean notify_when_my_contacts_text_message_me, boolean notify_when_my_contacts_dropin_on_me, boolean notify_when_people_follow_me) {
    Settings settings = new Settings();
    settings.status = status;
    settings.videoRecordingFBPost = videoRecordingFBPost;
    settings.videoRecordingTWTPost = videoRecordingTWTPost;
    settings.videoRecordingYTPost = videoRecordingYTPost;
    settings.youtubeLink = youtubeLink;
    settings.blockOtherUserTorecordInMyProfile = blockOtherUserTorecordInMyProfile;
    settings.twitterLink = twitterLink;
    settings.oncamNotification = oncamNotification;
    settings.notify_my_followers_when_i_go_on = notify_my_followers_when_i_go_on;
    settings.notify_when_people_follow_go_on = notify_when_people_follow_go_on;
    settings.notify_when_my_contacts_create_events = notify_when_my_contacts_create_events;
    settings.notify_when_my_contacts_call_me = notify_when_my_contacts_call_me;
    settings.notify_when_my_contacts_text_message_me = notify_when_my_contacts_text_message_me;
    settings.notify_when_my_contacts_dropin_on_me = notify_when_my_contacts_dropin_on_me;
    settings.notify_when_people_follow_me = notify_when_people_follow_me;
    return settings;
  }
  
}
