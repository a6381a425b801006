/*
 * Shows two invite pages, SMS at index 0 and email at index 1, in a ViewPager that is kept in step
 * with action bar tabs. onCreate builds the tabInfos table, which the pager adapter and the tab
 * setup both read, so it must run before onCreateView and onActivityCreated. onCreateView wires
 * the pager, and onActivityCreated adds one tab per table entry. Choosing a tab moves the pager,
 * and swiping the pager selects the matching tab. The two public actions send the request to
 * whichever page is showing, and they need viewPager, so they work only after onCreateView.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class OncamInviteContactsFragment extends BaseFragment implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private static final String TAG = OncamInviteContactsFragment.class.getSimpleName();
	
	private InviteContactsFragment emailFragment;
    private InviteContactsFragment2 smsFragment;
   	private ActionBar actionBar;
   	private ViewPager viewPager;
   	private TabInfo[] tabInfos;
   	
   	/**
   	 * Pairs one page's tab caption with the fragment shown for that page.
   	 */
   	private class TabInfo {
        public final int position;
        public final CharSequence caption;
        public final Fragment fragment;

       public TabInfo(int position, CharSequence caption, Fragment fragment) {
          this.position = position;
          this.caption = caption;
          this.fragment = fragment;
      }
    }
   	
	/**
	 * Serves pages straight from tabInfos, so the page count and order follow the array. getItem
	 * hands back the instances made in onCreate rather than building new ones.
	 */
	private class ContactsPagerAdapter extends FragmentPagerAdapter {
		public ContactsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return tabInfos[position].fragment;
		}

		@Override
		public int getCount() {
			return tabInfos.length;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		smsFragment = new InviteContactsFragment2();
		emailFragment = new InviteContactsFragment();	
		// Order here fixes the pager index of each page: 0 is SMS, 1 is email.
		// inviteSelectedOnCurrentPage and selectAllOnCurrentPage treat index 0 as smsFragment and any
		// other index as emailFragment, so reordering needs those updated too.
		tabInfos = new TabInfo[] {
		       new TabInfo(0, getString(R.string.v4_invite_sms_caption), smsFragment),
		       new TabInfo(1, getString(R.string.v4_invite_email_caption), emailFragment)
		};
	}
	
	/**
	 * Sends the invite to the visible page's fragment. Index 0 calls
	 * smsFragment.inviteSelectedByEmail and any other index calls
	 * emailFragment.inviteSelectedContacts.
	 */
	public void inviteSelectedOnCurrentPage() {
		if (viewPager.getCurrentItem() == 0) {
			smsFragment.inviteSelectedByEmail();
		} else {
			emailFragment.inviteSelectedContacts();
		}
	}
	
	/**
	 * Uses the same index rule as inviteSelectedOnCurrentPage: 0 means smsFragment and anything
	 * else means emailFragment.
	 */
	public void selectAllOnCurrentPage() {
		if (viewPager.getCurrentItem() == 0) {
			smsFragment.selectAllContacts();
		} else {
			emailFragment.selectAllContacts();
		}
	}
	

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.TRACE(TAG, "onActivityCreated");
		
		// Tabs go on the host activity's action bar in tabInfos order, so each tab's position
		// equals its pager index, which onTabSelected and onPageSelected rely on.
		actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
       	
       	for (TabInfo info : tabInfos) {
			actionBar.addTab(actionBar.newTab().setText(info.caption)
	                .setTabListener(this));           
    	}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.v4_oncam_invite_fragment, null);
		
		viewPager = (ViewPager) root.findViewById(R.id.oncam_home_pager);
		viewPager.setAdapter(new ContactsPagerAdapter(getActivity().getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(this);
		// A limit of 3 is more than the two pages, so neither page is destroyed when switching and
		// both keep their state.
		viewPager.setOffscreenPageLimit(3);
		
		return root;
	}
	
	// ---------------------------------------------------
	// PAGEBASE METHODS OVERRIDEN
	// ---------------------------------------------------


	@Override
	protected View.OnClickListener createActionClickListener() {
		return null;
	}

	@Override
	protected int getMenuItemCount() {
		return 4;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.localcontact_title);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		//do nothing
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		//do nothing		
	}

	@Override
	public void onPageSelected(int position) {
		// Moves the tab when the user swipes. The onTabSelected call this triggers sets the pager
		// to the page it is already on.
		actionBar.setSelectedNavigationItem(position);		
	}

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		// Tab position maps directly to the pager index because tabs were added in tabInfos order.
		viewPager.setCurrentItem(tab.getPosition());		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		//do nothing
		
	}

}
