/*
 * Pairs a list of event entries with a list of follower entries, both held as TopPeopleInfo, and
 * copies the pair through an Android Parcel. writeToParcel writes superclass data, then the events
 * list, then the followers list. The CREATOR checks the parcel before the Parcel constructor reads
 * the two lists back in that order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

public class TopEvents extends HTTPObject {
  
  public List<TopPeopleInfo> eventsList    = null;
  public List<TopPeopleInfo> followersList = null;
  
  /**
   * Keeps the caller's list references, so later changes to those lists are seen here.
   */
  public TopEvents(List<TopPeopleInfo> data, List<TopPeopleInfo> followerdata) {
    eventsList = data;
    followersList = followerdata;
    
  }
  
  /**
   * Each list is refilled into a new ArrayList, using the application class loader to rebuild the
   * elements; swapping the two reads would swap events and followers.
   */
  public TopEvents(Parcel in) {
    this.eventsList = new ArrayList<TopPeopleInfo>();
    in.readList(this.eventsList, OncamApplication.class.getClassLoader());
    
    this.followersList = new ArrayList<TopPeopleInfo>();
    in.readList(this.followersList, OncamApplication.class.getClassLoader());
    
  }
  
  public int describeContents() {
    return 0;
  };
  
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeList(this.eventsList);
    out.writeList(this.followersList);
    
  }
  
  public static final Parcelable.Creator<TopEvents> CREATOR = new Parcelable.Creator<TopEvents>() {
                                                              public TopEvents createFromParcel(Parcel in) {
                                                                checkParcel(in);
                                                                return new TopEvents(in);
                                                              }
                                                              
                                                              public TopEvents[] newArray(int size) {
                                                                return new TopEvents[size];
                                                              }
                                                            };
  
  @Marker
  private static TopEvents createForMobileClient(ArrayList<TopPeopleInfo> events, ArrayList<TopPeopleInfo> followers) {
    return new TopEvents(events, followers);
  }
  
}
