/*
 * Describes one room member by jid, affiliation, names, username and two url strings, and moves it
 * through parcels as seven strings in a fixed order. isOwner checks the affiliation against
 * Owner_Tag. hashCode is taken from toString, which depends only on the jid.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Helper class to set up individual room member information
 */
public class RoomMemberInfo extends HTTPObject{

  public String jid; // user_jid
  public String affiliation; // owner/member
  public String firstname; //user firstname
  public String lastname; //user lastname
  public String username; //user username
  public String url1;
  public String url2;

  /**
   * Affiliation values; isOwner compares against Owner_Tag.
   */
  public static final String Member_Tag = "member";
  public static final String Owner_Tag = "owner";

  /**
   * Requires a non-null affiliation. The comparison is case-sensitive, so only exactly owner
   * returns true.
   */
  public boolean isOwner(){
      return affiliation.equals(RoomMemberInfo.Owner_Tag);
  }

  /**
   * Fills every field with an empty string instead of null, so isOwner returns false rather than
   * failing on a default member.
   */
  public RoomMemberInfo() {
      jid = "";
      affiliation = "";
      firstname = "";
      lastname = "";
      username = "";
      url1 = "";
      url2 = "";
  }

  public RoomMemberInfo(String jid, String affiliation, String firstname, String lastname, String username, String url1, String url2) {
      this.jid = jid;
      this.affiliation = affiliation;
      this.firstname = firstname;
      this.lastname = lastname;
      this.username = username;
      this.url1 = url1;
      this.url2 = url2;
  }


  /**
   * Package-private, so outside code gets parcelled members only through CREATOR, which runs
   * checkParcel first. Reads the seven strings in the order writeToParcel writes them.
   */
  RoomMemberInfo(Parcel in) {
      jid = in.readString();
      affiliation = in.readString();
      firstname = in.readString();
      lastname = in.readString();
      username = in.readString();
      url1 = in.readString();
      url2 = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
      dest.writeString(jid);
      dest.writeString(affiliation);
      dest.writeString(firstname);
      dest.writeString(lastname);
      dest.writeString(username);
      dest.writeString(url1);
      dest.writeString(url2);
  }

  public static final Parcelable.Creator<RoomMemberInfo> CREATOR = new Parcelable.Creator<RoomMemberInfo>() {
    @Override
    public RoomMemberInfo createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    @Override
    public RoomMemberInfo[] newArray(int size) {
      return createArray(size);
    }

    public RoomMemberInfo readFromParcel(Parcel in) {
      checkParcel(in);
      return new RoomMemberInfo(in);
    }

    public RoomMemberInfo[] createArray(int size) {
      return new RoomMemberInfo[size];
    }
  };


    /**
     * Members with the same jid hash alike. For jid j1 the hashed text is UserInfo@j1.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return UserInfo.class.getSimpleName() + "@" + jid;
    }
}
