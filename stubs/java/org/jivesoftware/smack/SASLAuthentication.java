/*
 * Stand-in for org.jivesoftware.smack.SASLAuthentication of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it). Only the PLAIN mechanism is
 * implemented.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The SASL mechanisms the client may use, in order of preference, and the PLAIN exchange.
 */
public class SASLAuthentication {

    private static final List<String> preferred = new ArrayList<String>();

    static {
        preferred.add("PLAIN");
    }

    /**
     * Puts the mechanism at the given place of the preference list (moving it if present).
     */
    public static synchronized void supportSASLMechanism(String mechanism, int index) {
        preferred.remove(mechanism);
        preferred.add(Math.max(0, Math.min(index, preferred.size())), mechanism);
    }

    /**
     * The first preferred mechanism the server offers that this client can do, or null.
     */
    static synchronized String selectMechanism(List<String> offered) {
        for (String mechanism : preferred) {
            if ("PLAIN".equals(mechanism) && offered.contains(mechanism)) {
                return mechanism;
            }
        }
        return null;
    }

    /**
     * The auth element: base64 of authzid NUL authcid NUL password, with an empty authzid.
     */
    static String authElement(String mechanism, String username, String password) {
        byte[] raw;
        try {
            raw = ("\0" + username + "\0" + password).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return "<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"" + mechanism + "\">"
                + StringUtils.encodeBase64(raw) + "</auth>";
    }
}
