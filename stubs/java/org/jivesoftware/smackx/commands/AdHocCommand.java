/*
 * Stand-in for org.jivesoftware.smackx.commands.AdHocCommand of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it); only its Action and
 * Status enums are used.
 */
package org.jivesoftware.smackx.commands;

/**
 * Ad-hoc commands (XEP-0050).
 */
public abstract class AdHocCommand {

    /**
     * The action of a command request.
     */
    public enum Action {
        execute, cancel, prev, next, complete, unknown, delete
    }

    /**
     * The status of a command answer.
     */
    public enum Status {
        executing, completed, canceled
    }
}
