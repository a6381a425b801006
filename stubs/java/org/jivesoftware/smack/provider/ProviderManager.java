/*
 * Stand-in for org.jivesoftware.smack.provider.ProviderManager of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it). The fork ships a provider
 * table for its own and the app's packets; here that table is DEFAULT_PROVIDERS below.
 */
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which provider builds the IQ child or the extension with a given element name and namespace.
 */
public class ProviderManager {

    /**
     * {kind, element, namespace, provider class}: the library's built-in providers and those of
     * the app's own packets. A class that can't be loaded is skipped.
     */
    private static final String[][] DEFAULT_PROVIDERS = {
        {"iq", "query", "jabber:iq:roster", "org.jivesoftware.smack.packet.RosterPacket$Provider"},
        {"iq", "bind", "urn:ietf:params:xml:ns:xmpp-bind", "org.jivesoftware.smack.packet.Bind$Provider"},
        {"iq", "ping", "urn:xmpp:ping", "org.jivesoftware.smackx.ping.PingManager$PingProvider"},
        {"iq", "query", "http://jabber.org/protocol/muc#owner", "org.jivesoftware.smackx.packet.MUCOwner$Provider"},
        {"iq", "command", "http://jabber.org/protocol/commands", "org.jivesoftware.smackx.provider.AdHocCommandDataProvider"},
        {"iq", "query", "oncam:top100:users", "org.jivesoftware.smack.provider.TopUsersProvider"},
        {"iq", "query", "oncam:top100:rooms", "org.jivesoftware.smack.provider.TopRoomProvider"},
        {"iq", "callhistory", "oncam:call:history", "org.jivesoftware.smack.packet.CallHistory$Provider"},
        {"iq", "call", "oncam:call", "org.jivesoftware.smack.packet.CallResponse$Provider"},
        {"iq", "query", "oncam:search", "org.jivesoftware.smack.packet.OncamSearchPacket$Provider"},
        {"iq", "query", "perm_notf", "org.jivesoftware.smack.packet.PermNotfPacket$Provider"},
        {"iq", "query", "jabber:iq:publicperm:roster", "org.jivesoftware.smack.packet.PublicNotificationPacket$Provider"},
        {"iq", "query", "secret_roster", "org.jivesoftware.smack.packet.SecretRoster$Provider"},
        {"iq", "query", "stream:media", "org.jivesoftware.smackx.packet.AutoRecordingItems$Provider"},
        {"iq", "query", "stream:media#delete", "org.jivesoftware.smackx.packet.AutoRecordingItems$Provider"},
        {"iq", "query", "dropin_call_mute", "org.jivesoftware.smackx.provider.DropinBlockUnBlockPermissionProvider"},
        {"iq", "query", "jabber:iq:favoriterooms", "org.jivesoftware.smackx.packet.FavoriteRoomItems$Provider"},
        {"iq", "query", "http://jabber.org/protocol/muc#mute", "org.jivesoftware.smackx.packet.MuteRoomResponse$Provider"},
        {"iq", "query", "ejabberd:iq:ppvcallhost", "org.jivesoftware.smackx.provider.PPVPermissionProvider"},
        {"iq", "query", "http://jabber.org/protocol/muc#rooms", "org.jivesoftware.smackx.packet.PrivateRoomItems$Provider"},
        {"iq", "query", "public_call_mute", "org.jivesoftware.smackx.packet.PublicCallMuteResponse$Provider"},
        {"iq", "query", "http://jabber.org/protocol/muc#members", "org.jivesoftware.smackx.packet.RoomMembers$Provider"},
        {"iq", "query", "http://jabber.org/protocol/lastactive", "org.jivesoftware.smackx.packet.UserActiveResponse$Provider"},
        {"ext", "x", "http://jabber.org/protocol/muc#user", "org.jivesoftware.smackx.packet.MUCUser$Provider"},
        {"ext", "avatar", "namespace_avatar", "org.jivesoftware.smack.packet.AvatarExtension$Provider"},
        {"ext", "x", "jabber:x:data", "org.jivesoftware.smackx.packet.DataForm$Provider"},
        {"ext", "active", "http://jabber.org/protocol/chatstates", "org.jivesoftware.smackx.packet.ChatStateExtension$Provider"},
        {"ext", "composing", "http://jabber.org/protocol/chatstates", "org.jivesoftware.smackx.packet.ChatStateExtension$Provider"},
        {"ext", "paused", "http://jabber.org/protocol/chatstates", "org.jivesoftware.smackx.packet.ChatStateExtension$Provider"},
        {"ext", "inactive", "http://jabber.org/protocol/chatstates", "org.jivesoftware.smackx.packet.ChatStateExtension$Provider"},
        {"ext", "gone", "http://jabber.org/protocol/chatstates", "org.jivesoftware.smackx.packet.ChatStateExtension$Provider"},
        {"ext", "x", "http://jabber.org/protocol/muc#user#invite", "org.jivesoftware.smackx.packet.MUCUser$Provider"},
    };

    private static ProviderManager instance;

    private final Map<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();

    public static synchronized ProviderManager getInstance() {
        if (instance == null) {
            instance = new ProviderManager();
        }
        return instance;
    }

    private ProviderManager() {
        for (String[] row : DEFAULT_PROVIDERS) {
            try {
                Object provider = Class.forName(row[3]).getDeclaredConstructor().newInstance();
                if ("iq".equals(row[0])) {
                    addIQProvider(row[1], row[2], provider);
                } else {
                    addExtensionProvider(row[1], row[2], provider);
                }
            } catch (Throwable e) {
                // not part of this build
            }
        }
    }

    /**
     * provider is an IQProvider; a later registration for the same pair replaces it.
     */
    public void addIQProvider(String elementName, String namespace, Object provider) {
        if (!(provider instanceof IQProvider)) {
            throw new IllegalArgumentException("Provider must be an IQProvider");
        }
        iqProviders.put(key(elementName, namespace), provider);
    }

    public Object getIQProvider(String elementName, String namespace) {
        return iqProviders.get(key(elementName, namespace));
    }

    public void addExtensionProvider(String elementName, String namespace, Object provider) {
        if (!(provider instanceof PacketExtensionProvider)) {
            throw new IllegalArgumentException("Provider must be a PacketExtensionProvider");
        }
        extensionProviders.put(key(elementName, namespace), provider);
    }

    public Object getExtensionProvider(String elementName, String namespace) {
        return extensionProviders.get(key(elementName, namespace));
    }

    private static String key(String elementName, String namespace) {
        return "<" + elementName + "/><" + namespace + "/>";
    }
}
