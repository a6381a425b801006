/*
 * Stand-in for org.jivesoftware.smackx.muc.MultiUserChat of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it). The fork's
 * sendConfigurationForm returns the id of the packet it sent.
 */
package org.jivesoftware.smackx.muc;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * One multi-user chat room (XEP-0045) seen from this connection: join, create, configure,
 * invite, subject, membership, destroy, leave and room messages.
 */
public class MultiUserChat {

    private static final int TIMEOUT = 10000;

    private final Connection connection;
    private final String room;
    private String nickname = null;
    private volatile boolean joined = false;
    private final List<PacketInterceptor> presenceInterceptors =
            new CopyOnWriteArrayList<PacketInterceptor>();
    private final List<SubjectUpdatedListener> subjectUpdatedListeners =
            new CopyOnWriteArrayList<SubjectUpdatedListener>();
    private PacketListener subjectListener = null;

    public MultiUserChat(Connection connection, String room) {
        this.connection = connection;
        this.room = room.toLowerCase(Locale.US);
    }

    /**
     * Listens for room invitations sent to this connection.
     */
    public static void addInvitationListener(final Connection conn,
            final InvitationListener listener) {
        conn.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                MUCUser user = (MUCUser) message.getExtension("x", MUCUser.NAMESPACE);
                MUCUser.Invite invite = user.getInvite();
                listener.invitationReceived(conn, message.getFrom(), invite.getFrom(),
                        invite.getReason(), user.getPassword(), message);
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                if (!(packet instanceof Message)
                        || ((Message) packet).getType() == Message.Type.error) {
                    return false;
                }
                PacketExtension ext = packet.getExtension("x", MUCUser.NAMESPACE);
                return ext instanceof MUCUser && ((MUCUser) ext).getInvite() != null;
            }
        });
    }

    public String getRoom() {
        return room;
    }

    public boolean isJoined() {
        return joined;
    }

    public void addPresenceInterceptor(PacketInterceptor presenceInterceptor) {
        presenceInterceptors.add(presenceInterceptor);
    }

    /**
     * Joins the room under the nickname and waits for the room's answer.
     */
    public synchronized void join(String nickname) throws XMPPException {
        if (joined) {
            leave();
        }
        enter(nickname);
    }

    /**
     * Joins a room that does not exist yet, creating it. Fails, leaving the room again, when
     * the room's answer does not confirm the creation (status 201).
     */
    public synchronized void create(String nickname) throws XMPPException {
        if (joined) {
            throw new IllegalStateException("Creation failed - User already joined the room.");
        }
        Presence answer = enter(nickname);
        PacketExtension ext = answer.getExtension("x", MUCUser.NAMESPACE);
        if (ext instanceof MUCUser && "201".equals(((MUCUser) ext).getStatusCode())) {
            return;
        }
        leave();
        throw new XMPPException("Creation failed - Missing acknowledge of room creation.");
    }

    private Presence enter(String nickname) throws XMPPException {
        if (nickname == null || nickname.length() == 0) {
            throw new IllegalArgumentException("Nickname must not be null or blank.");
        }
        Presence joinPresence = new Presence(Presence.Type.available);
        final String occupant = room + "/" + nickname;
        joinPresence.setTo(occupant);
        joinPresence.addExtension(new PacketExtension() {
            public String getElementName() {
                return "x";
            }

            public String getNamespace() {
                return "http://jabber.org/protocol/muc";
            }

            public String toXML() {
                return "<x xmlns=\"http://jabber.org/protocol/muc\"/>";
            }
        });
        for (PacketInterceptor interceptor : presenceInterceptors) {
            interceptor.interceptPacket(joinPresence);
        }
        PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Presence && packet.getFrom() != null
                        && occupant.equalsIgnoreCase(packet.getFrom());
            }
        });
        connection.sendPacket(joinPresence);
        Presence answer = (Presence) collector.nextResult(TIMEOUT);
        collector.cancel();
        if (answer == null) {
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null) {
            throw new XMPPException(answer.getError());
        }
        this.nickname = nickname;
        joined = true;
        return answer;
    }

    /**
     * Sends unavailable presence to the room.
     */
    public synchronized void leave() {
        if (!joined) {
            return;
        }
        Presence leavePresence = new Presence(Presence.Type.unavailable);
        leavePresence.setTo(room + "/" + nickname);
        for (PacketInterceptor interceptor : presenceInterceptors) {
            interceptor.interceptPacket(leavePresence);
        }
        connection.sendPacket(leavePresence);
        joined = false;
        nickname = null;
    }

    /**
     * Asks the room for its configuration form.
     */
    public Form getConfigurationForm() throws XMPPException {
        MUCOwner request = new MUCOwner();
        request.setTo(room);
        request.setType(IQ.Type.GET);
        IQ answer = request(request);
        Form form = Form.getFormFrom(answer);
        if (form == null) {
            throw new XMPPException("The room sent no configuration form.");
        }
        return form;
    }

    /**
     * Sends the answered configuration form and waits for the room to accept it; returns the
     * id of the packet sent.
     */
    public String sendConfigurationForm(Form form) throws XMPPException {
        MUCOwner request = new MUCOwner();
        request.setTo(room);
        request.setType(IQ.Type.SET);
        request.addExtension(form.getDataFormToSend());
        request(request);
        return request.getPacketID();
    }

    /**
     * Invites a user to the room through the room.
     */
    public void invite(String user, String reason) {
        Message message = new Message(room);
        MUCUser mucUser = new MUCUser();
        MUCUser.Invite invite = new MUCUser.Invite();
        invite.setTo(user);
        invite.setReason(reason);
        mucUser.setInvite(invite);
        message.addExtension(mucUser);
        connection.sendPacket(message);
    }

    /**
     * Sets the room subject and waits for the room to announce it.
     */
    public void changeSubject(final String subject) throws XMPPException {
        Message message = createMessage();
        message.setSubject(subject);
        PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && packet.getFrom() != null
                        && StringUtils.parseBareAddress(packet.getFrom()).equalsIgnoreCase(room)
                        && subject.equals(((Message) packet).getSubject());
            }
        });
        connection.sendPacket(message);
        Message answer = (Message) collector.nextResult(TIMEOUT);
        collector.cancel();
        if (answer == null) {
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null) {
            throw new XMPPException(answer.getError());
        }
    }

    /**
     * Takes the user's membership away (affiliation none).
     */
    public void revokeMembership(final String jid) throws XMPPException {
        IQ request = new IQ() {
            public String getChildElementXML() {
                return "<query xmlns=\"http://jabber.org/protocol/muc#admin\"><item affiliation=\"none\" jid=\""
                        + StringUtils.escapeForXML(jid) + "\"/></query>";
            }
        };
        request.setTo(room);
        request.setType(IQ.Type.SET);
        request(request);
    }

    /**
     * Destroys the room, naming the reason and an alternate room.
     */
    public void destroy(String reason, String alternateJID) throws XMPPException {
        MUCOwner request = new MUCOwner();
        request.setTo(room);
        request.setType(IQ.Type.SET);
        request.setDestroy(alternateJID, reason);
        request(request);
        joined = false;
        nickname = null;
    }

    public Message createMessage() {
        return new Message(room, Message.Type.groupchat);
    }

    public void sendMessage(Message message) {
        connection.sendPacket(message);
    }

    /**
     * Told of every subject change announced by the room.
     */
    public synchronized void addSubjectUpdatedListener(SubjectUpdatedListener listener) {
        subjectUpdatedListeners.add(listener);
        if (subjectListener == null) {
            subjectListener = new PacketListener() {
                public void processPacket(Packet packet) {
                    Message message = (Message) packet;
                    for (SubjectUpdatedListener l : subjectUpdatedListeners) {
                        l.subjectUpdated(message.getSubject(), message.getFrom());
                    }
                }
            };
            connection.addPacketListener(subjectListener, new PacketFilter() {
                public boolean accept(Packet packet) {
                    return packet instanceof Message
                            && ((Message) packet).getType() == Message.Type.groupchat
                            && ((Message) packet).getSubject() != null
                            && packet.getFrom() != null
                            && StringUtils.parseBareAddress(packet.getFrom()).equalsIgnoreCase(room);
                }
            });
        }
    }

    private IQ request(IQ request) throws XMPPException {
        PacketCollector collector =
                connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        IQ answer = (IQ) collector.nextResult(TIMEOUT);
        collector.cancel();
        if (answer == null) {
            throw new XMPPException("No response from server.");
        } else if (answer.getType() == IQ.Type.ERROR) {
            throw new XMPPException(answer.getError());
        }
        return answer;
    }
}
