/*
 * Builds the screen header from three overridable hooks: back button visibility, back click
 * listener and caption text. The defaults hide the button, attach no listener and show the app
 * title, so subclasses override the hooks to change any of them.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.android.R;

public class HeaderFragment extends BaseFragment
{
    public HeaderFragment()
    {
        super();
    }

    /** Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
    }


    @Override
    public void onActivityCreated(Bundle arg0) {
    	super.onActivityCreated(arg0);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) 
    {
        ViewGroup root = (ViewGroup)inflator.inflate(R.layout.v4_oncam_header_fragment, null);
        
        Button backButton = (Button)root.findViewById(R.id.oncam_header_back_button);
        backButton.setVisibility(getBackButtonVisibility());
        backButton.setOnClickListener(createBackClickListener());
        
        TextView caption = (TextView)root.findViewById(R.id.oncam_header_caption);
        caption.setText(getTitleText());
        
        return root;
   }

    protected int getBackButtonVisibility()
    {
    	// INVISIBLE, unlike GONE, keeps the button's space in the layout, so the caption's
    	// position does not shift.
    	return View.INVISIBLE;
    }
    
    protected View.OnClickListener createBackClickListener()
    {
    	// A null listener leaves the back button with no click action.
    	return null;
    }
    
    protected String getTitleText()
    {
    	return getString(R.string.oncam_title);    	
    }
}
