/*
 * Stand-in for org.jivesoftware.smack.Roster of the modified Smack 3.x XMPP client library the
 * app is written against (no registry serves it). The fork adds getEntriesMap(),
 * updateRoster(Roster), getRosterEntriesByPacket(RosterPacket) and getUnfiledEntryList().
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user's roster: entries from every roster answer and push the connection receives, and
 * the latest presence of each contact.
 */
public class Roster {

    private final XMPPConnection connection;
    private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();
    private final List<RosterEntry> unfiledEntries = new CopyOnWriteArrayList<RosterEntry>();
    private final Map<String, Map<String, Presence>> presenceMap =
            new ConcurrentHashMap<String, Map<String, Presence>>();
    private final List<RosterListener> rosterListeners = new CopyOnWriteArrayList<RosterListener>();
    private SubscriptionMode subscriptionMode = SubscriptionMode.accept_all;

    Roster(XMPPConnection connection) {
        this.connection = connection;
    }

    public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
        this.subscriptionMode = subscriptionMode;
    }

    /**
     * Asks the server for the whole roster; the answer fills this roster.
     */
    public void reload() {
        RosterPacket request = new RosterPacket();
        request.setType(IQ.Type.GET);
        connection.sendPacket(request);
    }

    public void addRosterListener(RosterListener rosterListener) {
        if (!rosterListeners.contains(rosterListener)) {
            rosterListeners.add(rosterListener);
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Collection<RosterEntry> getEntries() {
        return Collections.unmodifiableCollection(new ArrayList<RosterEntry>(entries.values()));
    }

    /**
     * The live map of entries by bare JID; removing from it removes the entry.
     */
    public Map<String, RosterEntry> getEntriesMap() {
        return entries;
    }

    /**
     * The live list of entries in no group; removing from it removes them from that list only.
     */
    public List<RosterEntry> getUnfiledEntryList() {
        return unfiledEntries;
    }

    public RosterEntry getEntry(String user) {
        if (user == null) {
            return null;
        }
        return entries.get(key(user));
    }

    /**
     * Adds the entries of an earlier roster that this one does not hold yet.
     */
    public void updateRoster(Roster older) {
        if (older == null || older == this) {
            return;
        }
        for (Map.Entry<String, RosterEntry> entry : older.entries.entrySet()) {
            if (!entries.containsKey(entry.getKey())) {
                entries.put(entry.getKey(), entry.getValue());
                if (older.unfiledEntries.contains(entry.getValue())) {
                    unfiledEntries.add(entry.getValue());
                }
            }
        }
    }

    /**
     * The entries for the items of a roster answer, in the packet's order: the roster's own
     * entry where it has one, else a new entry made from the item.
     */
    public List<RosterEntry> getRosterEntriesByPacket(RosterPacket packet) {
        List<RosterEntry> result = new ArrayList<RosterEntry>();
        for (RosterPacket.Item item : packet.getRosterItems()) {
            if (item.getUser() == null || item.getItemType() == RosterPacket.ItemType.remove) {
                continue;
            }
            RosterEntry entry = entries.get(key(item.getUser()));
            result.add(entry != null ? entry : new RosterEntry(item));
        }
        return result;
    }

    /**
     * The best presence of the user (highest mode among the available resources), or an
     * unavailable presence if none is known.
     */
    public Presence getPresence(String user) {
        String bare = key(user);
        Map<String, Presence> userPresences = presenceMap.get(bare);
        if (userPresences != null) {
            Presence best = null;
            for (Presence presence : userPresences.values()) {
                if (presence.isAvailable() && (best == null || rank(presence) > rank(best))) {
                    best = presence;
                }
            }
            if (best != null) {
                return best;
            }
        }
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setFrom(bare);
        return presence;
    }

    void putEntry(RosterEntry entry) {
        entries.put(key(entry.getUser()), entry);
    }

    /**
     * Takes the items of a roster answer or push; a push is acknowledged.
     */
    void handleRosterPacket(RosterPacket packet) {
        if (packet.getType() != IQ.Type.RESULT && packet.getType() != IQ.Type.SET) {
            return;
        }
        List<String> added = new ArrayList<String>();
        List<String> updated = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        for (RosterPacket.Item item : packet.getRosterItems()) {
            if (item.getUser() == null) {
                continue;
            }
            String bare = key(item.getUser());
            RosterEntry entry = entries.get(bare);
            if (item.getItemType() == RosterPacket.ItemType.remove) {
                if (entry != null) {
                    entries.remove(bare);
                    unfiledEntries.remove(entry);
                    presenceMap.remove(bare);
                    deleted.add(item.getUser());
                }
            } else if (entry == null) {
                entry = new RosterEntry(item);
                entries.put(bare, entry);
                if (item.getGroupNames().isEmpty()) {
                    unfiledEntries.add(entry);
                }
                added.add(item.getUser());
            } else {
                entry.update(item);
                if (item.getGroupNames().isEmpty()) {
                    if (!unfiledEntries.contains(entry)) {
                        unfiledEntries.add(entry);
                    }
                } else {
                    unfiledEntries.remove(entry);
                }
                updated.add(item.getUser());
            }
        }
        if (packet.getType() == IQ.Type.SET) {
            IQ ack = new IQ() {
                public String getChildElementXML() {
                    return null;
                }
            };
            ack.setType(IQ.Type.RESULT);
            ack.setPacketID(packet.getPacketID());
            ack.setTo(packet.getFrom());
            connection.sendPacket(ack);
        }
        for (RosterListener listener : rosterListeners) {
            try {
                if (!added.isEmpty()) {
                    listener.entriesAdded(added);
                }
                if (!updated.isEmpty()) {
                    listener.entriesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.entriesDeleted(deleted);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tracks a contact's presence; with accept_all a subscription request is granted.
     */
    void handlePresence(Presence presence) {
        String from = presence.getFrom();
        if (from == null) {
            return;
        }
        String bare = key(from);
        String resource = StringUtils.parseResource(from);
        if (presence.getType() == Presence.Type.available
                || presence.getType() == Presence.Type.unavailable) {
            Map<String, Presence> userPresences = presenceMap.get(bare);
            if (userPresences == null) {
                userPresences = new ConcurrentHashMap<String, Presence>();
                presenceMap.put(bare, userPresences);
            }
            if (presence.getType() == Presence.Type.available) {
                userPresences.put(resource, presence);
            } else {
                userPresences.remove(resource);
            }
            if (entries.containsKey(bare)) {
                for (RosterListener listener : rosterListeners) {
                    try {
                        listener.presenceChanged(presence);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (presence.getType() == Presence.Type.subscribe
                && subscriptionMode == SubscriptionMode.accept_all) {
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(bare);
            connection.sendPacket(subscribed);
        }
    }

    private static int rank(Presence presence) {
        Presence.Mode mode = presence.getMode() == null ? Presence.Mode.available : presence.getMode();
        switch (mode) {
            case chat: return 4;
            case available: return 3;
            case away: return 2;
            case xa: return 1;
            default: return 0;
        }
    }

    private static String key(String user) {
        return StringUtils.parseBareAddress(user).toLowerCase(Locale.US);
    }

    public enum SubscriptionMode {
        accept_all, reject_all, manual
    }
}
