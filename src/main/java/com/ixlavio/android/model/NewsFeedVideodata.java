/*
 * Pairs video details with the news feed action that produced it, plus an id, a video id and an
 * integer privacy value, and carries them as a Parcelable. writeToParcel writes the VideoInfo and
 * NewsFeedAction inline and then the three ints. The Parcel constructor reads them back in that
 * exact order, so a change on one side requires the same change on the other.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

public class NewsFeedVideodata extends HTTPObject {
    public int id;
    public int video_id;
    public VideoInfo info; 
    public NewsFeedAction action;
    public int privacy;

    public NewsFeedVideodata() {
        // intentionally blank
    }

    public NewsFeedVideodata(final VideoInfo newsfeedinfo, final NewsFeedAction newsminiaction) {
        // Leaves id, video_id and privacy at zero; only the video info and the action are set.
        action = newsminiaction;
        info = newsfeedinfo;
    }

    NewsFeedVideodata(final Parcel in) {
    	info = new VideoInfo(in);
    	action = new NewsFeedAction(in);
    	id = in.readInt();
    	video_id = in.readInt();
    	privacy = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
    	// info and action must be non-null, because their writeToParcel is called directly.
    	info.writeToParcel(dest, flags);
    	action.writeToParcel(dest, flags);
    	dest.writeInt(id);
    	dest.writeInt(video_id);
    	dest.writeInt(privacy);
    }

    /************************ CREATOR *******************************************/
    public static final Parcelable.Creator<NewsFeedVideodata> CREATOR = new Parcelable.Creator<NewsFeedVideodata>() {
        public NewsFeedVideodata createFromParcel(final Parcel source) {
            return readFromParcel(source);
        }

        public NewsFeedVideodata readFromParcel(final Parcel source) {
            checkParcel(source);
            return new NewsFeedVideodata(source);
        }

        public NewsFeedVideodata[] newArray(final int size) {
            return (new NewsFeedVideodata[size]);
        }
    };

    @Marker
    private static NewsFeedVideodata createForMobileClient(final VideoInfo newsfeedinfo, final NewsFeedAction newsminiaction,final int id, final int video_id, final int privacy) {
        final NewsFeedVideodata result = new NewsFeedVideodata();
        result.info = newsfeedinfo;
        result.action = newsminiaction;
        result.id = id;
        result.video_id = video_id;
        result.privacy = privacy;
        return (result);
    }
}
