/*
 * Stand-in for org.jivesoftware.smackx.packet.DataForm of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.FormField;
import org.xmlpull.v1.XmlPullParser;

/**
 * The &lt;x xmlns='jabber:x:data'/&gt; element: form type and fields.
 */
public class DataForm implements PacketExtension {

    private final String type;
    private final List<FormField> fields = new ArrayList<FormField>();

    public DataForm(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Iterator<FormField> getFields() {
        synchronized (fields) {
            return new ArrayList<FormField>(fields).iterator();
        }
    }

    public void addField(FormField field) {
        synchronized (fields) {
            fields.add(field);
        }
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "jabber:x:data";
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns=\"jabber:x:data\"");
        if (type != null) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        synchronized (fields) {
            for (FormField field : fields) {
                buf.append(field.toXML());
            }
        }
        buf.append("</x>");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            DataForm form = new DataForm(parser.getAttributeValue("", "type"));
            FormField field = null;
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("field".equals(name) && parser.getDepth() == depth + 1) {
                    field = new FormField(parser.getAttributeValue("", "var"));
                    field.setType(parser.getAttributeValue("", "type"));
                    form.addField(field);
                } else if ("value".equals(name) && field != null
                        && parser.getDepth() == depth + 2) {
                    field.addValue(parser.nextText());
                }
            }
            return form;
        }
    }
}
