/*
 * Plain bean for one chat-history record: a boxed Long id plus eight text fields covering type,
 * message, length, timestamp, a double-check flag, actor, action owner and history owner. It has
 * no logic, so whatever values callers set are kept and returned unchanged.
 */
package com.ixlavio.android.usercache;

public class ChatHistory {

    /**
     * Boxed Long, so a record can exist without an id; the no-arg constructor leaves it null.
     */
    private Long id;
    private String chatType;
    private String chatMessage;
    /**
     * Length and timestamp are stored as text, so nothing here parses them or checks a range.
     */
    private String chatLength;
    private String chatTimeStamp;
    private String chatDoubleCheck;
    private String chatActor;
    private String chatActionOwner;
    private String chatHistoryOwner;

    public ChatHistory() {

    }

    /**
     * Sets only the id and leaves every text field null.
     */
    public ChatHistory(Long id) {
        this.id = id;
    }

    /**
     * Assigns all nine fields in declaration order with no defaults, so null arguments stay null.
     */
    public ChatHistory(Long id, String chatType, String chatMessage, String chatLength, String chatTimeStamp, String chatDoubleCheck, String chatActor, String chatActionOwner, String chatHistoryOwner) {
        this.id = id;
        this.chatType = chatType;
        this.chatMessage = chatMessage;
        this.chatLength = chatLength;
        this.chatTimeStamp = chatTimeStamp;
        this.chatDoubleCheck = chatDoubleCheck;
        this.chatActor = chatActor;
        this.chatActionOwner = chatActionOwner;
        this.chatHistoryOwner = chatHistoryOwner;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(String chatMessage) {
        this.chatMessage = chatMessage;
    }

    public String getChatLength() {
        return chatLength;
    }

    public void setChatLength(String chatLength) {
        this.chatLength = chatLength;
    }

    public String getChatTimeStamp() {
        return chatTimeStamp;
    }

    public void setChatTimeStamp(String chatTimeStamp) {
        this.chatTimeStamp = chatTimeStamp;
    }

    public String getChatDoubleCheck() {
        return chatDoubleCheck;
    }

    public void setChatDoubleCheck(String chatDoubleCheck) {
        this.chatDoubleCheck = chatDoubleCheck;
    }

    public String getChatActor() {
        return chatActor;
    }

    public void setChatActor(String chatActor) {
        this.chatActor = chatActor;
    }

    public String getChatActionOwner() {
        return chatActionOwner;
    }

    public void setChatActionOwner(String chatActionOwner) {
        this.chatActionOwner = chatActionOwner;
    }

    public String getChatHistoryOwner() {
        return chatHistoryOwner;
    }

    public void setChatHistoryOwner(String chatHistoryOwner) {
        this.chatHistoryOwner = chatHistoryOwner;
    }
}
