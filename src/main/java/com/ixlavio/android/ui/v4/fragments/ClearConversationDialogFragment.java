package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.SessionCacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;

import java.util.List;

/**
 * Asks before clearing the user's conversations. On confirmation the recent-chat entries of the
 * signed-in user are removed from the local cache, together with their unread messages, so the
 * chats list starts empty.
 */
public class ClearConversationDialogFragment extends DialogFragment {

    private static final String TAG = ClearConversationDialogFragment.class.getSimpleName();

    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_netsvc");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.oncam_title)
                .setMessage("Clear all conversations?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearConversations(context);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * The cache work runs on the network thread, off the UI thread.
     */
    private void clearConversations(final Context context) {
        final String owner = String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId());
        networkThread.post(new AsyncNetworkThread.ResultTask<Integer>() {
            @Override
            public Integer call() throws Exception {
                UserContactDao userContactDao = CacheHelper.getInstance(context).getUserContactDao();
                List<UserContact> recents = userContactDao.queryBuilder()
                        .where(UserContactDao.Properties.Section.eq(CacheHelper.RECENTSECTION),
                                UserContactDao.Properties.ContactOwner.eq(owner))
                        .list();
                SessionCacheHelper unreadStore = OncamApplication.getInstance().getSession().getUnreadMessageStore();
                for (UserContact recent : recents) {
                    unreadStore.clearUnreadMessage(recent.getUserId());
                }
                userContactDao.deleteInTx(recents);
                return recents.size();
            }

            @Override
            public void onResult(Integer result) {
                Log.DEBUG(TAG, "Cleared " + result + " conversations");
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Failed clearing conversations");
                OncamApplication.exceptionTrap(e);
            }
        });
    }
}
