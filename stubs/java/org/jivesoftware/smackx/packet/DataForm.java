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
 * The &lt;x xmlns='jabber:x:data'/&gt; element: form type, title, instructions and fields.
 */
public class DataForm implements PacketExtension {

    private final String type;
    private String title;
    private final List<String> instructions = new ArrayList<String>();
    private final List<FormField> fields = new ArrayList<FormField>();

    public DataForm(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public void addInstruction(String instruction) {
        instructions.add(instruction);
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
        if (title != null) {
            buf.append("<title>").append(StringUtils.escapeForXML(title)).append("</title>");
        }
        for (String instruction : instructions) {
            buf.append("<instructions>").append(StringUtils.escapeForXML(instruction))
                    .append("</instructions>");
        }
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
                    field.setLabel(parser.getAttributeValue("", "label"));
                    field.setType(parser.getAttributeValue("", "type"));
                    form.addField(field);
                } else if ("value".equals(name) && field != null
                        && parser.getDepth() == depth + 2) {
                    field.addValue(parser.nextText());
                } else if ("title".equals(name) && parser.getDepth() == depth + 1) {
                    form.setTitle(parser.nextText());
                } else if ("instructions".equals(name) && parser.getDepth() == depth + 1) {
                    form.addInstruction(parser.nextText());
                }
            }
            return form;
        }
    }
}
