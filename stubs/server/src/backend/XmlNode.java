/*
 * Part of the XMPP server stand-in (the maker's XMPP server can't be had): a small XML element
 * tree and the reader that cuts an XMPP stream into its stream header and its stanzas, so the
 * server needs no outside XML parser (the tests run it beside the app in one class path).
 */
package backend;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlNode {

    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<String, String>();
    public final List<XmlNode> children = new ArrayList<XmlNode>();
    public final StringBuilder text = new StringBuilder();

    public XmlNode(String name) {
        this.name = name;
    }

    /** The name without its prefix. */
    public String local() {
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    public String attr(String key, String fallback) {
        String v = attrs.get(key);
        return v != null ? v : fallback;
    }

    public XmlNode set(String key, Object value) {
        if (value != null) {
            attrs.put(key, String.valueOf(value));
        }
        return this;
    }

    public String ns() {
        return attr("xmlns", "");
    }

    public String text() {
        return text.toString();
    }

    public XmlNode child(String localName) {
        for (XmlNode c : children) {
            if (c.local().equals(localName)) {
                return c;
            }
        }
        return null;
    }

    public XmlNode child(String localName, String ns) {
        for (XmlNode c : children) {
            if (c.local().equals(localName) && ns.equals(c.ns())) {
                return c;
            }
        }
        return null;
    }

    public String childText(String localName) {
        XmlNode c = child(localName);
        return c != null ? c.text() : null;
    }

    public XmlNode add(XmlNode child) {
        children.add(child);
        return child;
    }

    public XmlNode add(String childName) {
        return add(new XmlNode(childName));
    }

    /** Adds &lt;childName&gt;text&lt;/childName&gt; and returns this node. */
    public XmlNode addText(String childName, Object value) {
        XmlNode c = add(childName);
        if (value != null) {
            c.text.append(value);
        }
        return this;
    }

    /** The first element in depth-first order with this local name, this node included. */
    public XmlNode find(String localName) {
        if (local().equals(localName)) {
            return this;
        }
        for (XmlNode c : children) {
            XmlNode f = c.find(localName);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public XmlNode copy() {
        XmlNode n = new XmlNode(name);
        n.attrs.putAll(attrs);
        n.text.append(text);
        for (XmlNode c : children) {
            n.children.add(c.copy());
        }
        return n;
    }

    public String toXml() {
        StringBuilder b = new StringBuilder();
        write(b);
        return b.toString();
    }

    private void write(StringBuilder b) {
        b.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            b.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        if (children.isEmpty() && text.length() == 0) {
            b.append("/>");
            return;
        }
        b.append('>').append(escape(text.toString()));
        for (XmlNode c : children) {
            c.write(b);
        }
        b.append("</").append(name).append('>');
    }

    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                b.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("amp")) {
                b.append('&');
            } else if (ent.equals("lt")) {
                b.append('<');
            } else if (ent.equals("gt")) {
                b.append('>');
            } else if (ent.equals("quot")) {
                b.append('"');
            } else if (ent.equals("apos")) {
                b.append('\'');
            } else if (ent.startsWith("#x")) {
                b.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            } else if (ent.startsWith("#")) {
                b.appendCodePoint(Integer.parseInt(ent.substring(1)));
            } else {
                b.append(s, i, semi + 1);
            }
            i = semi + 1;
        }
        return b.toString();
    }

    /**
     * Reads one XMPP stream: next() gives the stream header (an element with no children, depth
     * 1 opened), each complete stanza, or null at the stream's end (or its closing tag).
     */
    public static class StreamReader {
        private final Reader in;
        private int pushedBack = -1;

        public StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (pushedBack >= 0) {
                int c = pushedBack;
                pushedBack = -1;
                return c;
            }
            return in.read();
        }

        /** Reads up to and including the next '>' outside quotes; null at the end. */
        private String readTag() throws IOException {
            StringBuilder b = new StringBuilder("<");
            char quote = 0;
            int c;
            while ((c = read()) >= 0) {
                b.append((char) c);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    String tag = b.toString();
                    if (tag.startsWith("<!--") && !tag.endsWith("-->")) {
                        continue;
                    }
                    if (tag.startsWith("<![CDATA[") && !tag.endsWith("]]>")) {
                        continue;
                    }
                    return tag;
                }
            }
            return null;
        }

        public XmlNode next() throws IOException {
            List<XmlNode> stack = new ArrayList<XmlNode>();
            int c;
            while ((c = read()) >= 0) {
                if (c != '<') {
                    StringBuilder t = new StringBuilder();
                    t.append((char) c);
                    while ((c = read()) >= 0 && c != '<') {
                        t.append((char) c);
                    }
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).text.append(unescape(t.toString()));
                    }
                    if (c < 0) {
                        return null;
                    }
                    pushedBack = '<';
                    continue;
                }
                String tag = readTag();
                if (tag == null) {
                    return null;
                }
                if (tag.startsWith("<?") || tag.startsWith("<!--")) {
                    continue;
                }
                if (tag.startsWith("<![CDATA[")) {
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).text.append(tag, 9, tag.length() - 3);
                    }
                    continue;
                }
                if (tag.startsWith("</")) {
                    if (stack.isEmpty()) {
                        return null; // </stream:stream>
                    }
                    XmlNode done = stack.remove(stack.size() - 1);
                    if (stack.isEmpty()) {
                        return done;
                    }
                    continue;
                }
                boolean empty = tag.endsWith("/>");
                XmlNode node = parseStart(tag.substring(1, tag.length() - (empty ? 2 : 1)));
                if (stack.isEmpty() && node.local().equals("stream")) {
                    return node;
                }
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).children.add(node);
                }
                if (!empty) {
                    stack.add(node);
                } else if (stack.isEmpty()) {
                    return node;
                }
            }
            return null;
        }

        private static XmlNode parseStart(String s) {
            int i = 0;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            XmlNode node = new XmlNode(s.substring(0, i));
            while (i < s.length()) {
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                int eq = s.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String key = s.substring(i, eq).trim();
                int q = eq + 1;
                while (q < s.length() && Character.isWhitespace(s.charAt(q))) {
                    q++;
                }
                if (q >= s.length()) {
                    break;
                }
                char quote = s.charAt(q);
                int end = s.indexOf(quote, q + 1);
                if (end < 0) {
                    break;
                }
                node.attrs.put(key, unescape(s.substring(q + 1, end)));
                i = end + 1;
            }
            return node;
        }
    }
}
