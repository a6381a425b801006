/*
 * Activity that may be hosted inside an OncamActivityGroup, which it finds by walking the
 * getParent chain. When hosted, back presses and finish are routed through that group; otherwise
 * it behaves as a normal activity. Result code and data are mirrored in fields alongside
 * setResult, so the group can be passed them through onChildActivityResult on finishWithResult and
 * on destroy. getIntent returns the most recent intent delivered to onNewIntent instead of the
 * launching one.
 */
package com.ixlavio.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.UiUtils;

public class OncamChildActivity extends OncamBaseAppActivity
  {

    private OncamActivityGroup m_activityGroup = null;
    /**
     * Defaults to RESULT_FIRST_USER until setResultData runs. This default is what the group
     * receives in onDestroy if no result was ever set.
     */
    private int m_resultCode = Activity.RESULT_FIRST_USER;
    /**
     * Stays -1 until setRequestOrigin records the code the child was started with.
     */
    private int m_requestCode = -1;

    private Intent m_resultData = null;
    private Activity parentActivity = null;
    private Intent m_newIntent = null;

    @Override
    public void onNewIntent ( Intent intent ) {

        super.onNewIntent ( intent );

        // Stored so that getIntent returns it. The platform getIntent would otherwise keep
        // returning the intent that first launched the activity.
        m_newIntent = intent;
    }

    @Override
    public Intent getIntent () {

        return (m_newIntent != null) ? m_newIntent : super.getIntent ();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onBackPressed() {
		try {
		// Any exception here is swallowed, so back handling still proceeds. This includes a
		// ClassCastException when the focused view is not an EditText.
		UiUtils.hideSoftKeyboard(this, (EditText) this.getCurrentFocus());
		}
		catch (Exception ex) {}
		if( getActivityGroup() != null) {
			getActivityGroup().onBackPressed();
		}else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Inside a group, finish is turned into a back press, which hands control to the group
		// instead of finishing this activity directly.
		if(getActivityGroup() != null) {
			onBackPressed();
		}
		else {
			super.finish();
		}
	}

	/**
	 * Start intent in Tab identified by id
	 * 
	 * @param childActivity
	 * @param id
	 * @param intent
	 */
	public static void launchInGroup(OncamChildActivity childActivity, String id, Intent intent) {
	    OncamActivityGroup.startFromActivity(childActivity, id, intent, false);
	}

	/**
	 * The group is cached after the first successful walk from this activity up through getParent.
	 * A null result is not cached, so later calls walk again. An exception during the walk is
	 * reported to exceptionTrap and ends the search with null.
	 */
	public OncamActivityGroup getActivityGroup() {
		Activity activity = this;

		if( m_activityGroup == null ) {
    		while (activity != null) {
    			try {
    				if (OncamActivityGroup.class.isInstance(activity)) {
    					m_activityGroup = (OncamActivityGroup) activity;
    					return m_activityGroup;
    				}
    				activity = activity.getParent();
    			} catch( Exception ex ) {
    			    OncamApplication.exceptionTrap( ex );
    				break;
    			}
		}
    		return null;
		}else {
			return m_activityGroup;
		}
	}
	
	/**
	 * Same parent walk as getActivityGroup, but it looks for a MainTabActivity and never caches
	 * the result.
	 */
	public MainTabActivity getParentScreen() {
		Activity activity = this;
    		while (activity != null) {
    			try {
    				if (MainTabActivity.class.isInstance(activity)) {
    					return (MainTabActivity) activity;
    				}
    				activity = activity.getParent();
    			} catch( Exception ex ) {
    			    OncamApplication.exceptionTrap( ex );
    				break;
    			}
		}
    		return null;
	}

	public void setActivityGroup(OncamActivityGroup activityGroup) {
		m_activityGroup = activityGroup;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();

		// When a group is attached, it is given the stored result code and data as this activity
		// is destroyed.
		if(m_activityGroup != null) {
			m_activityGroup.onChildActivityResult ( this, m_resultCode, m_resultData );
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}
	
	public void finishWithResult(int resultCode, Intent data) {
	    // The result is stored before finish. The platform only delivers a result set before
	    // finishing, and the fields must be filled before the group is notified below.
	    setResultData( resultCode, data );

		finish();

		if(getActivityGroup() != null) {
			getActivityGroup().onChildActivityResult(this, resultCode, data);
		}
	}

	/**
	 * Keeps m_resultCode and m_resultData in step with the platform result, so getResultCode and
	 * getResultData match what setResult received.
	 */
	protected final void  setResultData( int resultCode, Intent data )
	{
	    m_resultCode  = resultCode;
	    m_resultData  = data;
	    super.setResult( resultCode, data );
	}

	protected final void setResultCode( int resultCode )
	{
	    // Sets only the code and clears any previously stored result data to null.
	    setResultData( resultCode, null );
	}

  protected final int getResultCode()
  {
    return m_resultCode;
  }

  protected final int getRequestCode()
  {
    return m_requestCode;
  }


    protected final Intent getResultData()
    {
        return m_resultData;
    }
    /**
     * Records the request code and the activity that started this one, for getRequestCode and
     * getParentActivity.
     */
    protected void setRequestOrigin ( int requestCode, Activity parentActivity ) {

        m_requestCode = requestCode;
        this.parentActivity = parentActivity;
    }
    protected Activity getParentActivity () {

        return this.parentActivity;
    }
}
