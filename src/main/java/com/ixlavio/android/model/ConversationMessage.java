package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One chat message of a one-to-one or group conversation, as the chat screens show it and the
 * XMPP layer fills it from a received message. subtype tells plain text (null) from "audio",
 * "video", "image" (their media in mMediaMessage) and "calllog" (a call record in
 * mCallLogMessage). timestamp and ack are the server's: the timestamp stays null until the
 * server's echo of an outgoing message arrives.
 */
public class ConversationMessage extends HTTPObject {

    /**
     * The media of an audio, video or image message.
     */
    public static class MediaMessage {
        public String url;
        public String duration;
    }

    /**
     * The call record carried by a "calllog" message.
     */
    public static class CallLogMessage {
        public String callId;
        public String caller;
        public String receiver;
        public String calltype;
        public String timestamp;
        public String status;
    }

    public static final Parcelable.Creator<ConversationMessage> CREATOR = new Parcelable.Creator<ConversationMessage>() {

        @Override
        public ConversationMessage createFromParcel(Parcel source) {
            checkParcel(source);
            return new ConversationMessage(source);
        }

        @Override
        public ConversationMessage[] newArray(int size) {
            return new ConversationMessage[size];
        }
    };

    public MediaMessage mMediaMessage = new MediaMessage();
    public CallLogMessage mCallLogMessage = new CallLogMessage();

    private int id;
    private int fromUserId;
    private int toUserId;
    private String message;
    private Date date;
    private String userName;
    private String userFullName;
    private String msgId;
    private String timestamp;
    private String ack;
    private String dest;
    private String subtype;
    private boolean downloaded;
    private int seekBarPosition;
    private int audioPlayPosition;

    public ConversationMessage() {
    }

    public ConversationMessage(int id, int fromUserId, String message, Date date, String userName, String userFullName) {
        this.id = id;
        this.fromUserId = fromUserId;
        this.message = message;
        this.date = date;
        this.userName = userName;
        this.userFullName = userFullName;
    }

    /**
     * Reads in the order writeToParcel writes, after the header CREATOR skipped.
     */
    ConversationMessage(Parcel in) {
        id = in.readInt();
        fromUserId = in.readInt();
        toUserId = in.readInt();
        message = in.readString();
        long time = in.readLong();
        date = time == -1 ? null : new Date(time);
        userName = in.readString();
        userFullName = in.readString();
        msgId = in.readString();
        timestamp = in.readString();
        ack = in.readString();
        dest = in.readString();
        subtype = in.readString();
        downloaded = in.readInt() == 1;
        mMediaMessage.url = in.readString();
        mMediaMessage.duration = in.readString();
        mCallLogMessage.callId = in.readString();
        mCallLogMessage.caller = in.readString();
        mCallLogMessage.receiver = in.readString();
        mCallLogMessage.calltype = in.readString();
        mCallLogMessage.timestamp = in.readString();
        mCallLogMessage.status = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(fromUserId);
        dest.writeInt(toUserId);
        dest.writeString(message);
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeString(userName);
        dest.writeString(userFullName);
        dest.writeString(msgId);
        dest.writeString(timestamp);
        dest.writeString(ack);
        dest.writeString(this.dest);
        dest.writeString(subtype);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(mMediaMessage.url);
        dest.writeString(mMediaMessage.duration);
        dest.writeString(mCallLogMessage.callId);
        dest.writeString(mCallLogMessage.caller);
        dest.writeString(mCallLogMessage.receiver);
        dest.writeString(mCallLogMessage.calltype);
        dest.writeString(mCallLogMessage.timestamp);
        dest.writeString(mCallLogMessage.status);
    }

    /**
     * The same message seen twice (e.g. a history fetch and a live delivery): same id when both
     * have one, otherwise same sender, text and server timestamp.
     */
    public boolean isEqualMessage(ConversationMessage other) {
        if (other == null) {
            return false;
        }
        if (msgId != null && other.msgId != null) {
            return msgId.equals(other.msgId);
        }
        return fromUserId == other.fromUserId
                && (message == null ? other.message == null : message.equals(other.message))
                && (timestamp == null ? other.timestamp == null : timestamp.equals(other.timestamp));
    }

    public int getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(int fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setFromUserId(Integer fromUserId) {
        this.fromUserId = fromUserId != null ? fromUserId : 0;
    }

    public int getToUserId() {
        return toUserId;
    }

    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The text the chat list shows and copies.
     */
    public String getMessageText() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAck() {
        return ack;
    }

    public void setAck(String ack) {
        this.ack = ack;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getSeekBarPosition() {
        return seekBarPosition;
    }

    public void setSeekBarPosition(int seekBarPosition) {
        this.seekBarPosition = seekBarPosition;
    }

    public int getAudioPlayPosition() {
        return audioPlayPosition;
    }

    public void setAudioPlayPosition(int audioPlayPosition) {
        this.audioPlayPosition = audioPlayPosition;
    }
}
