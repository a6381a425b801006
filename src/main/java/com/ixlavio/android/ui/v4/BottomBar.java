/*
 * Inflates the footer layout into five tabs and keeps a count badge for three of them. A click on
 * a tab's button or its surrounding container goes to the registered listener and is also
 * broadcast. Badge counts come from different places. The chat badge adds the unread message count
 * to a preference value. The "me" badge reads one preference. The call badge counts missed calls
 * newer than the time stored under "KEY_LAST_READ_MISSED_CALL_TIME". That stored time is the state
 * shared by markMissedCallsAsRead, the main-looper handler and refreshMissedCallBadge. Database
 * queries run on DbTaskExecutor, and their results come back to the views through the handler or a
 * posted Runnable.
 */
package com.ixlavio.android.ui.v4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.io.Serializable;
import java.util.List;

public class BottomBar extends LinearLayout implements View.OnClickListener{
  /**
   * Bundle key that carries the newest missed-call time from the database worker to the handler;
   * it is separate from the preference key the handler writes it under.
   */
  private static final String LAST_MISSED_CALL_TIME_KEY = "LAST_MISSED_CALL_TIME";
  private OnButtonClickListener listener;
  private LinearLayout footerButtonLayout;
  private ImageButton chatButton;
  private ImageButton recentCallButton;
  private ImageButton cameraButton;
  private ImageButton contactsButton;
  private ImageButton meButton;
  /**
   * Wrappers around each badge; updateBadge shows them for a positive count and sets them GONE
   * otherwise.
   */
  private ViewGroup notiContainerChat;
  private ViewGroup notiContainerCall;
  private ViewGroup notiContainerCamera;
  private ViewGroup notiContainerContacts;
  private ViewGroup notiContainerMe;
  
  /**
   * Tappable areas around each button; onClick maps each one to the same Tab as the button it
   * wraps.
   */
  private ViewGroup containerChat;
  private ViewGroup containerCall;
  private ViewGroup containerCamera;
  private ViewGroup containerContacts;
  private ViewGroup containerMe;
  
  /**
   * Badge text views, written as "+N" or emptied by updateBadge.
   */
  private TextView tvNotiChat;
  private TextView tvNotiCall;
  private TextView tvNotiCamera;
  private TextView tvNotiContacts;
  private TextView tvNotiMe;
  
  /**
   * Intent action of the broadcast sent on each handled tab click; the Tab travels in the "Button"
   * extra.
   */
  private static final String ACTION_BUTTON_CLICK = "com.ixlavio.android.ui.v4.BottomBar";
  
  /**
   * Runs on the main looper, so the preference write and the badge change below happen on the UI
   * thread even when posted from the database executor.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MSG_MARK_ALL_CALL_AS_READ: // Store the latest missed call time as read and clear the call badge
        Bundle data = msg.getData();
        if (data != null) {
          // A missing value falls back to 0, which stores 0 as the last read time.
          long lastSeenMissedCallTime = data.getLong(LAST_MISSED_CALL_TIME_KEY, 0);
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
          SharedPreferences.Editor editor = pref.edit();
          editor.putLong("KEY_LAST_READ_MISSED_CALL_TIME", lastSeenMissedCallTime);
          editor.commit();
          // Now Update badge setting zero
          updateBadge(0, notiContainerCall, tvNotiCall);
          // Drops any further mark-as-read messages still queued, so when several pile up only the
          // first one handled is stored.
          handler.removeMessages(MSG_MARK_ALL_CALL_AS_READ);
        }
        break;
      default:
        break;
      }
    };
  };
  
  /**
   * Receives the Tab resolved from a click; it must be set before clicks do anything, since
   * onClick only resolves a tab when a listener exists.
   */
  interface OnButtonClickListener {
    public void onButtonClick(Tab tab);
  }

  /**
   * Serializable so a value can be put into the broadcast Intent extra; All_Button has no click
   * mapping and no case in setButtonSelected.
   */
  public enum Tab implements Serializable {
      Chat, RecentCall, Camera, Contacts, Me, All_Button
  }

  public BottomBar(Context context) {
    super(context);
    setupViews(context);
  }

  public BottomBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupViews(context);
  }

  public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setupViews(context);
  }

  public void setOnButtonsClickListener(OnButtonClickListener listener) {
    this.listener = listener;
  }

  /**
   * Must run from every constructor: the fields below are only filled once the layout is inflated,
   * and the badges read them immediately.
   */
  private void setupViews(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.footer_layout, this);

    chatButton = (ImageButton) findViewById(R.id.bottomChatImageButton);
    recentCallButton = (ImageButton) findViewById(R.id.bottomRecentCallImageButton);
    cameraButton = (ImageButton) findViewById(R.id.bottomCameraImageButton);
    contactsButton = (ImageButton) findViewById(R.id.bottomContactsImageButton);
    meButton = (ImageButton) findViewById(R.id.bottomMeImageButton);
    footerButtonLayout = (LinearLayout) findViewById(R.id.footerButtonLinearLayout);
    
    notiContainerChat = (ViewGroup) findViewById(R.id.noti_container_chat);
    notiContainerCall = (ViewGroup) findViewById(R.id.noti_container_call);
    notiContainerCamera = (ViewGroup) findViewById(R.id.noti_container_camera);
    notiContainerContacts = (ViewGroup) findViewById(R.id.noti_container_contacts);
    notiContainerMe = (ViewGroup) findViewById(R.id.noti_container_me);
    
    containerChat = (ViewGroup) findViewById(R.id.container_chat);
    containerCall = (ViewGroup) findViewById(R.id.container_call);
    containerCamera = (ViewGroup) findViewById(R.id.container_camera);
    containerContacts = (ViewGroup) findViewById(R.id.container_contacts);
    containerMe = (ViewGroup) findViewById(R.id.container_me);
    
    tvNotiChat = (TextView) findViewById(R.id.tv_noti_chat);
    tvNotiCall = (TextView) findViewById(R.id.tv_noti_call);
    tvNotiCamera = (TextView) findViewById(R.id.tv_noti_camera);
    tvNotiContacts = (TextView) findViewById(R.id.tv_noti_contacts);
    tvNotiMe = (TextView) findViewById(R.id.tv_noti_me);
    
    // set on click listener to all containers.
    containerChat.setOnClickListener(this);
    containerCall.setOnClickListener(this);
    containerCamera.setOnClickListener(this);
    containerContacts.setOnClickListener(this);
    containerMe.setOnClickListener(this);
    
    // set on click listener to all buttons.
    chatButton.setOnClickListener(this);
    recentCallButton.setOnClickListener(this);
    cameraButton.setOnClickListener(this);
    contactsButton.setOnClickListener(this);
    meButton.setOnClickListener(this);
    
    // Badges are filled at construction; the missed-call count arrives later, after the database
    // query finishes.
    refreshAllBadges();
  }

  @Override
  public void onClick(View v) {
    // Stays null when no listener is set or the view id is not one of the ten wired ids, and then
    // neither the callback nor the broadcast happens.
    Tab selectedTab = null;
    if(listener != null){
      switch (v.getId()) {
        case R.id.container_chat:
        case R.id.bottomChatImageButton:
          selectedTab = Tab.Chat;
          break;
        case R.id.container_call:
        case R.id.bottomRecentCallImageButton:
          selectedTab = Tab.RecentCall;
          break;
        case R.id.container_camera:
        case R.id.bottomCameraImageButton:
          selectedTab = Tab.Camera;
          break;
        case R.id.container_contacts:
        case R.id.bottomContactsImageButton:
          selectedTab = Tab.Contacts;
          break;
        case R.id.container_me:
        case R.id.bottomMeImageButton:
          selectedTab = Tab.Me;
          break;
      }
    }
    if(selectedTab != null){
      listener.onButtonClick(selectedTab);
      // broadcast to get notified selected tab
      Context context = getContext();
      // Sent with the view's own context after the listener has run, so the broadcast follows the
      // direct callback.
      Intent intent = new Intent(ACTION_BUTTON_CLICK);
      intent.putExtra("Button", selectedTab);
      context.sendBroadcast(intent);
    }
    
  }
  
  /**
   * Runs the clearing pass over the footer layout before applying the new state. Picking
   * RecentCall also marks missed calls as read, whatever the selected flag is.
   */
  public void setButtonSelected(Tab selectedTab, boolean selected) {
    clearSelectedButtons(footerButtonLayout);
    switch (selectedTab) {
    case Chat:
      chatButton.setSelected(selected);
      break;
    case RecentCall:
      recentCallButton.setSelected(selected);
      markMissedCallsAsRead();
      break;
    case Camera:
      cameraButton.setSelected(selected);
      break;
    case Contacts:
      contactsButton.setSelected(selected);
      break;
    case Me:
      meButton.setSelected(selected);
      break;
    }
  }
  
  /**
   * Clear all selected icon of button on it's parent ViewGroup
   */
  private void clearSelectedButtons(ViewGroup viewGroup) {
    // Count is read once before the loop.
    for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
      View child = viewGroup.getChildAt(i);
      if (child instanceof ImageButton) {
        ImageButton button = (ImageButton) child;
        button.setSelected(false);
        break;
      } else if (child instanceof ViewGroup) {
        // Descends into nested groups, since the buttons sit inside container layouts rather than
        // directly in the footer.
        clearSelectedButtons((ViewGroup) child);
      }
    }
  }
  
  /**
   * Walks pages 0 to 4; refreshBadge only acts on pages 0, 1 and 4, so pages 2 and 3 do nothing.
   */
  public void refreshAllBadges() {
    for (int i = 0; i < 5; i++) {
      refreshBadge(i);
    }
  }
  
  public void refreshBadge(int page) {
    Log.DEBUG(BottomBar.class.getSimpleName(), "updateNotification() -:- page ==> " + page);
    // Page numbers do not follow Tab order: page 0 is the call badge, page 1 the chat badge and
    // page 4 the "me" badge.
    switch (page) {
    case 0:
    {
      refreshMissedCallBadge();
    }
      break;
    case 1:
      refreshChatBadge();
      break;
    case 4:
      refreshBadgeFromPref("NEW_FOLLOWERS", notiContainerMe, tvNotiMe);
      break;
    }
  }
  
  public void refreshChatBadge(){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
    // Sum of unread messages and the "NEW_REQUESTED_SNAPPING" preference, for example 2 unread
    // plus 1 request shows "+3"; both are read on the calling thread.
    int unreadMsgCount = OncamApplication.getInstance().getSession().getMessageManager().getUnreadMessageCount();
    int wowRequest = pref.getInt("NEW_REQUESTED_SNAPPING", 0);
    updateBadge(unreadMsgCount + wowRequest, notiContainerChat, tvNotiChat);
  }
  
  private void refreshBadgeFromPref(String prefKey, ViewGroup notiContainer, TextView tvBadge) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
    int count = pref.getInt(prefKey, 0);
    updateBadge(count, notiContainer, tvBadge);
  }
  
  /**
   * Shows a badge only for a positive count, for example 5 gives "+5"; zero or a negative value
   * hides it and empties the text.
   */
  private void updateBadge(final int notificationCount, final ViewGroup notiContainer, final TextView tvBadge) {
    if (notificationCount > 0) {
      notiContainer.setVisibility(View.VISIBLE);
      tvBadge.setText("+" + notificationCount);
    } else {
      notiContainer.setVisibility(View.GONE);
      tvBadge.setText("");
    }
  }
  
  // ==========================================================================
  // Recent Call Notification
  // ==========================================================================
  private static final int MSG_MARK_ALL_CALL_AS_READ = 0;
  
  /**
   * Looks up the latest unread missed call and marks it as read on the UI thread,
   * which also clears the call badge
   */
  public void markMissedCallsAsRead() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
    pref.edit();
    // Read on the calling thread before submitting, so the worker filters against the time as it
    // was at call time.
    final long lastSeenMissedCall = pref.getLong("KEY_LAST_READ_MISSED_CALL_TIME", 0);
    // If the query throws, no message is sent, so the stored time and the call badge stay as they
    // were.
    DbTaskExecutor.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        try {
          CacheHelper cacheHelper = CacheHelper.getInstance(getContext());
          // Newest missed call for the current user that is later than the stored time, with at
          // most one row.
          List<CallHistoryDto> callHistoryList = cacheHelper.getCallHistoryDao().queryBuilder()
              .where(CallHistoryDao.Properties.Callstatus_H.eq("missed"), CallHistoryDao.Properties.Timestamp_H.gt(lastSeenMissedCall),
                  CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
              .orderDesc(CallHistoryDao.Properties.Timestamp_H).limit(1).list();
          // With no newer missed call the old time is sent back, so the stored time is unchanged
          // but the handler still clears the badge.
          long latestMissedCallTime = lastSeenMissedCall;
          if (callHistoryList != null && !callHistoryList.isEmpty()) {
            // Get Last Missed Call Time
            latestMissedCallTime = callHistoryList.get(0).getCallHistoryTimestamp();
          }
          // Hand the latest missed call time to the UI thread to store it as read
          Message msg = handler.obtainMessage(MSG_MARK_ALL_CALL_AS_READ);
          Bundle data = new Bundle();
          data.putLong(LAST_MISSED_CALL_TIME_KEY, latestMissedCallTime);
          msg.setData(data);
          handler.sendMessage(msg);
        } catch (Exception e) {
        }
      }
    });
  }
  
  /**
   * Hands the count to the AsyncNetworkThread instance named by MAIN_THREAD_NAME, so updateBadge
   * runs there and not on the database worker.
   */
  private void postMissedCallBadge(final int missedCallCount) {
    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
      @Override
      public void run() {
        updateBadge(missedCallCount, notiContainerCall, tvNotiCall);
      }
    });
  }
  
  private void refreshMissedCallBadge() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
    final long lastSeenMissedCall = pref.getLong("KEY_LAST_READ_MISSED_CALL_TIME", 0);
    DbTaskExecutor.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        try {
          CacheHelper cacheHelper = CacheHelper.getInstance(getContext());
          // Same filter as markMissedCallsAsRead but with no limit. The row count becomes the
          // badge: three missed calls after the stored time show "+3", and none hides it.
          List<CallHistoryDto> callHistoryList = cacheHelper.getCallHistoryDao().queryBuilder()
              .where(CallHistoryDao.Properties.Callstatus_H.eq("missed"), CallHistoryDao.Properties.Timestamp_H.gt(lastSeenMissedCall),
                  CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
              .list();
          if (callHistoryList != null) {
            UiUtils.logLn("Missed call size ==> " + callHistoryList.size());
            // A null list posts nothing, leaving the badge as it was.
            postMissedCallBadge(callHistoryList.size());
          }
        } catch (Exception e) {

        }
      }
    });
  }
}
