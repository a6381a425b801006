/*
 * Stand-in for org.jivesoftware.smack.util.PacketParserUtils of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it). Unlike stock Smack, an IQ
 * child no provider knows is kept as XML, and the fork's message and presence kinds are built.
 */
package org.jivesoftware.smack.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.SnapMessage;
import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads stanzas from a namespace-aware pull parser standing on their start tag.
 */
public class PacketParserUtils {

    public static XmlPullParser newParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    /**
     * A parser over the XML text, standing on its first start tag.
     */
    public static XmlPullParser parserFor(String xml) throws Exception {
        XmlPullParser parser = newParser();
        parser.setInput(new StringReader(xml));
        while (parser.getEventType() != XmlPullParser.START_TAG) {
            parser.next();
        }
        return parser;
    }

    /**
     * The element the parser stands on, with all it holds, as XML text; the parser is left on
     * its end tag. The element declares the namespace it is in, so the text stands alone.
     */
    public static String readElementXml(XmlPullParser parser) throws Exception {
        StringBuilder buf = new StringBuilder();
        int startDepth = parser.getDepth();
        boolean open = false;
        while (true) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                if (open) {
                    buf.append('>');
                }
                buf.append('<').append(qname(parser.getPrefix(), parser.getName()));
                int depth = parser.getDepth();
                int from = parser.getNamespaceCount(depth - 1);
                int to = parser.getNamespaceCount(depth);
                List<String> declared = new ArrayList<String>();
                for (int i = from; i < to; i++) {
                    String prefix = parser.getNamespacePrefix(i);
                    declared.add(prefix == null ? "" : prefix);
                    appendNamespace(buf, prefix, parser.getNamespaceUri(i));
                }
                if (depth == startDepth) {
                    String prefix = parser.getPrefix();
                    if (!declared.contains(prefix == null ? "" : prefix)) {
                        appendNamespace(buf, prefix, parser.getNamespace());
                    }
                }
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    buf.append(' ')
                            .append(qname(parser.getAttributePrefix(i), parser.getAttributeName(i)))
                            .append("=\"").append(StringUtils.escapeForXML(parser.getAttributeValue(i)))
                            .append('"');
                }
                open = true;
            } else if (event == XmlPullParser.END_TAG) {
                if (open) {
                    buf.append("/>");
                    open = false;
                } else {
                    buf.append("</").append(qname(parser.getPrefix(), parser.getName())).append('>');
                }
                if (parser.getDepth() == startDepth) {
                    return buf.toString();
                }
            } else if (event == XmlPullParser.TEXT) {
                if (open) {
                    buf.append('>');
                    open = false;
                }
                buf.append(escapeText(parser.getText()));
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("document ended inside an element");
            }
            parser.next();
        }
    }

    public static Packet parseMessage(XmlPullParser parser) throws Exception {
        String xml = readElementXml(parser);
        XmlPullParser p = parserFor(xml);
        List<String> children = childNames(parserFor(xml));
        if (children.contains("stream")) {
            return children.contains("metadata") ? parseVideoMessage(p) : parseSnapMessage(p);
        }
        Message message = new Message();
        readCommonAttributes(p, message);
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String name = p.getAttributeName(i).toLowerCase(Locale.US);
            String value = p.getAttributeValue(i);
            if ("type".equals(name)) {
                message.setType(Message.Type.fromString(value));
            } else if ("subtype".equals(name)) {
                message.setSubtype(value);
            } else if ("ack".equals(name)) {
                message.setAck(value);
            } else if ("dest".equals(name)) {
                message.setDest(value);
            } else if ("timestamp".equals(name)) {
                message.setTimestamp(value);
            } else if ("uuid".equals(name)) {
                message.setUuid(value);
            } else if ("room".equals(name)) {
                message.setRoom(value);
            } else if ("url".equals(name)) {
                message.setUrl(value);
            } else if ("uploadid".equals(name)) {
                message.setUploadId(value);
            } else if ("memberjid".equals(name)) {
                message.setMemberJid(value);
            }
        }
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != 2) {
                continue;
            }
            String name = p.getName();
            if ("subject".equals(name) && message.getSubject() == null) {
                message.setSubject(p.nextText());
            } else if ("body".equals(name) && message.getBody() == null) {
                message.setBody(p.nextText());
            } else if ("error".equals(name)) {
                message.setError(parseError(p));
            } else {
                message.addExtension(parsePacketExtension(name, p.getNamespace(), p));
            }
        }
        return message;
    }

    private static Packet parseSnapMessage(XmlPullParser p) throws Exception {
        SnapMessage message = new SnapMessage();
        readCommonAttributes(p, message);
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != 2) {
                continue;
            }
            String name = p.getName();
            if ("body".equals(name)) {
                message.setBody(p.nextText());
            } else if ("members".equals(name)) {
                message.setType(SnapMessage.Type.fromString(p.getAttributeValue("", "type")));
                message.setMembers(p.nextText());
            } else if ("stream".equals(name)) {
                String stream = p.getAttributeValue("", "name");
                if (stream != null) {
                    message.setStreamName(stream);
                }
            } else {
                message.addExtension(parsePacketExtension(name, p.getNamespace(), p));
            }
        }
        return message;
    }

    private static Packet parseVideoMessage(XmlPullParser p) throws Exception {
        VideoMessage message = new VideoMessage();
        readCommonAttributes(p, message);
        message.setSubtype(VideoMessage.Subtype.fromString(p.getAttributeValue("", "subtype")));
        String lang = p.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
        if (lang != null) {
            message.setLanguage(lang);
        }
        String text = null;
        String center = null;
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if (p.getDepth() == 2) {
                if ("stream".equals(name)) {
                    message.setStreamName(p.getAttributeValue("", "name"));
                } else if ("groupid".equals(name)) {
                    message.setGroupid(p.nextText());
                } else if (!"metadata".equals(name)) {
                    message.addExtension(parsePacketExtension(name, p.getNamespace(), p));
                }
            } else if (p.getDepth() == 3) {
                if ("type".equals(name)) {
                    message.setType(p.nextText());
                } else if ("callid".equals(name)) {
                    message.setCallId(p.nextText());
                } else if ("hostid".equals(name)) {
                    message.setHostId(p.nextText());
                } else if ("len".equals(name)) {
                    String len = p.nextText().trim();
                    message.setLen(len.isEmpty() ? 0f : Float.parseFloat(len));
                } else if ("mode".equals(name)) {
                    String mode = p.nextText().trim();
                    message.setMode(mode.isEmpty() ? 0 : Integer.parseInt(mode));
                } else if ("device_type".equals(name)) {
                    message.setDeviceType(p.nextText());
                } else if ("files".equals(name)) {
                    for (String file : p.nextText().split(",")) {
                        if (!file.isEmpty()) {
                            message.addFile(file);
                        }
                    }
                } else if ("filterinfor".equals(name)) {
                    String filter = p.nextText();
                    message.setFilterinfor(filter.isEmpty() ? null : filter);
                } else if ("textinfor".equals(name)) {
                    while (!(p.next() == XmlPullParser.END_TAG && "textinfor".equals(p.getName()))) {
                        if (p.getEventType() == XmlPullParser.START_TAG) {
                            if ("text".equals(p.getName())) {
                                text = p.nextText();
                            } else if ("center".equals(p.getName())) {
                                center = p.nextText();
                            }
                        }
                    }
                }
            } else if (p.getDepth() == 4 && "emojiinfo".equals(name)) {
                String emoji = null;
                String emojiCenter = null;
                while (!(p.next() == XmlPullParser.END_TAG && "emojiinfo".equals(p.getName()))) {
                    if (p.getEventType() == XmlPullParser.START_TAG) {
                        if ("emoji".equals(p.getName())) {
                            emoji = p.nextText();
                        } else if ("center".equals(p.getName())) {
                            emojiCenter = p.nextText();
                        }
                    }
                }
                if (emoji != null && emojiCenter != null) {
                    message.addEmojiinfo(emoji, emojiCenter);
                }
            }
        }
        message.setText(text);
        message.setCenter(center);
        return message;
    }

    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        String xml = readElementXml(parser);
        XmlPullParser p = parserFor(xml);
        Presence.Type type = Presence.Type.fromString(p.getAttributeValue("", "type"));
        Presence presence;
        if (childNamespaces(parserFor(xml)).contains(CallHistoryPresence.NAMESPACE)) {
            presence = new CallHistoryPresence(type);
        } else {
            presence = new Presence(type);
        }
        readCommonAttributes(p, presence);
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != 2) {
                continue;
            }
            String name = p.getName();
            if ("status".equals(name)) {
                presence.setStatus(p.nextText());
            } else if ("show".equals(name)) {
                presence.setMode(Presence.Mode.fromString(p.nextText().trim()));
            } else if ("error".equals(name)) {
                presence.setError(parseError(p));
            } else if (presence instanceof CallHistoryPresence
                    && CallHistoryPresence.NAMESPACE.equals(p.getNamespace())) {
                ((CallHistoryPresence) presence).parseCall(p);
            } else {
                presence.addExtension(parsePacketExtension(name, p.getNamespace(), p));
            }
        }
        return presence;
    }

    /**
     * The IQ the parser stands on. Its child goes to the provider registered for its element
     * name and namespace; with none, the child's XML is kept as it came (see UnparsedIQ).
     */
    public static IQ parseIQ(XmlPullParser parser) throws Exception {
        String id = parser.getAttributeValue("", "id");
        String to = parser.getAttributeValue("", "to");
        String from = parser.getAttributeValue("", "from");
        IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
        IQ iq = null;
        XMPPError error = null;
        String childXml = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if ("error".equals(name)) {
                    error = parseError(parser);
                } else if (iq == null) {
                    childXml = readElementXml(parser);
                    Object provider = ProviderManager.getInstance().getIQProvider(name, namespace);
                    if (provider != null) {
                        try {
                            iq = ((IQProvider) provider).parseIQ(parserFor(childXml));
                        } catch (Exception e) {
                            e.printStackTrace();
                            iq = null;
                        }
                    }
                    if (iq == null) {
                        iq = new UnparsedIQ(childXml);
                    }
                } else {
                    readElementXml(parser);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (iq == null) {
            iq = new UnparsedIQ(null);
        }
        iq.setPacketID(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        iq.setError(error);
        return iq;
    }

    /**
     * An error element: legacy code, type, the defined condition and the text.
     */
    public static XMPPError parseError(XmlPullParser parser) throws Exception {
        String code = parser.getAttributeValue("", "code");
        String type = parser.getAttributeValue("", "type");
        String condition = null;
        String message = null;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("text".equals(parser.getName())) {
                    message = parser.nextText();
                } else if (condition == null) {
                    condition = parser.getName();
                }
            }
        }
        int errorCode = 0;
        try {
            errorCode = code == null ? 0 : Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            errorCode = 0;
        }
        return new XMPPError(errorCode, type, condition, message);
    }

    /**
     * An extension from its registered provider, or one that keeps the element's XML.
     */
    public static PacketExtension parsePacketExtension(String elementName, String namespace,
            XmlPullParser parser) throws Exception {
        Object provider = ProviderManager.getInstance().getExtensionProvider(elementName, namespace);
        if (provider != null) {
            return ((PacketExtensionProvider) provider).parseExtension(parser);
        }
        return new DefaultPacketExtension(elementName, namespace, readElementXml(parser));
    }

    private static void readCommonAttributes(XmlPullParser p, Packet packet) {
        String id = p.getAttributeValue("", "id");
        packet.setPacketID(id);
        packet.setTo(p.getAttributeValue("", "to"));
        packet.setFrom(p.getAttributeValue("", "from"));
    }

    private static List<String> childNames(XmlPullParser p) throws Exception {
        List<String> names = new ArrayList<String>();
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && p.getDepth() == 2) {
                names.add(p.getName());
            }
        }
        return names;
    }

    private static List<String> childNamespaces(XmlPullParser p) throws Exception {
        List<String> namespaces = new ArrayList<String>();
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && p.getDepth() == 2) {
                namespaces.add(p.getNamespace());
            }
        }
        return namespaces;
    }

    private static String qname(String prefix, String name) {
        return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
    }

    private static void appendNamespace(StringBuilder buf, String prefix, String uri) {
        if (uri == null) {
            return;
        }
        if (prefix == null || prefix.isEmpty()) {
            buf.append(" xmlns=\"");
        } else if ("xml".equals(prefix)) {
            return;
        } else {
            buf.append(" xmlns:").append(prefix).append("=\"");
        }
        buf.append(StringUtils.escapeForXML(uri)).append('"');
    }

    private static String escapeText(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * An IQ whose child no provider knows: getChildElementXML() gives the child as received,
     * so the app can match its namespace and read it.
     */
    public static class UnparsedIQ extends IQ {

        private final String childElementXML;

        public UnparsedIQ(String childElementXML) {
            this.childElementXML = childElementXML;
        }

        public String getChildElementXML() {
            return childElementXML;
        }
    }
}
