package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Whether the user may host pay-per-view calls: &lt;query
 * xmlns='ejabberd:iq:ppvcallhost'&gt;&lt;value&gt;true|false&lt;/value&gt;&lt;/query&gt;.
 */
public class PPVPermission extends IQ {

    public static final String NAMESPACE = "ejabberd:iq:ppvcallhost";

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getChildElementXML() {
        if (value == null) {
            return "<query xmlns=\"" + NAMESPACE + "\"/>";
        }
        return "<query xmlns=\"" + NAMESPACE + "\"><value>" + StringUtils.escapeForXML(value)
                + "</value></query>";
    }
}
