/*
 * Stand-in for org.jivesoftware.smackx.ChatState of the modified Smack 3.x XMPP client library
 * the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx;

/**
 * The chat states of XEP-0085; each is written as an element of that name.
 */
public enum ChatState {
    active, composing, paused, inactive, gone
}
