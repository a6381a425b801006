/*
 * Describes one suggested person (identity, bio, view and follower counts, thumbnail, follow date
 * and selection flags) and copies it through an Android Parcel. The Parcel constructor reads the
 * fields in the same order that writeToParcel writes them after the superclass data.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SuggestedPeople extends HTTPObject {
  public int     id;
  public String  username;
  public int     user_id;
  public String  short_bio;
  public int     views;
  public String  thumbimage;
  public boolean notify;
  /**
   * Starts at the epoch rather than null, so the Parcel constructor can call setTime on it and
   * writeToParcel can call getTime.
   */
  public Date    follow_on = new Date(0);
  public int     follower;
  public String  status;
  public boolean selected;
  
  public SuggestedPeople() {
    
  }
  
  public SuggestedPeople(Parcel in) {
    this.id = in.readInt();
    this.username = in.readString();
    this.user_id = in.readInt();
    this.short_bio = in.readString();
    this.views = in.readInt();
    this.thumbimage = in.readString();
    this.notify = in.readByte() == 1 ? true : false;
    
    // The follow date travels as its millisecond value, and setTime updates the existing Date
    // instead of creating a new one.
    this.follow_on.setTime(in.readLong());
    this.follower = in.readInt();
    this.status = in.readString();
    // Only a byte of 1 yields true; writeToParcel writes 1 or 0.
    this.selected = 1 == in.readByte();
    
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(this.id);
    dest.writeString(this.username);
    dest.writeInt(this.user_id);
    dest.writeString(this.short_bio);
    dest.writeInt(this.views);
    dest.writeString(this.thumbimage);
    dest.writeByte((byte) (this.notify ? 1 : 0));
    
    dest.writeLong(this.follow_on.getTime());
    dest.writeInt(this.follower);
    
    dest.writeString(this.status);
    dest.writeByte((byte) (this.selected ? 1 : 0));
    
  }
  
  public static final Parcelable.Creator<SuggestedPeople> CREATOR = new Parcelable.Creator<SuggestedPeople>() {
    public SuggestedPeople createFromParcel(Parcel in) {
      checkParcel(in);
      return new SuggestedPeople(in);
    }
    
    public SuggestedPeople[] newArray(int size) {
      return new SuggestedPeople[size];
    }
  };
  
}
