package com.ixlavio.android.ui.v4;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.network.DropinsHelper;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;

/**
 * The pending drop-in requests: people who asked to drop in on me. Tapping the plus grants the
 * request (the `perm` command with p_dropin 1); the person then leaves the list. Returns
 * RESULT_OK once something was granted, so the drop-in control screen reloads.
 */
public class OncamDropInMeRequestListActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamDropInMeRequestListActivity.class.getSimpleName();

    private final List<PeopleInfo> people = new ArrayList<PeopleInfo>();
    private final AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
    private RequestAdapter adapter;
    private ProgressBar loader;
    private ProgressDialog progressDialog;
    private DisplayImageOptions imageOptions;
    private boolean requested;

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("RequestPending".equals(intent.getAction())) {
                loader.setVisibility(View.GONE);
                reloadPeople();
            } else if ("ProfilePermissionUpdated".equals(intent.getAction())) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The server's permission update may change other rosters too.
                DropinsHelper.sendXmppMessageForFetchingRoster("RequestPending", "", 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_base_listview);
        loader = (ProgressBar) findViewById(R.id.content_loader);
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new RequestAdapter();
        listView.setAdapter(adapter);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        setTitle(R.string.notification_type_request_dropin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (((OncamApplication) getApplication()).isAppNullState()) {
            finish();
            return;
        }
        registerReceiver(requestReceiver, new IntentFilter("RequestPending"));
        registerReceiver(requestReceiver, new IntentFilter("ProfilePermissionUpdated"));
        // Seen: the badge of new requests on the main screen goes away.
        CommonUtils.markNotificationAsRead(this, "NEW_REQUESTED_DROPINS");
        reloadPeople();
        if (!requested) {
            requested = true;
            loader.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
            DropinsHelper.sendXmppMessageForFetchingRoster("RequestPending", "", 0);
        }
    }

    @Override
    protected void onPause() {
        try {
            unregisterReceiver(requestReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reloadPeople() {
        people.clear();
        people.addAll(OncamXmppConnection.getInstance().getRequestPendingPeopleList());
        adapter.notifyDataSetChanged();
    }

    private void grantDropin(final PeopleInfo info) {
        Log.DEBUG(TAG, "User granted the drop-in request of " + info.userid);
        progressDialog.show();
        setResult(RESULT_OK);

        final IQ iqRequest = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'>"
                        + "<field var='perm'><value>p_dropin</value></field>"
                        + "<field var='value'><value>1</value></field>"
                        + "</x></command>";
            }
        };
        iqRequest.setDefaultXmlns("jabber:client");
        iqRequest.setTo(info.userid.split("@")[0] + "@perm.chat.example");
        iqRequest.setType(IQ.Type.SET);

        // Taken off the pending list at once; the broadcast redraws this list.
        OncamXmppConnection.getInstance().updatePeopleListPending(info, true);
        networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iqRequest);
                } else {
                    undoGrantOnUiThread(info);
                }
                return null;
            }

            @Override
            public void onException(Exception ex) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ex.printStackTrace();
                undoGrantOnUiThread(info);
            }
        });
    }

    // Without a connection, or when sending fails, no permission update comes to dismiss the dialog,
    // and nothing was granted: the person is listed as pending again.
    private void undoGrantOnUiThread(final PeopleInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                OncamXmppConnection.getInstance().getRequestPendingPeopleList().add(info);
                reloadPeople();
            }
        });
    }

    private void openProfile(PeopleInfo info) {
        try {
            int userId = Integer.parseInt(info.userid.split("@")[0]);
            startActivity(new Intent(this, OncamProfileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", userId)
                    .putExtra("username", info.username)
                    .putExtra("firstname", info.firstName)
                    .putExtra("lastname", info.lastName)
                    .putExtra("photourl", info.getUrl2()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class RequestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return people.size();
        }

        @Override
        public PeopleInfo getItem(int position) {
            return people.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(OncamDropInMeRequestListActivity.this)
                        .inflate(R.layout.v4_drop_in_on_me_list_element, parent, false);
                convertView.findViewById(R.id.view_seperate_title).setVisibility(View.GONE);
                convertView.findViewById(R.id.txt_seperate_title).setVisibility(View.GONE);
            }
            final PeopleInfo info = getItem(position);
            UiUtils.setFullName((TextView) convertView.findViewById(R.id.txt_fullname), info.firstName, info.lastName);
            ((TextView) convertView.findViewById(R.id.txt_username)).setText("@" + info.username);

            RoundedImageView avatar = (RoundedImageView) convertView.findViewById(R.id.rimg_profile_avatar);
            String imageUrl = info.getUrl1();
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = info.getUrl2();
            }
            ImageLoader.getInstance().displayImage(imageUrl, avatar, imageOptions);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(info);
                }
            });

            ImageView checkmark = (ImageView) convertView.findViewById(R.id.img_checkmark);
            checkmark.setImageResource(R.drawable.ic_green_plus);
            checkmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    grantDropin(info);
                }
            });
            return convertView;
        }
    }
}
