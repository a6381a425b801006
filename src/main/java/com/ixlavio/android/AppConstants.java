/*
 * Collects the app's shared fixed values: feature flags and numeric limits, string keys for call
 * types, notifications, events and intent extras, integer codes, one map from call type to icon,
 * an enum and a single mutable counter. Nested static classes only group related fields; none of
 * them has methods, so callers read fields directly and no call order applies. Most fields are
 * compile-time constants that javac copies into every class reading them, so a changed value
 * reaches a caller only after that caller is recompiled. callTypeIcons and counter are not
 * constant expressions and are read through this class at run time. Several groups reuse the same
 * strings, so an equality check cannot tell those pairs apart.
 */
package com.ixlavio.android;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Stores all constants in the Application
 */
public final class AppConstants {
	
	//===========================// 
	//Settings related constants //
	//===========================//

	public static final boolean enableAudioCache=true,
								disableUploads=false,
								disableLogging=false,
								enableDebug=true,
								debugMode=false,
								testMode=false,
								useNewPlayer=true;

	/**
	 * A value of 1000 milliseconds is one second.
	 */
	public static final int defaultIntervalMs=1000;

	/**
	 * A bare name with no directory or extension, so any path or suffix must be added where the
	 * file is created.
	 */
	public static final String audioTempFile="audiotempfile";

	/**
	 * Although the name reads like a flag, the value is a String key, not a boolean, so it has to
	 * be looked up rather than tested.
	 */
	public static final String isPpvCallAllowed="is_ppv_call_allowed";
								
	/**
	 * timeoutMs and longTimeoutMs are seconds times 1000, giving 30000 and 90000 milliseconds,
	 * while maxCallSeconds is in seconds: 120 seconds is 120000 ms, so comparing it with the
	 * millisecond values needs a factor of 1000.
	 */
	public static final int unlimitedLimit=9999,
							imageQuality=80,
							shortDelayMs=2000,
							timeoutMs=30*1000,
							longTimeoutMs=90*1000,
							maxRetries=10,
							maxCallSeconds=120;
	/**
	 * Holds 0, the same number as StateValues.stateNone.
	 */
	public static final int defaultValue=0;
	public static final String appName="streamhub";
	/**
	 * These strings equal the matching MediaTypes values (audioKind, videoKind, imageKind,
	 * thumbnailKind), so either name matches the same text.
	 */
	public static final String audioType="audio",
							videoType="video",
							imageType="image",
							thumbnailType="thumbnail";
	/**
	 * Plain folder names with no separators, meant to be joined under a base directory.
	 */
	public static final String logsDir="logs",
							audioFileDir="audiofile",
							videoFileDir="videofile";
	
	/**
	 * Each code is 2000 plus its suffix, for example errorCode7 is 2007, so the eleven values run
	 * without gaps from 2001 to 2011.
	 */
	public static class ErrorCodes {		
		public static final int errorCode1=2001, errorCode2=2002, errorCode3=2003, errorCode4=2004, errorCode5=2005, errorCode6=2006, errorCode7=2007, errorCode8=2008, errorCode9=2009, errorCode10=2010, errorCode11=2011;
	};
	
	/**
	 * Each code is 100 plus its suffix, so the values run from 101 to 104.
	 */
	public static class RequestCodes {		
		public static final int requestCode1=101, requestCode2=102, requestCode3=103, requestCode4=104;
	}; 
	
	
	/**
	 * Upper-case like an Android permission or action name, unlike the lower-case keys around it;
	 * matching is exact, so the case must be kept.
	 */
	public static final String dropInBgChatterPermission="DROP_IN_BG_CHATTER_PERMISSION";
	//-------------------------------------------------------------------------//	
	
	public static class CallTypes {
		/**
		 * String comparison is case-sensitive and exact, so "privategroupcall" and
		 * "privategroupcallfav" are distinct keys even though one is a prefix of the other.
		 */
		public static final String dropin="dropin", 
									forwardCall="forwardcall", privateGroupCallFav="privategroupcallfav", privateGroupCall="privategroupcall", publicCall="publiccall", ppvPublicCall="ppvpubliccall", 
									groupCall="groupcall", acceptCall="acceptcall", rejectCall="rejectcall", noAnswer="noanswer", endCall="endcall", call="call", dropinState="dropin_state";
	};
	
	public static class CallDirections {
		/**
		 * Three distinct values; code that switches on a direction string falls through to its
		 * default for any other text.
		 */
		public static final String incomingDirection="incoming", outgoingDirection="outgoing", missedDirection="missed";
	};
	
	public static class MediaTypes {
		/**
		 * The empty noType differs from every other kind here, and the other kinds reuse the
		 * strings of the top-level media type fields.
		 */
		public static final String noType="", audioKind="audio", callLogKind="calllog", videoKind="video", imageKind="image", thumbnailKind="thumbnail", giftKind="gift";
	};
	
	public static class MessageTypes {
		public static final String recordingType="recording", notificationType="notification";
	};
	
	public static class RecordingKeys {
		/**
		 * The short keys such as uploadid, filename and len have EventNames counterparts with a
		 * recordingEvent or videoNotificationEvent prefix, so the two sets never share a string.
		 */
		public static final String recordingStart="recordingstart", recordingStop="recordingstop", recordingFail="recordingfail",
									ack="ack", 
									uploadId="uploadid", filename="filename", len="len", uuid="uuid", room="room",
									url="url";
	};		
	
	/**
	 * Built once when the class is initialized, in insertion order; Guava's builder throws on a
	 * repeated key, so adding a call type twice fails class loading. Lookups for types without an
	 * entry, such as dropin or forwardcall, return null, privategroupcall and groupcall both map
	 * to the same group drawable, and any put on the built map throws
	 * UnsupportedOperationException.
	 */
	public static final Map<String, Integer> callTypeIcons=new ImmutableMap.Builder<String,Integer>()
			.put(CallTypes.publicCall, R.drawable.followers)
			.put(CallTypes.privateGroupCall, R.drawable.group)
			.put(CallTypes.privateGroupCallFav, R.drawable.favorites)
			.put(CallTypes.groupCall, R.drawable.group)
			.put(CallTypes.ppvPublicCall, R.drawable.premium)
			.build();
	
	
	/**
	 * The same two strings appear again in ListFilters and, for followers, in IntentExtras, so the
	 * three sets cannot be told apart by value.
	 */
	public static class ListTypes {
		public static final String followersList="followers", favoritesList="favorites";
	};
	
	/**
	 * egroup and negroup differ only by a leading n, and equality is exact.
	 */
	public static class ListFilters {
		public static final String followersFilter="followers", favoritesFilter="favorites", egroupFilter="egroup",negroupFilter="negroup";
	};
	
	public static class NotificationTypes {
		/**
		 * publicCallType holds "public_call" while publiccall holds "publiccall"; the underscore
		 * makes them different keys. Several values here, such as call, dropin and groupcall,
		 * equal the CallTypes strings, and joinLivePublicCall is the only mixed-case value, so its
		 * case must be matched.
		 */
		public static final String follow="follow", callInviteGroupcall="callinvite_groupcall", snap="snap",call="call",missedCall="missed_call",publicCallType="public_call",publiccall="publiccall",forwardCall="forward_call",textMessage="text_message",groupChat="groupchat",dropin="dropin",edropinInvite="edropininvite",egdropinInvite="egdropininvite",
								dropinFollowers="dropinfollowers", dropinFavorites="dropinfavorites", dropinPrivateGroup="dropinprivategroup",
								groupCall="groupcall",privateGroupCall="privategroupcall",privateGroupCallFav="privategroupcallfav",
								dropinNotf="dropin_notf",grantTxtPrivDropin="grant_txt_priv_dropin",grantTxtPriv="grant_txt_priv", grantTxt="grant_txt",callInvite="callinvite",publicCallInvite="publiccallinvite",favCallInvite="favcallinvite",egroupInvite="egroupinvite",negroupInvite="negroupinvite",joinLivePublicCall="JoinLivePublicCall";		
	};
			
	
	
	public static class PermissionStates {
		/**
		 * EventNames repeats these five strings under names ending in Event, so a permission state
		 * and the event named after it compare equal.
		 */
		public static final String meGranted="MeGranted", meNonGranted="MeNonGranted", themGranted="ThemGranted", themNonGranted="ThemNonGranted", requestPending="RequestPending";
	};
	
	public static class GrantNotificationKeys {
		/**
		 * grantTxt, grantTxtPriv and grantTxtPrivDropin carry the same strings as the
		 * NotificationTypes fields of the same names.
		 */
		public static final String requestDropin="request_dropin", grantTxt="grant_txt", grantTxtPriv="grant_txt_priv", grantTxtPrivDropin="grant_txt_priv_dropin", pnFollow="pn_follow";
	};
	
	
	public static class MiscKeys { 
		public static final String key="aabfa";				
	};
	
	
	//event strings
	public static class EventNames {
		/**
		 * Values mix camel case, capitalized words and snake case; receivers must use these
		 * constants rather than retyped text, since one changed letter or underscore makes a name
		 * that nothing else sends.
		 */
		public static final String xmppConnectedSuccess="xmppConnectedSuccess", xmppDisconnected="xmppDisconnected", xmppReconnected="xmppReconnected", xmppConnectionFailed="xmppConnectionFailed", pingSuccess="PingSuccess", pingFailed="PingFailed", xmppLogout="xmpp_logout", startCallXmpp="StartCallXmpp", fetchedReversedRoster="FetchedReversedRoster",
								gotNewFollower="GotNewFollower", gotNewGrantedDropin="GotNewGrantedDropin", gotNewRequestedDropin="GotNewRequestedDropin", gotNewRequestedSnapping="GotNewRequestedSnapping", gotNewUnreadConversation="GotNewUnreadConversation", actionMissedCall="ACTION_MISSED_CALL", gotNewRequestedAutoRecord="GotNewRequestedAutoRecord",
								muteRoomChanged="MuteRoomChanged", memberRoleChanged="MemberRoleChanged", fetchedRoomList="FetchedRoomList", fetchedRoomMemberList="FetchedRoomMemberList", fetchedRoomHistory="FetchedRoomHistory", removingMemberByGuest="RemovingMemberByGuest", exitGroup="ExitGroup",
								liveChatroomHeartLike="live_chatroom_heart_like", privateRoomGetPhotoUrl="privateRoomGetPhotoUrl", groupPhotoUrl="GroupPhotoUrl",
								clearHistoryPrivateRoom="clearHistoryPrivateRoom", privateRoomCreated="privateRoomCreated", privateRoomAdded="privateRoomAdded", privateRoomSetPrivate="privateRoomSetPrivate", privateRoomSubject="PrivateRoomSubject",
								conversationFetchedHistory="ConversationFetchedHistory", conversationMessage="ConversationMessage", chatStateAlarm="ChatStateAlarm", groupChatStateAlarm="GroupChatStateAlarm", ytPublisher="YtPublisher", refreshRecentList="RefreshRecentList", recordingDownloadCompleted="RecordingDownloadCompleted", refreshOnlineStatus="RefreshOnlineStatus", refreshRosterList="RefreshRosterList",
								qrGroupJoinedList="QRGroupJoinedList", qrGroupJoined="QRGroupJoined", qrGroupInvalid="QRGroupInvalid",  
								fetchedProfilePermission="FetchedProfilePermission", profilePermissionUpdated="ProfilePermissionUpdated", refreshProfilePermission="RefreshProfilePermission", dropinRequestUpdated="DropinRequestUpdated", refreshDropinPermission="RefreshDropinPermission",
								fetchedProfilePostList="FetchedProfilePostList", videoCallHistory="VideoCallHistory", wipeLiveCall="WipeLiveCall",
								topUsers="topUsers", topRooms="topRooms",
								//profile photo
								profilePhotoFilter="Profile_PhotoFilter", profilePhotoUrl="Profile_PhotoUrl",
								publicNotificationData="publicNotificationData",
								publicNotificationDatasetId="publicNotificationDatasetId",
								actionRosterSum="action_roster_sum",
								dropinsSearchAllUsersData="dropinsSearchAllUsersData";
		
		/**
		 * Each key starts with recordingEvent, so none collides with the plain RecordingKeys
		 * strings or the video keys below.
		 */
		public static final String recordingEventReceived="recordingEventReceived",recordingEventFrom="recordingEventFrom",recordingEventPacketId="recordingEventPacketid",recordingEventType="recordingEventType",recordingEventUploadId="recordingEventUploadid",recordingEventFilename="recordingEventFilename",recordingEventLen="recordingEventLen";
		/**
		 * These keys share the videoNotificationEvent prefix; their suffixes uuid, room and url
		 * match the RecordingKeys names.
		 */
		public static final String videoNotificationEventReceived="videoNotificationEventReceived",videoNotificationEventFrom="videoNotificationEventFrom",videoNotificationEventPacketId="videoNotificationEventPacketid",videoNotificationEventUuid="videoNotificationEventUuid",videoNotificationEventRoom="videoNotificationEventRoom",videoNotificationEventUrl="videoNotificationEventUrl";
		/**
		 * The base key is newGroupMessage, and the others add an underscore suffix to it, so they
		 * stay distinct from it.
		 */
		public static final String newGroupMessage="newGroupMessage",newGroupMessageTimestamp="newGroupMessage_Timestamp",newGroupMessageUrl="newGroupMessage_url",newGroupMessageDuration="newGroupMessage_duration",newGroupMessageDownloaded="newGroupMessage_downloaded",newGroupMessageOwn="newGroupMessage_own",newGroupMessageMsgId="newGroupMessage_msgId",newGroupMessageMsgSubtype="newGroupMessage_msg_subtype",fetchRoomMemberPacketId="fetchRoomMemberPacketid";
		public static final String groupChatSentId="groupchatsentId";
		/**
		 * userId and roomId keep a capital I, while IntentExtras.userid and roomid are all lower
		 * case, so the pairs are different keys.
		 */
		public static final String chatRoomFilter="chatRoomFilter",userId="userId",roomId="roomId";
		/**
		 * Each key extends the clearHistoryPrivateRoom event name with an underscore suffix.
		 */
		public static final String clearHistoryPrivateRoomStatus="clearHistoryPrivateRoom_Status",clearHistoryPrivateRoomError="clearHistoryPrivateRoom_Error",clearHistoryPrivateRoomDesc="clearHistoryPrivateRoom_Desc",clearHistoryPrivateRoomId="clearHistoryPrivateRoom_Id";
		
		//--Call
		public static final String livecallAccept="livecall_accept", livecallReject="livecall_reject", livecallNoanswer="livecall_noanswer", livecallEnd="livecall_end", livecallIncoming="livecall_incoming", livecallDropin="livecall_dropin", livecallDropinEnd="livecall_dropin_end",livecallNewDropinRequestCheck="livecall_new_dropin_request_check",callResponse="call_response";
		//--PPV
		public static final String joinPpvForFree="joinPpvForFree",joinPpvPaid="joinPpvPaid";
		/**
		 * The Updating_ and Fetched_ values differ only by prefix, and the next line repeats the
		 * pattern for drop-in calls.
		 */
		public static final String updatingPublicCallMute="Updating_PublicCallMute",fetchedPublicCallMute="Fetched_PublicCallMute";
		public static final String updatingDropInCallMute="Updating_DropInCallMute",fetchedDropInCallMute="Fetched_DropInCallMute";
		//-User permission states
		public static final String meGrantedEvent="MeGranted", meNonGrantedEvent="MeNonGranted", themGrantedEvent="ThemGranted", themNonGrantedEvent="ThemNonGranted", requestPendingEvent="RequestPending";
		
		/**
		 * Two lower-case strings that never overlap, so a status is one or the other only when it
		 * exactly matches one of them.
		 */
		public static final String available="available",unavailable="unavailable";
		
		//--Payment
		public static final String paymentResponse="payment_response";
		
		/**
		 * The spelling droping is part of the value and must be kept in any copy.
		 */
		public static final String dropingAndPrivateCallPermission="droping_and_private_call_permission";
	}
	
	
	//intent extras keys
	public static class IntentExtras {
		/**
		 * Extras keys mix snake case and camel case, for example host_userId, and Android bundle
		 * keys are matched exactly.
		 */
		public static final String isPublicCall="is_public_call", isPpvPublicCall="is_ppv_public_call", privateCallId="private_call_id", hostUserId="host_userId", displayPreloader="display_preloader", userImage="userImage", videoId="video_id", resources="resources",uri="uri";
		/**
		 * status equals statusKey, returnValue equals returnStatus and desc equals descText, so
		 * writing through one name and reading through the other hits the same extra.
		 */
		public static final String status="status", returnValue="return", desc="desc", message="message", userid="userid", roomid="roomid";
		public static final String qrInvite="qr_invite", qrGroupChatRoom="qr_group_chat_room", whenAppIsMinimizedOrClosed="when_app_is_minimized_or_closed", whenAppIsOpen="when_app_is_open", liveVideoIncoming="liveVideoIncoming";
		public static final String preexistingGroupCall="preexisting_group_call", publicAllfavoriteCall="public_allfavorite_call", publicSelectedfavoriteCall="public_selectedfavorite_call", selectedContacts="selected_contacts", groupid="groupid";
		public static final String pPrivCall="p_priv_call", pPubCall="p_pub_call", pFollow="p_follow", pPrivChat="p_priv_chat",pDropin="p_dropin",pCallsFollowing="p_calls_following";
		public static final String dropinsSearchAllUsers="dropins_search_all_users",followers="followers",following="following";
		public static final String photourl="photourl",canvasurl="canvasurl",firstname="firstname",lastname="lastname";
		public static final String conversation="conversation",userimage1="userimage1",userimage2="userimage2";
		public static final String lastContacted="lastContacted";
		public static final String chatState="ChatState";
		public static final String conversationMessageDeleted="ConversationMessageDeleted";
		public static final String conversationMessageDeletedMessageId="ConversationMessageDeletedMessageID";
		public static final String audioMessageId="audio_message_id",dropinType="dropin_type", startInDropinOnThem="start_in_dropin_on_them",forcePortrait="force_portrait";
		/**
		 * youtubeVideoId and ytId are different keys, so a value stored under one is not found
		 * under the other.
		 */
		public static final String youtubeVideoId="youtube_video_id",youtubeVideoTitle="youtube_video_title",ytId="ytId",
									incomingOrOutgoingCall="incoming_or_outgoing_call", bannerClickPage="BannerClickPage";
		//gcm
		public static final String gcmParameter="gcm_parameter",from="from",receiverId="receiver_id", type="type", msgText="msg", fromId="from_id", fullname="fullname",sent="sent",receivedUnixTimestamp="received_unix_timestamp",
						callId="call_id",caller="caller",callType="call_type",receiver="receiver",timestamp="timestamp",onlineOfflineStatus="onlineofflinestatus", duration="duration", 
						shortMsg="shortMsg",mute="mute",ts="ts", muteType="mute_type",muteValue="mute_value",
						publicDatasetId="publicdataset_id",aggregatedType="aggregated_type";
		/**
		 * url has the same text as RecordingKeys.url, and statusKey repeats status.
		 */
		public static final String url="url", statusKey="status", token="token", acceptcall="acceptcall", isJoiningCall="isJoiningCall";
		public static final String valueHostUsername="value_hostUsername", valueHostFirstname="value_hostFirstname", valueHostLastname="value_hostLastname";
		
		public static final String groupImage="group_image", groupName="group_name", dropinMic="dropin_mic", dropinSpeaker="dropin_speaker";
		public static final String publicCall="public_call", inviteCall="invite_call", terminateCall="terminate_call", isForwardCall="is_forward_call", forwarderId="forwarder_id", inviteType="invite_type", autoAccept="auto_accept";
		/**
		 * The dropin_service_closed_ keys share a prefix and name four separate close reasons.
		 */
		public static final String fromDropinService="from_dropin_service",dropinServiceNewFps="dropin_service_new_fps",dropinServiceNewUserlist="dropin_service_new_userlist",dropinServiceIsPublishing="dropin_service_is_publishing",dropinServiceClosedOtherUserDisconnected="dropin_service_closed_other_user_disconnected",
								dropinServiceClosedConnectionFailed="dropin_service_closed_connection_failed",dropinServiceClosedHostIsOff="dropin_service_closed_host_is_off",dropinServiceClosedHostLeft="dropin_service_closed_host_left";
		public static final String endcallMode="endcall_mode";
		/**
		 * callid and calltype have no underscore, while callId and callType above hold call_id and
		 * call_type, so the pairs are not interchangeable.
		 */
		public static final String callid="callid",calltype="calltype";
		/**
		 * These use a callHistory prefix so they stay apart from the plain call id and type keys.
		 */
		public static final String callHistoryCallType="callHistoryCalltype",callHistoryHost="callHistoryHost",callHistoryCallId="callHistoryCallid";
		public static final String callHistoryHostFirstname="callHistoryHostFirstname",callHistoryHostLastname="callHistoryHostLastname",callHistoryHostUsername="callHistoryHostUsername";
		public static final String onCallDecline="onCallDecline";
		//--Perms
		public static final String pushNotificationClicked="push_notification_clicked",appWasClosed="app_was_closed";
		//--call
		public static final String callerId="caller_id",collapseKey="collapse_key",callTypeCode="calltype_code";
		//-- follow
		public static final String username="username",count="count";
		//--search all users
		public static final String searchString="search_string";
		/**
		 * rosterSumResponseId and rosterSumResponseCount share a prefix and are distinct keys.
		 */
		public static final String dropinsSearchDatasetId="dropinssearchdataset_id",rosterSumResponseId="roster_sum_response_id",rosterSumResponseCount="roster_sum_response_count";
		public static final String dropinRequestOnme="dropin_onme",dropinRequestOnthem="dropin_onthem";
		/**
		 * descText repeats the value of desc, so both read one extra.
		 */
		public static final String success="success",failed="failed",descText="desc";
		/**
		 * returnStatus repeats the value of returnValue, so both read one extra.
		 */
		public static final String muteTime="mute_time",ppvDuration="ppvDuration",ppvDescription="ppvDescription",returnStatus="return",decodedData="decoded_data";
		public static final String isPpvPaymentSuccessful="is_ppv_payment_successful";
		
		//analytics
		public static final String totalPoints="TotalPoints", newPoints="NewPoints", balanceBeforeSending="BalanceBeforeSending", balanceAfterSending="BalanceAfterSending",balanceBeforeUpdating="BalanceBeforeUpdating", balanceAfterUpdating="BalanceAfterUpdating", giftBalance="GiftBalance";
		
		//stream quality
		public static final String streamScore="Stream_Score";
	};
	
	
	
	public static class DropInServiceEvents {
		/**
		 * Most values start with dropin_service_, and xmppPublicCall, maximizedDropinWithService
		 * and firstAudioPlaybackFrameArrived are the ones that do not.
		 */
		public static final String xmppPublicCall="xmpp_public_call", maximizedDropinWithService="maximized_dropin_with_service",dropinServiceDestroyed="dropin_service_destroyed",dropinServiceConnDropped="dropin_service_conn_dropped",
									dropinServiceConnRestored="dropin_service_conn_restored",dropinServiceFpsAdapted="dropin_service_fps_adapted",dropinServiceHostIsOff="dropin_service_host_is_off",
									dropinServiceHostDisconnected="dropin_service_host_disconnected",dropinServiceHostEntered="dropin_service_host_entered",dropinServiceUserlistUpdated="dropin_service_userlist_updated",
									dropinServicePublishingStarted="dropin_service_publishing_started",dropinServicePublishingStopped="dropin_service_publishing_stopped",dropinServiceSwitchedToGroup="dropin_service_switched_to_group",dropinServiceChatter="dropin_service_chatter",
									firstAudioPlaybackFrameArrived="first_audio_playback_frame_arrived";
		
		/**
		 * The mic and speaker action names differ only in their middle word.
		 */
		public static final String muteMicActions="mute_mic_actions",muteSpeakerActions="mute_speaker_actions";
		public static final String profilePictureUpdated="profile_picture_updated";
		public static final String contactsRetrieved="contacts_retrieved";
	};
	
	/**
	 * The choices are Strings "1" and "2", not ints, so they must be compared with equals, not
	 * with the ints in ModeValues.
	 */
	public static class ChoiceValues {
		public static final String firstChoice="1",secondChoice="2";
	};
	
	public static class ModeValues {
		/**
		 * These are ints 1 and 2, with the same numbers as ChoiceValues but not the same type.
		 */
		public static final int modeOne=1, modeTwo=2;		
	};
	
	public static class ViewTypes {
		/**
		 * Seven consecutive ints from 1 to 7, so ViewTypes.viewTypeN equals N.
		 */
		public static final int viewType1=1, viewType2=2, viewType3=3,viewType4=4,viewType5=5,viewType6=6,viewType7=7;		
	};
	public static class SortOrders {
		/**
		 * Five consecutive ints from 1 to 5, so SortOrders.sortOrderN equals N.
		 */
		public static final int sortOrder1=1, sortOrder2=2, sortOrder3=3,sortOrder4=4,sortOrder5=5;		
	};
	
	public static class StateValues {
		/**
		 * stateNone is 0, so a zero-initialized int field already reads as stateNone.
		 */
		public static final int stateNone=0, stateStarted=1,stateStopped=2;		
	};
	
	/**
	 * name() gives the text with its capitals and underscore, for example "All_Group", and valueOf
	 * accepts only that exact text.
	 */
	public static enum GroupSelection {
		All_Group, Selected_Group
	};
	
	/**
	 * Unlike every other field it is not final, so one value starting at 0 is shared by all code
	 * in the process and read live rather than copied at compile time.
	 */
	public static int counter=0;
}
