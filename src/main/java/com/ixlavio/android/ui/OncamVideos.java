/*
 * Shows a paged, pull-to-refresh list of one user's videos, opens a tapped video in
 * OncamVideoPlayer, and lets the user delete their own videos with a horizontal swipe.
 * onPostCreate wires the views and calls onNewIntent, which reads userId, page and title and then
 * calls loadPage. loadPage allows one request at a time and posts it to a network thread;
 * VideoListCallback turns the reply into a list that showResults hands to applyResults on the UI
 * thread. applyResults resets or appends the list, advances page and clears the loading flag. The
 * adapter asks for the next page when it draws the last row, and a page of -1 stops further
 * requests.
 */
package com.ixlavio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.VideoInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.components.PullToRefreshBase;
import com.ixlavio.android.ui.v4.components.PullToRefreshListView;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ParcelableException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class OncamVideos extends OncamChildActivity {


    Button  backButton;
    TextView titleView;
    ListView listView;
    TextView noResultView;
    ProgressBar loadingBar;

    // Paging & refresh
    static final int INITIAL_PAGE = 1;
    /**
     * A row triggers a page load only at position 10 or higher, so a list of 10 or fewer items
     * never shows the spinner row or fetches more by scrolling.
     */
    static final int PREFETCH_THRESHOLD = 10;
    private PullToRefreshListView refreshListView;

    private DisplayImageOptions thumbnailOptions;
    /**
     * Set from the session at construction and overwritten by onNewIntent from the "userId" extra.
     */
    int userId = OncamApplication.getInstance().getSession().getUserId();
    /**
     * The next page to request. It is INITIAL_PAGE after a reset, rises by one for each non-empty
     * result, and is -1 after an empty or missing result, which stops prefetching until the next
     * reset.
     */
    private int page = INITIAL_PAGE;
    /**
     * compareAndSet in loadPage lets only one request run at a time. Only applyResults sets the
     * flag back to false.
     */
    private AtomicBoolean loading = new AtomicBoolean( false );
    /**
     * Whether the request in flight was a first-page request, whose results replace the list.
     */
    private volatile boolean resetOnResult = false;
    /**
     * applyResults locks this list while it changes it. videosRef holds the same list, and the
     * adapter reads through it; nothing in this class replaces the reference.
     */
    private List<VideoInfo> videos = Collections.synchronizedList( new ArrayList<VideoInfo>() );
    private AtomicReference<List<VideoInfo>> videosRef = new AtomicReference<List<VideoInfo>>( videos );
    private VideoListAdapter videoAdapter = new VideoListAdapter();
    private VideoListCallback resultCallback = new VideoListCallback();
    SimpleDateFormat dateFormat =  new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault() );

    /**
     * Network calls are posted here so that they run off the UI thread.
     */
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance( "_netsvc" );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.videolist );

        // The avatar drawable shows while a thumbnail loads, for an empty URI and on failure.
        // Loaded thumbnails are cached in memory and on disk.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * Asks for confirmation with a title made from the video's title and creation time. Yes
     * deletes the video; a null video shows no dialog.
     */
    public void confirmDelete(final VideoInfo video){
        if(video != null){

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(String.format(getString(R.string.video_delete_prompt), video.title+"/"+video.created_time.toString() ));
            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteVideo(video);
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
        }
    }

    /**
     * The service reply arrives off the UI thread, so the outcome is posted with runOnUiThread.
     * Success reloads through onNewIntent with the current intent; failure shows an alert.
     */
    protected void deleteVideo(VideoInfo video)
    {
        try {
            OncamApplication.getInstance().getService().deleteVideo(OncamApplication.getInstance().getSession(), video.video_id, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(final boolean success, HTTPObject object, Bundle extras) throws RemoteException {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ( success )  {
                                onNewIntent(getIntent());
                            } else {
                                OncamApplication.alert(getString(R.string.error_while_deleting_video));
                            }
                        }
                    });
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap( e.getException() );
                    // An error is trapped and then treated as a failed result, so the user gets
                    // the same alert.
                    onResult(false, null, null);
                }
            } );
        } catch (RemoteException e) {
            OncamApplication.exceptionTrap( e );
        }
    }

    /**
     * Callbacks arrive on binder or network threads, but the adapter and views must be changed on
     * the UI thread.
     */
    private void showResults( final boolean reset, final List<VideoInfo> results ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                applyResults( reset, results );
            }
        } );

    }

    private void loadPage( final boolean firstPage, final int userId, final int page ) {
        // A call made while another request runs is dropped. A refresh during a page load
        // therefore does nothing, and its indicator clears when the running request's results
        // arrive.
        if ( loading.compareAndSet( false, true ) ) {
            loadingBar.setVisibility(View.VISIBLE);
            noResultView.setVisibility( View.GONE );
            // Recorded before posting so that the callback, on another thread, knows whether to
            // replace the list; volatile makes that write visible to it.
            resetOnResult = firstPage;

            networkThread.post( new AsyncNetworkThread.ResultTask<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        // Results come back later in resultCallback, not from this call.
                        OncamApplication.getInstance().getService().getVideosList( firstPage, userId, page, resultCallback );
                    } catch ( Exception e ) {
                        OncamApplication.exceptionTrap( e );
                        // When the request cannot be sent, a null result clears the loading flag
                        // and sets page to -1 without touching the list.
                        showResults( false, null );
                    }
                    return null;
                }
            } );
        }
    }

    /**
     * For example, a reset with 5 results sets page to 1, empties the list, adds the 5 and leaves
     * page at 2. An append of 0 results leaves the list unchanged and sets page to -1.
     */
    private void applyResults( boolean reset, List<VideoInfo> results ) {
        synchronized( videos ) {
            if ( reset ) {
                page = INITIAL_PAGE;
                videosRef.get().clear();
            }

            if ( null != results ) {
                videosRef.get().addAll( results );
                if ( results.isEmpty() ) {
                    page = -1;
                } else {
                    ++page;
                }
            } else {
                page = -1;
            }
        }
        // Views are updated after the lock is released. The empty-list text appears only when no
        // videos remain, and the flag is cleared last so that a new load can start.
        videoAdapter.notifyDataSetChanged();
        loadingBar.setVisibility( View.GONE );
        noResultView.setVisibility( 0 == videosRef.get().size() ? View.VISIBLE : View.GONE );
        refreshListView.onRefreshComplete();
        loading.set(false);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        backButton = ( Button ) findViewById( R.id.btn_back );
        refreshListView = ( PullToRefreshListView ) findViewById( R.id.viewContainer );
        titleView = ( TextView ) findViewById( R.id.txtTitle );
        listView = refreshListView.getRefreshableView();
        noResultView = (TextView) findViewById( R.id.noResultTextView );
        loadingBar = (ProgressBar ) findViewById( R.id.progressBar );

        listView.setAdapter(videoAdapter);
        refreshListView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Labels the refresh with the current date and time, then reloads from the first
                // page.
                refreshListView.setLastUpdatedLabel( DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) );

                loadPage( true, userId, INITIAL_PAGE );

            }
        } );

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        onNewIntent( getIntent() );
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // userId defaults to the session user and page to INITIAL_PAGE.
        userId = intent.getIntExtra( "userId", OncamApplication.getInstance().getSession().getUserId() );
        page = intent.getIntExtra( "page", INITIAL_PAGE );
        if ( intent.hasExtra( "title" ) ) {
            titleView.setText( intent.getStringExtra( "title" ));
        } else {
            String who = intent.hasExtra( "username" ) ? intent.getStringExtra("username") : getString( R.string.me );
            String title = String.format(getString(R.string.videos_by), who);
            titleView.setText( title );
        }

        // The request counts as a first page only when page is 1 or less. A "page" extra of 3
        // sends an append request, so the current list is kept and the results are added to it.
        loadPage( INITIAL_PAGE >= page, userId, page );
    }


    /**
     * The video path goes out as the "uri" extra, so the player loads and autoplays it without a
     * play button.
     */
    protected void openVideo( VideoInfo video ) {
        Intent videoIntent = new Intent( this, OncamVideoPlayer.class );
        videoIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        videoIntent.putExtra( "uri", video.video_path );
        startActivity( videoIntent );
    }


    /**
     * Only onBulkResult carries data; each object is cast to VideoInfo.
     */
    private class VideoListCallback extends IOncamHTTPResponse.Stub {

        @Override
        public void onResult(boolean success, HTTPObject object, Bundle extras) throws RemoteException {
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras) throws RemoteException {
            List<VideoInfo> result = new ArrayList<VideoInfo>( null != objects ? objects.length : 0 );
            if ( null != objects ) {
                for ( HTTPObject obj : objects ) {
                    result.add( (VideoInfo) obj );
                }
            }
            // The list is replaced only when the call succeeded and the request was a first page.
            // A failure delivers an empty list, which keeps the current items and sets page to -1.
            showResults( success && resetOnResult, result );
        }

        @Override
        public void onError(ParcelableException e) throws RemoteException {
            OncamApplication.exceptionTrap( e.getException() );
            onBulkResult(false, null, null);
        }
    }

    /**
     * Reads the shared list through videosRef, and each item's ID is its position.
     */
    private class VideoListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videosRef.get().size();
        }

        @Override
        public Object getItem(int index) {
            return videosRef.get().get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TextView titleView = null;
            TextView contentView = null;
            View item = null;
            final VideoInfo videoInfo = (VideoInfo) getItem( position );


            // last row of a long enough list shows a spinner and loads the next page
            if( PREFETCH_THRESHOLD <= position && videoAdapter.getCount() - 1 <= position && 0 <= page ) {
                item = getLayoutInflater().inflate( R.layout.mediumprogress, null );

                if( ! loading.get() ) {
                    loadPage( INITIAL_PAGE >= page, userId, page );
                }
            } else {
                // A recycled view is reused only if it has a titleView, that is, if it is a video
                // row and not the spinner row.
                if ( null != view ) {
                    titleView = (TextView) view.findViewById(R.id.titleView);
                    if (null == titleView) {
                        item = getLayoutInflater().inflate(R.layout.videoitem, null);
                    } else {
                        item = view;
                    }
                } else {
                    item = getLayoutInflater().inflate( R.layout.videoitem, null );
                }

                if (null == titleView) {
                    titleView = (TextView) item.findViewById(R.id.titleView);
                }
                contentView = (TextView) item.findViewById(R.id.contentView);

                titleView.setText(videoInfo.title);
                contentView.setText(dateFormat.format(videoInfo.created_time));


                ImageView thumbnailView = (ImageView) item.findViewById(R.id.eventpeople_image);
                final ProgressBar progress = (ProgressBar)item.findViewById(R.id.eventpeople_progressbar);
                // Tags carry the item so that the click and swipe handlers read it from the view
                // instead of from a captured position.
                thumbnailView.setTag( videoInfo );
                // Detaching the old drawable and clearing the bitmap keeps a recycled row from
                // showing the previous thumbnail while the new one loads.
                if (null != thumbnailView.getDrawable()) {
                    thumbnailView.getDrawable().setCallback(null);
                }
                thumbnailView.setImageBitmap(null);
                progress.setVisibility( View.VISIBLE );
                // The row spinner hides when loading completes or fails.
                ImageLoader.getInstance().displayImage( videoInfo.thumbnail_path, thumbnailView, thumbnailOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progress.setVisibility( View.GONE );
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progress.setVisibility( View.GONE );
                    }
                } );



                item.setTag(videoInfo);
                item.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VideoInfo videoInfo = (VideoInfo) view.getTag();
                        if ( null != videoInfo ) {
                            openVideo( videoInfo );
                        }
                    }
                } );

                // Only the signed-in user's own videos can be swiped. Other rows have their
                // listener cleared, because a recycled row may still carry one.
                if ( videoInfo.user_id == OncamApplication.getInstance().getSession().getUserId() ) {
                    item.setOnTouchListener(new SwipeTouchListener(item));
                } else {
                    item.setOnTouchListener(null);
                }
            }

            return item;
        }
    }


    /**
     * Sends row touches through a GestureDetector. A tap opens the video, and a horizontal fling
     * in either direction asks to delete it and slides the row.
     */
    public class SwipeTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener());
        final View itemView;
        SwipeTouchListener( View itemView ) {
            this.itemView = itemView;
        }


        public void onSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
            // A right swipe is handled exactly like a left swipe.
            onSwipeLeft( e1, e2, velocityX, velocityY );
        }

        public void onSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
            VideoInfo videoInfo = (VideoInfo) itemView.getTag();
            confirmDelete(videoInfo);
            // onFling passes diffX and velocityX here. The row therefore slides by the horizontal
            // finger travel, for |velocityX| / 7 ms: a 700 px/s fling animates for 100 ms.
            Animation anim = new TranslateAnimation(0, velocityX, 0, 0);
            anim.setDuration( (long)Math.round(Math.abs(velocityY)/7) );
            itemView.startAnimation(anim);
        }

        public void onSwipeUp() {
        }

        public void onSwipeDown() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // onDown returns true, so this listener consumes the gesture and the row's click
            // listener does not run; taps are handled in onSingleTapUp.
            return gestureDetector.onTouchEvent(event);
        }

        private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
            /**
             * Distances are in pixels and velocities in pixels per second.
             */
            private static final int MIN_SWIPE_DISTANCE = 100;
            private static final int MIN_SWIPE_VELOCITY = 250;

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                VideoInfo videoInfo = (VideoInfo)itemView.getTag();
                if( null != videoInfo ) {
                    openVideo(videoInfo);
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // With dx = -150, dy = 30 and velocityX = -400, the fling is horizontal and
                    // passes both thresholds, so it counts as a left swipe and deletion is
                    // confirmed. With dx = 80, it falls below the distance threshold and nothing
                    // happens.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > MIN_SWIPE_DISTANCE && Math.abs(velocityX) > MIN_SWIPE_VELOCITY) {
                            if (diffX > 0) {
                                onSwipeRight( e1, e2, diffX, velocityX );
                            } else {
                                onSwipeLeft( e1, e2, diffX, velocityX );
                            }
                        }
                    } else {
                        if (Math.abs(diffY) > MIN_SWIPE_DISTANCE && Math.abs(velocityY) > MIN_SWIPE_VELOCITY) {
                            if (diffY > 0) {
                                onSwipeDown();
                            } else {
                                onSwipeUp();
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // result is never set to true, so every fling is reported as not consumed.
                return result;
            }
        }

    }
}
