/*
 * Lists search results for the query passed in the "title" extra and returns the video the user
 * taps. loadVideos starts one of two search tasks, chosen by locale. Both deliver through
 * onVideosLoaded, which replaces the shared videos list that item clicks index into. A tap caches
 * the video's metadata for the current user, then finishes with RESULT_OK and the id, title and
 * requestFrom in the result. The shared YoutubeFilterController is re-set on create and resume,
 * cleared on pause, and supplies the filter selections for the search.
 */
package com.ixlavio.android.Youtube.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.ResultCallback;
import com.ixlavio.android.Youtube.VideoInfo3;
import com.ixlavio.android.Youtube.VideoSearchTask;
import com.ixlavio.android.Youtube.YoutubeSearchTask;
import com.ixlavio.android.adapter.VideoListAdapter;
import com.ixlavio.android.ui.NoTitleActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.usercache.YoutubeVideoDao;
import com.ixlavio.android.usercache.YoutubeVideoDto;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YoutubeVideoList extends NoTitleActivity {

    /**
     * The search activity matches this code in onActivityResult to pass the selection on to its
     * own caller.
     */
    public static final int REQUEST_CODE_SELECT_VIDEO = 603;
    
    private final String TAG = YoutubeVideoList.class.getSimpleName();
    public static final String EXTRA_REQUEST_FROM = "requestfrom";
    public static final String EXTRA_SELECTED_VIDEO_ID = "selectedVideoRetKey";
    public static final String EXTRA_SELECTED_VIDEO_TITLE = "selectedVideoTitleRetKey";
	
    private ListView videoListView;
    private List<VideoInfo3> videos = new ArrayList<VideoInfo3>();
    private TextView titleView;
    private RelativeLayout videoViewLayout;
    private ImageView backButton;
    private ImageView cancelButton;
    private VideoListAdapter adapter;
    private String title;
    /**
     * Copied from the launch intent and returned unchanged in the result, so the caller can tell
     * which request the selection answers.
     */
    private int requestFrom = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");

        setContentView(R.layout.v4_youtubevideoview_layout);
        
        this.videoViewLayout = (RelativeLayout) findViewById(R.id.youtubevideoviewlayout);
        this.videoViewLayout.setVisibility(View.VISIBLE);
        this.backButton = (ImageView) findViewById(R.id.youtubelistback);
        this.cancelButton = (ImageView) findViewById(R.id.youtubelistcancel);
        this.titleView = (TextView) findViewById(R.id.youtubevideotitle);
        this.videoListView = (ListView) findViewById(R.id.youtubevideoslist);
        
        this.backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "");
                finish();
            }
        });
        this.titleView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "");
                finish();
            }
        });
        // Cancel leaves the whole search flow for the main screen rather than going back one step.
        this.cancelButton.setOnClickListener(new NavigateToMainListener());

        Intent intent = getIntent();
        // The title serves as both the header text and the search query for loadVideos.
        String title = intent.getStringExtra("title");
        this.requestFrom = intent.getIntExtra(EXTRA_REQUEST_FROM, -1);
        
        this.titleView.setText(title);
        Log.TRACE(TAG, title);
        this.title = title;
        
        // The existing instance is refreshed before init binds the controller to this activity, so
        // an instance must already exist at this point.
        YoutubeFilterController.getInstance().refreshSearchActivity();
		YoutubeFilterController.init(this);
		YoutubeFilterController.getInstance().setupViews();
        
        // Filter selections are read in loadVideos, so they must be set up before this call.
        loadVideos();

        this.videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {        	        
                // if the user selected from list, save in cache
                VideoInfo3 savedVInfo = videos.get(position);
                int userId = ((OncamApplication)getApplication()).getSession().getUserId();
                // The metadata is saved before the result is set, so the cache is written even
                // though the activity finishes right after.
                YoutubeVideoDao.getInstance(getApplicationContext()).saveVideoMetadata(YoutubeVideoDto.generateDTO(userId, savedVInfo));
            	
                String videoId = videos.get(position).VideoId;
                String videoTitle = videos.get(position).Title;
            	Log.DEBUG(TAG, "user clicked video id "+videoId+", with title: "+videoTitle);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_REQUEST_FROM, requestFrom);
                intent.putExtra(EXTRA_SELECTED_VIDEO_ID, videoId);
                intent.putExtra(EXTRA_SELECTED_VIDEO_TITLE, videoTitle);
                // The search activity forwards RESULT_OK for REQUEST_CODE_SELECT_VIDEO with this
                // intent to its own caller.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    public void loadVideos() {
    	Map<String,String> filterSelections = YoutubeFilterController.getInstance().getFilterSelections();
        // Both task classes take the same arguments and callback; only the class differs with the
        // locale check.
        if (CommonUtils.isChinaLocaleToKeep(this)) {
        	(new YoutubeSearchTask(this,true,new ResultCallback() {
                @Override
                public void onResult(Object object) {
                    onVideosLoaded(object);
                }
            },title, true, filterSelections)).execute();
        } else {
        	(new VideoSearchTask(this,true,new ResultCallback() {
                @Override
                public void onResult(Object object) {
                    onVideosLoaded(object);
                }
            },title, true, filterSelections)).execute();
        }
    }

    /**
     * Replaces the whole list and builds a new adapter on every result. result must be a non-null
     * List of VideoInfo3.
     */
    private void onVideosLoaded(Object result) {
        // The list is filled in place rather than replaced, so the click listener always sees the
        // current results.
        videos.clear();
        videos.addAll((List<VideoInfo3>) result);
        // A new adapter is built for every result instead of notifying the old one.
        adapter = new VideoListAdapter(this, videos);
        videoListView.setAdapter(adapter);
        for (int vidID = 0; vidID < videos.size(); vidID++)
        {
            Log.INFO(TAG, "========================");
            Log.INFO(TAG, "Title    : " + videos.get(vidID).Title);
            Log.INFO(TAG, "VideoId  : " + videos.get(vidID).VideoId);
            Log.INFO(TAG, "Thumbnail: " + videos.get(vidID).ThumbnailURL);
        }
        Log.INFO(TAG, "Response From Asynchronous task");
    }

    class NavigateToMainListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
    		// The filter controller is released first, because every activity in the task is about
    		// to be removed.
    		YoutubeFilterController.release();
            Intent intent = new Intent(YoutubeVideoList.this, OncamMainActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the task before the main activity starts,
            // so this list and the search screen are closed without calling finish.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            YoutubeVideoList.this.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        // This re-binds the shared controller that onPause cleared, so filters keep working after
        // the activity returns to the front.
        YoutubeFilterController.init(this);
        YoutubeFilterController.getInstance().setupViews();
    	super.onResume();
    }
    
	@Override
	protected void onPause() {
		// Cleared on every pause, so anything that calls getInstance while this activity is in the
		// background depends on another screen having called init.
		YoutubeFilterController.clearInstance();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
        // Back first closes an open filter panel; only when none is showing does it leave the
        // list.
        if (YoutubeFilterController.getInstance().isFilterShowing()) {
            YoutubeFilterController.getInstance().hideAllFilters();
        } else {
            super.onBackPressed();
            Log.TRACE(TAG, "");
        }
	}
	
}
