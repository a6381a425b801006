package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * Whether drop-ins from users who are not favourites are blocked: &lt;query
 * xmlns='dropin_call_mute'&gt;&lt;favorites&gt;1|0&lt;/favorites&gt;&lt;/query&gt;.
 */
public class DropinBlockFavouritePermission extends IQ {

    public static final String NAMESPACE = "dropin_call_mute";

    private boolean favourite;

    public boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"" + NAMESPACE + "\"><favorites>" + (favourite ? "1" : "0")
                + "</favorites></query>";
    }
}
