/**
 * Stand-in for the modified Smack 3.x XMPP client library the app is written against (no
 * registry serves it): org.jivesoftware.smack and org.jivesoftware.smackx, the classes and
 * members the app calls. What a server has to know about the wire:
 * <ul>
 * <li>Plain TCP, no TLS. The client opens &lt;stream:stream to=DOMAIN xmlns='jabber:client'
 * version='1.0'&gt;, needs &lt;stream:features&gt; with the PLAIN mechanism, sends
 * &lt;auth mechanism='PLAIN'&gt;base64(NUL user NUL password)&lt;/auth&gt;, reopens the stream
 * after &lt;success/&gt; (&lt;failure&gt;&lt;not-authorized/&gt;&lt;/failure&gt; fails the
 * login), then binds its resource (the bound JID comes from the &lt;jid&gt; of the answer) and
 * opens a session if &lt;session/&gt; is among the features. Stanzas may carry xmlns="" or
 * xmlns="jabber:client" on their root; read them by local name.</li>
 * <li>Every received IQ reaches the app's listeners. An IQ child with no provider is kept as
 * it came (PacketParserUtils.UnparsedIQ), so its XML can be matched as text. Providers exist for
 * jabber:iq:roster, bind, urn:xmpp:ping, muc#owner, commands, the app's packets (see
 * ProviderManager) and, as extensions, muc#user, jabber:x:data, chat states and
 * namespace_avatar.</li>
 * <li>Roster items may carry dropin, follow, privcall, firstname, lastname, url1, url2,
 * lastcontacted, fromme, fromroster, pubcall attributes. Every roster result or push is taken
 * into the Roster (type remove deletes); a push (type set) is answered with a result.</li>
 * <li>Message attributes subtype, ack, dest, timestamp, uuid, room, url, uploadid, memberjid
 * sit on the &lt;message&gt; element. A message with a &lt;stream/&gt; child is a VideoMessage
 * if it also has &lt;metadata&gt;, else a SnapMessage.</li>
 * <li>A presence with a child in namespace oncam:call:history is a CallHistoryPresence.</li>
 * <li>The client answers the server's urn:xmpp:ping; PingManager pings the server every 60 s.
 * MultiUserChat.create needs status code 201 in the room's answer presence; join waits for a
 * presence from room/nick; changeSubject waits for the room to echo the subject.</li>
 * </ul>
 */
package org.jivesoftware.smack;
