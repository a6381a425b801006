/*
 * Describes a room: whether it is public and one-to-one, its title, its watcher count and its
 * member list. It moves the room through parcels as two flag bytes, the title, the count and the
 * list, in that order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;

/**
 * Helper class to pass room information
 */
public class RoomInfo extends HTTPObject{

  public boolean isPublic;
  public boolean isOneToOne;
  public String title;
  public int watcher_count;
  public ArrayList<UserInfo> userlist;

  @Marker
  private static RoomInfo createForMobileClient(boolean isPublic,
                                        boolean isOneToOne,
                                        String title,
                                        int watcher_count,
                                        ArrayList<UserInfo> userlist) {
    // Starts from the defaults and overwrites every field with the arguments.
    RoomInfo data = new RoomInfo();
    data.isPublic = isPublic;
    data.isOneToOne = isOneToOne;
    data.title = title;
    data.userlist = userlist;
    data.watcher_count = watcher_count;
    return data;
  }

  /**
   * Defaults to a public room that is not one-to-one, with null title and list and zero watchers.
   */
  public RoomInfo() {
    isPublic = true;
    isOneToOne = false;
    userlist = null;
  }

  public RoomInfo(Parcel in) {
    // A flag is true only when the byte is exactly 1, matching the 1 or 0 written by
    // writeToParcel.
    isPublic = in.readByte() == 1;
    isOneToOne = in.readByte() == 1;
    title = in.readString();
    watcher_count = in.readInt();
    // A fresh list is always created, so a room written with a null userlist reads back with an
    // empty one.
    userlist = new ArrayList<UserInfo>();
    in.readList(userlist, OncamApplication.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeByte((byte) (isPublic ? 1 : 0));
    dest.writeByte((byte) (isOneToOne ? 1 : 0));
    dest.writeString(title);
    dest.writeInt(watcher_count);
    dest.writeList(userlist);
  }

  public static final Parcelable.Creator<RoomInfo> CREATOR = new Parcelable.Creator<RoomInfo>() {
    @Override
    public RoomInfo createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    @Override
    public RoomInfo[] newArray(int size) {
      return createArray(size);
    }

    public RoomInfo readFromParcel(Parcel in) {
      checkParcel(in);
      return new RoomInfo(in);
    }

    public RoomInfo[] createArray(int size) {
      return new RoomInfo[size];
    }
  };

}
