/*
 * Shows the followers or the followings list of one user by hosting a FollowListFragment, with the
 * user id and the list choice taken from the launching intent. A missing user id closes the screen
 * at once. Leaving by Home or Back sets RESULT_OK only when the fragment records a follow change.
 * The progress bar can be toggled from any thread.
 */
package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.FollowListFragment;

public class OncamFollowActivity extends OncamFragmentBaseActivity {

    private int userId;
    private boolean showFollowers;
    private ProgressBar progressBar;
    private FollowListFragment fragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_oncam_follow_layout);
        // -1 is the fallback when no "userid" extra is present and finishes the activity at once;
        // "followers" defaults to false, which gives the followings list.
        userId = getIntent().getIntExtra("userid", -1);
        showFollowers = getIntent().getBooleanExtra("followers", false);
        if (userId == -1){
            finish();
        }else{
            progressBar = (ProgressBar) findViewById(R.id.content_loader);
            fragment = new FollowListFragment();
            // The fragment's flag asks for the followings list, so followers is its opposite.
            fragment.setFollowParams(userId, !showFollowers);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.v4_oncam_layout_placeholder, fragment).commit();
            getActionBar().setLogo(R.drawable.action_bar_transparent_logo);

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        //Checking if app is in null state or not
        if(((OncamApplication)getApplication()).isAppNullState()) {
            finish();
        }
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The title follows the same flag that chose the list.
        getActionBar().setTitle(getResources().getString(showFollowers ? R.string.followers : R.string.following));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finishWithResult();
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }



    /**
     * Home and Back both end here; without a follow change the result is left unset, which
     * Activity reports as RESULT_CANCELED.
     */
    private void finishWithResult(){
        if (fragment !=null && fragment.followChanged){
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    public void showProgress(){
        // Posting to the UI thread lets fragment or network code call showProgress and
        // hideProgress from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgress(){
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
