/*
 * Stand-in for org.jivesoftware.smackx.pubsub.Node of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.pubsub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.xmlpull.v1.XmlPullParser;

/**
 * A pubsub node: its item event listeners are told of the items the service publishes to it
 * (event messages, http://jabber.org/protocol/pubsub#event).
 */
public class Node {

    public static final String EVENT_NAMESPACE = "http://jabber.org/protocol/pubsub#event";
    public static final String NAMESPACE = "http://jabber.org/protocol/pubsub";
    private static final long TIMEOUT = 10000;

    private final Connection connection;
    private final String id;
    private final Map<ItemEventListener<?>, PacketListener> listeners =
            new ConcurrentHashMap<ItemEventListener<?>, PacketListener>();

    public Node(Connection connection, String nodeId) {
        this.connection = connection;
        this.id = nodeId;
    }

    /**
     * Subscribes the given JID to this node at the server's pubsub service
     * (pubsub.<service name>); from then on the service sends it the items published here.
     */
    public void subscribe(final String jid) throws XMPPException {
        IQ request = new IQ() {
            public String getChildElementXML() {
                return "<pubsub xmlns=\"" + NAMESPACE + "\"><subscribe node=\"" + StringUtils.escapeForXML(id)
                        + "\" jid=\"" + StringUtils.escapeForXML(jid) + "\"/></pubsub>";
            }
        };
        request.setType(IQ.Type.SET);
        request.setTo("pubsub." + connection.getServiceName());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        IQ answer = (IQ) collector.nextResult(TIMEOUT);
        collector.cancel();
        if (answer == null) {
            throw new XMPPException("No response from server.");
        } else if (answer.getType() == IQ.Type.ERROR) {
            throw new XMPPException(answer.getError());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addItemEventListener(final ItemEventListener listener) {
        PacketListener packetListener = new PacketListener() {
            public void processPacket(Packet packet) {
                List<Item> items = parseItems(packet.getExtension("event", EVENT_NAMESPACE));
                if (!items.isEmpty()) {
                    listener.handlePublishedItems(new ItemPublishEvent(id, items));
                }
            }
        };
        listeners.put(listener, packetListener);
        connection.addPacketListener(packetListener, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && packet.getExtension("event", EVENT_NAMESPACE) != null;
            }
        });
    }

    public void removeItemEventListener(ItemEventListener<?> listener) {
        PacketListener packetListener = listeners.remove(listener);
        if (packetListener != null) {
            connection.removePacketListener(packetListener);
        }
    }

    /**
     * The items of this node in an event element: a PayloadItem where the item holds a
     * payload element, else an Item.
     */
    private List<Item> parseItems(PacketExtension event) {
        List<Item> items = new ArrayList<Item>();
        try {
            XmlPullParser parser = PacketParserUtils.parserFor(event.toXML());
            String node = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("items".equals(parser.getName())) {
                    node = parser.getAttributeValue("", "node");
                } else if ("item".equals(parser.getName()) && id.equals(node)) {
                    String itemId = parser.getAttributeValue("", "id");
                    int depth = parser.getDepth();
                    PacketExtension payload = null;
                    while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && payload == null) {
                            payload = PacketParserUtils.parsePacketExtension(parser.getName(),
                                    parser.getNamespace(), parser);
                        }
                    }
                    items.add(payload == null ? new Item(itemId, node)
                            : new PayloadItem<PacketExtension>(itemId, node, payload));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
