/*
 * Carries a call notification through an Android Parcel: caller and call details, the ids of group
 * call members, and a history of past calls grouped by day. The outer object writes the superclass
 * data first and is rebuilt through CREATOR after checkParcel. The nested CallsDay and
 * SingleEntryInCallsDay classes implement Parcelable directly and are parcelled as list elements.
 * Writing replaces null arrays and lists before output, so the reader gets them back as non-null
 * values. The field order in each writeToParcel must match its Parcel constructor exactly.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CallNotificationInfo extends HTTPObject
{
    // Notifications related fields and structures
    public String callType;
    public String callTime;
    public String url;
    public int numOfCalls;
    public String firstName;
    public String lastName;
    public String username;
    public String groupId;
    public int callerId;
    public boolean isLive;
    public int[] groupCallMembersIds;
    public String groupCallMembersFirstName;
    public String groupCallMembersFullName;
    public String callId;
    public String callStatus;
    /**
     * Holds day groups of earlier calls, and each CallsDay keeps its own entry list.
     */
    public List<CallsDay> pastCallsEntries;
    public String description;
    public String userId;

    /**
     * One day of past calls, made of a date string and its entries, parcelled as the string
     * followed by the list.
     */
    public static class CallsDay implements Parcelable {
        public String callsDayDate;
        public List<SingleEntryInCallsDay> entryList = new ArrayList<SingleEntryInCallsDay>();

        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<CallsDay> CREATOR = new Parcelable.Creator<CallsDay>()
        {
            @Override
            public CallsDay createFromParcel(Parcel in) {
                return new CallsDay(in);
            }

            @Override
            public CallsDay[] newArray(int size) {
                return new CallsDay[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(callsDayDate);
            // A null list is replaced with a list holding one blank entry before writing. The
            // receiver then sees one entry with empty status and time and position 0 rather than
            // null. This also changes the field on this object.
            if(entryList == null) {
                entryList = new ArrayList<SingleEntryInCallsDay>();
                entryList.add(new SingleEntryInCallsDay());
            }
            dest.writeList(entryList);
        }

        CallsDay(Parcel in) {
            callsDayDate = in.readString();
            // Elements are resolved with the class loader of SingleEntryInCallsDay.
            entryList = in.readArrayList(SingleEntryInCallsDay.class.getClassLoader());
        }

        public CallsDay(){
            // The date starts empty, and this blank day is what gets written when the outer
            // history list is null.
            callsDayDate = "";
        }
    }

    /**
     * A single past call; callerId is a String here, unlike the int callerId of the outer class.
     */
    public static class SingleEntryInCallsDay implements Parcelable {
        public String callStatus;
        public String callTime;
        public String callId;
        public String url;
        public String callerId;
        public int position;

        @SuppressWarnings("UnusedDeclaration")
        public static final Creator<SingleEntryInCallsDay> CREATOR = new Creator<SingleEntryInCallsDay>(){
            @Override
            public SingleEntryInCallsDay createFromParcel(Parcel source) {
                return new SingleEntryInCallsDay(source);
            }

            @Override
            public SingleEntryInCallsDay[] newArray(int size) {
                UiUtils.logLn("PG: SingleEntryInCallsDay size: "+size);
                return new SingleEntryInCallsDay[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(callStatus);
            dest.writeString(callTime);
            dest.writeString(callId);
            dest.writeString(url);
            dest.writeString(callerId);
            dest.writeInt(position);
        }

        /**
         * Only time and status start empty; the other strings stay null and position stays 0.
         */
        public SingleEntryInCallsDay(){
            callTime = "";
            callStatus = "";
        }

        SingleEntryInCallsDay(Parcel in){
            callStatus = in.readString();
            callTime = in.readString();
            callId = in.readString();
            url = in.readString();
            callerId = in.readString();
            position = in.readInt();
        }
    }

    public CallNotificationInfo(){}

    public CallNotificationInfo(Parcel in)
    {
        callType = in.readString();
        callTime = in.readString();
        url = in.readString();
        numOfCalls = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        username = in.readString();
        groupId = in.readString();
        callerId = in.readInt();
        // Any non-zero byte reads as true.
        isLive = ((in.readByte() != 0) ? true : false);
        // The count read first sizes the array that readIntArray fills. For ids {5, 9} the writer
        // emits 2 and then the array, so this side allocates int[2] before filling it.
        int size = in.readInt();
        groupCallMembersIds = new int[size];
        in.readIntArray(groupCallMembersIds);
        callId = in.readString();
        callStatus = in.readString();
        // Nested days are resolved with the CallsDay class loader.
        pastCallsEntries = in.readArrayList(CallsDay.class.getClassLoader());
        description = in.readString();
        userId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(callType);
        dest.writeString(callTime);
        dest.writeString(url);
        dest.writeInt(numOfCalls);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(username);
        dest.writeString(groupId);
        dest.writeInt(callerId);
        dest.writeByte((byte) (isLive ? 1 : 0));
        // Replacing null with an empty array keeps the count and the array consistent, so a null
        // field arrives as an empty array; it also replaces the field on this object.
        if(groupCallMembersIds == null) {
            groupCallMembersIds = new int[0];
        }
        dest.writeInt(groupCallMembersIds.length);
        dest.writeIntArray(groupCallMembersIds);
        dest.writeString(callId);
        dest.writeString(callStatus);
        // A null history is written as one blank CallsDay, so the receiver gets a single day with
        // an empty date instead of null.
        if(pastCallsEntries == null) {
            pastCallsEntries = new ArrayList<CallsDay>();
            pastCallsEntries.add(new CallsDay());
        }
        dest.writeList(pastCallsEntries);
        dest.writeString(description);
        dest.writeString(userId);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<CallNotificationInfo> CREATOR = new Parcelable.Creator<CallNotificationInfo>(){
        @Override
        public CallNotificationInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new CallNotificationInfo(in);
        }

        @Override
        public CallNotificationInfo[] newArray(int size) {
            UiUtils.logLn("PG: CallNotificationInfo size: "+size);
            return new CallNotificationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
