/*
 * Stand-in for org.jivesoftware.smackx.muc.SubjectUpdatedListener of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.muc;

/**
 * Told when a room's subject changes, with the new subject and the occupant who set it.
 */
public interface SubjectUpdatedListener {

    void subjectUpdated(String subject, String from);
}
