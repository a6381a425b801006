/*
 * Stand-in for org.jivesoftware.smackx.provider.AdHocCommandDataProvider of the modified Smack
 * 3.x XMPP client library the app is written against (no registry serves it), reading the
 * fork's result items.
 */
package org.jivesoftware.smackx.provider;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.DataForm;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a command element. Each &lt;item/&gt; child is one result item; its values are its
 * attributes and the texts of its child elements, named like the item's fields without the
 * leading underscore (any letter case), e.g. &lt;item msgid='7' body='hi' stype='text'
 * timestamp='1700000000000000' name='42' ack='1'/&gt;. The item's class follows the node:
 * perm gives ItemForDropInPermission (values p_*), grpstorage and 11storage ItemForHistory,
 * feeds ItemForFeedPost, dropincall ItemForDropInCall, dropinmute DropInMuteData (title, return,
 * mute_time); an item with status or error and none of those values is an ItemCommon.
 */
public class AdHocCommandDataProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String xml = PacketParserUtils.readElementXml(parser);
        XmlPullParser p = PacketParserUtils.parserFor(xml);
        AdHocCommandData data = new AdHocCommandData();
        data.setReceivedXML(xml);
        data.setNode(p.getAttributeValue("", "node"));
        data.setSessionID(p.getAttributeValue("", "sessionid"));
        String action = p.getAttributeValue("", "action");
        if (action != null) {
            try {
                data.setAction(AdHocCommand.Action.valueOf(action));
            } catch (IllegalArgumentException e) {
                data.setAction(AdHocCommand.Action.unknown);
            }
        }
        String status = p.getAttributeValue("", "status");
        if (status != null) {
            try {
                data.setStatus(AdHocCommand.Status.valueOf(status));
            } catch (IllegalArgumentException e) {
                data.setStatus(null);
            }
        }
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != 2) {
                continue;
            }
            if ("x".equals(p.getName()) && "jabber:x:data".equals(p.getNamespace())) {
                data.setForm((DataForm) new DataForm.Provider().parseExtension(p));
            } else if ("item".equals(p.getName())) {
                data.addItem(makeItem(data.getNode(), readValues(p)));
            }
        }
        return data;
    }

    private static Map<String, String> readValues(XmlPullParser p) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < p.getAttributeCount(); i++) {
            values.put(p.getAttributeName(i).toLowerCase(Locale.US), p.getAttributeValue(i));
        }
        int depth = p.getDepth();
        while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
            if (p.getEventType() == XmlPullParser.START_TAG) {
                String name = p.getName().toLowerCase(Locale.US);
                values.put(name, p.nextText());
            }
        }
        return values;
    }

    private static Object makeItem(String node, Map<String, String> values) throws Exception {
        if ("dropinmute".equals(node)) {
            AdHocCommandData.DropInMuteData mute = new AdHocCommandData.DropInMuteData();
            mute._title = values.get("title");
            mute._itemForDropInMute = fill(new AdHocCommandData.ItemForDropInMute(), values);
            return mute;
        }
        Object item;
        if ("perm".equals(node)) {
            item = new AdHocCommandData.ItemForDropInPermission();
        } else if ("grpstorage".equals(node) || "11storage".equals(node)) {
            item = new AdHocCommandData.ItemForHistory();
        } else if ("feeds".equals(node)) {
            item = new AdHocCommandData.ItemForFeedPost();
        } else if ("dropincall".equals(node)) {
            item = new AdHocCommandData.ItemForDropInCall();
        } else {
            item = new AdHocCommandData.ItemCommon();
        }
        boolean outcome = values.containsKey("status") || values.containsKey("error");
        if (!(item instanceof AdHocCommandData.ItemCommon) && outcome && !hasAnyField(item, values)) {
            item = new AdHocCommandData.ItemCommon();
        }
        return fill(item, values);
    }

    private static boolean hasAnyField(Object item, Map<String, String> values) {
        for (Field field : item.getClass().getFields()) {
            if (values.containsKey(key(field))) {
                return true;
            }
        }
        return false;
    }

    private static <T> T fill(T item, Map<String, String> values) throws Exception {
        for (Field field : item.getClass().getFields()) {
            if (field.getType() == String.class && values.containsKey(key(field))) {
                field.set(item, values.get(key(field)));
            }
        }
        return item;
    }

    private static String key(Field field) {
        return field.getName().substring(1).toLowerCase(Locale.US);
    }
}
