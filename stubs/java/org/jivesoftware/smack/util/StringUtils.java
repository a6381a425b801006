/*
 * Stand-in for org.jivesoftware.smack.util.StringUtils of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * JID splitting, XML escaping, Base64 encoding and random strings.
 */
public class StringUtils {

    private static final Random RANDOM = new SecureRandom();
    private static final char[] ALPHANUM =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * The node of a JID: "42@xmpp.example/AND" gives "42"; a JID without '@' gives "".
     */
    public static String parseName(String jid) {
        if (jid == null) {
            return null;
        }
        int atIndex = jid.lastIndexOf("@");
        if (atIndex <= 0) {
            return "";
        }
        return jid.substring(0, atIndex);
    }

    /**
     * The resource of a JID, or "" when it has none.
     */
    public static String parseResource(String jid) {
        if (jid == null) {
            return null;
        }
        int slashIndex = jid.indexOf("/");
        if (slashIndex + 1 > jid.length() || slashIndex < 0) {
            return "";
        }
        return jid.substring(slashIndex + 1);
    }

    /**
     * The JID without its resource.
     */
    public static String parseBareAddress(String jid) {
        if (jid == null) {
            return null;
        }
        int slashIndex = jid.indexOf("/");
        if (slashIndex < 0) {
            return jid;
        } else if (slashIndex == 0) {
            return "";
        }
        return jid.substring(0, slashIndex);
    }

    /**
     * Escapes &lt; &gt; &amp; &quot; and &apos;; null gives null.
     */
    public static String escapeForXML(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder out = null;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            String rep;
            switch (ch) {
                case '<': rep = "&lt;"; break;
                case '>': rep = "&gt;"; break;
                case '&': rep = "&amp;"; break;
                case '"': rep = "&quot;"; break;
                case '\'': rep = "&apos;"; break;
                default: rep = null;
            }
            if (rep != null) {
                if (out == null) {
                    out = new StringBuilder(string.length() + 16);
                    out.append(string, 0, i);
                }
                out.append(rep);
            } else if (out != null) {
                out.append(ch);
            }
        }
        return out == null ? string : out.toString();
    }

    public static String encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String randomString(int length) {
        if (length < 1) {
            return null;
        }
        char[] buf = new char[length];
        for (int i = 0; i < length; i++) {
            buf[i] = ALPHANUM[RANDOM.nextInt(ALPHANUM.length)];
        }
        return new String(buf);
    }
}
