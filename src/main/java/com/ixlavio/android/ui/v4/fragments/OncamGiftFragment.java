/*
 * Shows a panel for sending gifts to the current room and a panel for buying gift points through
 * in-app billing, switching between them in one fragment. On activity creation it builds three
 * fixed top-up offers, binds them and the gift catalogue to two inner adapters, and asks the
 * application service for the gift list and the point balance; those asynchronous callbacks reach
 * the fragment only through weak references. Tapping a gift checks the cached balance, flips the
 * gift's status so its row shows a progress bar, and calls the send service, whose reply flips it
 * back and hides the fragment. Tapping a price stores that offer as pending and starts a purchase;
 * the billing listener's recordPurchase then credits the points on the server.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.billing.BillingFlow;
import com.ixlavio.android.billing.PurchaseRecorder;
import com.ixlavio.android.model.GiftInfo;
import com.ixlavio.android.model.GiftTopUpItem;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class OncamGiftFragment extends Fragment{

	private static final String TAG = OncamGiftFragment.class.getSimpleName();
	
	/**
	 * showGiftList and showBuyPoints set one of these two panels GONE and the other VISIBLE, so at
	 * most one is shown after either call.
	 */
	private View buyPointsLayout;
	private View giftListLayout;
	private ListView giftTopUpListView;
	private TopUpAdapter topUpAdapter;
	private GiftAdapter giftAdapter;
	private Button buyPointsButton;
	private View backArrow;
	private TextView streamPointsTextTextView;
	private TextView streamPointsTextView;
	private TextView currentBalanceTextView;
	private TwoWayView giftTwoWayView;
	/**
	 * Called only after a send succeeds; set to null in onDestroy.
	 */
	private GiftSentListener giftSentListener;
	private LinearLayout topupArrangementLayout;
	private LinearLayout giftContainer;
	
	
	/**
	 * Created only when the region check fails; while it stays null, purchaseItem does nothing and
	 * handleBillingResult returns false.
	 */
	private BillingFlow billingHelper;
	/**
	 * Created on the first showProgress call and reused afterwards; its message is set only at
	 * creation, so later calls keep the first message.
	 */
	private ProgressDialog progressDialog;
	private DisplayImageOptions displayOptions;
	
	public void setGiftSentListener(GiftSentListener giftSentListener) {
		this.giftSentListener = giftSentListener;
	}
	/**
	 * The offer whose purchase is in flight: set by purchaseItem, read by recordPurchase and set
	 * to null at the end of updateGiftBalance.
	 */
	private GiftTopUpItem pendingTopUpItem;
	
	public static interface GiftSentListener {
		public void onGiftSent(GiftInfo giftInfo);
	}
	/**
	 * Filled by setupData and passed by reference to TopUpAdapter, so the adapter reads this same
	 * list.
	 */
	private final List<GiftTopUpItem> topUpItems = new ArrayList<GiftTopUpItem>();	
	
	/**
	 * The options are built once here because GiftAdapter.getView passes them on every image load;
	 * the gift icon shows while loading, for an empty URL and on failure, and images are cached in
	 * memory and on disk.
	 */
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        displayOptions = new DisplayImageOptions.Builder()
	        		.showImageOnLoading(R.drawable.ic_gift)
					.showImageForEmptyUri(R.drawable.ic_gift)
					.showImageOnFail(R.drawable.ic_gift)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.build();
	    }
	
	 /**
	  * Caches every view reference; onActivityCreated and the show methods use these fields, so
	  * this must run first.
	  */
	 @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	        buyPointsLayout = view.findViewById(R.id.buyPointsLayout);
	        backArrow = view.findViewById(R.id.backArrow);
	        giftListLayout = view.findViewById(R.id.giftListLayout);
	        giftTopUpListView = (ListView) view.findViewById(R.id.giftTopUpListView);
	        buyPointsButton = (Button) view.findViewById(R.id.buyPointsButton);
	        streamPointsTextTextView = (TextView) view.findViewById(R.id.streamPointsTextTextView);
	        streamPointsTextView = (TextView) view.findViewById(R.id.streamPointsTextView);
	        currentBalanceTextView = (TextView) view.findViewById(R.id.currentBalanceTextView);
	        giftTwoWayView = (TwoWayView) view.findViewById(R.id.giftTwoWayView);
	        topupArrangementLayout = (LinearLayout) view.findViewById(R.id.topupArrengmentLayout);
	        giftContainer = (LinearLayout) view.findViewById(R.id.gift_container);
	    }
	 
	 @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // Must precede the adapter creation so the top-up list already holds its three offers
	        // when first bound.
	        setupData();
	        topUpAdapter = new TopUpAdapter(topUpItems);
	        giftAdapter = new GiftAdapter();
	        giftTopUpListView.setAdapter(topUpAdapter);
	        giftTwoWayView.setAdapter(giftAdapter);
	        backArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideFragment();
				}
			}) ;
	        
	        buyPointsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(CommonUtils.isChinaLocaleToKeep(getActivity())) {
						Toast.makeText(getActivity(),R.string.buy_points_not_availalbe_in_region,Toast.LENGTH_LONG).show();
					} else {
						showBuyPoints();	
					}					
				}
			});
	        
	        // Tapping the gift panel itself hides the fragment; taps on gift rows go to the
	        // GiftClickListener set on each row.
	        giftListLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideFragment();
				}
			});
	        
	        // The null check keeps an existing helper if this method runs again for the same
	        // instance.
	        if(!CommonUtils.isChinaLocaleToKeep(getActivity()) && billingHelper == null) {
				billingHelper = new BillingFlow(getActivity(), billingListener);
			}
	        
	        // Both requests start at once and complete independently, with no order between their
	        // callbacks.
	        loadGiftBalance(this);
	        loadGifts(this);
	        
	    }
	 
	 /**
	  * Nulling the adapters makes the loadGifts callback, which checks giftAdapter for null, skip
	  * updating after destruction.
	  */
	 @Override 
	 public void onDestroy() {
	     super.onDestroy();
	     UiUtils.logLn("OncamGiftFragment: onDestroy: ");
	     if (billingHelper != null){
	    	 billingHelper.dispose();
	     }
	     giftSentListener = null;
	     topUpAdapter = null;
	     giftAdapter	= null;
	 }
	    
	/**
	 * Prices are display text only; the SKU id goes to billing and to updateGiftBalance, and the
	 * point count is shown and sent to the server.
	 */
	private void setupData() {
		GiftTopUpItem item1 = new GiftTopUpItem();
		item1.setPrice("$0.99");
		item1.setSkuId("gift_1dollar_50points");
		item1.setNoPoints(50);
		topUpItems.add(item1);
		
		GiftTopUpItem item2 = new GiftTopUpItem();
		item2.setPrice("$4.99");
		item2.setSkuId("gift_5dollars_300points");
		item2.setNoPoints(300);
		topUpItems.add(item2);
		
		GiftTopUpItem item3 = new GiftTopUpItem();
		item3.setPrice("$9.99");
		item3.setSkuId("gift_10dollars_700points");
		item3.setNoPoints(700);
		topUpItems.add(item3);				
	}
    
    /**
     * The base Fragment returns no view here, so the gift layout is inflated without a parent and
     * returned as the root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 ViewGroup rootView = (ViewGroup) super.onCreateView(inflater,
                 container, savedInstanceState);

         if (rootView == null) {
             rootView = (ViewGroup) inflater
                     .inflate(R.layout.v4_oncam_gift_layout, null);
         }
         
         return rootView;
    }
    
    /**
     * Shows the fragment first if hidden, then slides the gift panel up by animating its top
     * margin from the display height to 0 over 200 ms; on a 1920-pixel display the panel starts
     * 1920 pixels down and ends flush. The cast needs the panel's parent to be a LinearLayout.
     */
    public void showGiftList() {
    	if(this.isHidden()) {
    		showFragment();
    	}
    	
    	buyPointsLayout.setVisibility(View.GONE);
    	giftContainer.setBackgroundColor(getResources().getColor(R.color.dropin_checked_background));
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		final int displayHeight = display.getHeight();  // deprecated
		
		// Slide the gift list in from the bottom of the screen
		ValueAnimator animator = ObjectAnimator.ofInt(new int[]{displayHeight, 0});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator animator) {
		    	int value = (Integer) animator.getAnimatedValue();
		    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) giftListLayout.getLayoutParams();
		    	layoutParams.topMargin = value;
		    	giftListLayout.setLayoutParams(layoutParams);
		    }
		});
		animator.setDuration(200);
		animator.start();
		
		// Made visible right after start; animator updates arrive on later frames, so the panel
		// first appears from the bottom.
		giftListLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Same slide-in as showGiftList, but for the buy-points panel on a white background.
     */
    public void showBuyPoints() {
    	if(this.isHidden()) {
    		showFragment();
    	}
    	
    	giftListLayout.setVisibility(View.GONE);
    	giftContainer.setBackgroundColor(getResources().getColor(R.color.white));
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		final int displayHeight = display.getHeight();  // deprecated
		
		// Slide the buy points layout in from the bottom of the screen
		ValueAnimator animator = ObjectAnimator.ofInt(new int[]{displayHeight, 0});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator animator) {
		    	int value = (Integer) animator.getAnimatedValue();
		    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buyPointsLayout.getLayoutParams();
		    	layoutParams.topMargin = value;
		    	buyPointsLayout.setLayoutParams(layoutParams);
		    }
		});
		animator.setDuration(200);
		animator.start();
		
		buyPointsLayout.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * The transaction commits asynchronously, so the fragment is not yet hidden when this returns.
     */
    public void hideFragment() {
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.hide(OncamGiftFragment.this);
		transaction.commit();
    }
    
    /**
     * Commits asynchronously like hideFragment; the show methods continue before the fragment is
     * actually shown.
     */
    public void showFragment() {
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.show(OncamGiftFragment.this);
		transaction.commit();
    }
    
    /**
     * Only reached when the host activity handles configuration changes itself. Compares the
     * screen size in pixels: 1920 by 1080 counts as landscape and lays the offers side by side
     * with the first child wrapping its width; equal sides or a taller screen give the vertical
     * layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point screenSize = new Point();
        display.getSize(screenSize);
        
        if(screenSize.x > screenSize.y) {
        	topupArrangementLayout.setOrientation(LinearLayout.HORIZONTAL);
        	topupArrangementLayout.getChildAt(0).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        	topupArrangementLayout.getChildAt(0).getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        	
        } else {
        	topupArrangementLayout.setOrientation(LinearLayout.VERTICAL);
        	topupArrangementLayout.getChildAt(0).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        	topupArrangementLayout.getChildAt(0).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }
    
    
  
     
     /**
      * Callers pair this with dismissProgress; the dialog cannot be cancelled by the user, so it
      * stays until dismissed.
      */
     public void showProgress(int messageResourceId) {
    		if (progressDialog == null) {
    			progressDialog = new ProgressDialog(getActivity());
    			progressDialog.setIndeterminate(true);
    			progressDialog.setCancelable(false);
    			progressDialog.setMessage(getResources().getString(messageResourceId));	
    		} 
    		progressDialog.show();
    	}
     
    // Forcefully dismiss progress
    public void dismissProgress() {
    	// Dismissal is posted to the thread obtained with MAIN_THREAD_NAME instead of running
    	// inline; an exception thrown by dismiss is ignored.
    	AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
    		@Override
    		public void run() {
    			if (progressDialog != null) {
    				if(progressDialog.isShowing()) {
    					try {
        					progressDialog.dismiss();
    	                } catch (Exception ex) {
    	                }
    				}
    	        }
    		}	
    	});
    }
    
    /**
     * Status 1 becomes 0 and any other value becomes 1, so 0 turns a row into a progress bar and 1
     * turns it back; the adapter refresh must happen on the UI thread.
     */
    public void toggleGiftStatus(GiftInfo giftInfo) {
    	giftInfo.status = giftInfo.status == 1 ? 0 : 1;  
    	giftAdapter.notifyDataSetChanged();
	}
    
    /**
     * A null gift is ignored. The balance comes from the cache kept in CommonUtils, which
     * loadGiftBalance, sendGift and updateGiftBalance update: with 40 points a 50-point gift only
     * shows a toast, with 50 points it is sent, and a zero balance is always refused.
     */
    private void trySendGift(GiftInfo giftInfo) {
    	if(giftInfo != null) {
    		int giftBalance = CommonUtils.getGiftPointsBalance();
    		if(giftBalance <= 0 || giftBalance < giftInfo.giftPoints) {
    			if(getActivity() != null) {
        			  Toast.makeText(getActivity(), R.string.low_gift_balance, Toast.LENGTH_LONG).show();
        		  }			
    		} else {
    			toggleGiftStatus(giftInfo);
    			sendGift(giftInfo);				
    		}
    	}
    }
    
    /**
     * Static and holding only a weak reference, so a pending service callback keeps no strong
     * reference to the fragment. Only onBulkResult is used; the list reaches the adapter on the UI
     * thread.
     */
    public static void loadGifts(final OncamGiftFragment giftFragment) {
    	final WeakReference<OncamGiftFragment> fragmentRef = new WeakReference<OncamGiftFragment>(giftFragment);
        try {
	      	  OncamApplication.getInstance().getService().v4_getGifts(OncamApplication.getInstance().getSession().getUserId(),
	      			  new IOncamHTTPResponse.Stub() {
	
				 @Override
				 public void onResult(final boolean success, final HTTPObject response, final Bundle bundle)
				   		throws RemoteException {
				 } 
	
				 @Override
				 public void onBulkResult(final boolean success, final HTTPObject[] responses,
						 final Bundle bundle) throws RemoteException {
					    // Each response is cast to GiftInfo and kept in the order the service
					    // delivered it.
					    List<GiftInfo> giftInfos = new ArrayList<GiftInfo>();
					    for(HTTPObject response: responses) {
					    	GiftInfo giftInfo = (GiftInfo)response;
					    	giftInfos.add(giftInfo);
					    }
					    
					    if(fragmentRef != null && fragmentRef.get() != null) {
					    	 final List<GiftInfo> modGifts = giftInfos;
							    fragmentRef.get().getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Read again inside the runnable because the fragment
											// may be collected or destroyed between posting and
											// running.
											OncamGiftFragment fragment = fragmentRef.get();
											if(fragment != null && fragment.giftAdapter != null) {
												fragment.giftAdapter.setGifts(modGifts);
											}
										}
									});	
						} 
				 }
	
				 // Errors are only logged, so the gift strip keeps whatever it showed before,
				 // empty on a first load.
				 @Override
				 public void onError(final ParcelableException e) throws RemoteException {
					 UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift list get exception (1) -:- e ==> " + e);
				 }
	      		  });	
	          } catch (RemoteException e) {
	    		  UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift list get exception (2) -:- e ==> " + e);
         	     OncamApplication.exceptionTrap(e);
         	     
         	    fragmentRef.get().dismissProgress();
	          }
    }
    
    /**
     * Reads the balance from the "GiftBalance" key of the reply bundle; Bundle.getInt gives 0 when
     * the key is absent. The cache and text are updated only while the fragment is still
     * reachable, while the log line is always written.
     */
    public static void loadGiftBalance(final OncamGiftFragment giftFragment) {
    	final WeakReference<OncamGiftFragment> fragmentRef = new WeakReference<OncamGiftFragment>(giftFragment);
        try {
	      	  OncamApplication.getInstance().getService().v4_getGiftBalance(OncamApplication.getInstance().getSession().getUserId(),
	      			  new IOncamHTTPResponse.Stub() {
	
				 @Override
				 public void onResult(final boolean success, final HTTPObject response, final Bundle bundle)
				   		throws RemoteException {
					   		
					   final int balance = bundle.getInt("GiftBalance");
					   if(fragmentRef != null && fragmentRef.get() != null) {
						   CommonUtils.setGiftPointsBalance(balance);
						   fragmentRef.get().updateBalanceText(balance);
					   }
					   UiUtils.logLn("GiftAPI: getBalance " + balance);
				 } 
	
				 @Override
				 public void onBulkResult(final boolean success, final HTTPObject[] responses,
						 final Bundle bundle) throws RemoteException {
					
				 }
	
				 @Override
				 public void onError(final ParcelableException e) throws RemoteException {
					 UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift balance get exception (1) -:- e ==> " + e);
		    		 OncamApplication.exceptionTrap(e.getException());
				 }
	      		  });	
	          } catch (RemoteException e) {
	    		  UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift balance get exception (2) -:- e ==> " + e);
        	     OncamApplication.exceptionTrap(e);
	          }
    }
    
    
    /**
     * Posts to the UI thread because service callbacks call this. A balance of 350 shows "350" in
     * the points view and the balance label, " : 350 " and the points unit in the other view; any
     * exception while setting the text is ignored.
     */
    public void updateBalanceText(final int balance) {
    	getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					streamPointsTextView.setText("" + balance);
				    currentBalanceTextView.setText(getResources().getString(R.string.balance) + " : " + balance + " " + getResources().getString(R.string.stream_pts));
				} catch (Exception e) {
				}		
			}
		});
    }
    
    
    /**
     * Sends the gift's item id as a string with the current room id. The reply is handled on the
     * UI thread: on failure the status is restored and the fragment hidden with the balance left
     * as is; on success the listener is told, the balance cached and shown, then the status
     * restored and the fragment hidden.
     */
    public void sendGift(final GiftInfo giftInfo){
          try {
        	  OncamApplication.getInstance().getService().v4_sendGifts(OncamApplication.getInstance().getSession().getUserId(), String.valueOf(giftInfo.item_id),
        			  OncamXmppConnection.getInstance().getCurrentRoomId(),
        			  new IOncamHTTPResponse.Stub() {

 				 @Override
 				 public void onResult(final boolean success, final HTTPObject response, final Bundle bundle)
 				   		throws RemoteException {
 					   		
 					 // getInt returns 0 for a missing key, so a reply without a balance counts as
 					 // success with balance 0, not as the -1 failure value.
 					 final int balance = bundle.getInt("GiftBalance");
 					 getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							 try {
								 // Either a failed call or a balance of -1 is treated as a failed
								 // send.
								 if(!success || balance == -1) {
									 toggleGiftStatus(giftInfo);
									 hideFragment();
									 return;
								 }
								 
								 if(giftSentListener != null) {
									 giftSentListener.onGiftSent(giftInfo);
								 }
								 CommonUtils.setGiftPointsBalance(balance);
								 updateBalanceText(balance);
		 						 // Flips the status back so the row shows the gift again instead
		 						 // of the progress bar.
		 						 toggleGiftStatus(giftInfo);
		 						hideFragment();
							 } catch(Exception ex) {
								 UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (1) -:- ex ==> " + ex);
							 }
							 
							 
						}
					});
 				 } 

 				 @Override
 				 public void onBulkResult(final boolean success, final HTTPObject[] responses,
 						 final Bundle bundle) throws RemoteException {
 					
 				 }

 				 @Override
 				 public void onError(final ParcelableException e) throws RemoteException {
 					 UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (2) -:- e ==> " + e);
		    		 OncamApplication.exceptionTrap(e.getException());
		    		 // The status change refreshes the adapter, so it is posted to the UI thread
		    		 // from this callback thread.
		    		 getActivity().runOnUiThread(new Runnable() {
		    			 @Override
		    			 public void run() {
		    				 toggleGiftStatus(giftInfo);
		    				 hideFragment();
		    			 }
		    		 });
 				 }
       		  });	
          } catch (RemoteException e) {
        	  UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (3) -:- e ==> " + e);
        	  OncamApplication.exceptionTrap(e);
        	  // Here the status is restored on the calling thread, which for a gift tap is the UI
        	  // thread.
        	  toggleGiftStatus(giftInfo);
        		  dismissProgress();
          }
    }
    
    /**
     * Shows the progress dialog and sends the offer's point count as a string with its SKU, for
     * example "300" and the 300-point SKU. onResult caches and shows BalanceAfterUpdating but does
     * not close the dialog; the dismissProgress call in recordPurchase, which runs right after
     * this method, does.
     */
    public void updateGiftBalance(final GiftTopUpItem topUpItem){
      try {
    	  showProgress(R.string.updating_gift_balance);
          OncamApplication.getInstance().getService().v4_updateGiftBalance(OncamApplication.getInstance().getSession().getUserId(), String.valueOf(topUpItem.getNoPoints()),
        		  topUpItem.getSkuId(), new IOncamHTTPResponse.Stub() {
			 @Override
			 public void onResult(final boolean success, final HTTPObject response, final Bundle bundle)
			   		throws RemoteException {
				 final int balanceBeforeUpdating = bundle.getInt("BalanceBeforeUpdating");
				 final int balanceAfterUpdating = bundle.getInt("BalanceAfterUpdating"); 
				 CommonUtils.setGiftPointsBalance(balanceAfterUpdating);
				 updateBalanceText(balanceAfterUpdating);
			 } 

			 @Override
			 public void onBulkResult(final boolean success, final HTTPObject[] responses,
					 final Bundle bundle) throws RemoteException {
			  
			 }

			 @Override
			 public void onError(final ParcelableException e) throws RemoteException {
				 UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift bal update exception (1) -:- e ==> " + e);
	    		 OncamApplication.exceptionTrap(e.getException());
	    		 dismissProgress();
			 }
  		  });	
      } catch (Exception e) {
    	   UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift bal update exception (2) -:- e ==> " + e);
    	  OncamApplication.exceptionTrap(e);
    	  dismissProgress();
      }
      // Cleared as soon as the request is issued; the callback does not read it.
      pendingTopUpItem = null;
    }
    
    
    
    /**
     * Does nothing when billing is disabled; the offer is stored before the purchase starts so
     * recordPurchase can find it.
     */
    private void purchaseItem(GiftTopUpItem topUpItem) {
    	if(billingHelper != null) {
    		pendingTopUpItem = topUpItem;
    		billingHelper.launchPurchase(topUpItem.getSkuId());
    	}
    }
    
    /**
     * Shows the unsuccessful-purchase message; OK only cancels the dialog.
     */
    public void showPurchaseFailedDialog(){
	     UiUtils.showInfoDialog(getActivity().getString(R.string.ppv_purchase_unsuccessful), null, getActivity(), new DialogInterface.OnClickListener() {

  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				Log.INFO(TAG, "User clicked OK in the purchase unsuccesfull dialog");
  				dialog.cancel();
  			}
  		});
      }
    
    /**
     * Receives results from BillingFlow: release is the failure path and recordPurchase the
     * success path.
     */
    private PurchaseRecorder billingListener = new PurchaseRecorder() {
		
		@Override
		public void release() {
			dismissProgress();
			showPurchaseFailedDialog();
		}
		
		@Override
		public void recordPurchase(final String itemId, long amtPaid, String currencyCode) {
			updateGiftBalance(pendingTopUpItem);
			dismissProgress();
		}
	};
    
	/**
	 * Returns whatever the billing helper reports about consuming this activity result, or false
	 * when there is no helper.
	 */
	public boolean handleBillingResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (billingHelper == null) {
			// not handled here
			return false;
		} else {
			return billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

    

    /**
     * View holder kept in each top-up row's tag so getView avoids repeated findViewById lookups.
     */
    private class TopUpHolder {
    	Button buyButton;
    	TextView pointsTextView;
    }
    
    /**
     * Binds one offer to a buy button; replaced on every bind so a recycled row buys the offer it
     * currently shows.
     */
    private class TopUpClickListener implements View.OnClickListener {

    	private GiftTopUpItem item;
    	
    	TopUpClickListener(GiftTopUpItem item) {
    		this.item = item;
    	}
    	
		@Override
		public void onClick(View v) {
			purchaseItem(item);
		}
    	
    	
    }
    
    
    /**
     * Reads the list passed in, so it reflects the fragment's topUpItems directly; the holder
     * field only holds the row being bound in the current getView call.
     */
    private class TopUpAdapter extends BaseAdapter {

        private final List<GiftTopUpItem> items;
        private LayoutInflater inflater;
        private TopUpHolder holder;

        public TopUpAdapter(final List<GiftTopUpItem> items) {
            this.items = items;
            // Inflates with the application context, and rows are inflated without a parent.
            this.inflater = LayoutInflater.from(OncamApplication.getContext());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public GiftTopUpItem getTopUpItem(final int location) {
            return items.get(location);
        }

        @Override
        public Object getItem(final int location) {
            return getTopUpItem(location);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Reuses convertView when given, taking its holder from the tag. A 700-point offer shows
         * "700 Points" and its price on the button.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_gift_top_up,
                        null);

                holder = new TopUpHolder();
                holder.buyButton = (Button) convertView
                        .findViewById(R.id.button);
                holder.pointsTextView = (TextView) convertView.findViewById(R.id.textView);
                
                convertView.setTag(holder);

            } else {
                holder = (TopUpHolder) convertView.getTag();
            }

            final GiftTopUpItem  topUpItem = getTopUpItem(position);

            holder.pointsTextView.setText(topUpItem.getNoPoints() + " Points");
            
            holder.buyButton.setText(topUpItem.getPrice());
            holder.buyButton.setOnClickListener(new TopUpClickListener(topUpItem));
            return convertView;
        }

       
       
    }
    
    
    /**
     * View holder for a gift row: image, point text, the container shown when idle and the
     * progress bar shown while sending.
     */
    private class GiftHolder {
    	ImageView image;
    	TextView text;
    	ProgressBar progress;
    	ViewGroup container;
    }
    
    /**
     * Binds one gift to its row so a tap runs trySendGift for that gift.
     */
    private class GiftClickListener implements View.OnClickListener {

    	private GiftInfo info;
    	
    	GiftClickListener(GiftInfo info) {
    		this.info = info;
    	}
    	
		@Override
		public void onClick(View v) {
			trySendGift(info);
		}
    	
    	
    }
    
    /**
     * Keeps its own list, filled only by setGifts, so it starts empty until loadGifts delivers.
     */
    private class GiftAdapter extends BaseAdapter {

        private final List<GiftInfo> gifts = new ArrayList<GiftInfo>();
        private LayoutInflater inflater;
        private GiftHolder holder;

        public GiftAdapter() {
            this.inflater = LayoutInflater.from(OncamApplication.getContext());
        }

        /**
         * Copies the given list into the adapter's own list, replacing earlier contents, then
         * refreshes the views.
         */
        public void setGifts(List<GiftInfo> gifts) {
        	this.gifts.clear();
        	this.gifts.addAll(gifts);
    		
    		notifyDataSetChanged();
    	}
        
        @Override
        public int getCount() {
            return gifts.size();
        }

        public GiftInfo getGift(final int location) {
            return gifts.get(location);
        }

        @Override
        public Object getItem(final int location) {
            return getGift(location);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Binds image, points and status to a possibly recycled row; a 25-point gift shows
         * "25pts", and the image loads through the shared display options.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_gift,
                        null);

                holder = new GiftHolder();
                holder.container = (ViewGroup) convertView
                        .findViewById(R.id.gift_item_container);
                holder.image = (ImageView) convertView.findViewById(R.id.imageView);
                holder.text = (TextView) convertView.findViewById(R.id.textView);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                
                convertView.setTag(holder);

            } else {
                holder = (GiftHolder) convertView.getTag();
            }

            final GiftInfo giftInfo = getGift(position);
            
            ImageLoader.getInstance().displayImage(giftInfo.image_url, holder.image, displayOptions);
        	holder.text.setText(giftInfo.giftPoints + "pts");
            
            
            // Status 0 shows the gift, any other status shows the progress bar while sending
            if(giftInfo.status == 0) {
            	holder.container.setVisibility(View.VISIBLE);
            	holder.progress.setVisibility(View.GONE);
            } else {
            	holder.container.setVisibility(View.GONE);
            	holder.progress.setVisibility(View.VISIBLE);
            }
            
            // The listener is replaced on every bind so a recycled row sends the gift it currently
            // shows.
            convertView.setOnClickListener(new GiftClickListener(giftInfo));
            
            return convertView;
        }

       
       
    }
    
}
