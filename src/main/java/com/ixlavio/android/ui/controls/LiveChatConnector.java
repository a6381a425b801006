/*
 * Opens a live chat or drop-in connection on the connection pool's worker thread, choosing the
 * connection call from the kind of context passed in. The posted task first checks for network
 * access. It then makes sure a guest has the host's user name, fetching it from the session's user
 * manager if needed, and finally dispatches to the context's connection object. Any failure before
 * the dispatch goes through closeOnFailure, which ends the screen or service in the way that fits
 * its type. The context must be the live chat screen, the transparent drop-in activity or the
 * background drop-in service, because the last branch casts without a check.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.network.OSPConPoolManager;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

public class LiveChatConnector
{
    private final static String logTag = LiveChatConnector.class.getSimpleName();

    /**
     * Returns at once. All work, including the network check and any user lookup, runs later in
     * the posted task, so no connection exists yet when this returns. On both screen types the
     * oneToOne argument picks the host-side calls (host one-to-one, public or private group) over
     * the guest-side joins.
     */
    public static void establishConnection(final Context context, final String room, final int hostUserId,
                                           final String hostUserName, final boolean oneToOne,
                                           final boolean isPublic, final int originalHostUserId,
                                           final int[] oncamids,final boolean videoCallEnabled)
    {
        UiUtils.logLn("JD: NO_INCOMING: LiveChatLoaderTask: establishConnection");
        Log.TRACE(logTag, "Trying to establish the connection to the live chat");

        OSPConPoolManager.getInstance().post(new OSPConPoolManager.OSPTask("LiveChatLoaderTask:establishConnection")
        {
            @Override
            public void run()
            {
                UiUtils.logLn("JD: NO_INCOMING: LiveChatLoaderTask: establishConnection: call");
                Log.TRACE(logTag, "call");
                // With no network, the screen or service is ended through closeOnFailure instead
                // of trying to connect.
                if (new ConnectionDetector(context).checkConnectionWithFailureMessage() == false)
                {
                    Log.DEBUG(logTag, "This device is not connected to the Internet. Leaving live chat room.");
                    closeOnFailure(context);
                    return;
                }

                // a guest needs the host's user name; fetch it from the server if it wasn't passed
                String userName = hostUserName;
                // A host call, or a guest given a non-empty name, keeps the name as passed.
                if (oneToOne || (userName != null && userName.length() >= 1))
                {
                    // nothing to do
                }
                else
                {
                    Log.ERROR(logTag, "no hostUserName passed");
                    // get hostUserName and then continue
                    UserInfo hostInfo = OncamApplication.getInstance().getSession().getUserManager().getUserInfo(hostUserId, true, true);
                    if (hostInfo == null)
                    {
                        Log.ERROR(logTag, "Error getting host UserInfo.");
                        closeOnFailure(context);
                        return;
                    }
                    else
                    {
                        userName = hostInfo.getUserName();
                        if (userName == null || userName.length() < 1)
                        {
                            Log.ERROR(logTag, "Error getting host UserName.");
                            closeOnFailure(context);
                            return;
                        }
                    }
                }

                // The screen's own one-to-one mode picks the one-to-one or group calls; the
                // oneToOne argument then picks host or guest.
                if (context instanceof OncamLiveChat)
                {
                    UiUtils.logLn("JD: NO_INCOMING: LiveChatLoaderTask: establishConnection: OncamLiveChat");
                    final OncamLiveChat liveChat = (OncamLiveChat) context;

                    if (liveChat.isOneToOneChat())
                    {
                        // The target defaults to the original host, and an oncamids array with
                        // exactly one entry overrides it. For example, {42} targets user 42, while
                        // a null, empty or longer array keeps the default.
                        int targetUserId = originalHostUserId;
                        if (oncamids != null && oncamids.length == 1)
                        {
                            Log.DEBUG(logTag, "Private 1:1 call");
                            targetUserId = oncamids[0];
                        }
                        if (oneToOne)
                        {
                            UiUtils.logLn("JD: NO_INCOMING: LiveChatLoaderTask: establishConnection: OncamLiveChat: isOneToOne: true: beforeCreatingConnection");
							liveChat.clientConnection.createHostConnectionForOne2One(context, room, targetUserId, "",
									oneToOne);
							// After the host connection is created, video is force-stopped if the
							// screen already has a video stream.
							if (liveChat.videoStream != null) {
                                liveChat.clientConnection.forceStopVideo();
								UiUtils.logLn("JD: NO_INCOMING: LiveChatLoaderTask: establishConnection: isOneToOne: true");
							}

                        }
                        else
                        {
                            liveChat.clientConnection.createGuestConnectionForOne2One(context, room, userName, hostUserId);
                        }
                    }
                    else
                    {
                        if (oneToOne)
                        {
                            UiUtils.logLn("JD: NO_INCOMING: LiveChatLoaderTask: establishConnection: isOneToOne: false: beforeCreatingConnection");
                            // A host group call is public or private depending on isPublic; only
                            // the private call is given the oncamids list. Video transmission is
                            // stopped after either one is created.
                            if (isPublic)
                                liveChat.clientConnection.createPublic(context, room);
                            else
                                liveChat.clientConnection.createPrivateGroup(context, room, oncamids);
                            liveChat.clientConnection.stopTransmitVideo();
                            UiUtils.logLn("JD: NO_INCOMING: LiveChatLoaderTask: establishConnection: isOneToOne: false");
                        }
                        else
                        {
                            // Guests join groups with the video flag and the host's name and id;
                            // the last argument is always false here.
                            liveChat.clientConnection.createGuestConnectionForGroup(context, room, videoCallEnabled, userName, hostUserId, isPublic, false);
                        }
                    }
                }
                else if (context instanceof OncamDropinTransparentActivity)
                {
                    // Same choice as for the live chat screen, but without the video stop steps.
                    OncamDropinTransparentActivity dropinActivity = (OncamDropinTransparentActivity) context;
                    if (dropinActivity.isOneToOne())
                    {
                        int targetUserId = originalHostUserId;
                        if (oncamids != null && oncamids.length == 1)
                        {
                            Log.DEBUG(logTag, "Private 1:1 call");
                            targetUserId = oncamids[0];
                        }
                        if (oneToOne)
                        {
                            dropinActivity.clientConnection.createHostConnectionForOne2One(context, room, targetUserId, "", oneToOne);
                        }
                        else
                        {
                            dropinActivity.clientConnection.createGuestConnectionForOne2One(context, room, userName, hostUserId);
                        }
                    }
                    else
                    {
                        if (oneToOne)
                        {
                            if (isPublic)
                                dropinActivity.clientConnection.createPublic(context, room);
                            else
                                dropinActivity.clientConnection.createPrivateGroup(context, room, oncamids);
                        }
                        else
                        {
                            dropinActivity.clientConnection.createGuestConnectionForGroup(context, room, videoCallEnabled, userName, hostUserId, isPublic, false);
                        }
                    }

                }
                else
                {
                    // Any other context is cast to the background service, which has no host path:
                    // the service's own one-to-one flag picks between the two guest joins, and the
                    // oneToOne argument is not consulted.
                    OncamBackgroundDropinService dropinService = (OncamBackgroundDropinService) context;
                    if (dropinService.isOneToOneDropin())
                    {
                        dropinService.connection.createGuestConnectionForOne2One(context, room, userName, hostUserId);
                    }
                    else
                    {
                        dropinService.connection.createGuestConnectionForGroup(context, room, videoCallEnabled, userName, hostUserId, isPublic,false);
                    }
                }
                Log.DEBUG(logTag, "constructor returned");
            }
        });

    }


    /**
     * Ends a failed attempt according to the context type. The service stops itself, the live chat
     * screen leaves the room and shows an alert through the application context, and the
     * transparent activity closes with an alert. Any other context is left as it is.
     */
    private static void closeOnFailure(Context context)
    {
        if (context instanceof OncamBackgroundDropinService)
        {
            ((OncamBackgroundDropinService) context).stopSelf();
        }
        else if (context instanceof OncamLiveChat)
        {
            ((OncamLiveChat) context).leaveRoom(false);
            UiUtils.popupAlertActivity(context.getApplicationContext(), R.string.alert, R.string.failed_title);
        }
        else if (context instanceof OncamDropinTransparentActivity)
        {
            ((OncamDropinTransparentActivity) context).endWithAlert(R.string.failed_title, false);
        }

    }

}
