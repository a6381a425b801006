package com.ixlavio.android.ui.v4.fragments;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.android.R;

/**
 * Tab screen with a favourites tab and a contacts tab, each shown with an icon only and hosted by
 * a FragmentTabHost.
 */
public class FavouriteTabsFragment extends BaseFragment {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentContainerView = (ViewGroup) inflater.inflate(R.layout.v4_oncam_favourite_fragment, null);
        FragmentTabHost mTabHost = (FragmentTabHost) fragmentContainerView.findViewById(R.id.v4_oncam_profile_fragment_tabhost);
    
        // Tab fragments go into the view with this id and are managed by this fragment's child
        // fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.v4_oncam_profile_tab_social);
        Drawable favoriteDrawable = getResources().getDrawable((R.drawable.ic_tab_favourite));
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(null, favoriteDrawable), FavoriteContactsFragment.class, null);
        
        Drawable contactDrawable = getResources().getDrawable((R.drawable.ic_tab_contacts));
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(null, contactDrawable), OncamContactsFragment.class, null);
        
        mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.blue));

        // This is the framework fragment manager, not the support one used for the tabs. The
        // dialog is shown only when one with the same tag is not already present.
        FragmentManager fm = getActivity().getFragmentManager();
        if (fm.findFragmentByTag("fragment_edit_name") == null) {
            ForceSyncDialog editNameDialogFragment = new ForceSyncDialog();
            editNameDialogFragment.show(fm, "fragment_edit_name");
        }
        
        return fragmentContainerView;
    }

	@Override
	protected String getTitle() {
		return getString(R.string.favorite_title);
	}

	@Override
	protected int getTabCount() {
		return 4;
	}

	@Override
	protected View.OnClickListener getClickListener() {
		return null;
	}
}
