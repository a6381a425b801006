/*
 * Describes one news feed event as an actor, an optional receptor and an action type code, and
 * turns it into localized text for display. getDescription picks a string resource by actionType
 * and fills it with names built by htmlName and with event, video or hashtag details. Before
 * formatting, it calls getWordPosition so that namePosArray and nameLengthArray mark where the
 * names fall in that text. getFooterDescription does the same for the RSVP host line through
 * footerNamePos, getDateRight formats the age of an action, and getTagOfSection maps a type code
 * to a section tag. The position lists are shared state that each description call overwrites, so
 * they describe only the most recent text built.
 */
package com.ixlavio.android.model;

import android.content.Context;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A news feed activity pairing an actor with a receptor, with helpers to build its description text.
 */
public class NewsFeedActionPair
{
    private static final String TAG                      = NewsFeedActionPair.class.getSimpleName();

    // The news feed entry this pair was built from (set by NewsFeed.toActionPairArray)
    public int                  actionId;

    /**
     * Compared against receptorUserId for one-to-one calls and guest joins: equal ids select the
     * single-name "started public call" text.
     */
    public int                  actorUserId;
    public int                  receptorUserId;

    /**
     * Must be non-null whenever a description is built, because htmlName and getWordPosition both
     * trim it.
     */
    public String               actorFullName;           // @fullname
    public String               actorUserName;           // @username
    public String               actorUserImageUrl;

    public String               receptorFullName;        // @fullname
    public String               receptorUserName;        // @username
    public String               receptorUserImageUrl;
    public Date                 actionDate               = new Date(0);

    public String               actionName;

    // See following tags "ACTION_..."
    public int                  actionType;

    private static final boolean DISPLAY_DATES_IN_TEXT      = false;

    /**
     * Action type codes that getDescription, getFooterDescription and getTagOfSection match
     * against actionType.
     */
    public static final int     ACTION_1_1_CALL             = 1;
    public static final int     ACTION_CLICK_ON             = 2;
    public static final int     ACTION_RSVP                 = 3;
    public static final int     ACTION_GUEST_JOIN           = 4;
    public static final int     ACTION_CREATE_EVENT         = 5;
    public static final int     ACTION_RECORD               = 6;
    public static final int     ACTION_FOLLOW               = 7;
    public static final int     ACTION_FRIEND               = 8;
    public static final int     ACTION_DROPIN               = 9;
    public static final int     ACTION_HASHTAG              = 10;

    // Used in conjunction with ACTION_RECORD
    public int                  receptorVideoId;
    /**
     * Only its presence is checked: ACTION_RECORD text is built when it is non-null, and none of
     * its fields enter the text.
     */
    public VideoInfo            receptorVideoInfo;

    // Used in conjunction with ACTION_CREATE_EVENT and ACTION_RSVP
    public int                  receptorEventId;
    /**
     * Supplies the event name for RSVP and hosting text, the start date for hosting text and the
     * host username for the footer; when it is null those cases log a warning and return an empty
     * string.
     */
    public EventDetailInfo      receptorEventInfo;

    // Used in conjunction with ACTION_HASHTAG
    public int                  hashtagId;
    public String               hashtagValue;
    /**
     * Chooses between the public hashtag text, which names only the actor, and the private text,
     * which also names the receptor.
     */
    public boolean              hashtagIsPublic             = false;

    //Used in conjunction with footer description
    public int                  footerNamePos;

    //Positions of the names within the description
    public List<Integer>        namePosArray                = new ArrayList<Integer>();

    //Lengths of the names within the description
    public List<Integer>        nameLengthArray             = new ArrayList<Integer>();

    private static String htmlName(final String fullname, final String username)
    {
        String userNameReal = fullname.trim();
        if(username!=null)
            userNameReal = userNameReal + " @" + username.trim();
        return (userNameReal);
    }

    private void getWordPosition(Context context, int id) {
        getWordPosition(context, id, false, false);
    }

    private void getWordPosition(Context context, int id, boolean simple) {
        getWordPosition(context, id, simple, false);
    }

    /**
     * Records where the names sit in the text that string resource id will produce. It searches
     * the unformatted template for the first placeholder key, using the special key when
     * specialActor is set, and stores that index with the actor's trimmed name length; if the key
     * is absent, both lists stay empty. Unless simple is set, it then finds the second key and
     * stores the receptor's trimmed name length. Both lists are cleared first, so earlier
     * positions never leak into a new description.
     */
    private void getWordPosition(Context context, int id, boolean simple, boolean specialActor) {
        namePosArray.clear();
        nameLengthArray.clear();

        String firstKey = context.getString(R.string.news_feed_firstsearchkey);
        if(specialActor)
            firstKey = context.getString(R.string.news_feed_firstsearchspecialkey);

        String description = context.getString(id);
        int firstNameIndex = description.indexOf(firstKey, 0);

        if(firstNameIndex==-1)
            firstNameIndex = -1;

        if(firstNameIndex>=0) {
            namePosArray.add(firstNameIndex);
            // Uses the full name alone rather than the htmlName label, so the marked span covers
            // the name without the @username suffix.
            nameLengthArray.add(actorFullName.trim().length());
        } else {
            return;
        }


        if(!simple) {
            String secondKey = context.getString(R.string.news_feed_secondsearchkey);
            int secondNameIndex = description.indexOf(secondKey, 0);

            if(secondNameIndex==-1)
                secondNameIndex = -1;

            if(secondNameIndex>=0) {
                // the second name is shifted by the inserted actor name replacing the first key
                int actualIndex = htmlName(actorFullName,actorUserName).length() - firstKey.length() + secondNameIndex;
                namePosArray.add(actualIndex);
                // The receptor's name is measured the same way, so receptorFullName must be
                // non-null in every two-name case.
                nameLengthArray.add(receptorFullName.trim().length());
            } else {
                return;
            }
        }

    }

    /**
     * @param context the context
     * @return the description text for this action, or an empty string
     */
    public String getDescription(final Context context)
    {
        // Stays empty for a null context, an unknown type or a missing event or video object; in
        // those cases the position lists keep their values from the previous call.
        String description = "";

        if (context == null)
        {
            Log.ERROR(TAG, "null context");
        }
        else
        {
            // Each case calls getWordPosition with the same resource it then formats, so the
            // recorded positions match the returned text. simple is passed when only the actor is
            // to be marked, and specialActor is passed for templates whose actor placeholder uses
            // the special key.
            switch (actionType)
            {
                case ACTION_1_1_CALL:
                    // Equal ids mean the actor called alone, so only one name is shown and
                    // positioned.
                    if(actorUserId == receptorUserId) {
                        getWordPosition(context, R.string.news_feed_started_public_call, true, true);
                        description = context.getString(R.string.news_feed_started_public_call, htmlName(actorFullName,actorUserName));
                        description += getDateMiddle(context, actionDate);
                    } else {
                        getWordPosition(context, R.string.news_feed_was_with);
                        description = context.getString(R.string.news_feed_was_with, htmlName(actorFullName,actorUserName), htmlName(receptorFullName,receptorUserName));
                        description += getDateMiddle(context, actionDate);
                    }

                    break;
                case ACTION_CLICK_ON:
                    getWordPosition(context, R.string.news_feed_was_on, true, true);
                    description = context.getString(R.string.news_feed_was_on, htmlName(actorFullName,actorUserName));
                    description += getDateMiddle(context, actionDate);
                    break;
                case ACTION_RSVP:
                    if(receptorEventInfo!=null)
                    {
                        // Only the actor's position is recorded; the event name fills the second
                        // argument but is not marked.
                        getWordPosition(context, R.string.news_feed_rsvpd_to, true);
                        description = context.getString(R.string.news_feed_rsvpd_to, htmlName(actorFullName,actorUserName),receptorEventInfo.name);
                        description += getDateMiddle(context, actionDate);
                    }
                    else
                    {
                        Log.WARNING(TAG, "null EventDetailInfo");
                    }
                    break;
                case ACTION_GUEST_JOIN:
                    if(actorUserId == receptorUserId) {
                        getWordPosition(context, R.string.news_feed_started_public_call, true, true);
                        description = context.getString(R.string.news_feed_started_public_call, htmlName(actorFullName,actorUserName));
                        description += getDateMiddle(context, actionDate);
                    } else {
                        getWordPosition(context, R.string.news_feed_was_with);
                        description = context.getString(R.string.news_feed_was_with, htmlName(actorFullName,actorUserName), htmlName(receptorFullName,receptorUserName));
                        description += getDateMiddle(context, actionDate);
                    }

                    break;
                case ACTION_CREATE_EVENT:
                    if(receptorEventInfo!=null)
                    {
                        getWordPosition(context, R.string.news_feed_is_hosting, true);
                        // Formats the actor, the event name and the event's news_from_date as
                        // text; only the actor is marked.
                        description =
                            context.getString(R.string.news_feed_is_hosting, htmlName(actorFullName,actorUserName),
                                receptorEventInfo.name, receptorEventInfo.news_from_date.toString());
                    }
                    else
                    {
                        Log.WARNING(TAG, "null EventDetailInfo");
                    }
                    break;
                case ACTION_RECORD:
                    if(receptorVideoInfo!=null)
                    {
                        getWordPosition(context, R.string.news_feed_recorded, true, true);
                        // The video adds nothing to the text; only the actor's name is formatted
                        // and marked.
                        description = context.getString(R.string.news_feed_recorded, htmlName(actorFullName,actorUserName) );
                    }
                    else
                    {
                        Log.WARNING(TAG, "null VideoInfo");
                    }
                    break;
                case ACTION_FOLLOW:
                    getWordPosition(context, R.string.news_feed_is_following);
                    description = context.getString(R.string.news_feed_is_following, htmlName(actorFullName,actorUserName)
                        , htmlName(receptorFullName,receptorUserName));
                    break;
                case ACTION_FRIEND:
                    getWordPosition(context, R.string.news_feed_and_are_friends);
                    description = context.getString(R.string.news_feed_and_are_friends, htmlName(actorFullName,actorUserName)
                        , htmlName(receptorFullName,receptorUserName) );
                    break;
                case ACTION_DROPIN:
                    getWordPosition(context, R.string.news_feed_droppedin_on);
                    description = context.getString(R.string.news_feed_droppedin_on, htmlName(actorFullName,actorUserName)
                        , htmlName(receptorFullName,receptorUserName));
                    description += getDateMiddle(context, actionDate);
                    break;
                case ACTION_HASHTAG:
                    if(hashtagIsPublic) {
                        getWordPosition(context, R.string.news_feed_public_hashtag, true);
                        description = context.getString(R.string.news_feed_public_hashtag, htmlName(actorFullName,actorUserName), hashtagValue);
                        description += getDateMiddle(context, actionDate);
                    } else {
                        // The private form formats three values but marks only the two names;
                        // hashtagValue is not positioned.
                        getWordPosition(context, R.string.news_feed_private_hashtag);
                        description = context.getString(R.string.news_feed_private_hashtag, htmlName(actorFullName,actorUserName),
                                htmlName(receptorFullName,receptorUserName), hashtagValue);
                        description += getDateMiddle(context, actionDate);
                    }
                    break;
                default:
                    Log.ERROR(TAG, "Unknown action type code: " + actionType);
                    break;
            }
        }

        return (description);
    }

    /**
     * Builds the host line shown under an RSVP entry; every other action type returns an empty
     * string. It finds the special key in the unformatted news_feed_hosted_by template to set
     * footerNamePos. It then formats the template with the host's username from receptorEventInfo,
     * passed to htmlName without a username, so no @ suffix is added.
     */
    public String getFooterDescription(final Context context)
    {
        String footerDescription = "";

        if (context == null)
        {
            Log.ERROR(TAG, "null context");
        }
        else
        {
            switch (actionType)
            {
                case ACTION_RSVP:
                    if(receptorEventInfo!=null)
                    {
                        final String namePosKey = context.getString(R.string.news_feed_firstsearchspecialkey);
                        final int namePos = 
                            context.getString(R.string.news_feed_hosted_by).indexOf(namePosKey, 0); //found the position of String contain host name

                        int firstNameIndex = namePos;
                        if(firstNameIndex==-1)
                            firstNameIndex = -1;

                        // footerNamePos changes only for an index above zero; a key at the very
                        // start, or one that is not found, leaves the previous value in place.
                        if(firstNameIndex>0) {
                            footerNamePos = firstNameIndex;
                        }
                        footerDescription = context.getString(R.string.news_feed_hosted_by, htmlName(receptorEventInfo.username,null));
                    }
                    else
                    {
                        Log.WARNING(TAG, "null EventDetailInfo");
                    }

                    break;
            }
        }
        return (footerDescription);
    }

    /**
     * @param context the context
     * @param actionDate the date of the action
     * @return the elapsed time since the action, in minutes, hours or days, or an empty string
     */
    // different measure of time: minutes, hours, days
    @SuppressWarnings("boxing")
    public static String getDateRight(final Context context, final Date actionDate)
    {
        String description = "";

        if (context == null)
        {
            Log.ERROR(TAG, "null context");
        }
        else if (actionDate == null)
        {
            Log.ERROR(TAG, "null Date");
        }
        else
        {
            final Date currentTime = new Date();
            // Elapsed milliseconds from the action to now; a future date gives a negative value,
            // which falls into the minute branch.
            long diff = currentTime.getTime() - actionDate.getTime();
            final long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

            // Each unit is truncated toward zero, so 59 minutes 59 seconds reads as 59 minutes, 90
            // minutes fails this test and shows as 1 hour, and 30 hours shows as 1 day.
            if (diffMinutes < 60)
            {
                description = context.getString(R.string.news_feed_date_short_minute, diffMinutes);
            }
            else
            {
                final long diffHours = TimeUnit.MILLISECONDS.toHours(diff);

                if (diffHours < 24)
                {
                    description = context.getString(R.string.news_feed_date_short_hour, diffHours);
                }
                else
                {
                    final long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                    description = context.getString(R.string.news_feed_date_short_day, diffDays);
                }
            }
        }

        return (description);
    }

    /**
     * Accepts a context and a date but returns an empty string for any input, so the appends in
     * getDescription add nothing.
     */
    private static String getDateMiddle(final Context context, final Date date)
    {
        return "";
    }

    /**
     * Maps an action type code to the tag string of its feed section; an unrecognized code returns
     * an empty string. Each code in the ACTION_ list has its own distinct tag.
     */
    public static String getTagOfSection(int action) {
        String tag = "";
        switch (action) {
            case ACTION_FRIEND:
                tag = "friend";
                break;
            case ACTION_HASHTAG:
                tag = "hashtag";
                break;
            case ACTION_FOLLOW:
                tag = "follower";
                break;
            case ACTION_RECORD:
                tag = "recorder";
                break;
            case ACTION_CREATE_EVENT:
                tag = "creater";
                break;
            case ACTION_GUEST_JOIN:
                tag = "guest";
                break;
            case ACTION_RSVP:
                tag = "attender";
                break;
            case ACTION_CLICK_ON:
                tag = "chatter";
                break;
            case ACTION_1_1_CALL:
                tag = "user";
                break;
            case ACTION_DROPIN:
                tag = "dropin";
                break;
        }

        return tag;
    }
}
