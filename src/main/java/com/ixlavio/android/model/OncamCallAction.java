package com.ixlavio.android.model;

/**
 * A call action the server sends over XMPP (an IQ with a data form): who calls whom, the kind of
 * call (private, public, drop-in, favourites, pay-per-view) and what happens to it (invite, join,
 * end, forward). OncamXmppConnection parses it from the packet's XML; the call screens read it.
 * For a pay-per-view call it also holds the start time, duration, topic and who may watch.
 */
public class OncamCallAction {
    private String id;
    private String to;
    private String from;
    private String msgType;
    private String type;
    private String callType;
    private String inviteType;
    private String hostId;
    private String callId;
    private String endAction;
    private String forward;
    private String youtubeVideoId;
    private String pnText;
    private String token;
    private String message;
    /** The caller's name, when the action carries it (the parser reads none yet: null). */
    private String firstName;
    private String lastName;
    private long ppvStartTime;
    private int ppvDuration;
    private String ppvDescription;
    private String ppvPermission;

    public void setId(String id) {
        this.id = id;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getInviteType() {
        return inviteType;
    }

    public void setInviteType(String inviteType) {
        this.inviteType = inviteType;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getEndAction() {
        return endAction;
    }

    public void setEndAction(String endAction) {
        this.endAction = endAction;
    }

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public String getYoutubeVideoId() {
        return youtubeVideoId;
    }

    public void setYoutubeVideoId(String youtubeVideoId) {
        this.youtubeVideoId = youtubeVideoId;
    }

    public String getPnText() {
        return pnText;
    }

    public void setPnText(String pnText) {
        this.pnText = pnText;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setPPVStartTime(long ppvStartTime) {
        this.ppvStartTime = ppvStartTime;
    }

    public int getPPVDuration() {
        return ppvDuration;
    }

    public void setPPVDuration(int ppvDuration) {
        this.ppvDuration = ppvDuration;
    }

    /**
     * The topic is the description the form carries.
     */
    public String getPPVTopic() {
        return ppvDescription;
    }

    public void setPPVDescription(String ppvDescription) {
        this.ppvDescription = ppvDescription;
    }

    public String getPPVPermission() {
        return ppvPermission;
    }

    public void setPPVPermission(String ppvPermission) {
        this.ppvPermission = ppvPermission;
    }
}
