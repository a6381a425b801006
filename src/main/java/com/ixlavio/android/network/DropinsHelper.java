/*
 * Builds an XMPP roster query whose filter attributes depend on a request type, and sends it from
 * a background network thread. It also supplies a Guava Function that turns a PeopleInfo into its
 * dropin value as text. The packet is assembled and logged on the calling thread. It is then
 * handed to the "_xmpp" AsyncNetworkThread, which sends it only if a connection exists.
 */
package com.ixlavio.android.network;

import com.google.common.base.Function;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;

public class DropinsHelper {
    private static final String TAG = DropinsHelper.class.getSimpleName();
    private static boolean mInitializeData = false;

    /**
     * Synchronized on the class, so concurrent callers build packets one at a time; the send
     * itself runs later on the "_xmpp" thread. requestType must not be null, since its equals is
     * called.
     */
    public synchronized static void sendXmppMessageForFetchingRoster(final String requestType, final String searchKey, final int pageNo) {
        Log.INFO(TAG, "");
        // The id joins the user id and the request type, as in "<userId>:sendIQ:MeGranted", so
        // repeated requests of one type carry the same id.
        String packetId = OncamApplication.getInstance().getSession().getUserId()+":sendIQ:" + requestType;
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                String bodyString = "";
                if (requestType.equals("MeGranted")) {
                    bodyString = "<query xmlns='jabber:iq:roster' search='" + escapeXmlAttribute(searchKey) + "' p_follow='1,3' p_dropin='1,3' />";
                } else if (requestType.equals("MeNonGranted")) {
                    // Pages hold 20 entries and cursor is (pageNo - 1) * 20, so page 1 starts at 0
                    // and page 3 at 40.
                    bodyString = "<query xmlns='jabber:iq:roster' search='" + escapeXmlAttribute(searchKey) + "' p_follow='1,3' p_dropin='0,2' cursor='" + ((pageNo - 1) * 20) + "' offset='20' />";
                } else if (requestType.equals("ThemGranted")) {
                    bodyString = "<query xmlns='jabber:iq:roster' search='" + escapeXmlAttribute(searchKey) + "' p_dropin='2,3' />";
                } else if (requestType.equals("ThemNonGranted")) {
                    bodyString = "<query xmlns='jabber:iq:roster' search='" + escapeXmlAttribute(searchKey) + "' p_follow='3' p_dropin='0,1' cursor='" + ((pageNo - 1) * 20) + "' offset='20' />";
                } else if (requestType.equals("RequestPending")) {
                    bodyString = "<query xmlns='jabber:iq:roster' search='" + escapeXmlAttribute(searchKey) + "' p_follow='1,3' p_dropin_pend='fromroster' />";
                }

                return bodyString;
            }
        };
        iq.setPacketID(packetId);
        // Invoked on the IQ class rather than on this packet, so the setting is not limited to
        // this request.
        IQ.setDefaultXmlns("jabber:client");
        iq.setType(IQ.Type.GET);
        Log.INFO(TAG, "IQ xml : " + iq.toXML());

        AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                // With no connection the packet is dropped without an error or a retry.
                if (OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    // Escapes a value for use inside a single-quoted XML attribute.
    private static String escapeXmlAttribute(String value) {
        // A null key returns null, and the string concatenation in the query bodies then writes
        // the text null into the search attribute.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities made by the later replacements are not
        // escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * The returned function reads only the dropin field and converts it with string concatenation,
     * so a dropin of 3 maps to "3"; a null PeopleInfo throws.
     */
    public static Function<PeopleInfo, String> byPeopleInfoByPermission() {
        return new Function<PeopleInfo, String>() {
            public String apply(PeopleInfo input) {
                return toDropinString(input);
            }

            public String toDropinString(PeopleInfo p) {
                return p.dropin + "";
            }

        };
    }
}
