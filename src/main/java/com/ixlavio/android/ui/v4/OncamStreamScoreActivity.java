package com.ixlavio.android.ui.v4;

import android.os.Bundle;
import android.os.RemoteException;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PointsUserData;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.components.StreamScoreView;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stream score: the total ("totalPoint") as the header and, by day, who watched my streams
 * (v4_getStreamDetailsByDate for all days). A swipe down at the top of the list reloads.
 */
public class OncamStreamScoreActivity extends OncamFragmentBaseActivity implements StreamScoreView.OnEventListener {

    private static final String TAG = OncamStreamScoreActivity.class.getSimpleName();

    private StreamScoreView scoreView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scoreView = new StreamScoreView(this);
        setContentView(scoreView);
        scoreView.setOnEventListener(this);

        // From now on the calls page badge shows only the points that are new.
        new AppPreferences().edit().putBoolean("stream_score_open_view", true).apply();

        int totalPoint = getIntent().getIntExtra("totalPoint", 0);
        scoreView.setHeaderText(String.format(getString(R.string.newsfeed_views_counter), "" + totalPoint));
        loadPoints();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (((OncamApplication) getApplication()).isAppNullState()) {
            finish();
        }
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

    @Override
    public void onRefresh() {
        loadPoints();
    }

    private void loadPoints() {
        try {
            // An empty date asks for every day, first page.
            OncamApplication.getInstance().getService().v4_getStreamDetailsByDate(
                    OncamApplication.getInstance().getSession().getUserIdValue(), "", 1,
                    new IOncamHTTPResponse.Stub() {
                        @Override
                        public void onResult(boolean success, HTTPObject object, Bundle extras) throws RemoteException {
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras) throws RemoteException {
                            final List<PointsUserData> days = new ArrayList<PointsUserData>();
                            if (objects != null) {
                                for (HTTPObject object : objects) {
                                    if (object instanceof PointsUserData) {
                                        days.add((PointsUserData) object);
                                    }
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        scoreView.setPoints(days);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(ParcelableException exception) throws RemoteException {
                            Log.ERROR(TAG, "webservice for stream details returned error");
                            OncamApplication.exceptionTrap(exception.getException());
                        }
                    });
        } catch (RemoteException e) {
            Log.ERROR(TAG, "Exception: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }
}
