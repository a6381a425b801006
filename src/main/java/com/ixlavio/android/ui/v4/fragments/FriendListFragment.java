/*
 * Shows the signed-in user's friends as a list of avatars and names. onCreate builds a
 * FriendListAdapter, whose constructor at once asks DataSetManager to load friends for the
 * session's user id, before any view exists. The results come back through onResults, which swaps
 * in the array and count under the adapter's lock and then tells the list to redraw. getView fills
 * each row from getItem, loading the avatar through ImageLoader with the shared imageOptions.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.model.FriendUserInfo;
import com.ixlavio.android.ui.v4.dataset.DataSetManager;
import com.ixlavio.android.util.UiUtils;

public class FriendListFragment extends MeasuredListFragment
{
    public FriendListFragment()
    {
        super();
    }


    private FriendListAdapter friendListAdapter = null;
    /**
     * Loading, empty-URI and failed states all show R.drawable.avatar, and images are cached both
     * in memory and on disc. All rows share these options.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().
        	showImageOnLoading(R.drawable.avatar).
    		showImageForEmptyUri(R.drawable.avatar).
    		showImageOnFail(R.drawable.avatar).
    		cacheInMemory(true).
    		cacheOnDisc(true).
    		build();


    /** Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        // The adapter is built here rather than in onCreateView, so the friend load starts once
        // per fragment creation and not on every view rebuild.
        friendListAdapter = new FriendListAdapter(DataSetManager.getInstance(OncamApplication.getInstance()), OncamApplication.getInstance().getSession());
    }
    
    
    @Override
    public void onActivityCreated(Bundle arg0) {
    	super.onActivityCreated(arg0);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) 
    {
        View root = inflator.inflate(R.layout.v4_oncam_measured_list_fragment, null);
        // Hands friendListAdapter to the list as it stands when the view is created.
        setAdapterSafely(friendListAdapter);
        return root;
    }



    // Implementation
    class FriendListAdapter extends DataSetManager.BaseDataAdapter<FriendUserInfo>
    {
    	final DataSetManager dataset;
        final OncamSession session;
    	
        public FriendListAdapter(DataSetManager _dataset, OncamSession _session) 
        {
            super();
            dataset = _dataset;
            session = _session;

            // Starts the load at construction. Results arrive through onResults or onError.
            dataset.loadFriends(this, session.getUserId());
        }

        /**
         * count and items change together under the adapter's lock in onResults. Until the first
         * result, count is 0, so the list shows no rows.
         */
        private int count = 0;
        
        @Override
        public int getCount() 
        {
        	synchronized(this)
        	{
        		return count;
        	}
        }

        private FriendUserInfo [] items = null;
        
        @Override
        public Object getItem(int position) 
        {
        	synchronized(this)
        	{
        		// Returns null before the first result arrives or after an error, since items is
        		// then null.
        		return items == null ? null : items[position];
        	}
        }

        @Override
        public long getItemId(int position) 
        {
            // Row ids are just positions, so ids are not stable when the list content changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// A recycled row is reused as is; only a missing one is inflated.
        	if (convertView == null)
        	{
                LayoutInflater li = LayoutInflater.from(getActivity());
                convertView = li.inflate(R.layout.v4_basic_contact_list_element, null);
            } 

            // updating the convertView with user's data
            ImageView Icon = (ImageView) convertView.findViewById(R.id.list_item_avatar);
            TextView Caption = (TextView) convertView.findViewById(R.id.list_item_text);
            ImageView activityMark = (ImageView) convertView.findViewById(R.id.list_item_activity_mark);

            // Reset first so that a recycled row never keeps the previous friend's picture or
            // name. The activity mark is hidden and nothing here shows it again.
            Icon.setImageBitmap(null);
            Caption.setText(R.string.empty);
            activityMark.setVisibility(View.GONE);
          
            FriendUserInfo fi = (FriendUserInfo) getItem(position);
            if(fi != null) {

            	// The friend object is stored as the avatar view's tag before ImageLoader fetches
            	// image_url into it.
            	Icon.setTag(fi);
            	ImageLoader.getInstance().displayImage(fi.image_url, Icon, imageOptions);
            	UiUtils.setFullName(Caption, fi.name);
            }

            return convertView;
        }


    	@Override
    	public void onResults(int startPosition, FriendUserInfo[] itemsX, Object... objects)
    	{
        	synchronized(this)
        	{
        		// Both fields are set in one locked block so that getCount and getItem never
        		// disagree. A null array gives a count of 0.
        		items = itemsX;
        		count = itemsX == null ? 0 : itemsX.length;
        	}
    		// Called outside the lock once the new data is in place, so the list reads the updated
    		// count and items.
    		notifyDataSetChanged();
   	 	}

    	@Override
    	public void onError(Exception ex)
    	{
    		OncamApplication.exceptionTrap(ex);
    		// After reporting the error, the list is cleared by passing an empty result.
    		this.onResults(0, null, new Object[0]);
    	}

    	@Override
    	public boolean canLoadMore() 
    	{
    		// The whole list arrives in one load, so paging is off and both batch sizes are fixed
    		// at 1.
    		return false;
    	}

    	@Override
    	public int getMaxBatchSize() 
    	{
    		return 1;
    	}

        @Override
        public int getBatchSize() 
        {
			return 1;
		}
    }
}
