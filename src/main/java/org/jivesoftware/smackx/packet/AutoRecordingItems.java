package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The automatic call recordings. The request is &lt;query xmlns='stream:media' timestamp=..
 * count=../&gt; (recordings after the timestamp, at most count); the answer lists &lt;item
 * id=.. callid=.. hostid=.. files=.. len=.. timestamp=../&gt;. With the namespace
 * 'stream:media#delete' and &lt;upload id=../&gt; items it deletes recordings.
 */
public class AutoRecordingItems extends IQ {

    private String namespace = "stream:media";
    private String timestamp;
    private String count;
    private final List<Item> items = new ArrayList<Item>();

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"")
                .append(StringUtils.escapeForXML(namespace)).append("\"");
        attr(buf, "timestamp", timestamp);
        attr(buf, "count", count);
        buf.append(">");
        for (Item item : items) {
            buf.append(item.toXML());
        }
        buf.append("</query>");
        return buf.toString();
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value))
                    .append("\"");
        }
    }

    /**
     * One recording: files is the URL of the recorded file, len its length, timestamp when it
     * was made.
     */
    public static class Item {
        private final String elementName;
        public String id;
        public String callid;
        public String hostid;
        public String files;
        public String len;
        public long timestamp;

        public Item(String elementName, String id) {
            this.elementName = elementName;
            this.id = id;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<").append(elementName);
            attr(buf, "id", id);
            attr(buf, "callid", callid);
            attr(buf, "hostid", hostid);
            attr(buf, "files", files);
            attr(buf, "len", len);
            if (timestamp != 0) {
                attr(buf, "timestamp", String.valueOf(timestamp));
            }
            return buf.append("/>").toString();
        }
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            AutoRecordingItems packet = new AutoRecordingItems();
            packet.setNamespace(parser.getNamespace());
            packet.setTimestamp(parser.getAttributeValue("", "timestamp"));
            packet.setCount(parser.getAttributeValue("", "count"));
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && parser.getDepth() == depth + 1) {
                    Item item = new Item(parser.getName(), parser.getAttributeValue("", "id"));
                    item.callid = parser.getAttributeValue("", "callid");
                    item.hostid = parser.getAttributeValue("", "hostid");
                    item.files = parser.getAttributeValue("", "files");
                    item.len = parser.getAttributeValue("", "len");
                    String ts = parser.getAttributeValue("", "timestamp");
                    try {
                        item.timestamp = ts == null ? 0 : Long.parseLong(ts.trim());
                    } catch (NumberFormatException e) {
                        item.timestamp = 0;
                    }
                    packet.addItem(item);
                }
            }
            return packet;
        }
    }
}
