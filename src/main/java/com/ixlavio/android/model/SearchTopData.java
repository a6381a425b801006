/*
 * Holds the four result sections of a top search (live and upcoming hashtag lists, replay videos
 * and people) and moves them through an Android Parcel. writeToParcel writes the superclass data
 * and then the four lists in a fixed order. The CREATOR runs checkParcel on the incoming parcel
 * and hands it to the Parcel constructor, which reads the lists back in that same order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

public class SearchTopData extends HTTPObject {
  
  public List<HashtagData>    liveSection;
  public List<HashtagData>    upcomingSection;
  public List<VideoInfo>      replaysSection;
  public List<TopPeopleInfo>  peopleSection;
  
  /**
   * Starts with four empty, mutable lists so callers can add to any section without a null check.
   */
  public SearchTopData() {
    this.liveSection = new ArrayList<HashtagData>();
    this.upcomingSection = new ArrayList<HashtagData>();
    this.replaysSection = new ArrayList<VideoInfo>();
    this.peopleSection = new ArrayList<TopPeopleInfo>();
  }
  
  /**
   * Stores the given list references as they are, so later changes made through the caller's lists
   * show up here; a null argument leaves that section null.
   */
  public SearchTopData(List<HashtagData> liveSection, List<HashtagData> upcomingSection, List<VideoInfo> replaysSection, List<TopPeopleInfo> peopleSection) {
    this.liveSection = liveSection;
    this.upcomingSection = upcomingSection;
    this.replaysSection = replaysSection;
    this.peopleSection = peopleSection;
  }
  
  /**
   * Each section is read into a fresh ArrayList, with the application class loader used to rebuild
   * the elements; the four reads must keep the order of the writes in writeToParcel, or one
   * section receives another section's items.
   */
  public SearchTopData(Parcel in) {
    this.liveSection = new ArrayList<HashtagData>();
    in.readList(this.liveSection, OncamApplication.class.getClassLoader());
    this.upcomingSection = new ArrayList<HashtagData>();
    in.readList(this.upcomingSection, OncamApplication.class.getClassLoader());
    this.replaysSection = new ArrayList<VideoInfo>();
    in.readList(this.replaysSection, OncamApplication.class.getClassLoader());
    this.peopleSection = new ArrayList<TopPeopleInfo>();
    in.readList(this.peopleSection, OncamApplication.class.getClassLoader());
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeList(this.liveSection);
    dest.writeList(this.upcomingSection);
    dest.writeList(this.replaysSection);
    dest.writeList(this.peopleSection);
  }
  
  public static final Parcelable.Creator<SearchTopData> CREATOR = new Parcelable.Creator<SearchTopData>() {
    public SearchTopData createFromParcel(Parcel in) {
      checkParcel(in);
      return new SearchTopData(in);
    }
    
    public SearchTopData[] newArray(int size) {
      return new SearchTopData[size];
    }
  };
  

  @Marker
  private static SearchTopData createForMobileClient(ArrayList<HashtagData> liveSection, ArrayList<HashtagData> upcomingSection, 
                                                     ArrayList<VideoInfo>  replaysSection, ArrayList<TopPeopleInfo> peopleSection) {

    return new SearchTopData(liveSection, upcomingSection, replaysSection, peopleSection);
  }
}
