/*
 * Stand-in for org.jivesoftware.smackx.packet.AdHocCommandData of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it). The fork's command
 * answers carry result items (history rows, feed posts, permission and drop-in values), read
 * into the Item* classes below by AdHocCommandDataProvider.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.commands.AdHocCommand;

/**
 * A &lt;command xmlns='http://jabber.org/protocol/commands'/&gt; request or answer: node,
 * session, action, status, data form and result items. An answer read from the wire writes
 * itself back exactly as it came, so its XML can be read again.
 */
public class AdHocCommandData extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/commands";

    private String node;
    private String sessionID;
    private AdHocCommand.Action action;
    private AdHocCommand.Status status;
    private DataForm form;
    private final List<Object> items = new ArrayList<Object>();
    private String receivedXML;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public AdHocCommand.Action getAction() {
        return action;
    }

    public void setAction(AdHocCommand.Action action) {
        this.action = action;
    }

    public AdHocCommand.Status getStatus() {
        return status;
    }

    public void setStatus(AdHocCommand.Status status) {
        this.status = status;
    }

    public DataForm getForm() {
        return form;
    }

    public void setForm(DataForm form) {
        this.form = form;
    }

    /**
     * The result items, each one of the Item* classes or DropInMuteData.
     */
    public Iterator<Object> getItems() {
        return new ArrayList<Object>(items).iterator();
    }

    public void addItem(Object item) {
        items.add(item);
    }

    /**
     * Keeps the command element as received; getChildElementXML() then returns it.
     */
    public void setReceivedXML(String xml) {
        this.receivedXML = xml;
    }

    public String getChildElementXML() {
        if (receivedXML != null) {
            return receivedXML;
        }
        StringBuilder buf = new StringBuilder("<command xmlns=\"" + NAMESPACE + "\"");
        if (node != null) {
            buf.append(" node=\"").append(StringUtils.escapeForXML(node)).append("\"");
        }
        if (sessionID != null) {
            buf.append(" sessionid=\"").append(StringUtils.escapeForXML(sessionID)).append("\"");
        }
        if (action != null) {
            buf.append(" action=\"").append(action).append("\"");
        }
        if (status != null) {
            buf.append(" status=\"").append(status).append("\"");
        }
        buf.append(">");
        if (form != null) {
            buf.append(form.toXML());
        }
        buf.append("</command>");
        return buf.toString();
    }

    /** An outcome: status, description and error text. */
    public static class ItemCommon {
        public String _status;
        public String _desc;
        public String _error;
    }

    /** One stored chat message of a history answer. */
    public static class ItemForHistory {
        public String _msgID;
        public String _body;
        public String _stype;
        public String _timestamp;
        public String _name;
        public String _ack;

        public boolean equals(Object o) {
            if (!(o instanceof ItemForHistory)) {
                return false;
            }
            ItemForHistory other = (ItemForHistory) o;
            return eq(_msgID, other._msgID) && eq(_body, other._body) && eq(_stype, other._stype)
                    && eq(_timestamp, other._timestamp) && eq(_name, other._name);
        }

        public int hashCode() {
            return (String.valueOf(_msgID) + _timestamp + _name).hashCode();
        }
    }

    /** One post of a feed answer; _ts is "yyyy-MM-dd HH:mm:ss". */
    public static class ItemForFeedPost {
        public String _body;
        public String _fname;
        public String _lname;
        public String _ts;
        public String _url1;
        public String _url2;
        public String _userid;
        public String _username;
    }

    /** The answer to a drop-in call request. */
    public static class ItemForDropInCall {
        public String _return;
        public String _desc;
    }

    /** A user's permission values. */
    public static class ItemForDropInPermission {
        public String _p_priv_call;
        public String _p_pub_call;
        public String _p_follow;
        public String _p_priv_chat;
        public String _p_dropin;
    }

    /** The drop-in mute value. */
    public static class ItemForDropInMute {
        public String _return;
        public String _mute_time;
    }

    /** A drop-in mute answer: its title ("drop in value", "drop in muted", ...) and value. */
    public static class DropInMuteData {
        public String _title;
        public ItemForDropInMute _itemForDropInMute;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
