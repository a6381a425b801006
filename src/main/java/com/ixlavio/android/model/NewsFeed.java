/*
 * Holds a news feed response as parallel lists, one actor list and one receptor list per action
 * category, plus hashtag entries, a showMore flag and outputSequence, which gives the order in
 * which categories are to be shown. The lists move through Android parcels in a fixed order shared
 * by writeToParcel and the parcel constructor. toActionPairArray flattens everything into one
 * NewsFeedActionPair array. It walks outputSequence and, for each known category tag, calls
 * matchPairs or matchHashtagPairs, which pair the i-th actor with the i-th receptor and return the
 * next free index in the shared array.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the Entity NewsFeed
 *
 */
public class NewsFeed extends HTTPObject {

    private static final String TAG = NewsFeed.class.getSimpleName();

    public static final Parcelable.Creator<NewsFeed> CREATOR = new Parcelable.Creator<NewsFeed>() {

        @Override
        public NewsFeed createFromParcel(Parcel source) {
            checkParcel(source);
            return new NewsFeed(source);
        }

        @Override
        public NewsFeed[] newArray(int size) {
            return new NewsFeed[size];
        }
    };

    /**
     * toActionPairArray pairs actor and receptor lists by index: users with profiles, guests with
     * hosts, attenders with rsvps, chatters with chattings, creators with events, followers with
     * followeds, recorders with videos, dropins with dropinswith, and friends with friendswith.
     */
    public List<NewsFeedUserdata> users;
    public List<NewsFeedUserdata> profiles;
    public List<NewsFeedUserdata> hosts;
    public List<NewsFeedUserdata> guests;
    public List<NewsFeedUserdata> attenders;
    public List<NewsFeedUserdata> chatters;
    public List<NewsFeedUserdata> chattings;
    public List<NewsFeedUserdata> creators;
    public List<NewsFeedUserdata> followers;
    public List<NewsFeedUserdata> followeds;
    public List<NewsFeedUserdata> recorders;
    public List<NewsFeedUserdata> dropins;
    public List<NewsFeedUserdata> dropinswith;
    public List<NewsFeedUserdata> friends;
    public List<NewsFeedUserdata> friendswith;
    public List<NewsFeedVideodata> videos;
    public List<NewsFeedEventdata> rsvps;
    public List<NewsFeedEventdata> events;
    public List<NewsFeedHashtagdata> hashtags;
    /**
     * Written to parcels as a single byte, 1 for true and 0 for false.
     */
    public boolean showMore;
    /**
     * Holds category tags in display order; toActionPairArray compares each one against
     * NewsFeedActionPair.getTagOfSection for sections 1 to 10 and skips null or unmatched entries.
     */
    public List<String> outputSequence;

    public NewsFeed() {
    }

    /**
     * Each list is allocated empty and filled by readList with the application class loader, so
     * every list is non-null after unparceling. The read order must match writeToParcel exactly,
     * including showMore sitting between hashtags and outputSequence.
     */
    public NewsFeed(Parcel source) {
        this.users = new ArrayList<NewsFeedUserdata>();
        source.readList(this.users, OncamApplication.class.getClassLoader());
        this.profiles = new ArrayList<NewsFeedUserdata>();
        source.readList(this.profiles, OncamApplication.class.getClassLoader());
        this.hosts = new ArrayList<NewsFeedUserdata>();
        source.readList(this.hosts, OncamApplication.class.getClassLoader());
        this.guests = new ArrayList<NewsFeedUserdata>();
        source.readList(this.guests, OncamApplication.class.getClassLoader());
        this.attenders = new ArrayList<NewsFeedUserdata>();
        source.readList(this.attenders, OncamApplication.class.getClassLoader());
        this.chatters = new ArrayList<NewsFeedUserdata>();
        source.readList(this.chatters, OncamApplication.class.getClassLoader());
        this.chattings = new ArrayList<NewsFeedUserdata>();
        source.readList(this.chattings, OncamApplication.class.getClassLoader());
        this.creators = new ArrayList<NewsFeedUserdata>();
        source.readList(this.creators, OncamApplication.class.getClassLoader());
        this.followers = new ArrayList<NewsFeedUserdata>();
        source.readList(this.followers, OncamApplication.class.getClassLoader());
        this.followeds = new ArrayList<NewsFeedUserdata>();
        source.readList(this.followeds, OncamApplication.class.getClassLoader());
        this.recorders = new ArrayList<NewsFeedUserdata>();
        source.readList(this.recorders, OncamApplication.class.getClassLoader());
        this.dropins = new ArrayList<NewsFeedUserdata>();
        source.readList(this.dropins, OncamApplication.class.getClassLoader());
        this.dropinswith = new ArrayList<NewsFeedUserdata>();
        source.readList(this.dropinswith, OncamApplication.class.getClassLoader());
        this.friends = new ArrayList<NewsFeedUserdata>();
        source.readList(this.friends, OncamApplication.class.getClassLoader());
        this.friendswith = new ArrayList<NewsFeedUserdata>();
        source.readList(this.friendswith, OncamApplication.class.getClassLoader());
        this.videos = new ArrayList<NewsFeedVideodata>();
        source.readList(this.videos, OncamApplication.class.getClassLoader());
        this.rsvps = new ArrayList<NewsFeedEventdata>();
        source.readList(this.rsvps, OncamApplication.class.getClassLoader());
        this.events = new ArrayList<NewsFeedEventdata>();
        source.readList(this.events, OncamApplication.class.getClassLoader());
        this.hashtags = new ArrayList<NewsFeedHashtagdata>();
        source.readList(this.hashtags, OncamApplication.class.getClassLoader());
        this.showMore = (source.readByte() == 1);
        this.outputSequence = new ArrayList<String>();
        source.readList(this.outputSequence, OncamApplication.class.getClassLoader());
    }

    /**
     * Stores the given list references as they are, without copying, so later changes to those
     * lists show through. toActionPairArray calls size on every actor list and on outputSequence,
     * so these must be non-null by the time it runs.
     */
    public NewsFeed(
            List<NewsFeedUserdata> users,
            List<NewsFeedUserdata> profiles,
            List<NewsFeedUserdata> hosts,
            List<NewsFeedUserdata> guests,
            List<NewsFeedUserdata> attenders,
            List<NewsFeedUserdata> chatters,
            List<NewsFeedUserdata> chattings,
            List<NewsFeedUserdata> creators,
            List<NewsFeedUserdata> followers,
            List<NewsFeedUserdata> followeds,
            List<NewsFeedUserdata> recorders,
            List<NewsFeedUserdata> dropins,
            List<NewsFeedUserdata> dropinswith,
            List<NewsFeedUserdata> friends,
            List<NewsFeedUserdata> friendswith,
            List<NewsFeedVideodata> videos,
            List<NewsFeedEventdata> rsvps,
            List<NewsFeedEventdata> events,
            List<NewsFeedHashtagdata> hashtags,
            boolean showMore,
            List<String> outputSequence) {
        this.users = users;
        this.profiles = profiles;
        this.hosts = hosts;
        this.guests = guests;
        this.attenders = attenders;
        this.chatters = chatters;
        this.chattings = chattings;
        this.creators = creators;
        this.followers = followers;
        this.followeds = followeds;
        this.recorders = recorders;
        this.dropins = dropins;
        this.dropinswith = dropinswith;
        this.friends = friends;
        this.friendswith = friendswith;
        this.videos = videos;
        this.rsvps = rsvps;
        this.events = events;
        this.hashtags = hashtags;
        this.showMore = showMore;
        this.outputSequence = outputSequence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: the parcel constructor reads the same sequence, so adding
        // or moving a field must be done in both places.
        super.writeToParcel(dest, flags);
        dest.writeList(this.users);
        dest.writeList(this.profiles);
        dest.writeList(this.hosts);
        dest.writeList(this.guests);
        dest.writeList(this.attenders);
        dest.writeList(this.chatters);
        dest.writeList(this.chattings);
        dest.writeList(this.creators);
        dest.writeList(this.followers);
        dest.writeList(this.followeds);
        dest.writeList(this.recorders);
        dest.writeList(this.dropins);
        dest.writeList(this.dropinswith);
        dest.writeList(this.friends);
        dest.writeList(this.friendswith);
        dest.writeList(this.videos);
        dest.writeList(this.rsvps);
        dest.writeList(this.events);
        dest.writeList(this.hashtags);
        dest.writeByte((byte) (this.showMore ? 1 : 0));
        dest.writeList(outputSequence);
    }

    @Marker
    private static NewsFeed createForMobileClient(ArrayList<NewsFeedUserdata> users, 
                                                  ArrayList<NewsFeedUserdata> profiles,
                                                  ArrayList<NewsFeedUserdata> hosts,
                                                  ArrayList<NewsFeedUserdata> guests,
                                                  ArrayList<NewsFeedUserdata> attenders,
                                                  ArrayList<NewsFeedUserdata> chatters,
                                                  ArrayList<NewsFeedUserdata> chattings,
                                                  ArrayList<NewsFeedUserdata> creators,
                                                  ArrayList<NewsFeedUserdata> followers,
                                                  ArrayList<NewsFeedUserdata> followeds,
                                                  ArrayList<NewsFeedUserdata> recorders,
                                                  ArrayList<NewsFeedUserdata> dropins,
                                                  ArrayList<NewsFeedUserdata> dropinswith,
                                                  ArrayList<NewsFeedUserdata> friends,
                                                  ArrayList<NewsFeedUserdata> friendswith,
                                                  ArrayList<NewsFeedVideodata> videos,
                                                  ArrayList<NewsFeedEventdata> rsvps,
                                                  ArrayList<NewsFeedEventdata> events,
                                                  ArrayList<NewsFeedHashtagdata> hashtags,
                                                  boolean showMore,
                                                  ArrayList<String> outputSequence) {
        
        // Forwards its arguments unchanged to the full constructor, so the same no-copy and
        // non-null rules apply.
        return new NewsFeed(users, profiles, hosts, guests, attenders, chatters, chattings, creators, followers, followeds, recorders, dropins, dropinswith, friends, friendswith, videos, rsvps, events, hashtags, showMore, outputSequence);
    }

    public NewsFeedActionPair[] toActionPairArray() {

        Log.TRACE(TAG, "toActionPairArray");

        // Sizes the array from the ten actor lists only; receptor lists add no slots. Example:
        // users 2, guests 1 and all others empty gives pairNum 3.
        int pairNum = users.size() + guests.size() + attenders.size() + chatters.size() + creators.size() + followers.size() + recorders.size() + dropins.size() + friends.size() + hashtags.size();
        Log.DEBUG(TAG, pairNum + " pair(s) found.");
        NewsFeedActionPair[] pairs = new NewsFeedActionPair[pairNum];
        // Shared write cursor: each helper starts filling at currentIndex and returns the index
        // just past its last entry.
        int currentIndex = 0;

        // Slots fill in outputSequence order, not field order. With the sequence [tag of section
        // 4, tag of section 1] and the counts above, guests fill slot 0 and users fill slots 1 and
        // 2. A category missing from the sequence leaves its slots null at the end of the array. A
        // tag listed twice writes its actors again and can run past the array, throwing
        // ArrayIndexOutOfBoundsException.
        for (int sequenceCounter = 0; sequenceCounter < outputSequence.size(); sequenceCounter++) {
            String currentCategory = outputSequence.get(sequenceCounter);
            if (currentCategory != null) {
                // The section number passed on becomes actionType, which matchPairs uses to decide
                // how to read the receptor list.
                if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(1))) {
                    currentIndex = matchPairs(pairs, currentIndex, users, profiles, 1);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(4))) {
                    currentIndex = matchPairs(pairs, currentIndex, guests, hosts, 4);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(3))) {
                    currentIndex = matchPairs(pairs, currentIndex, attenders, rsvps, 3);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(2))) {
                    currentIndex = matchPairs(pairs, currentIndex, chatters, chattings, 2);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(5))) {
                    currentIndex = matchPairs(pairs, currentIndex, creators, events, 5);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(7))) {
                    currentIndex = matchPairs(pairs, currentIndex, followers, followeds, 7);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(6))) {
                    currentIndex = matchPairs(pairs, currentIndex, recorders, videos, 6);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(9))) {
                    currentIndex = matchPairs(pairs, currentIndex, dropins, dropinswith, 9);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(8))) {
                    currentIndex = matchPairs(pairs, currentIndex, friends, friendswith, 8);
                } else if (currentCategory.equals(NewsFeedActionPair.getTagOfSection(10))) {
                    // Hashtags have no separate receptor list; each entry carries its own receiver
                    // info.
                    currentIndex = matchHashtagPairs(pairs, currentIndex, hashtags, 10);
                }
            }
        }

        return pairs;
    }

    // receptors holds videos for action type 6, events for types 5 and 3, user data otherwise
    private int matchPairs(NewsFeedActionPair[] targetArray, int startIndex, List<NewsFeedUserdata> actors, Object receptors, int actionType) {
        // The receptor list is read at the same index i as the actor list, so it must have at
        // least as many entries as there are actors, or get throws IndexOutOfBoundsException. Null
        // receptor entries are skipped and leave the receptor fields unset.
        for (int i = 0; i < actors.size(); i++) {
            // Each actor yields exactly one pair, which matches the count used to size the array
            // in toActionPairArray.
            targetArray[startIndex] = new NewsFeedActionPair();
                targetArray[startIndex].actionType = actionType;
                // actionId comes from the actor's user info id, not from the action. The actor
                // entry itself must be non-null, because its fields are read directly.
                if (actors.get(i).newsFeedUserInfo != null) targetArray[startIndex].actionId = actors.get(i).newsFeedUserInfo.id;
                if (actors.get(i).action != null) {
                    targetArray[startIndex].actionName = actors.get(i).action.action;
                    targetArray[startIndex].actionDate = actors.get(i).action.created_on;
                }
                if (actors.get(i).newsFeedUserInfo != null) {
                    targetArray[startIndex].actorUserId = actors.get(i).newsFeedUserInfo.user_id;
                    targetArray[startIndex].actorUserName = actors.get(i).newsFeedUserInfo.username;
                    // A null first or last name becomes the text null in this concatenation before
                    // UiUtils.getFullName receives it; for example, firstName Ann and lastName
                    // null give Ann null.
                    String actorFullName = actors.get(i).newsFeedUserInfo.firstName + " " + actors.get(i).newsFeedUserInfo.lastName;
                    actorFullName = UiUtils.getFullName(actorFullName);
                    targetArray[startIndex].actorFullName = actorFullName;
                    targetArray[startIndex].actorUserImageUrl = actors.get(i).newsFeedUserInfo.image_url;
                }
                // The cast depends on actionType, so a receptor list whose element type does not
                // fit the number fails with ClassCastException when an element's fields are read.
                if (actionType == 6) {
                    if (((List<NewsFeedVideodata>) receptors).get(i) != null) {
                        targetArray[startIndex].receptorVideoId = ((List<NewsFeedVideodata>) receptors).get(i).video_id;
                        targetArray[startIndex].receptorVideoInfo = ((List<NewsFeedVideodata>) receptors).get(i).info;
                    }
                } else if (actionType == 5 || actionType == 3) {
                    if (((List<NewsFeedEventdata>) receptors).get(i) != null) {
                        targetArray[startIndex].receptorEventId = ((List<NewsFeedEventdata>) receptors).get(i).event_id;
                        targetArray[startIndex].receptorEventInfo = ((List<NewsFeedEventdata>) receptors).get(i).info;
                    }
                } else {
                    // For all other types the receptor is a user; both the entry and its user info
                    // must be non-null for the receptor fields to be filled.
                    if (((List<NewsFeedUserdata>) receptors).get(i) != null) {
                        if (((List<NewsFeedUserdata>) receptors).get(i).newsFeedUserInfo != null) {
                            targetArray[startIndex].receptorUserId = ((List<NewsFeedUserdata>) receptors).get(i).newsFeedUserInfo.user_id;
                            targetArray[startIndex].receptorUserName = ((List<NewsFeedUserdata>) receptors).get(i).newsFeedUserInfo.username;
                            String receptorFullName = ((List<NewsFeedUserdata>) receptors).get(i).newsFeedUserInfo.firstName + " " + ((List<NewsFeedUserdata>) receptors).get(i).newsFeedUserInfo.lastName;
                            receptorFullName = UiUtils.getFullName(receptorFullName);
                            targetArray[startIndex].receptorFullName = receptorFullName;
                            targetArray[startIndex].receptorUserImageUrl = ((List<NewsFeedUserdata>) receptors).get(i).newsFeedUserInfo.image_url;
                        }
                    }
                }
                startIndex++;
        }
        // Returns the index after the last slot written; with startIndex 2 and three actors it
        // returns 5.
        return startIndex;
    }

    /**
     * Fills one pair per hashtag entry as matchPairs does, but takes the actor from the entry's
     * host info and action. It also records the hashtag id, text and visibility, and reads the
     * receptor from the entry's own receiver info.
     */
    private int matchHashtagPairs(NewsFeedActionPair[] targetArray, int startIndex, List<NewsFeedHashtagdata> actors, int actionType) {
        for (int i = 0; i < actors.size(); i++) {
            // Wrapping the host info and action in a NewsFeedUserdata lets the actor fields below
            // be read the same way as in matchPairs.
            NewsFeedUserdata actor = new NewsFeedUserdata(actors.get(i).newsFeedHostInfo, actors.get(i).action);
            targetArray[startIndex] = new NewsFeedActionPair();
            targetArray[startIndex].actionType = actionType;
            if (actor.newsFeedUserInfo != null) targetArray[startIndex].actionId = actor.newsFeedUserInfo.id;
            if (actor.action != null) {
                targetArray[startIndex].actionName = actor.action.action;
                targetArray[startIndex].actionDate = actor.action.created_on;
            }
            if (actor.newsFeedUserInfo != null) {
                targetArray[startIndex].actorUserId = actor.newsFeedUserInfo.user_id;
                targetArray[startIndex].actorUserName = actor.newsFeedUserInfo.username;
                String actorFullName = actor.newsFeedUserInfo.firstName + " " + actor.newsFeedUserInfo.lastName;
                actorFullName = UiUtils.getFullName(actorFullName);
                targetArray[startIndex].actorFullName = actorFullName;
                targetArray[startIndex].actorUserImageUrl = actor.newsFeedUserInfo.image_url;
            }
            targetArray[startIndex].hashtagId = actors.get(i).hashtagId;
            targetArray[startIndex].hashtagValue = actors.get(i).hashtagValue;
            String ctype = actors.get(i).callType;
            // Only the exact text private marks the hashtag as non-public; null, public or any
            // other value, including Private with a capital letter, counts as public.
            if (ctype != null && ctype.equals("private")) {
                targetArray[startIndex].hashtagIsPublic = false;
            } else {
                targetArray[startIndex].hashtagIsPublic = true;
            }
            if (actors.get(i).newsFeedReceiverInfo != null) {
                targetArray[startIndex].receptorUserId = actors.get(i).newsFeedReceiverInfo.user_id;
                targetArray[startIndex].receptorUserName = actors.get(i).newsFeedReceiverInfo.username;
                String receptorFullName = actors.get(i).newsFeedReceiverInfo.firstName + " " + actors.get(i).newsFeedReceiverInfo.lastName;
                receptorFullName = UiUtils.getFullName(receptorFullName);
                targetArray[startIndex].receptorFullName = receptorFullName;
                targetArray[startIndex].receptorUserImageUrl = actors.get(i).newsFeedReceiverInfo.image_url;
            }
            // Receptor name fields are set to empty text when no receiver was present, so hashtag
            // pairs never carry null there, unlike pairs built by matchPairs.
            if (targetArray[startIndex].receptorUserName == null) targetArray[startIndex].receptorUserName = "";
            if (targetArray[startIndex].receptorFullName == null) targetArray[startIndex].receptorFullName = "";
            startIndex++;
        }
        return startIndex;
    }
}
