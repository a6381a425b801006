/*
 * Stand-in for org.jivesoftware.smack.packet.Message of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it). The fork's message carries extra
 * attributes on the message element (subtype, ack, dest, timestamp, uuid, room, url, uploadid,
 * memberjid) and a "post" type.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A message stanza with body, subject and the fork's extra attributes.
 */
public class Message extends Packet {

    private Type type = Type.normal;
    private String subject;
    private String body;

    private String subtype;
    private String ack;
    private String dest;
    private String timestamp;
    private String uuid;
    private String room;
    private String url;
    private String uploadId;
    private String memberJid;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        appendCommonAttributes(buf);
        if (type != Type.normal) {
            attr(buf, "type", type.toString());
        }
        attr(buf, "subtype", subtype);
        attr(buf, "ack", ack);
        attr(buf, "dest", dest);
        attr(buf, "timestamp", timestamp);
        attr(buf, "uuid", uuid);
        attr(buf, "room", room);
        attr(buf, "url", url);
        attr(buf, "uploadid", uploadId);
        attr(buf, "memberjid", memberJid);
        buf.append(">");
        if (subject != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(subject)).append("</subject>");
        }
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        if (type == Type.error && getError() != null) {
            buf.append(getError().toXML());
        }
        buf.append(getExtensionsXML());
        buf.append("</message>");
        return buf.toString();
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value))
                    .append("\"");
        }
    }

    /**
     * Message types; "post" is the fork's type for profile posts.
     */
    public enum Type {
        normal, chat, groupchat, headline, error, post;

        /**
         * Unknown or null names give normal.
         */
        public static Type fromString(String name) {
            try {
                return Type.valueOf(name);
            } catch (Exception e) {
                return normal;
            }
        }
    }
}
