/*
 * Holds search results in four sections: live events, upcoming events, replays and people. Each
 * section has a flag saying whether more results exist. The data moves through parcels as the four
 * lists followed by four flag bytes. Two extra TopPeopleInfo lists for filtered live and upcoming
 * results sit outside the parcel format. getPeopleListFromEventList converts event lists into that
 * element type.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to pass all search information
 */
public class SearchFilteredData extends HTTPObject {

    public List<EventInfo> liveSection;
    public List<EventInfo> upcomingSection;
    public List<VideoInfo> replaysSection;
    public List<PeopleInfo> peopleSection;

    /**
     * One flag per section, kept in the same order as the lists both when writing and when
     * reading.
     */
    public boolean showMoreLive;
    public boolean showMoreUpcoming;
    public boolean showMoreReplays;
    public boolean showMorePeople;


    @Marker
    private static SearchFilteredData createForMobileClient(ArrayList<EventInfo> liveSection,
                                                    ArrayList<EventInfo> upcomingSection,
                                                    ArrayList<VideoInfo> replaysSection,
                                                    ArrayList<PeopleInfo> peopleSection,
                                                    boolean showMoreLive, boolean showMoreUpcoming,
                                                    boolean showMoreReplays, boolean showMorePeople) {
        return new SearchFilteredData(liveSection, upcomingSection, replaysSection,
                peopleSection, showMoreLive, showMoreUpcoming, showMoreReplays, showMorePeople);
    }

    /**
     * Sections start empty and the flags false. The two filtered lists are not set by any
     * constructor here and start null.
     */
    public SearchFilteredData() {
        this.liveSection = new ArrayList<>();
        this.upcomingSection = new ArrayList<>();
        this.replaysSection = new ArrayList<>();
        this.peopleSection = new ArrayList<>();
    }

    /**
     * Keeps the given list references without copying. Null sections stay null until a parcel
     * round trip, where they come back as empty lists.
     */
    public SearchFilteredData(List<EventInfo> liveSection, List<EventInfo> upcomingSection,
                              List<VideoInfo> replaysSection, List<PeopleInfo> peopleSection,
                              boolean showMoreLive, boolean showMoreUpcoming, boolean showMoreReplays,
                              boolean showMorePeople) {
        this.liveSection = liveSection;
        this.upcomingSection = upcomingSection;
        this.replaysSection = replaysSection;
        this.peopleSection = peopleSection;

        this.showMoreLive = showMoreLive;
        this.showMoreUpcoming = showMoreUpcoming;
        this.showMoreReplays = showMoreReplays;
        this.showMorePeople = showMorePeople;
    }

    /**
     * Reads the sections in write order (live, upcoming, replays, people), each into a fresh list
     * using the application class loader. It then reads the four flags, each true only for byte 1.
     */
    public SearchFilteredData(Parcel in) {
        liveSection = new ArrayList<>();
        in.readList(liveSection, OncamApplication.class.getClassLoader());

        upcomingSection = new ArrayList<>();
        in.readList(upcomingSection, OncamApplication.class.getClassLoader());

        replaysSection = new ArrayList<>();
        in.readList(replaysSection, OncamApplication.class.getClassLoader());

        peopleSection = new ArrayList<>();
        in.readList(peopleSection, OncamApplication.class.getClassLoader());

        showMoreLive = in.readByte() == 1;
        showMoreUpcoming = in.readByte() == 1;
        showMoreReplays = in.readByte() == 1;
        showMorePeople = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(liveSection);
        dest.writeList(upcomingSection);
        dest.writeList(replaysSection);
        dest.writeList(peopleSection);

        // Flags go after all lists; reordering either side breaks the positional read.
        dest.writeByte((byte) (showMoreLive ? 1: 0));
        dest.writeByte((byte) (showMoreUpcoming ? 1: 0));
        dest.writeByte((byte) (showMoreReplays ? 1: 0));
        dest.writeByte((byte) (showMorePeople ? 1: 0));
    }

    public static final Parcelable.Creator<SearchFilteredData> CREATOR = new Parcelable.Creator<SearchFilteredData>() {
        @Override
        public SearchFilteredData createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public SearchFilteredData[] newArray(int size) {
            return createArray(size);
        }

        public SearchFilteredData readFromParcel(Parcel in) {
            checkParcel(in);
            return new SearchFilteredData(in);
        }

        public SearchFilteredData[] createArray(int size) {
            return new SearchFilteredData[size];
        }
    };

    /**
     * Not written by writeToParcel, so a copy read from a parcel has both lists null.
     */
    public List<TopPeopleInfo> liveFilteredSection;
    public List<TopPeopleInfo> upcomingFilteredSection;

    /**
     * Converts each event in order through toTopPeopleInfo, so three events give three entries in
     * the same order. A null list gives an empty result, and elements must be non-null. The
     * returned list is new and is not stored in any field.
     */
    public ArrayList<TopPeopleInfo> getPeopleListFromEventList(List<EventInfo> list) {
        ArrayList<TopPeopleInfo> peopleList = new ArrayList<>();
        if (list != null) {
            for(int i=0; i<list.size();i++){
                peopleList.add(list.get(i).toTopPeopleInfo());
            }
        }
        return peopleList;
    }




}
