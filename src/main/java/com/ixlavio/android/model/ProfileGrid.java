/*
 * Holds the lists that make up a profile's grid and carries them across Android parcels. Live,
 * upcoming and top entries are TopPeopleInfo, replays are VideoInfo, and followers are
 * FollowerInfo. A record type and a start offset for the next page travel with them. writeToParcel
 * writes the base class data, then the five lists and the two paging values. CREATOR runs
 * checkParcel and then the Parcel constructor, which reads the lists back in the same order, so
 * both sides must change together.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to pass all profile related grid information
 */
public class ProfileGrid extends HTTPObject {

    public List<TopPeopleInfo> liveEvents;
    public List<TopPeopleInfo> upcomingEvents;
    public List<VideoInfo> replays;

    /**
     * Paging values passed through unchanged. A default-constructed grid has nextRecordType null
     * and startFrom 0.
     */
    public String nextRecordType;
    public int startFrom;

    @Marker
    private static ProfileGrid createForMobileClient(ArrayList<TopPeopleInfo> liveEvents,
                                                     ArrayList<TopPeopleInfo> upcomingEvents,
                                                     ArrayList<VideoInfo> replays,
                                                     ArrayList<FollowerInfo> followers,
                                                     ArrayList<TopPeopleInfo> topEvents,
                                                     String nextRecordType, int startFrom) {
        // Passes the ArrayLists straight to the full constructor, so the grid holds the caller's
        // lists rather than copies.
        return new ProfileGrid(liveEvents, upcomingEvents, replays, followers,
                topEvents, nextRecordType, startFrom);
    }

    /**
     * Declared after the factory but parcelled like the other lists, with followers written before
     * topEvents.
     */
    public List<TopPeopleInfo> topEvents;
    public List<FollowerInfo> followers;

    /**
     * Starts every list empty rather than null, so code iterating a fresh grid needs no null
     * checks. The paging values keep their defaults.
     */
    public ProfileGrid() {
        this.liveEvents = new ArrayList<>();
        this.upcomingEvents = new ArrayList<>();
        this.replays = new ArrayList<>();
        this.followers = new ArrayList<>();
        this.topEvents = new ArrayList<>();
    }

    /**
     * Stores the given references as they are, so a null list passed here stays null.
     */
    public ProfileGrid(List<TopPeopleInfo> liveEvents, List<TopPeopleInfo> upcomingEvents,
                       List<VideoInfo> replays, List<FollowerInfo> followers,
                       List<TopPeopleInfo> topEvents, String nextRecordType, int startFrom) {
        this.liveEvents = liveEvents;
        this.upcomingEvents = upcomingEvents;
        this.replays = replays;
        this.followers = followers;
        this.topEvents = topEvents;

        this.nextRecordType = nextRecordType;
        this.startFrom = startFrom;
    }

    /**
     * Reads the five lists in exactly the order writeToParcel writes them: live, upcoming,
     * replays, followers, top. It then reads the string and the int. Each list is created empty
     * first because readList only appends into it, using the application class loader to resolve
     * the element types.
     */
    public ProfileGrid(Parcel in) {
        liveEvents = new ArrayList<>();
        in.readList(liveEvents, OncamApplication.class.getClassLoader());

        upcomingEvents = new ArrayList<>();
        in.readList(upcomingEvents, OncamApplication.class.getClassLoader());

        replays = new ArrayList<>();
        in.readList(replays, OncamApplication.class.getClassLoader());

        followers = new ArrayList<>();
        in.readList(followers, OncamApplication.class.getClassLoader());

        topEvents = new ArrayList<>();
        in.readList(topEvents, OncamApplication.class.getClassLoader());

        nextRecordType = in.readString();
        startFrom = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base class data goes first. The creator runs checkParcel on the parcel before this
        // class's own fields are read.
        super.writeToParcel(dest, flags);
        dest.writeList(liveEvents);
        dest.writeList(upcomingEvents);
        dest.writeList(replays);
        dest.writeList(followers);
        dest.writeList(topEvents);

        dest.writeString(nextRecordType);
        dest.writeInt(startFrom);
    }

    public static final Parcelable.Creator<ProfileGrid> CREATOR = new Parcelable.Creator<ProfileGrid>() {
        @Override
        public ProfileGrid createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ProfileGrid[] newArray(int size) {
            return createArray(size);
        }

        // Read path: checkParcel on the incoming parcel, then field-by-field reading in the Parcel
        // constructor.
        public ProfileGrid readFromParcel(Parcel in) {
            checkParcel(in);
            return new ProfileGrid(in);
        }

        public ProfileGrid[] createArray(int size) {
            return new ProfileGrid[size];
        }
    };

}
