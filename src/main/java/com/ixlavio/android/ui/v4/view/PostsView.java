/*
 * Hosts the posts screen: a ViewPager backed by a single news-list fragment, a radio tab and a row
 * of image buttons. The buttons open the notifications list, switch the main activity's pager to
 * chats, open the public popup, or start the post activity. Selecting a page, whether from the
 * pager, a tab click or refreshButtons, records it in currentPage and then shows either the post
 * button or the narrow layout on the UI thread.
 */
package com.ixlavio.android.ui.v4.view;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamNotificationsListActivity;
import com.ixlavio.android.ui.v4.OncamProfilePostActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.fragments.OncamNewsListFragment;
import com.ixlavio.android.util.Log;

public class PostsView extends BaseView implements
		ActionBar.TabListener,
		ViewPager.OnPageChangeListener, View.OnClickListener
{
	/**
	 * Pairs a page position with its fragment; the adapter looks pages up by array position, not
	 * by the index field.
	 */
	private class PageEntry
	{
		public final int index;
		public final Fragment fragment;
		
		public PageEntry(int index, Fragment fragment)
		{
			this.index = index;
			this.fragment = fragment;
		}
	}
	
	private class PostsPagerAdapter extends FragmentPagerAdapter
	{

		public PostsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Position maps straight into the pages array, so an out-of-range position throws.
			return pages[position].fragment;
		}

		@Override
		public int getCount()
		{
			return pages.length;
		}
	}
	
	private final String tag = PostsView.class.getSimpleName();
	
	private PageEntry[] pages;
	private PostsPagerAdapter pagerAdapter;
	private ViewPager postsPager;
	private RadioGroup mainRadio;
	/**
	 * Starts at 1, but onPrepare selects page 0, so the post button is shown after setup.
	 */
	private int currentPage = 1;
	public ImageView homeButton;
	
	private ImageView chatsButton;
	private ImageView postButton;
	private View spacingView;
	private RadioButton postsRadio;
	private ImageView postsMenuButton;

	
	public PostsView(Context c)
	{
		super(c);
		Log.INFO(this.tag, "");
		refresh();
	}
	
	@Override
	protected void onPrepare()
	{
		super.onPrepare();
		Log.INFO(this.tag, "");
		setContentView(R.layout.v4_oncam_posts_view);

		this.pages = new PageEntry[] { 
			new PageEntry(0, new OncamNewsListFragment())				
		};
		
		// Uses the support fragment manager of the host activity, which must already be attached
		// when onPrepare runs.
		this.pagerAdapter = new PostsPagerAdapter(this.activity.getSupportFragmentManager());
		
		this.postsPager = (ViewPager) this.findViewById(R.id.oncam_posts_pager);
		this.postsPager.setAdapter(this.pagerAdapter);
		this.postsPager.setOnPageChangeListener(this);
		// Keeps one page on each side of the current one in memory.
		this.postsPager.setOffscreenPageLimit(1);
		
		this.mainRadio = (RadioGroup) this.findViewById(R.id.main_radio);
		
		postsRadio = (RadioButton) this.findViewById(R.id.radio_button0);
		postsRadio.setOnClickListener(this);
		postsRadio.setChecked(true);
		
		postsMenuButton = (ImageView) this.findViewById(R.id.menu_postsbutton);
		postsMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(PostsView.this.activity, OncamNotificationsListActivity.class);
				// CLEAR_TOP reuses an existing instance of the activity in the task and removes
				// the activities above it.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PostsView.this.activity.startActivity(i);
			}
		});
		
		this.postsPager.setCurrentItem(0);
		this.selectPage(0);
		
		this.chatsButton = (ImageView) this.findViewById(R.id.menuitem_chats_button);
		this.chatsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Log.DEBUG(tag, "user clicked to go to chats screen");
				((OncamMainActivity)activity).mPager.setCurrentItem(1,true);

			}
		});
		
		this.homeButton = (ImageView) this.findViewById(R.id.v4_home_oncam_button);
		this.homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OncamMainActivity)activity).startPublicPopupActivity();
			}
		});
		
		this.postButton = (ImageView) this.findViewById(R.id.v4_post_oncam_button);
		this.spacingView = this.findViewById(R.id.empty_spacing_view);
		this.postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.DEBUG(tag, "User clicked post button");
				Intent i = new Intent(activity, OncamProfilePostActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(i);
			}
		});

	}
	
	@Override
	protected void onUpdate()
	{
		super.onUpdate();
		Log.INFO(this.tag, "");
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
		
	}

	@Override
	public void onPageSelected(int page)
	{
		this.selectPage(page);
		if (page == 0)
		{
			this.showPostButton();
		} else {
			this.hideSpacing();
		}
	}


	@Override
	public void onPageScrollStateChanged(int arg0)
	{
		
	}
	
	/**
	 * Only page 0 gets the radio styling; any other page only updates currentPage and hides the
	 * post button and spacing.
	 */
	private void selectPage(int page)
	{
		switch (page)
		{
			case 0:
				mainRadio.setBackgroundResource(R.drawable.bue_bar);
				postsRadio.setChecked(true);
				postsMenuButton.setImageResource(R.drawable.ic_action_posts);
				break;
				
		}
		this.currentPage = page;
		
		if (page == 0)
		{
			this.showPostButton();
		} else {
			this.hideSpacing();
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			// Every click routed here, currently only the posts radio, goes back to page 0.
			default:
				this.postsPager.setCurrentItem(0);
				this.selectPage(0);
				break;
		}
	}
	
	public void hideButtons()
	{
		this.homeButton.setVisibility(View.GONE);
		
		this.postButton.setVisibility(View.GONE);
	}
	
	public void refreshButtons()
	{	
		this.updateButtons();
	}
	
	/**
	 * Hides both the post button and the spacing view; posting to the UI thread lets it be called
	 * from any thread.
	 */
	private void hideSpacing()
	{

		this.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				if (postButton != null ) {
					postButton.setVisibility(View.GONE);
				}
				
				if (spacingView != null ) {
					spacingView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Re-applies the button layout for the page recorded in currentPage.
	 */
	private void updateButtons()
	{
		if (this.currentPage == 0)
		{
			this.showPostButton();
		} else {
			this.hideSpacing();
		}
	}
	
	/**
	 * Shows the post button and hides the spacing view and the home button; each view is
	 * null-checked, so this is harmless before the layout exists.
	 */
	private void showPostButton()
	{

		this.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				if (postButton != null ) {
					postButton.setVisibility(View.VISIBLE);
				}
				
				if (spacingView != null ) {
					spacingView.setVisibility(View.GONE);
				}
				
				if (homeButton != null ) {
					homeButton.setVisibility(View.GONE);
				}
			}
		});
	}
}
