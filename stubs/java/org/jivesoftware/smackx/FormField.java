/*
 * Stand-in for org.jivesoftware.smackx.FormField of the modified Smack 3.x XMPP client library
 * the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A field of a data form (XEP-0004): variable, type and values.
 */
public class FormField {

    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_FIXED = "fixed";
    public static final String TYPE_HIDDEN = "hidden";
    public static final String TYPE_JID_MULTI = "jid-multi";
    public static final String TYPE_JID_SINGLE = "jid-single";
    public static final String TYPE_LIST_MULTI = "list-multi";
    public static final String TYPE_LIST_SINGLE = "list-single";
    public static final String TYPE_TEXT_MULTI = "text-multi";
    public static final String TYPE_TEXT_PRIVATE = "text-private";
    public static final String TYPE_TEXT_SINGLE = "text-single";

    private final String variable;
    private String type;
    private final List<String> values = new ArrayList<String>();

    public FormField(String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Iterator<String> getValues() {
        synchronized (values) {
            return new ArrayList<String>(values).iterator();
        }
    }

    public void addValue(String value) {
        synchronized (values) {
            values.add(value);
        }
    }

    public void resetValues() {
        synchronized (values) {
            values.clear();
        }
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<field");
        if (variable != null) {
            buf.append(" var=\"").append(StringUtils.escapeForXML(variable)).append("\"");
        }
        if (type != null) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        synchronized (values) {
            for (String value : values) {
                buf.append("<value>").append(StringUtils.escapeForXML(value)).append("</value>");
            }
        }
        buf.append("</field>");
        return buf.toString();
    }
}
