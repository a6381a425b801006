/*
 * Serves as one entry for several listings: events with dates, host names, price and location, or
 * people with username, bio and follower and event counts. The entry is copied through an Android
 * Parcel. An integer type tag set through setType records which listing section the entry belongs
 * to. toEventInfo and toEventDetailInfo copy a subset of the fields into event models.
 * createForMobileClient builds an entry from a long argument list and converts its two timestamps
 * with DateUtils2.toLocalMillis.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class TopPeopleInfo extends HTTPObject {
  public int     id;
  public String  name;
  public String  firstName;
  public String  lastName;
  public String  price;
  public String  eventHostedbyUsername;
  public String  eventHostedbyFirstName;
  public String  eventHostedbyLastName;
  public String  description;
  /**
   * Both dates start at the epoch, so createForMobileClient can call setTime on them and
   * writeToParcel can call getTime without a null check.
   */
  public Date    from_date = new Date(0);
  public Date    to_date   = new Date(0);
  public String  image;
  public int     user_id;
  public String  event_date;
  public boolean isEventAccess;
  public String  url;
  public String  location;
  public String  category;
  /**
   * Both counts default to zero; the nine-argument constructor sets both to the same value.
   */
  public int     count           = 0;
  public int     followers_count = 0;
  public int     live_people;
  public String  status;
  public boolean live;
  public boolean myfollowersevent;
  public boolean rsvp;
  public String  username;
  public String  short_bio;
  public int     events_count;
  
  // Constant defining which section of Events is being represented
  public static final int TYPE_NO_TYPE_SET = 0;
  public static final int TYPE_LIVE_EVENT = 1;
  public static final int TYPE_UPCOMING_EVENT = 2;
  public static final int TYPE_FOLLOWER = 3;
  public static final int TYPE_TOP_PEOPLE = 4;
  
  /**
   * The section tag is not written to the parcel, so an entry rebuilt from a parcel has type 0,
   * which equals TYPE_NO_TYPE_SET.
   */
  private int type;
  
  public TopPeopleInfo() {
    type = TYPE_NO_TYPE_SET;
  }
  
  /**
   * Fills only the person-related fields and passes count into both count and followers_count; for
   * example, a count of 12 gives count 12 and followers_count 12. Event fields stay null or zero,
   * and the dates remain at the epoch.
   */
  public TopPeopleInfo(int id, String fname, String lname, String name, String username, int user_id, String image, int count, String status) {
    this.id = id;
    this.firstName = fname;
    this.lastName = lname;
    this.name = name;
    this.username = username;
    this.user_id = user_id;
    this.image = image;
    this.count = count;
    this.followers_count = count;
    this.status = status;
    type = TYPE_NO_TYPE_SET;
  }
  
  /**
   * Reads every parceled field in the same order writeToParcel writes them; moving one read shifts
   * all later values, so any edit must change both methods together. Here the dates are replaced
   * with new Date objects built from their millisecond values.
   */
  TopPeopleInfo(Parcel in) {
    this.id = in.readInt();
    this.live_people = in.readInt();
    this.name = in.readString();
    this.price = in.readString();
    this.user_id = in.readInt();
    this.eventHostedbyUsername = in.readString();
    this.eventHostedbyFirstName = in.readString();
    this.eventHostedbyLastName = in.readString();
    this.firstName = in.readString();
    this.lastName = in.readString();
    this.description = in.readString();
    
    this.from_date = new Date(in.readLong());
    this.to_date = new Date(in.readLong());
    
    this.image = in.readString();
    this.event_date = in.readString();
    this.isEventAccess = in.readByte() == 1 ? true : false;
    this.url = in.readString();
    this.location = in.readString();
    this.category = in.readString();
    this.count = in.readInt();
    this.live = in.readByte() == 1 ? true : false;
    this.myfollowersevent = in.readByte() == 1 ? true : false;
    this.rsvp = in.readByte() == 1 ? true : false;
    this.status = in.readString();
    this.username = in.readString();
    this.short_bio = in.readString();
    this.followers_count = in.readInt();
    this.events_count = in.readInt();
  }
  
  /**
   * Copies event fields into a new EventInfo. The two Date fields are assigned by reference, so a
   * setTime on either object's date changes the other's too. image fills both image and thumbnail,
   * and category goes into category_name.
   */
  public EventInfo toEventInfo() {
    EventInfo info = new EventInfo();
    info.id = id;
    info.user_id = user_id;
    info.name = name;
    info.price = price;
    info.from_date = from_date;
    info.to_date = to_date;
    info.image = image;
    info.url = url;
    info.location = location;
    info.category_name = category;
    info.thumbnail = image;
    
    return info;
  }
  
  /**
   * Carries over only the identifier, as entity_id, and the owning user id; no other field is set
   * here.
   */
  public EventDetailInfo toEventDetailInfo() {
    EventDetailInfo info = new EventDetailInfo();
    info.entity_id = id;
    info.user_id = user_id;
    
    return info;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(id);
    dest.writeInt(live_people);
    dest.writeString(name);
    dest.writeString(price);
    dest.writeInt(user_id);
    dest.writeString(eventHostedbyUsername);
    dest.writeString(eventHostedbyFirstName);
    dest.writeString(eventHostedbyLastName);
    dest.writeString(firstName);
    dest.writeString(lastName);
    dest.writeString(description);
    // Dates travel as milliseconds since the epoch, so a null from_date or to_date would throw
    // here.
    dest.writeLong(from_date.getTime());
    dest.writeLong(to_date.getTime());
    
    dest.writeString(image);
    dest.writeString(event_date);
    dest.writeByte((byte) (isEventAccess ? 1 : 0));
    dest.writeString(url);
    dest.writeString(location);
    dest.writeString(category);
    dest.writeInt(count);
    dest.writeByte((byte) (live ? 1 : 0));
    dest.writeByte((byte) (myfollowersevent ? 1 : 0));
    dest.writeByte((byte) (rsvp ? 1 : 0));
    dest.writeString(status);
    dest.writeString(username);
    dest.writeString(short_bio);
    dest.writeInt(followers_count);
    dest.writeInt(events_count);
  }
  
  public static final Parcelable.Creator<TopPeopleInfo> CREATOR = new Parcelable.Creator<TopPeopleInfo>() {
                                                                  public TopPeopleInfo createFromParcel(Parcel in) {
                                                                    checkParcel(in);
                                                                    return new TopPeopleInfo(in);
                                                                  }
                                                                  
                                                                  public TopPeopleInfo[] newArray(int size) {
                                                                    return new TopPeopleInfo[size];
                                                                  }
                                                                };
  
  /**
   * Builds an entry from one argument per field except count and the type tag, which keep their
   * defaults of 0 and TYPE_NO_TYPE_SET. The from_date and to_date values pass through
   * DateUtils2.toLocalMillis and are written into the existing Date objects with setTime.
   */
  @Marker
  private static TopPeopleInfo createForMobileClient(int id, int live_people, String name, String price, int user_id, String eventHostedbyUsername, String eventHostedbyFirstName,
      String eventHostedbyLastName, String firstName, String lastName, String description, long from_date, long to_date, String image, String event_date, boolean isEventAccess,
      String url, String location, String category, boolean live, boolean myfollowersevent, boolean rsvp, String status, String username, String short_bio, int events_count, int followers_count) {
    TopPeopleInfo info = new TopPeopleInfo();
    
    info.id = id;
    info.live_people = live_people;
    info.name = name;
    info.price = price;
    info.user_id = user_id;
    info.eventHostedbyUsername = eventHostedbyUsername;
    info.eventHostedbyFirstName = eventHostedbyFirstName;
    info.eventHostedbyLastName = eventHostedbyLastName;
    info.firstName = firstName;
    info.lastName = lastName;
    info.description = description;
    info.from_date.setTime(DateUtils2.toLocalMillis(from_date));
    info.to_date.setTime(DateUtils2.toLocalMillis(to_date));
    info.image = image;
    info.event_date = event_date;
    info.isEventAccess = isEventAccess;
    info.url = url;
    info.location = location;
    info.category = category;
    info.live = live;
    info.myfollowersevent = myfollowersevent;
    info.rsvp = rsvp;
    info.status = status;
    info.username = username;
    info.short_bio = short_bio;
    info.events_count = events_count;
    info.followers_count = followers_count;
    
    return info;
  }
  
  /**
   * Stores any integer without a range check; the TYPE_ constants above name the values 0 to 4.
   */
  public void setType(int type) {
    this.type = type;
  }
  
  public int getType() {
    return this.type;
  }
  
}
