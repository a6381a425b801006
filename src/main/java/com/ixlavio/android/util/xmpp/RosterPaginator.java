/*
 * Fetches the roster in offset steps of PAGE_SIZE over the connection given to setConnection.
 * startRosterFetch adds a roster-packet listener and sends the request at offset 0; each sent
 * request's packet ID is stored with its offset, and the listener acts only on replies whose ID is
 * stored, removing it and either ending pagination or requesting the next offset. Ending sets
 * ready, clears paused and sends presence. onRosterCount and scheduleNextPage continue the same
 * chain from other callers.
 */
package com.ixlavio.android.util.xmpp;

import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Requests the roster page by page, PAGE_SIZE items at a time, and tracks
 * pending page requests by packet ID.
 */
public class RosterPaginator {

    public static final int PAGE_SIZE = 50;
    public static final int NO_PAGE = -1;

    private static volatile RosterPaginator instance;

    private int rosterOffset;
    private int totalCount;
    private boolean ready;
    private boolean paused;

    private OncamXmppConnection connection;
    /**
     * Maps the packet ID of each sent roster request to its offset; the map is synchronized since
     * the listener, the delayed thread in scheduleNextPage and outside callers all change it.
     */
    private Map<String, Integer> pendingRequests;

    private RosterPaginator() {
        rosterOffset = 0;
        totalCount = 0;
        pendingRequests = Collections.synchronizedMap(new HashMap<String, Integer>());
    }

    private void trackRequest(String packetId, Integer page) {
        pendingRequests.put(packetId, page);
    }

    private void untrackRequest(String packetId) {
        pendingRequests.remove(packetId);
    }

    private void clearRequests() {
        pendingRequests.clear();
    }

    private Integer findRequest(String packetId) {
        return pendingRequests.get(packetId);
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean val) {
        this.ready = val;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean val) {
        this.paused = val;
    }

    public static RosterPaginator getInstance() {
        if (instance == null) {
            synchronized (RosterPaginator.class) {
                if (instance == null) {
                    instance = new RosterPaginator();
                }
            }
        }
        return instance;
    }

    class RosterResponseListener implements PacketListener {

        private String lastUser = "";

        @Override
        public void processPacket(Packet pkt) {

            if (pkt == null) return;
            if (!(pkt instanceof RosterPacket)) return;

            RosterPacket resp = (RosterPacket) pkt;
            String id = resp.getPacketID();
            if (id == null) return;

            // Replies not matching a stored ID are dropped, and the ID is removed before going on,
            // so a second reply with the same ID does nothing.
            Integer page = findRequest(id);
            if (page == null) return;

            untrackRequest(id);

            int items = resp.getRosterItemCount();

            if (items < 1) {
                finishPagination();
                return;
            }

            // For a one-item page the loop leaves that item's user in current; if the previous
            // one-item page had the same user, for example offsets 100 and 150 both returning only
            // that user, pagination ends instead of repeating.
            if (items == 1) {
                String current = "";
                for (RosterPacket.Item i : resp.getRosterItems()) {
                    current = i.getUser();
                }
                if (lastUser.equals(current)) {
                    finishPagination();
                    return;
                }
                lastUser = current;
            }

            // Any page of two to 50 items leads to another request, so the chain ends only on an
            // empty page or a repeated lone item.
            requestNextPage(page);
        }

        private void finishPagination() {
            RosterPaginator.this.setPaused(false);
            RosterPaginator.this.setReady(true);
            RosterPaginator.this.connection.sendPresence();
        }

        private void requestNextPage(Integer page) {
            RosterPaginator.this.rosterOffset = page + RosterPaginator.PAGE_SIZE;

            String packetId = RosterPaginator.this.connection.sendXmppToGetRoster(RosterPaginator.this.rosterOffset);
            if (packetId != null) {
                RosterPaginator.this.trackRequest(packetId, RosterPaginator.this.rosterOffset);
            }
        }
    }

    public void setConnection(OncamXmppConnection con) {
        this.connection = con;
    }

    /**
     * Each call adds one more listener; a reply is acted on only by a listener that still finds
     * its ID stored. With a null underlying XMPPConnection no listener is added, yet the first
     * request is still sent.
     */
    public void startRosterFetch() {
        // Guard against null connection
        if (connection == null) {
            UiUtils.logLn("PG: ROSTER_PAGINATION: OncamRosterManager: checkForRoster: ------ THIS SHOULD NOT HAPPEN (oncamXmppConnection is null) ------ ");
            return;
        }

        XMPPConnection conn = connection.getConnection();
        if (conn != null) {
            conn.addPacketListener(new RosterResponseListener(),
                    new PacketFilter() {
                        public boolean accept(Packet packet) {
                            return packet != null && (packet instanceof RosterPacket);
                        }
                    });
        } else {
            UiUtils.logLn("PG: ROSTER_PAGINATION: OncamRosterManager: checkForRoster: ------ THIS SHOULD NOT HAPPEN (connection is null) ------ ");
        }

        rosterOffset = 0;
        setReady(false);
        setPaused(false);
        requestRosterPage(rosterOffset);
    }

    private void requestRosterPage(int page) {
        String packetId = connection.sendXmppToGetRoster(page);
        if (packetId != null) {
            trackRequest(packetId, Integer.valueOf(page));
        }
    }

    /**
     * Re-sends the request at the current offset; paused changes only through setPaused, and
     * finishPagination clears it.
     */
    public void resumeIfPaused() {
        if (isPaused()) {
            requestRosterPage(rosterOffset);
        }
    }
    
    /**
     * Acts only on an ID stored with NO_PAGE. The ID is removed and the offset reset before
     * parseInt, so a non-numeric count throws NumberFormatException with no restart request sent.
     */
    public void onRosterCount(String packetId, String countStr) {
        Integer page = findRequest(packetId);
        if (page != null && page.intValue() == NO_PAGE) {
            untrackRequest(packetId);

            rosterOffset = 0;
            totalCount = Integer.parseInt(countStr);

            String pId = connection.sendXmppToGetRoster(rosterOffset);
            if (pId != null) {
                trackRequest(pId, Integer.valueOf(rosterOffset));
            }
        }
    }

    /**
     * With the flag true it returns at once and the ID stays stored. Otherwise a stored offset of
     * 100 makes rosterOffset 150 right away, and a new thread sends the request for 150 two
     * seconds later.
     */
    public void scheduleNextPage(String packetId, boolean scheduleRosterRequestAfter10seconds) {
        if (scheduleRosterRequestAfter10seconds) return;

        Integer page = findRequest(packetId);
        if (page == null) return;

        untrackRequest(packetId);

        // The delayed thread sends the offset computed here, so a change to rosterOffset made in
        // the meantime does not change which offset is sent.
        final int nextOffset = page.intValue() + PAGE_SIZE;
        rosterOffset = nextOffset;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) { }

                String pId = connection.sendXmppToGetRoster(nextOffset);
                if (pId != null) {
                    trackRequest(pId, Integer.valueOf(nextOffset));
                }
            }
        });
        t.start();
    }
}
