/*
 * Stand-in for org.jivesoftware.smack.RosterEntry of the modified Smack 3.x XMPP client library
 * the app is written against (no registry serves it). The fork's entries carry the extra roster
 * attributes (dropin, follow, privCall, names, urls, lastContacted, fromMe, fromRoster).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * One person in the roster.
 */
public class RosterEntry {

    private final String user;
    private String name;
    private RosterPacket.ItemType type;
    private String dropin;
    private String follow;
    private String privCall;
    private String firstName;
    private String lastName;
    private String url1;
    private String url2;
    private String lastContacted;
    private String fromMe;
    private String fromRoster;

    RosterEntry(RosterPacket.Item item) {
        this.user = item.getUser();
        update(item);
    }

    /**
     * Takes the values of a newer item for the same user.
     */
    void update(RosterPacket.Item item) {
        name = item.getName();
        type = item.getItemType();
        dropin = item.getDropin();
        follow = item.getFollow();
        privCall = item.getPrivCall();
        firstName = item.getFirstName();
        lastName = item.getLastName();
        url1 = item.getUrl1();
        url2 = item.getUrl2();
        lastContacted = item.getLastContacted();
        fromMe = item.getFromMe();
        fromRoster = item.getFromRoster();
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public RosterPacket.ItemType getType() {
        return type;
    }

    public String getDropin() {
        return dropin;
    }

    public void setDropin(String dropin) {
        this.dropin = dropin;
    }

    public String getFollow() {
        return follow;
    }

    public String getPrivCall() {
        return privCall;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUrl1() {
        return url1;
    }

    public String getUrl2() {
        return url2;
    }

    public String getLastContacted() {
        return lastContacted;
    }

    public String getFromMe() {
        return fromMe;
    }

    public void setFromMe(String fromMe) {
        this.fromMe = fromMe;
    }

    public String getFromRoster() {
        return fromRoster;
    }

    public void setFromRoster(String fromRoster) {
        this.fromRoster = fromRoster;
    }

    public String toString() {
        return (name != null ? name + ": " : "") + user;
    }

    public boolean equals(Object object) {
        return object instanceof RosterEntry && user != null
                && user.equals(((RosterEntry) object).getUser());
    }

    public int hashCode() {
        return user == null ? 0 : user.hashCode();
    }
}
