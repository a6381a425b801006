/*
 * Shows a paged, pull-to-refresh list of the users grouped under one notification type, which is
 * read from the "aggregated_type" intent extra and defaults to 115, the followers list. loadList
 * asks the service for one page of 25 users; its callback posts to the main thread, appends the
 * users to aggregatedUsers, sorts the list and refreshes the adapter. ScrollListener raises page
 * and calls loadList as the end of the list nears, and a pull-to-refresh clears the list and
 * restarts at page 1. Tapping a row's toggle flips its state at once, then calls setFollowState
 * for type 115 or sends an XMPP permission IQ for other types. A service error, or a
 * ProfilePermissionUpdated broadcast reporting failure, flips the toggle back. A progress dialog
 * is shown before each request and hidden from the callback paths.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.AggregatedNotificationType;
import com.ixlavio.android.model.AggregatedUserData;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.components.PullToRefreshBase;
import com.ixlavio.android.ui.v4.components.PullToRefreshListView;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class OncamNotificationTypeListActivity extends OncamFragmentBaseActivity {

    private static final String logTag = OncamNotificationTypeListActivity.class.getSimpleName();

    /**
     * Network thread used only to send permission IQ packets, so the XMPP send happens off the
     * main thread.
     */
    private AsyncNetworkThread networkThread;

    private ListAdapter2 adapter;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private ScrollListener scrollListener;

    /**
     * Chooses the grant key, the action bar title, the IQ permission key and value, and whether
     * the row toggle is shown.
     */
    private int aggregatedType;
    /**
     * One-based page number passed to the service; ScrollListener increments it and onRefresh
     * resets it to 1.
     */
    private int page;
    private DisplayImageOptions imageOptions;
    private ProgressDialog progressDialog;
    /**
     * Position of the row whose toggle was tapped last; it stays -1 until the first tap and tells
     * the broadcast receiver which row to revert.
     */
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(logTag, "onCreate");

        setContentView(R.layout.v4_base_refreshlistview);

        this.networkThread = AsyncNetworkThread.getInstance("_xmpp");
        this.page = 1;
        this.aggregatedType = -1;
        // Must exist before the adapter is set and loadList runs, because getCount and the load
        // callback both read it.
        this.aggregatedUsers = new ArrayList<AggregatedUserData>();
        this.selectedIndex = -1;

        // The avatar drawable stands in while loading, for an empty URI and on failure; images are
        // cached in memory and on disc.
        this.imageOptions = new DisplayImageOptions.Builder()
                                            .showImageOnLoading(R.drawable.avatar)
                                            .showImageForEmptyUri(R.drawable.avatar)
                                            .showImageOnFail(R.drawable.avatar)
                                            .cacheInMemory(true)
                                            .cacheOnDisc(true)
                                            .build();
        
        // 115 is the followers list
        Intent i = getIntent();
        this.aggregatedType = i.getIntExtra("aggregated_type", 115);
        // Opening the followers list counts as reading the NEW_FOLLOWERS notification.
        if (this.aggregatedType == 115) {
            CommonUtils.markNotificationAsRead(this, "NEW_FOLLOWERS");
        }

        this.refreshListView = (PullToRefreshListView)findViewById(R.id.refresh_list);
        this.refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptying the list and resetting the scroll listener makes the refreshed first
                // page count as a new baseline, so it does not at once trigger a page 2 request
                // from the old counts.
                aggregatedUsers.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                scrollListener.reset();
                loadList();
            }
        });
        
        this.listView = this.refreshListView.getRefreshableView();
        // The refresh listener above reads adapter and scrollListener only when the user pulls,
        // which happens after both are assigned in this method.
        this.scrollListener = new ScrollListener();
        this.listView.setOnScrollListener(this.scrollListener);

        adapter = new ListAdapter2();
        listView.setAdapter(adapter);
        
        // The dialog is hidden by each result, error and exception path of loadList.
        showProgressDialog();
        loadList();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.TRACE(logTag, "onPostCreate");
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The title depends on aggregatedType, which is read from the intent in onCreate before
        // this runs.
        getActionBar().setTitle(getTitleResId(this.aggregatedType));
    }

	@Override
	public void onResume() {
		Log.TRACE(logTag, "");
		super.onResume();

		// If the application state is invalid, back out
		if (((OncamApplication)getApplication()).isAppNullState()) {
			finish();
		}
		// If everything is normal, register the broadcast receiver
		else {
            // The receiver is registered only while resumed; onPause unregisters it and tolerates
            // the case where finish() skipped registration.
            registerReceiver(followedReceiver, new IntentFilter("ProfilePermissionUpdated"));
		}
	}
	
	@Override
	public void onPause() {
		Log.TRACE(logTag, "");
		// The receiver is not registered when onResume backed out
		try {
			unregisterReceiver(followedReceiver);
		} catch (IllegalArgumentException e) {
			Log.ERROR(logTag, "Receiver was not registered.");
		}
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

    /*************************************************************
     * Callbacks
     *************************************************************/
    
    public class ScrollListener implements AbsListView.OnScrollListener {

    	/**
    	 * Matches the page size of 25 sent to the service, so the next page is asked for while a
    	 * page's worth of rows is still below the screen.
    	 */
    	private int threshold;
    	private int previousTotalCount;
    	/**
    	 * Starts true so nothing is requested until the first page makes totalItemCount grow.
    	 */
    	private boolean loading;
    	
    	public ScrollListener() {
    		this.threshold = 25;
    		this.previousTotalCount = 0;
    		this.loading = true;
    	}
    	
    	/**
    	 * Called from onRefresh so the next load is again awaited before another page can be
    	 * requested.
    	 */
    	private void reset() {
    		this.previousTotalCount = 0;
    		this.loading = true;
    	}
    	
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: after the first page, totalItemCount 25 exceeds previousTotalCount 0, so
            // loading turns false and 25 becomes the new baseline.
            if (loading) {
                if (totalItemCount > previousTotalCount) {
                    loading = false;
                    previousTotalCount = totalItemCount;
                }
            }
            
            // With 25 rows, 10 visible and the first one at the top, 25 - 10 = 15 <= 0 + 25, so
            // page 2 is requested at once.
            if (!loading && totalItemCount - visibleItemCount <= (firstVisibleItem + threshold)) {
            	Log.INFO(logTag, "");
                
            	page++;
            	loadList();
                
                // Further requests are blocked until the count grows past previousTotalCount; a
                // page that adds no users leaves loading true until a refresh resets it.
                loading = true;
            }
		}
    }
    
    /**
     * Handles "ProfilePermissionUpdated", the outcome of a permission change; on failure it undoes
     * the optimistic toggle of the row at selectedIndex.
     */
    public class FollowedBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.INFO(logTag, "FollowedBroadCastReceiver : action : " + action);

            if( action.equals("ProfilePermissionUpdated") ) {
            	hideProgressDialog();
            	
                Bundle extras = intent.getExtras();
                // A missing status is treated as "failed".
                String s = extras.getString("status", "failed");
                
                if(s.equals("failed")) {
                	
                    showErrorDialog(R.string.failed_granting_permission);
                    
					// The list change and adapter notification are posted to the main thread
					// because this receiver state is also changed from binder callbacks.
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
		                    if(selectedIndex != -1 ) {
		                    	aggregatedUsers.get(selectedIndex)
		                                .mIsSelected = !aggregatedUsers.get(selectedIndex).mIsSelected;
		                        
		                        adapter.notifyDataSetChanged();
		                    }
						}
					});
                }
            }
        }
    }

    
    /*************************************************************
     * Http Request
     *************************************************************/
    
    private void loadList() {
    	Log.INFO(logTag, "");
    	
    	// The service calls these methods from outside the main thread, so each method either
    	// posts its list work to the main thread or relies on finishRefresh and hideProgressDialog
    	// doing so.
    	IOncamHTTPResponse.Stub cbListLoad = new IOncamHTTPResponse.Stub() {
    		
    		@Override
    		public void onResult(boolean isValid, final HTTPObject result, Bundle extra) throws RemoteException {
    			Log.INFO(logTag, "Aggregated list was retrieved.");
    			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
					
					@Override
					public void run() {
		    			// A null result or an empty user list adds nothing, but the refresh
		    			// indicator and dialog are still cleared below.
		    			AggregatedNotificationType notifications = (AggregatedNotificationType)result;
		    			if (notifications != null) {
		    				if (notifications.userList != null && notifications.userList.size() > 0) {
		    					// For followers, the toggle starts from the server's follow flag,
		    					// so a selected toggle means the user is already followed.
		    					if(OncamNotificationTypeListActivity.this.aggregatedType == 115) {
		    						for( int i=0; i < notifications.userList.size(); i++) {
		    							notifications.userList.get(i).mIsSelected = notifications.userList.get(i).follow;
		    						}
		    					}
		    					
		    					// Every append resorts the whole list by date, so rows from a
		    					// later page can land between rows loaded earlier.
		    					aggregatedUsers.addAll(notifications.userList);
		    					updateList();
		    				}
		    			}
		    			
		    			finishRefresh();
		    			
		    			hideProgressDialog();
					}
				});
    		}
    		
    		// Bulk results carry no users here; they only end the refresh and hide the dialog.
    		@Override
    		public void onBulkResult(boolean isValid, HTTPObject[] result, Bundle extra) throws RemoteException {
    			finishRefresh();
    			
    			hideProgressDialog();
    		}
    		
    		@Override
    		public void onError(ParcelableException exception) throws RemoteException {
				Log.ERROR(logTag, "Error retrieving aggregated list.");  
				OncamApplication.exceptionTrap(exception.getException());

    			finishRefresh();
    			
    			hideProgressDialog();
    		}
    	};
    	
		try {
			// Arguments are the session user id, the grant key for this type, the current page,
			// the page size 25 and the callback.
			OncamApplication.getInstance().getService().v4_getAggregatedNotificationsByNotificationType(OncamApplication.getInstance().getSession().getUserId(), getGrantKey(this.aggregatedType), this.page, 25, cbListLoad);
		} catch (RemoteException exception) {
			OncamApplication.exceptionTrap(exception);
	    	finishRefresh();
			hideProgressDialog();
		} catch (Exception e) {
			OncamApplication.exceptionTrap(e);
	    	finishRefresh();
			hideProgressDialog();
		}
    }
    
    /**
     * Sends the new follow state for the user at position. The toggle was already flipped by the
     * click, so success only hides the dialog, while the error paths flip it back and show an
     * error.
     */
    private void setFollowState(final int position, boolean flag) {
        Log.INFO(logTag, "");

        try {

            OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(), aggregatedUsers.get(position).caller_id, flag, new IOncamHTTPResponse.Stub() {

                @Override
                public void onResult(boolean isValid, HTTPObject result, Bundle extra) throws RemoteException {
                    Log.INFO(logTag, "sendWebServiceForSetFollowState");
                    hideProgressDialog();
                }

                @Override
                public void onError(ParcelableException exception) throws RemoteException {
                    Log.ERROR(logTag, "sendWebServiceForSetFollowState");
                    hideProgressDialog();

                    showErrorDialog(R.string.failed_updating_follow_state);
                    
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
		                    // The revert toggles the row at position, not at selectedIndex; any
		                    // exception from the lookup is ignored, for example when a refresh has
		                    // emptied the list in the meantime.
		                    if(selectedIndex != -1 ) {
		                    	
		                    	try {
			                        aggregatedUsers.get(position)
			                            .mIsSelected = !aggregatedUsers.get(position).mIsSelected;
		                    	}
		                    	catch(Exception e) {
		                    		
		                    	}
		                        
		                        adapter.notifyDataSetChanged();
		                    }
						}
					});
                }

                @Override
                public void onBulkResult(boolean isValid, HTTPObject[] result, Bundle extra) throws RemoteException {
                    Log.INFO(logTag, "sendWebServiceForSetFollowState");

                }
            });


        } catch (RemoteException exception) {
            Log.ERROR(logTag, "");
            exception.printStackTrace();
            hideProgressDialog();
            showErrorDialog(R.string.failed_updating_follow_state);
            
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				@Override
				public void run() {
                    if(selectedIndex != -1 ) {
                    	
                    	try {
                        aggregatedUsers.get(position)
                            .mIsSelected = !aggregatedUsers.get(position).mIsSelected;
                    	}
                    	catch(Exception e) {
                    		
                    	}
                        
                        adapter.notifyDataSetChanged();
                    }
				}
			});
        }
    }
    
    
    /*************************************************************
     * Xmpp IQ
     *************************************************************/
    
    private void sendPermissionIq(final int position, final boolean flag) {
        Log.INFO(logTag, "");
        
        // Builds an ad-hoc command with node 'perm' whose data form submits a 'perm' key and a
        // 'value'; for type 114 with flag true it sends "p_dropin,p_priv_call" and "1,1".
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                StringBuilder sb = new StringBuilder();

                sb.append("<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>");
                sb.append("<x xmlns='jabber:x:data' type='submit'>");
                sb.append("<field var='perm'><value>" + getPermissionKey(aggregatedType) + "</value></field>");
                sb.append("<field var='value'><value>" + getPermissionValue(aggregatedType, flag) + "</value></field>");
                sb.append("</x>");
                sb.append("</command>");

                return sb.toString();
            }
        };

        // Sets the default namespace for all IQ packets, not just this one.
        IQ.setDefaultXmlns("jabber:client");
        // Addressed to the selected user's caller_id on the permission domain as a SET request.
        iq.setTo(aggregatedUsers.get(position).caller_id + "@perm.chatweb.example");
        iq.setType(IQ.Type.SET);
        Log.INFO(logTag, "IQ xml : " + iq.toXML());

        // The dialog is hidden here only on exception; otherwise the ProfilePermissionUpdated
        // receiver hides it. With no connection the packet is skipped without any error.
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                return sendPacket();
            }

            public Void sendPacket() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }

                return null;
            }

            @Override
            public void onException(Exception exception) {
                Log.ERROR(logTag, "Exception thrown while sending xmpp packet.");
                exception.printStackTrace();

                hideProgressDialog();
            }
        });

    }
    
    /*************************************************************
     * List Adapter
     *************************************************************/
    
    class ViewHolder {
    	/**
    	 * Views cached in each row's tag so a recycled row does not repeat the findViewById
    	 * lookups.
    	 */
    	RoundedImageView avatarView;
    	TextView fullNameView, usernameView;
    	ImageView actionView;
    }
    
    /**
     * Adapter over aggregatedUsers whose item ids are simply the positions.
     */
    private class ListAdapter2 extends BaseAdapter {

		@Override
		public int getCount() {
			return aggregatedUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return aggregatedUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
            View v = convertView;
            // A new row is inflated only when there is no view to recycle; a recycled row reuses
            // the holder stored in its tag.
            if (v == null) {
            	v = LayoutInflater.from(OncamNotificationTypeListActivity.this).inflate(R.layout.v4_oncam_notification_type_list_item, null);
            	holder = new ViewHolder();
            	holder.avatarView = (RoundedImageView)v.findViewById(R.id.rimg_profile_avatar);
            	holder.fullNameView = (TextView)v.findViewById(R.id.txt_fullname);
            	holder.usernameView = (TextView)v.findViewById(R.id.txt_username);
            	holder.actionView = (ImageView)v.findViewById(R.id.img_action);
            	v.setTag(holder);
            }
            else {
            	holder = (ViewHolder)v.getTag();
            }
			
    		// A null entry leaves the recycled row showing whatever it was last bound to.
    		final AggregatedUserData user = (AggregatedUserData)getItem(position);
    		if (user != null) {
    			UiUtils.setFullName(holder.fullNameView, user.firstname, user.lastname);
    			holder.usernameView.setText("@" + user.username);

    			// Only the followers list shows the toggle, and its selected state mirrors
    			// mIsSelected.
    			if (aggregatedType == 115) {
    				holder.actionView.setSelected(user.mIsSelected);
    				holder.actionView.setVisibility(View.VISIBLE);
    			} else {
    				holder.actionView.setVisibility(View.GONE);
    			}
    			
    			holder.actionView.setBackgroundResource(R.drawable.bg_onoff_selector);

    			ImageLoader.getInstance().displayImage(user.image_url, holder.avatarView, OncamNotificationTypeListActivity.this.imageOptions);
				// Listeners are set again on every bind so that a recycled view acts on the
				// position and user it now shows.
				holder.actionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	                    // The state is flipped and shown before the request is sent; error
	                    // callbacks and a failed broadcast revert it using position or
	                    // selectedIndex.
	                    selectedIndex = position;
	                    user.mIsSelected = !user.mIsSelected;
	                    notifyDataSetChanged();
	        
	                    showProgressDialog();
	        
	                    if (aggregatedType == 115) {
	                        setFollowState(position, user.mIsSelected);
	                    } else {
	                        sendPermissionIq(position, user.mIsSelected);
	                    }
					}
				});
				
				holder.avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the tapped user's profile with CLEAR_TOP, passing the user's id,
						// names, photo URL and username as extras.
						startActivity(new Intent(OncamNotificationTypeListActivity.this, OncamProfileActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("userid", user.caller_id)
                            .putExtra("firstname", user.firstname)
                            .putExtra("lastname", user.lastname)
                            .putExtra("photourl", user.image_url)
                            .putExtra("username", user.username)
                        );
					}
				});
            }
            
            return v;
		}
    }
    
    
    /*************************************************************
     * Utilities
     *************************************************************/
    
    private String getPermissionKey(int aggregatedType) {
        // An unrecognised type yields an empty key.
        String pkey = "";

        switch (aggregatedType) {
	        case 115:
	            pkey ="follow";
	            break;
	        case 111:
	            pkey ="p_dropin";
	            break;
	        case 112:
	            pkey = "p_priv_chat";
	            break;
	        case 113:
	            pkey = "p_priv_call";
	            break;
	        case 114:
	            pkey = "p_dropin,p_priv_call";
	            break;
        }

        return pkey;
    }

    /**
     * Type 114 carries two comma-separated values to match its two permission keys; other known
     * types carry one, and unknown types yield an empty string.
     */
    private String getPermissionValue(int notificationType, boolean flag) {
        String value = "";

        switch (notificationType) {
	        case 115:
	        case 111:
	        case 112:
	        case 113:
	            value = flag ? "1" : "0";
	            break;
	        case 114:
	            value = flag ? "1,1" : "0,0";
	            break;
        }

        return value;
    }
    
    private String getGrantKey(int aggregatedType) {
        // Unknown types fall back to "pn_follow", the same key as 115.
        String grantKey = "pn_follow";

        switch (aggregatedType) {
	        case 115:
	            grantKey = "pn_follow";
	            break;
	        case 111:
	            grantKey = "request_dropin";
	            break;
	        case 112:
	            grantKey = "grant_txt";
	            break;
	        case 113:
	            grantKey = "grant_txt_priv";
	            break;
	        case 114:
	            grantKey = "grant_txt_priv_dropin";
	            break;
        }

        return grantKey;
    }

    private int getTitleResId(int aggregatedType) {
        // Unknown types fall back to the follow title.
        int mtitleRessource = R.string.notification_type_pn_follow;

        switch (aggregatedType) {
	        case 115:
	            mtitleRessource = R.string.notification_type_pn_follow;
	            break;
	        case 111:
	            mtitleRessource = R.string.notification_type_request_dropin;
	            break;
	        case 112:
	            mtitleRessource = R.string.notification_type_priv_txt;
	            break;
	        case 113:
	            mtitleRessource = R.string.notification_type_txt_privcall;
	            break;
	        case 114:
	            mtitleRessource = R.string.notification_type_txt_privcall_dropin;
	            break;
        }

        return mtitleRessource;
    }
    
    /**
     * Shared by the adapter, the load callback, the toggle handlers and the receiver; changes are
     * made in runnables posted to the main thread or in main-thread handlers.
     */
    private ArrayList<AggregatedUserData> aggregatedUsers;


    /**
     * A single instance, so onPause unregisters the same receiver that onResume registered.
     */
    private FollowedBroadCastReceiver followedReceiver = new FollowedBroadCastReceiver();

    private void updateList() {       
    	Log.INFO(logTag, "");
    	
        ListSorter.sortAggregatedUsersByDate(aggregatedUsers);

        adapter.notifyDataSetChanged();
    }
    
    private void finishRefresh() {
		// Posted to the main thread because it is called from service callbacks; the null check
		// covers a call made before the view was looked up.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
		        if (refreshListView != null) {
		        	refreshListView.onRefreshComplete();
		        }
			}
		});
    }
    
    /*************************************************************
     * Dialogs
     *************************************************************/

    private void showErrorDialog(final int resId) {

        // Posted to the main thread because it is called from service and broadcast callbacks; any
        // exception from show() is ignored.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

            @Override
            public void run() {
                if (OncamNotificationTypeListActivity.this != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OncamNotificationTypeListActivity.this);
                    builder.setMessage(resId);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    try {
                        alertDialog.show();

                    } catch (Exception e) {
                        // failures to show the dialog are ignored
                    }
                }
            }
        });
    }
}
