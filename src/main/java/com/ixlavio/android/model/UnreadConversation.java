/*
 * Holds one conversation's summary (sender, last message text and type, unread count, timestamp,
 * media URLs and local file paths, download attempts and direction) and copies it through an
 * Android Parcel. writeToParcel writes superclass data and then the fields. The CREATOR checks the
 * parcel before the package-private Parcel constructor reads the fields back in the same order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UnreadConversation extends HTTPObject {
  public String  senderId;
  public String  lastmessage;
  public String  messageType;
  public int     unreadCount;
  public long timestamp;
  public String  mediaUrl;
  public String  mediaDuration;
  public String  sdCardMediaPath;
  /**
   * Starts at zero and is parceled as an int, so a rebuilt copy keeps its current value.
   */
  public int     mediaDownloadAttempt = 0;
  public int     from;
  public String  mediaUrl1;
  public String  sdCardMediaPath1;
  public String  deviceType;
  public int     readStatus;
  public String  sdCardThumbnailPath;
  public int isAutoRecording =     0;
  public boolean isOutgoingMessage;
  
  public UnreadConversation() {
   
  }
  
  /**
   * The parcel order differs from the field declaration order: unreadCount and timestamp come
   * before messageType. Reads must follow writeToParcel exactly; a moved read would, for example,
   * put the timestamp's bytes where unreadCount is expected.
   */
  UnreadConversation(Parcel in) {
    this.senderId = in.readString();
    this.lastmessage = in.readString();
    this.unreadCount = in.readInt();
    this.timestamp = in.readLong();
    
    this.messageType = in.readString();
    this.mediaUrl = in.readString();
    this.mediaDuration = in.readString();
    this.sdCardMediaPath = in.readString();
    this.mediaDownloadAttempt = in.readInt();
    this.from = in.readInt();
    this.mediaUrl1 = in.readString();
    this.sdCardMediaPath1 = in.readString();
    this.deviceType = in.readString();
    this.readStatus = in.readInt();
    this.sdCardThumbnailPath = in.readString();
    this.isAutoRecording = in.readInt();
    // The outgoing flag is carried as a full int; only 1 gives true, and any other value gives
    // false.
    this.isOutgoingMessage = in.readInt() == 1;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Null strings are written and read back as null, so fields that the default constructor
    // leaves unset survive a copy.
    dest.writeString(this.senderId);
    dest.writeString(this.lastmessage);
    dest.writeInt(this.unreadCount);
    dest.writeLong(this.timestamp);
    dest.writeString(this.messageType);
    dest.writeString(this.mediaUrl);
    dest.writeString(this.mediaDuration);
    dest.writeString(this.sdCardMediaPath);
    dest.writeInt(this.mediaDownloadAttempt);
    dest.writeInt(this.from);
    dest.writeString(this.mediaUrl1);
    dest.writeString(this.sdCardMediaPath1);
    dest.writeString(this.deviceType);
    dest.writeInt(this.readStatus);
    dest.writeString(this.sdCardThumbnailPath);
    // isAutoRecording is an int, not a boolean, and is copied as is with no check that it is 0 or
    // 1.
    dest.writeInt(this.isAutoRecording);
    dest.writeInt(this.isOutgoingMessage ? 1 : 0);
  }
  
  public static final Parcelable.Creator<UnreadConversation> CREATOR = new Parcelable.Creator<UnreadConversation>() {
                                                                      public UnreadConversation createFromParcel(Parcel in) {
                                                                        checkParcel(in);
                                                                        return new UnreadConversation(in);
                                                                      }
                                                                      
                                                                      public UnreadConversation[] newArray(int size) {
                                                                        return new UnreadConversation[size];
                                                                      }
                                                                    };
  
}
