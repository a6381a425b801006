package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.model.VideoRecording;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamChatRoomActivity;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.CallHistoryPresenceFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.ping.PingListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 处理XMPP的连接封装 Handle XMPP connection encapsulation
 *
 */
public class OncamXmppConnection {

    private static final String TAG = OncamXmppConnection.class.getSimpleName();

    /* Context used for sending broadcasts. */
    private static Context mContext;
    private String ytPublisherId;
    /* Unique ID of the room that user is currently chatting. */
    private String mCurrentRoomId;

    /* Needed at tracking, how often xmpp socket ping is fired. */
    private int pingInterval;
    /**
     * Room members checked when a gone state is matched in the chat room screen.
     */
    private ArrayList<RoomMemberInfo> mCurrentMemberList = new ArrayList<RoomMemberInfo>();
    private ConnectionStateListener oncamConnectionListener = null;
    private PingResponseListener oncamPingListener = null;

   

    /**
     * Fires ping() only when the command queue reports no active command, so a ping is never sent
     * alongside a queued command.
     */
    private class PingTimerTask extends TimerTask {
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            if(!CommandQueueManager.getInstance2(mContext).hasActiveCommand()){
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }


   /**
    * Ping failures are ignored. Each success is broadcast as "xmpp_socket_ping" with ping_response
    * "success".
    */
   private class PingResponseListener implements PingListener {
       @Override
       public void pingFailed(long intervals) {
       }

       @Override
       public void pingSuccess(long intervals) {
           // The broadcast is posted to the main-named network thread instead of being sent from
           // the ping callback.
           AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                   new Runnable() {
                       @Override
                       public void run() {
                           Intent intent = new Intent("xmpp_socket_ping");
                           intent.putExtra("ping_response", "success");
                           mContext.sendBroadcast(intent);
                       }
                   });
       }
   }

    /**
     * Registers every packet, ping and connection listener on the given connection. Call it once
     * per connection: each call adds a fresh set of listeners and none are removed here. A null
     * connection only logs an error.
     */
    public void setListeners(XMPPConnection connection) {
        Log.TRACE(TAG, "");

        if (connection != null) {
            Log.DEBUG(TAG, "adding xmpp listeners");
            
            this.oncamConnectionListener = new ConnectionStateListener();
            connection.addConnectionListener(oncamConnectionListener);

            PingManager pingManager = PingManager.getInstanceFor(connection);
            this.oncamPingListener = new PingResponseListener();
            pingManager.registerPingListener(this.oncamPingListener);
            // The ping interval is read from the manager right after the listener is registered.
            pingInterval = pingManager.getPingIntervall();

            PacketListener packetListener  = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					Log.DEBUG(TAG, packet.toXML());
                    processOncamPacket(packet);
					if(packet.getPacketID().equals("v3")){
						Log.DEBUG(TAG, packet.toXML());
					}
				}
            };
			// IQ results go to processOncamPacket, and IQ errors to processOncamErrorIQPacket
			// below.
			connection.addPacketListener(packetListener, new IQTypeFilter(IQ.Type.RESULT));

            PacketListener errorPacketListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Log.DEBUG(TAG, packet.toXML());
                    processOncamErrorIQPacket(packet);
                    if(packet.getPacketID().equals("v3")){
                        Log.DEBUG(TAG, packet.toXML());
                    }
                }
            };
            connection.addPacketListener(errorPacketListener, new IQTypeFilter(IQ.Type.ERROR));

            PacketListener errorMessageListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Log.ERROR(TAG, packet.toXML());
                }
            };
            // Error-type messages are only logged.
            connection.addPacketListener(errorMessageListener, new MessageTypeFilter(Message.Type.error));
            
            
            
            PacketListener videoMessageListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                	UiUtils.logLn("PM: snap.messaging.example : "+packet.toXML());
                	snapImageProcess(packet);
                }
            };
            // This filter runs toXML() on every packet and matches the text anywhere in the
            // stanza, addresses included. An accepted packet still reaches every other listener
            // whose filter matches, so a chat message containing that text is handled by the chat
            // listener too.
            connection.addPacketListener(videoMessageListener, new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					if(packet.toXML().contains("snap.messaging.example") || (packet instanceof VideoMessage)){
						return true;
					}
					else{
						return false;
					}
					
				}
			});

            //Chat packets
            MessageTypeFilter chatFilter = new MessageTypeFilter(Message.Type.chat);
            PacketListener chatPacketListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {

                    Message message = (Message) packet;
                    // Chat state is handled for every chat packet, "post" included, before any
                    // branching.
                    performChatState(message);

                    String xmlMessage = message.toXML();
                    String packetId = packet.getPacketID();
                    Log.INFO(TAG, "Message.Type.chat : message : " + xmlMessage);

                    // "post" is checked first so that post messages, even with a body, never reach
                    // conversation storage.
                    if(message.getSubtype() != null && message.getSubtype().equalsIgnoreCase("post")){
                        //post messages are not handled here
                    }
                    else if (message.getBody() == null && message.getAck() == null) {

                        String msgSubType = message.getSubtype();

                        // A chat message with no body, no ack and no subtype is dropped without a
                        // log line.
                        if (msgSubType != null) {

                            if (msgSubType.equalsIgnoreCase("recording")) {
                                Log.DEBUG(TAG, "Message.Type.chat : recording subtype");

                                UiUtils.logLn("PM ONE-TO-ONE XMPP_RCV : "+message.toXML());

                                String recordingEvent = "";
                                String uploadId = "";
                                String fileName = "";
                                String uploadLen = "";
                                String text = "";

                                // The parser keeps only the most recent TEXT event and copies it
                                // into a field when uploadid, filename or len closes. An element
                                // with no text therefore takes whatever text came before it:
                                // "<uploadid>42</uploadid><filename/>" leaves fileName as "42".
                                try {
                                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                    factory.setNamespaceAware(true);
                                    XmlPullParser xpp = factory.newPullParser();
                                    xpp.setInput(new StringReader ( xmlMessage ));
                                    int eventType = xpp.getEventType();
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        if(eventType == XmlPullParser.START_DOCUMENT) {
                                            //nothing to do at the document start
                                        }
                                        else if(eventType == XmlPullParser.START_TAG) {
                                            String tagName = xpp.getName();
                                            // Only the last matching start tag is kept, so if
                                            // several event tags appear, the last one wins. If
                                            // none match, recordingEvent stays "".
                                            if( tagName.equalsIgnoreCase("recordingstart") ||
                                                    tagName.equalsIgnoreCase("recordingstop") ||
                                                    tagName.equalsIgnoreCase("recordingfail") ||
                                                    tagName.equalsIgnoreCase("ack") ){
                                                recordingEvent = tagName;
                                            }
                                        }
                                        else if(eventType == XmlPullParser.END_TAG) {
                                            String tagName = xpp.getName();
                                            if( tagName.equalsIgnoreCase("uploadid")) {
                                                uploadId = text;
                                            }
                                            else if(tagName.equalsIgnoreCase("filename") ) {
                                                fileName = text;
                                            }
                                            else if(tagName.equalsIgnoreCase("len")) {
                                                uploadLen = text;
                                            }
                                        }
                                        else if(eventType == XmlPullParser.TEXT) {
                                            text = xpp.getText();
                                        }
                                        eventType = xpp.next();
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    Log.ERROR(TAG, "Message.Type.chat : xml parsing error");
                                }

                                // parseName returns the node part before "@". For example,
                                // "123@host/res" gives "123".
                                String from = StringUtils.parseName(message.getFrom());
                                String messagePacketId = message.getPacketID();
                                Log.DEBUG(TAG, "Message.Type.chat : from: " + from);
                                Log.DEBUG(TAG, "Message.Type.chat : packetId: " + messagePacketId);
                                Log.DEBUG(TAG, "Message.Type.chat : recording event: " + recordingEvent);
                                Log.DEBUG(TAG, "Message.Type.chat : uploadid: " + uploadId);
                                Log.DEBUG(TAG, "Message.Type.chat : filename: " + fileName);
                                Log.DEBUG(TAG, "Message.Type.chat : len: " + uploadLen);

                                final Intent intent = new Intent();
                                intent.putExtra("recordingEventFrom", from);
                                intent.putExtra("recordingEventPacketid", messagePacketId);
                                intent.putExtra("recordingEventType", recordingEvent);
                                intent.putExtra("recordingEventUploadid", uploadId);
                                intent.putExtra("recordingEventFilename", fileName);
                                intent.putExtra("recordingEventLen", uploadLen);


                                // A non-empty file name selects the download action. Anything else
                                // is sent as "recordingEventReceived". fileName starts as "", so
                                // it is null only if assigned null.
                                if (fileName != null && fileName.length() > 0) {

                                    //trigger downloading task
                                    String partnerId = from;

                                    int friendId;
                                    try {
                                        // The sender node must parse as an int. A non-numeric
                                        // sender becomes -1 and the method returns below without
                                        // sending any broadcast.
                                        friendId = Integer.parseInt(partnerId);
                                    } catch (Exception e) {
                                        Log.ERROR(TAG, "Invalid userId");
                                        e.printStackTrace();
                                        friendId = -1;
                                    }

                                    //if user is invalid or yourself, skip
                                    if (friendId == -1 || friendId == OncamApplication.getInstance().getSession().getMyUserId()){
                                        // This return leaves processPacket, so download events
                                        // from yourself or from an invalid sender are dropped
                                        // completely.
                                        return;
                                    }

                                    intent.setAction("ONE_TO_ONE_RECORING_HANDLER_DOWNLOAD");
                                } else {
                                    intent.setAction("recordingEventReceived");
                                }

                                // The intent is complete before posting, so the runnable sends
                                // exactly what was built above.
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {

                                            public void run() {
                                                mContext.sendBroadcast(intent);
                                            }
                                        }
                                );
                            } else if (msgSubType.equalsIgnoreCase("notification")) {
                                Log.DEBUG(TAG, "Message.Type.chat : notification subtype");

                                String uuid = message.getUuid();
                                String room = message.getRoom();
                                String url = message.getUrl();

                                String from = StringUtils.parseName(message.getFrom());
                                String messagePacketId = message.getPacketID();
                                Log.DEBUG(TAG, "Message.Type.chat : from: " + from);
                                Log.DEBUG(TAG, "Message.Type.chat : packetId: " + messagePacketId);
                                Log.DEBUG(TAG, "Message.Type.chat : room: " + room);
                                Log.DEBUG(TAG, "Message.Type.chat : url: " + url);
                                Log.DEBUG(TAG, "Message.Type.chat : uuid: " + uuid);

                                //insert the raw video
                                VideoRecording rawVideo = new VideoRecording();
                                // The recording is cached before the broadcast, with
                                // downloadAttempt reset to 0 and the stamp set to local time in
                                // milliseconds. The cached from and to are full addresses, while
                                // the broadcast carries only the node part.
                                rawVideo.urlStateStamp =  System.currentTimeMillis();
                                rawVideo.from = message.getFrom();
                                rawVideo.to = message.getTo();
                                rawVideo.subtype = message.getSubtype();
                                rawVideo.uuid = message.getUuid();
                                rawVideo.uploadId = message.getUploadId();
                                rawVideo.room = message.getRoom();
                                rawVideo.url = message.getUrl();
                                rawVideo.downloadAttempt = 0;
                                OncamApplication.getInstance().getSession().getRecordingCache().updateRecordingVideo(rawVideo);

                                final Intent intent = new Intent("videoNotificationEventReceived");
                                intent.putExtra("videoNotificationEventFrom", from);
                                intent.putExtra("videoNotificationEventPacketid", messagePacketId);
                                intent.putExtra("videoNotificationEventRoom", room);
                                intent.putExtra("videoNotificationEventUrl", url);
                                intent.putExtra("videoNotificationEventUuid", uuid);

                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {

                                            public void run() {
                                                mContext.sendBroadcast(intent);
                                            }
                                        }
                                );
                            } else {
                                // Other subtypes without a body are only logged.
                                Log.WARNING(TAG, "Message.Type.chat : null body");
                            }
                        }
                    } else {
                        Log.DEBUG(TAG, "Message.Type.chat : non-null body");
                        String from = StringUtils.parseName(message.getFrom());
                        String to = StringUtils.parseName(message.getTo());

                        refreshRecentContacted(from);

                        ConversationMessage receivedMsg = new ConversationMessage();
                        receivedMsg.setMsgId(packetId);
                        // A sender or receiver node that is not numeric ends processing without
                        // storing the message. refreshRecentContacted(from) has already run by
                        // then.
                        try {
                            receivedMsg.setFromUserId(CommonUtils.toInt(from));
                            receivedMsg.setToUserId(CommonUtils.toInt(to));
                        }
                        catch (Exception e){
                            Log.ERROR(TAG, "Message.Type.chat : Exception");
                            e.printStackTrace();
                            return;
                        }
                        receivedMsg.setMessage(message.getBody());
                        receivedMsg.setDate(new Date());
                        receivedMsg.setTimestamp(message.getTimestamp());
                        receivedMsg.setAck(message.getAck());
                        receivedMsg.setDest(message.getDest());

                        String subtype = message.getSubtype();
                        // The audio body is JSON with "url" and "duration". If parsing fails, the
                        // message is still stored with empty text and whatever fields were set
                        // before the error.
                        if(subtype != null && subtype.equalsIgnoreCase("audio")){
                            receivedMsg.setMessage("");
                            receivedMsg.setSubtype("audio");

                            //Parse the message parameters
                            try {
                                JSONObject jsonObject = new JSONObject(message.getBody());
                                receivedMsg.mMediaMessage.url = jsonObject.getString("url");
                                receivedMsg.mMediaMessage.duration = jsonObject.getString("duration");

                                //check whether the file is already downloaded
                                String fileName = CommonUtils.getFileNameFromUrl(receivedMsg.mMediaMessage.url);
                                if(!CommonUtils.isDownloadedMediaFile(CommonUtils.getAudioFileDirPath(), fileName)){
                                    receivedMsg.setDownloaded(false);
                                }
                                else{
                                    receivedMsg.setDownloaded(true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (subtype != null && subtype.equalsIgnoreCase("image")) {
                            receivedMsg.setMessage("");
                            receivedMsg.setSubtype("image");
                            // For images the body itself is the URL, and duration is fixed at "5".
                            receivedMsg.mMediaMessage.duration = "5";  //default duration is 5 seconds

                            //Parse the message parameters
                            receivedMsg.mMediaMessage.url = message.getBody();
                        }
                        else if(subtype != null && subtype.equalsIgnoreCase("calllog")){
                            receivedMsg.setMessage("");
                            receivedMsg.setSubtype("calllog");

                            //Parse the message parameters
                            try {
                                // getString throws on a missing key. Every field after the missing
                                // one stays unset, but the message is still stored.
                                JSONObject jsonObject = new JSONObject(message.getBody());
                                receivedMsg.mCallLogMessage.callId = jsonObject.getString("callid");
                                receivedMsg.mCallLogMessage.caller = jsonObject.getString("caller");
                                receivedMsg.mCallLogMessage.receiver = jsonObject.getString("receiver");
                                receivedMsg.mCallLogMessage.calltype = jsonObject.getString("calltype");
                                receivedMsg.mCallLogMessage.timestamp = jsonObject.getString("timestamp");
                                receivedMsg.mCallLogMessage.status = jsonObject.getString("status");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Every subtype reaches storage, including unknown ones, which keep the
                        // original body as text.
                        addConversationMessage(receivedMsg, xmlMessage);
                    }
                }
            };
            connection.addPacketListener(chatPacketListener, chatFilter);

            //Logout message packet
            MessageTypeFilter headlineFilter1 = new MessageTypeFilter(Message.Type.headline);
            PacketListener headlinePacketListener1  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {

                    Message message = (Message)packet;
                    final String subtype = message.getSubtype();

                    // Only the "logout" subtype is acted on, and only when country detection
                    // returns "cn". Any other code, or null, does nothing.
                    if(subtype != null && subtype.equals("logout")){
                    	

                        final CountryDetector detector = new CountryDetector(mContext, new CountryDetector.ResultListener() {
								@Override
								public void onResult(String countryCode, int mcc, int mnc) {
		
										if (countryCode != null && countryCode.equalsIgnoreCase("cn")) {
											// If the app is open, the UI is told through an
											// "xmpp_logout" broadcast. Otherwise the state machine
											// moves straight to the log-off state.
											if (CommonUtils.isAppOpened() && !CommonUtils.isAppClosed(mContext)) {
												AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
														new Runnable() {
															@Override
															public void run() {
																// App state is checked again here because it can
																// change before the posted runnable runs.
																if (CommonUtils.isAppOpened() && !CommonUtils.isAppClosed(mContext)) {
																	final Intent intent = new Intent("xmpp_logout");
																	mContext.sendBroadcast(intent);
																}
															}
														});
		
											} else {
												OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.logOffState, mContext);
												
											}
										}
								}
						});
                        detector.detect();
                    }
                }
            };
            connection.addPacketListener(headlinePacketListener1, headlineFilter1);

            //Groupchat status Packets

            MessageTypeFilter groupChatFilter = new MessageTypeFilter(Message.Type.groupchat);
            connection.addPacketListener(new PacketListener() {
                                             public void processPacket(Packet packet) {
                                                 Message message = (Message) packet;
                                                 // Group chat state is handled for every groupchat
                                                 // packet before any branching.
                                                 performGroupChatState(message);
                                                 String packetId = packet.getPacketID();

                                                 Log.DEBUG(TAG, "GroupChat Recieved " + message.toXML());

                                                 PacketExtension extension = message.getExtension("namespace_avatar");
                                                 if(extension != null){
                                                     Log.DEBUG(TAG, "GroupChat Recieved : Avatar " + extension.toXML());

                                                     if (message.getFrom() != null) {
                                                         // The group id is the node part of the sender,
                                                         // trimmed. The extension XML is passed as the
                                                         // avatar, with a null name.
                                                         String groupId = message.getFrom().split("@")[0].trim();
                                                         updateGroupContact(groupId, null, extension.toXML());
                                                     }
                                                 }
                                                 else if(message.getSubtype() != null && message.getSubtype().equals("like")) {
                                                     //in-live chat room

                                                     String roomid = message.getFrom().split("@")[0];
                                                     String userid = message.getTo().split("@")[0];
                                                     String who_send = "-1";

                                                     if(message.getFrom().split("/").length > 1){
                                                         who_send = message.getFrom().split("/")[1];
                                                     }
                                                     String sent = message.getTimestamp();

                                                     // Likes are only broadcast for the room currently
                                                     // open. They are sent directly, not posted to the
                                                     // main-named thread.
                                                     if(getCurrentRoomId() != null && roomid.equals(getCurrentRoomId())){
                                                         Intent intent = new Intent("live_chatroom_heart_like");
                                                         intent.putExtra("roomid", roomid);
                                                         intent.putExtra("userid", userid);
                                                         intent.putExtra("who_send", who_send);
                                                         intent.putExtra("sent", sent);
                                                         mContext.sendBroadcast(intent);
                                                     }

                                                 }
                                                 else {
                                                     Log.DEBUG(TAG, "GroupChat Recieved : extension == null");

                                                     if (message.getBody() != null) {
                                                         Log.DEBUG(TAG, "GroupChat Recieved : body != null");

                                                         String from = message.getFrom();
                                                         // A message with both a body and a subject returns
                                                         // here. That exit also skips the member_add and
                                                         // member_remove checks further down.
                                                         if (message.getSubject() != null) {
                                                             Log.DEBUG(TAG, "GroupChat Recieved : subject != null");
                                                             return;
                                                         } else {
                                                             Log.DEBUG(TAG, "GroupChat Recieved : subject == null");

                                                             // Only rooms on the conference domain are handled.
                                                             // Other senders fall through without being saved or
                                                             // refreshed.
                                                             if (message.getFrom().contains("@conference.messaging.example")) {

                                                                 String groupId = "";

                                                                 Log.DEBUG(TAG, "GroupChat Recieved : from: " + "@conference.messaging.example");

                                                                 String userId = "";

                                                                 // the sender id is the resource part of the room jid
                                                                 if (from.contains("/")) {
                                                                     String[] temp = from.split("/");
                                                                     userId = temp[temp.length - 1];
                                                                     groupId = from.split("@conference.messaging.example")[0];
                                                                 } else {
                                                                     groupId = from.split("@conference.messaging.example")[0];
                                                                 }

                                                                 // The message is saved as unread before choosing
                                                                 // which UI to notify, whether or not it is the
                                                                 // user's own.
                                                                 saveUnreadConversation(message, userId);

                                                                 message.getBody();

                                                                 String myUserId = String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId());

                                                                 Log.DEBUG(TAG, "GroupChat Recieved : UI_THREAD");

                                                                 if (!userId.equals(myUserId)) {
                                                                     Log.DEBUG(TAG, "GroupChat Recieved : userId: " + userId + ", groupId: " + groupId + ", mCurrentRoomId: " + mCurrentRoomId);

                                                                     if (groupId.equals(mCurrentRoomId)) {
                                                                         // For others' messages in the open room the
                                                                         // timestamp is the current time in milliseconds
                                                                         // times 1000, less 1000, not the server value. For
                                                                         // example, 2000 ms gives 1999000. Own echoed
                                                                         // messages below pass message.getTimestamp()
                                                                         // instead.
                                                                         sendChatFilterBroadcast(message, userId, packetId, String.valueOf(System.currentTimeMillis() * 1000 - 1000), false);
                                                                     }
                                                                     else{
                                                                         // Messages from others in a room that is not open
                                                                         // are shown as a dialog instead of being broadcast.
                                                                         showGroupMessageDialog(message);
                                                                     }
                                                                 } else {
                                                                     //own message is received
                                                                     Log.DEBUG(TAG, "GroupChat Recieved : own user message. userId: " + userId + ", groupId: " + groupId + ", mCurrentRoomId: " + mCurrentRoomId);
                                                                     // Own messages are only broadcast when a chat room
                                                                     // or live chat activity is open on that same room.
                                                                     // Otherwise only the unread save and the list
                                                                     // refresh happen.
                                                                     if(CommonUtils.isActivityOpened(mContext, OncamChatRoomActivity.class.getSimpleName()) ||
                                                                             CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName()) ){

                                                                         if(groupId.equals(mCurrentRoomId)){
                                                                             //the msg is received from the opened chat group.
                                                                             sendChatFilterBroadcast(message, userId, packetId, message.getTimestamp(), true);

                                                                         }
                                                                         else{
                                                                             Log.DEBUG(TAG, "GroupChat Recieved : no chat Activity is opened in the received group");
                                                                         }
                                                                     }
                                                                     else{
                                                                         //no chat activity is opened in the received group.

                                                                         Log.DEBUG(TAG, "GroupChat Recieved : no chat Activity is opened in the received group");

                                                                     }
                                                                 }
                                                                 // The recent list is refreshed for every conference
                                                                 // message with a body, own or not.
                                                                 sendRefreshRecentListBroadcast();
                                                             }
                                                         }
                                                     }
                                                     else{

                                                         // A message with no body but a subject is a group
                                                         // name change. The avatar is passed as null so only
                                                         // the name is updated.
                                                         if(message.getSubject() != null) {
                                                             if( message.getFrom() != null ) {
                                                                 String groupid = message.getFrom().split("@")[0].trim();
                                                                 String groupName = message.getSubject();
                                                                 updateGroupContact(groupid, groupName, null);
                                                             }
                                                         }
                                                     }

                                                     // member_add and member_remove are only checked in
                                                     // this last branch. Packets carrying the avatar
                                                     // extension or the "like" subtype never reach them.
                                                     if(message.getSubtype() != null && message.getSubtype().trim().equals("member_add")) {
                                                         UiUtils.logLn("PG: 2881: OncamXmppConnection: member added: xml: " + packet.toXML() );
                                                         //a participant is added.
                                                         String groupid = packet.getFrom().split("@")[0];


                                                         try {
                                                             // The lookup filters on contact type "group", the
                                                             // group id and the current user as owner. Any
                                                             // database error is swallowed, and the recent-list
                                                             // refresh and broadcasts below still run.
                                                             UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                                                             List<UserContact> userContacts = userContactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("group"),
                                                                     UserContactDao.Properties.UserId.eq(groupid),
                                                                     UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();

                                                             if(!userContacts.isEmpty()){

                                                                 for (UserContact userContact : userContacts){
                                                                     // The count only changes when it is already above 1,
                                                                     // so a stored count of 0 or 1 stays as it is.
                                                                     if (userContact.getMemberNum() > 1){
                                                                         userContact.setMemberNum(userContact.getMemberNum() + 1);
                                                                     }
                                                                 }
                                                                 // All matched contacts are written in one
                                                                 // transaction.
                                                                 userContactDao.updateInTx(userContacts);
                                                             }
                                                         }
                                                         catch (Exception e){
                                                             // ignored
                                                         }

                                                         //refresh recent list item
                                                         updateRecentListFromUsers(Arrays.asList(groupid));

                                                         // While in a call, no member list fetch or UI
                                                         // broadcast happens. The database and recent-list
                                                         // updates above have already run.
                                                         if(!isInCall()){
                                                             if( packet != null &&
                                                                     packet.getFrom() != null &&
                                                                     groupid != null && groupid.trim().length() != 0 ) {

                                                                 // A member list fetch is sent only when the changed
                                                                 // group is the current room.
                                                                 if(mCurrentRoomId != null && mCurrentRoomId.equals(groupid) && !isInCall()) {
                                                                     //update room member list of the current room
                                                                     sendXmppMessageForFetchingRoomMemberList(groupid);
                                                                 }

                                                                 if(!isInCall()) {
                                                                     Intent intent1 = new Intent("MemberRoleChanged");
                                                                     intent1.putExtra("groupid", groupid);
                                                                     mContext.sendBroadcast(intent1);
                                                                 }
                                                             }

                                                         }
                                                     }
                                                     else if(message.getSubtype() != null && message.getSubtype().trim().equals("member_remove")) {
                                                         UiUtils.logLn("PG: 2881: OncamXmppConnection: member removed: xml: " + packet.toXML() );
                                                         //a participant is removed.
                                                         String groupid = packet.getFrom().split("@")[0];

                                                         try {

                                                             UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                                                             List<UserContact> userContacts = userContactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("group"),
                                                                     UserContactDao.Properties.UserId.eq(groupid),
                                                                     UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();

                                                             if(!userContacts.isEmpty()){

                                                                 for (UserContact userContact : userContacts){
                                                                     // The count only drops while above 1, so it never
                                                                     // goes below 1.
                                                                     if (userContact.getMemberNum() > 1){
                                                                         userContact.setMemberNum(userContact.getMemberNum() - 1);
                                                                     }
                                                                 }
                                                                 userContactDao.updateInTx(userContacts);
                                                             }
                                                         }
                                                         catch (Exception e){
                                                             // ignored
                                                         }

                                                         //refresh recent list item
                                                         updateRecentListFromUsers(Arrays.asList(groupid));

                                                         if (message.getMemberJid() != null) {
                                                             String memberJid = message.getMemberJid().split("@")[0];
                                                             //remove participant from room member list
                                                             if( !getRoomMemberInfos().isEmpty() ) {
                                                                 for( RoomMemberInfo info : getRoomMemberInfos() ) {
                                                                     // This is a prefix match on the member jid, so "12"
                                                                     // also matches a member whose jid starts with "123".
                                                                     // Only the first match is removed.
                                                                     if( info.jid.startsWith(memberJid) ) {
                                                                         getRoomMemberInfos().remove(info);
                                                                         // The break must follow remove(). Carrying on a
                                                                         // for-each over an ArrayList or any other fail-fast
                                                                         // list after changing it throws
                                                                         // ConcurrentModificationException.
                                                                         break;
                                                                     }
                                                                 }
                                                             }

                                                             // The UI broadcast needs a member jid in the message
                                                             // and no active call.
                                                             if(!isInCall()){
                                                                 //send broadCast to update UI
                                                                 if( groupid != null && groupid.trim().length() != 0  ) {
                                                                     Intent intent2 = new Intent("FetchedRoomMemberList");
                                                                     intent2.putExtra("groupid", groupid);
                                                                     mContext.sendBroadcast(intent2);
                                                                 }
                                                             }
                                                         }
                                                     }
                                                 }
                                             }
                                         }
                                , groupChatFilter);

            //Headline Packets
            MessageTypeFilter headlineFilter = new MessageTypeFilter(Message.Type.headline);
            PacketListener headlinePacketListener  = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					
					Message message = (Message) packet;

                    String xmlMessage = message.toXML();
                    Log.DEBUG(TAG, "Message.Type.headline : message : " + xmlMessage);

                    String body = message.getBody();

					// An empty or null body always ends here with a warning, even when a missed
					// call was counted.
					if(body == null || body.isEmpty()) {

                        // The missed-call extension bumps the missed-call counter under its key
                        // and action.
                        PacketExtension extension = message.getExtension("oncam:call:missed");

                        Log.DEBUG(TAG, "Message.Type.headline : missed call : " + xmlMessage);

                        if( extension != null ) {
                            Log.DEBUG(TAG, "Message.Type.headline : broadcast missed call : " + xmlMessage);
                            increaseNotificationSquareValue("KEY_MISSED_CALL", "ACTION_MISSED_CALL");
                        }

					    Log.WARNING(TAG, "Message.Type.headline : null body");
                        return;
                    }
					else{

                        Log.DEBUG(TAG, "User Avatar change Recieved : Avatar " + body);
                        if( message.getFrom() != null ) {
                            // A non-empty headline body is taken as the sender's new avatar, keyed
                            // by the trimmed node part.
                            String userid = message.getFrom().split("@")[0].trim();
                            updateUserContact(userid, body);
                        }

					}
				}
			};
			connection.addPacketListener(headlinePacketListener, headlineFilter);

            //Group Presence Packets.
            PacketListener callHistoryPresencePacketListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Log.DEBUG(TAG, packet.toXML());
                    try {
                        // Exceptions are caught here so one malformed presence cannot escape the
                        // listener.
                        processCallHistoryPresencePacket(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils.printStackTrace(e);
                    }
                }
            };
            connection.addPacketListener(callHistoryPresencePacketListener, new CallHistoryPresenceFilter());


            PacketListener groupLeftPacketListener = new PacketListener() {
                @Override
                public void processPacket(final Packet packet) {

                    String userid = StringUtils.parseName(packet.getFrom());
                    // Only numeric sender nodes drive the gone-state UI. The database task below
                    // runs for every unavailable presence.
                    if (userid != null && TextUtils.isDigitsOnly(userid)) {

                        // Only the first open screen in this order is checked: conversation, then
                        // chat room, then live chat.
                        if (CommonUtils.isActivityOpened(mContext, OncamConversationActivity.class.getSimpleName())) {
                            //OncamConversationActivity is opened
                            String chatuserId = getCurrentUserChatId();
                            if (chatuserId != null) {
                                // Both sides are compared as node parts, without domain or
                                // resource.
                                chatuserId = chatuserId.split("@")[0];
                                if (chatuserId != null && chatuserId.equals(userid)) {

                                    final String userId = userid;
                                    //send gone state message to the OncamConversationActivity
                                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                    Intent intent = new Intent("ChatStateAlarm");
                                                    intent.putExtra("from", userId);
                                                    intent.putExtra("ChatState", ChatState.gone.toString());
                                                    mContext.sendBroadcast(intent);

                                                }
                                            });
                                }
                            }

                        } else if (CommonUtils.isActivityOpened(mContext, OncamChatRoomActivity.class.getSimpleName())) {
                            //OncamChatRoomActivity is opened

                            boolean isInGroupMember = false;

                            if (mCurrentMemberList != null && !mCurrentMemberList.isEmpty()) {
                                for (RoomMemberInfo info : mCurrentMemberList) {
                                    // This uses exact equality with info.jid, unlike the prefix
                                    // match used for member removal.
                                    if (userid.equals(info.jid)) {
                                        isInGroupMember = true;
                                        break;
                                    }
                                }
                            }

                            if (isInGroupMember) {
                                final String userId = userid;
                                //send gone state message to the OncamChatRoomActivity
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent("GroupChatStateAlarm");
                                                intent.putExtra("from", userId);
                                                intent.putExtra("groupid", getCurrentRoomId());
                                                intent.putExtra("ChatState", ChatState.gone.toString());
                                                mContext.sendBroadcast(intent);
                                            }
                                        });
                            }

                        } else if (CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName())) { //in live chat room
                            String ytpublisherid = getYtPublisherId();
                            if (ytpublisherid != null && ytpublisherid.equals(userid)) {
                                final String userId = userid;
                                //send broadcast to live chat UI
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent("YtPublisher");
                                                intent.putExtra("from", userId);
                                                mContext.sendBroadcast(intent);
                                            }
                                        });
                            }
                        }
                    }

                    // The removal check runs on the database executor, off the listener thread.
                    // packet is final so the task can read it.
                    DbTaskExecutor.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MUCUser extension = (MUCUser)packet.getExtension("x", "http://jabber.org/protocol/muc#user");

                                // This is a suffix match on the full from address. An own user id
                                // of 5 also matches a from address ending in "15".
                                if(packet.getFrom().endsWith("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId())){
                                    // An unavailable presence for this user with affiliation
                                    // "none" is taken as this user being removed from the group.
                                    if(extension != null && extension.getItem() != null && extension.getItem().getAffiliation() != null && extension.getItem().getAffiliation().equalsIgnoreCase("none")) {
                                        String fromname = ((Presence) packet).getFrom();
                                        // If the from address lacks the conference domain, indexOf
                                        // returns -1 and substring throws. The Throwable catch
                                        // below then ends the task quietly.
                                        final String roomid = fromname.substring(0, fromname.indexOf("@conference.messaging.example"));

                                        // The group is removed locally first. The dialog is shown
                                        // only when the stored moderator differs from the contact
                                        // owner, but the refresh and "ExitGroup" broadcasts go out
                                        // whenever something was removed.
                                        List<UserContact> lstContact = removeGroupFromLocal(roomid);
                                        if (!lstContact.isEmpty()) {
                                            if ((!lstContact.get(0).getModeratorId().equals(lstContact.get(0).getContactOwner()))) {
                                                String groupname = lstContact.get(0).getFullName();
                                                final String removedMsg = String.format(mContext.getResources().getString(R.string.you_were_removed_from_xyz_group), "" + groupname);
                                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            UiUtils.showRemoveFromGroupDialog(mContext, removedMsg);
                                                        } catch (Exception e) {
                                                            // ignored
                                                        }
                                                    }
                                                });
                                            }

                                            //refresh the recent list
                                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent("RefreshRecentList");
                                                    intent.putExtra("message", "notifystatus");
                                                    mContext.sendBroadcast(intent);

                                                    //notify user is removed from group
                                                    Intent intent2 = new Intent("ExitGroup");
                                                    intent2.putExtra("groupid", roomid);
                                                    mContext.sendBroadcast(intent2);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            catch (Throwable t){
                                t.printStackTrace();
                            }
                        }
                    });
                }
            };
            // This accepts every unavailable presence, from users and rooms alike.
            PacketFilter unavailablePacketFilter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    boolean accept = false;
                    if (packet instanceof Presence) {
                        Presence presence = (Presence) packet;
                        accept = Presence.Type.unavailable.equals(presence.getType());
                    }
                    return accept;
                }
            };

            connection.addPacketListener(groupLeftPacketListener, unavailablePacketFilter);

            //receives Success Message after the QR code Verification
            PacketListener qrSuccessListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    try {
                        // The success element is looked up as "qr_pass_success" in the
                        // "jabber:client" namespace. The cast to Presence below holds because the
                        // filter admits only presences.
                        Object packet_extension = packet.getExtension("qr_pass_success", "jabber:client"); // element name, namespace
                        if (packet_extension != null) {
                            MUCUser extension = (MUCUser)packet.getExtension("x", "http://jabber.org/protocol/muc#user");
                            // Only a "member" affiliation counts as a successful join. Any other
                            // affiliation is ignored.
                            if (extension != null && extension.getItem() != null && extension.getItem().getAffiliation() != null
                                    && extension.getItem().getAffiliation().equalsIgnoreCase("member")) {
                                String fromname = ((Presence) packet).getFrom();
                                final String roomid = fromname.substring(0, fromname.indexOf("@conference.messaging.example"));
                                Intent intent = new Intent("QRGroupJoined");
                                intent.putExtra("qr_invite", "qr_join_success");
                                intent.putExtra("roomid", roomid);
                                mContext.sendBroadcast(intent);
                            }
                        }
                    }
                    catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            };
            // This accepts only presences that carry the QR success extension.
            PacketFilter qrVerificationSuccessPacketFilter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    boolean accept = false;
                    if (packet instanceof Presence) {
                        Presence presence = (Presence) packet;
                        packet.getExtensions();
                        Object ext = presence.getExtension("qr_pass_success", "jabber:client");
                        accept = (ext != null);
                    }
                    return accept;
                }
            };
            connection.addPacketListener(qrSuccessListener, qrVerificationSuccessPacketFilter);

        }
        else {
            Log.ERROR(TAG, "null xmpp connection object");
        }
    }
}
