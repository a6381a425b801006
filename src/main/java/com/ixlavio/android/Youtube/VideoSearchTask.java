/*
 * Runs a YouTube Data API search off the main thread and hands the results to a ResultCallback as
 * a list of VideoInfo3. onPreExecute builds a progress dialog, and doInBackground delegates to
 * searchVideos. searchVideos builds the static YouTube client, shapes the request with
 * applySearchFilters and drops non-video results. It then either fetches view counts with a second
 * request or uses the search snippets alone, and addVideos turns each entry into a VideoInfo3.
 * onPostExecute closes the dialog and delivers the list through applyFilters; errors are logged
 * and yield whatever list was built.
 */
package com.ixlavio.android.Youtube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.ixlavio.android.R;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoSearchTask extends AsyncTask<Void, Integer, List<VideoInfo3>>
{
	private static final String TAG = VideoSearchTask.class.getSimpleName();
	//fetches youtube videos for a search term; results that are not videos are dropped
	
	private ProgressDialog progressDialog;
	
    /**
     * Shared by every task instance: searchVideos replaces it on each run and fetchStatistics
     * reads it, so fetchStatistics only works after searchVideos has built the client.
     */
    private static YouTube youtube;
    /**
     * Caps the results per search request; it is also printed in the trace header.
     */
    private static final long MAX_RESULTS = 25;
    public static final String API_KEY ="YOUR_YOUTUBE_API_KEY";//API KEY USED FOR THE SERVICE
	
	/**
	 * Public and set by the constructor; applyFilters calls it once with the final list.
	 */
	public ResultCallback callback = null;
   // The interface we defined with it's callback method, just like the android button OnClickListener
	
	boolean withStatistics;	
	private Context context;
	String query;
	private boolean 		showProgress;
	private Map<String, String> filters = new HashMap<String, String>();
	

	/**
	 * Built once per class and reused by each YouTube client that searchVideos builds.
	 */
	static final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    static final JsonFactory jsonFactory = new GsonFactory();
	
	public VideoSearchTask(Context context, boolean showProgress, ResultCallback resultCallback, String searchTerm, boolean hasStatistics, Map<String, String> searchFilters)
    {
		this.showProgress = showProgress;
        this.context = context;
        callback = resultCallback;
        query = searchTerm;
        withStatistics = hasStatistics;
        
        // Replaces the empty default map with the caller's map; applySearchFilters reads the
        // VIDEO_FILTER, ANY_TIME_FILTER and RELEVANCE_FILTER keys from it.
        filters = searchFilters;
    }
	
	@Override
    protected void onPreExecute()
	{
		// The dialog is created even when showProgress is false, so applyFilters can dismiss it
		// without checking whether it was shown.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.please_wait_));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		if(showProgress)
		{
			progressDialog.show();
		}
	}
	

    @Override
    protected void onPostExecute(List<VideoInfo3> videoInfos) {
           applyFilters(videoInfos);
    }
    
    /**
     * Closes the progress dialog and forwards the list unchanged to the callback; the search
     * filters were already applied to the request in applySearchFilters.
     */
    protected void applyFilters(List<VideoInfo3> videoInfos)
	{
    	if( progressDialog != null )
    	{
    		// Any exception thrown by dismiss is ignored, so the result below is still delivered.
    		try
    		{
    			progressDialog.dismiss();
    		}
    		catch( Exception e )
    		{
    			
    		}
    	}
    	
    	//only send back if activity is active
    	if(context instanceof Activity)
		{
			// A finishing Activity gets no callback and the list is dropped; any Context that is
			// not an Activity always receives it.
			if (!((Activity) context).isFinishing())
			{
				callback.onResult(videoInfos);
			}
		}
		else
		{
			callback.onResult(videoInfos);
		}
		
	}
    
	/**
	 * Runs on the background thread. Every exception, including Errors caught as Throwable, is
	 * logged and swallowed, so the caller always gets a list: empty if the failure came before any
	 * result was added, otherwise holding the entries added so far.
	 */
	protected List<VideoInfo3> searchVideos(Void... voids)
	{
		final List<VideoInfo3> videoInfos = new ArrayList<VideoInfo3>(); //returned array
		
		try {
          
          // A new client is built for each search, and the request initializer does nothing, so
          // requests carry only the key set below. The root URL comes from the app config entry.
          youtube = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
              @Override
              public void initialize(HttpRequest request) throws IOException {}
          }).setApplicationName("com.ixlavio.android").setRootUrl(CommonUtils.getConfig("oncam.youtube.url")).build();

          String queryTerm = query; 
          
          // Define the API request for retrieving search results.
          YouTube.Search.List search = youtube.search().list("id,snippet");

          // Filters go onto the same request object before the key and query, so safe search,
          // type, date cutoff and order are all sent in one call.
          search = applySearchFilters(search);
          
          // Set the developer key for non-authenticated requests.
          search.setKey(API_KEY);
          search.setQ(queryTerm);

          // To increase efficiency, only retrieve the fields that the
          // application uses.
          search.setFields("items(id/kind,id/videoId,snippet/title,snippet/thumbnails/default/url,snippet/publishedAt,snippet/channelId)");
          search.setMaxResults(MAX_RESULTS);

          // Call the API.
          SearchListResponse searchResponse = search.execute();
          List<SearchResult> searchResultList = searchResponse.getItems();
          // A null item list skips all processing and returns the empty list.
          if (searchResultList != null) {

        	  // Remove any results that are not videos.
        	  removeNonVideos(searchResultList);
              
              
              //fetch stats for videos
              if( withStatistics )
            	  addVideos(fetchStatistics(searchResultList).iterator(), queryTerm, videoInfos);
              else
            	  addVideosFromSearch(searchResultList, queryTerm, videoInfos);
          
          }
          
        } 
		catch (GoogleJsonResponseException e) 
		{
          Log.ERROR(TAG, "There was a service error: " + e.getDetails().getCode() + " : "
              + e.getDetails().getMessage());
        } 
		catch (IOException e) 
		{
        	Log.ERROR(TAG, "There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } 
		catch (Throwable t) 
		{
        	Log.ERROR(TAG, t.getMessage());
        }
		return videoInfos;
	}
	
	

	/**
	 * Sets safe search to strict, then picks the resource type, a published-after cutoff and a
	 * sort order from the three filter strings, compared case-insensitively. Both branches apply
	 * the same date and order rules and differ only in type "channel" versus "video". Any
	 * exception is printed, and the request is returned with whatever was set before it.
	 */
	public YouTube.Search.List applySearchFilters(YouTube.Search.List search)
	{
		try
		{
			//apply filters, process strings and use only allowed features

			String VIDEO_FILTER = filters.get("VIDEO_FILTER");
			String ANY_TIME_FILTER = filters.get("ANY_TIME_FILTER");
			String RELEVANCE_FILTER = filters.get("RELEVANCE_FILTER");

			/* 
			* 
			YOUTUBE_SEARCH_FILTER_VIDEOS_VIDEOS			
			YOUTUBE_SEARCH_FILTER_VIDEOS_CHANNEL

			YOUTUBE_SEARCH_FILTER_ANYTIME
			YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_HOUR		3600000
			YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_DAY	    86400000
			YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_WEEK		604800000
			YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_MONTH	2592000000
			YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_YEAR		31449600000

			YOUTUBE_SEARCH_FILTER_RELEVANCE		
			YOUTUBE_SEARCH_FILTER_RELEVANCE_UPLOAD_DATE
			YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT
			YOUTUBE_SEARCH_FILTER_RELEVANCE_RATING
			* 
			*/

			Calendar calendar = Calendar.getInstance();

			search.setSafeSearch("strict");

			// Only the CHANNEL value selects channels; null or any other string falls to the video
			// branch.
			if( VIDEO_FILTER != null && VIDEO_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_VIDEOS_CHANNEL") )
			{
				//only get channels

				search.setType("channel");
				// The cutoff is the current time minus a fixed span in milliseconds: 3600000 is 1
				// hour, 86400000 is 24 hours, 604800000 is 7 days, 2592000000 is 30 days and
				// 31449600000 is 364 days. An unknown value sets no cutoff.
				if(ANY_TIME_FILTER != null && !ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME") )
				{
					if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_HOUR") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 3600000);

						search.setPublishedAfter(datetime);//filter last hour of search

					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_DAY") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 86400000);
						search.setPublishedAfter(datetime);//filter last day of search
					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_WEEK") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 604800000);
						search.setPublishedAfter(datetime);//filter last week of search
					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_MONTH") )
					{
						// The L suffix is required because 2592000000 exceeds the int maximum of
						// 2147483647, and without it the literal would not compile.
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 2592000000L);
						search.setPublishedAfter(datetime);//filter last month of search
					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_YEAR") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 31449600000L);
						search.setPublishedAfter(datetime);//filter last year of search
					}
				}

				// Null or the plain RELEVANCE value sets order "relevance". The three known values
				// set date, viewCount or rating, and any other value leaves the order unset.
				if( RELEVANCE_FILTER != null && !RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE") )
				{
					if( RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_UPLOAD_DATE") )
					{
						search.setOrder("date");
					}
					else if( RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT") )
					{
						search.setOrder("viewCount");
					}
					else if( RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_RATING") )
					{
						search.setOrder("rating");
					}
				}
				else
				{
					search.setOrder("relevance");//default
				}
			}
			else
			{
				//either all or just video, ignore all

				search.setType("video");
				// Same cutoff rules as the channel branch; for example, PAST_DAY with a clock of
				// 1000000000000 ms gives publishedAfter 999913600000.
				if(ANY_TIME_FILTER != null && !ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME") )
				{
					if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_HOUR") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 3600000);

						search.setPublishedAfter(datetime);//filter last hour of search

					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_DAY") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 86400000);
						search.setPublishedAfter(datetime);//filter last day of search
					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_WEEK") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 604800000);
						search.setPublishedAfter(datetime);//filter last week of search
					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_MONTH") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 2592000000L);
						search.setPublishedAfter(datetime);//filter last month of search
					}
					else if( ANY_TIME_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_YEAR") )
					{
						DateTime datetime = new DateTime(calendar.getTimeInMillis() - 31449600000L);
						search.setPublishedAfter(datetime);//filter last year of search
					}
				}

				// Same ordering rules as the channel branch.
				if( RELEVANCE_FILTER != null && !RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE") )
				{
					if( RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_UPLOAD_DATE") )
					{
						search.setOrder("date");
					}
					else if( RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT") )
					{
						search.setOrder("viewCount");
					}
					else if( RELEVANCE_FILTER.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_RATING") )
					{
						search.setOrder("rating");
					}
				}
				else
				{
					search.setOrder("relevance");//default
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return search;
	}

	/**
	 * Results are gathered first and removed in one removeAll call, because removing them inside
	 * the for-each loop would throw ConcurrentModificationException. The caller's list is changed
	 * in place.
	 */
	private void removeNonVideos(List<SearchResult> searchResultList) 
	{
		// Remove any results that are not videos.
		List<SearchResult> removeThese = new ArrayList<SearchResult>();
		for (SearchResult searchResult : searchResultList) 
		{
			ResourceId resourceId = searchResult.getId();
			// Kind "youtube#video" marks a video; every other kind is removed.
			if( !resourceId.getKind().equals("youtube#video") )
			{
				removeThese.add(searchResult);
			}
		}
		searchResultList.removeAll(removeThese);
	}

	/**
	 * Sends one extra request with all ids joined by commas, and pairs each search result with the
	 * returned video of the same id. A result with no returned video gets a null video.
	 */
	private List<SearchEntry> fetchStatistics(List<SearchResult> searchResultList) throws IOException 
	{
		// Requests only the statistics part, which addVideos reads the view count from.
		YouTube.Videos.List videoRequest = youtube.videos().list("statistics");
       	StringBuilder videoIds = new StringBuilder();
       	for (SearchResult searchResult : searchResultList) 
      	{
       		ResourceId resourceId = searchResult.getId();
       		// Each id is followed by a comma, so three results give "a,b,c,".
       		videoIds.append(resourceId.getVideoId()).append(",");
       	}
       	videoRequest.setId(videoIds.toString());
       	
       	videoRequest.setKey(API_KEY);
       	
       	VideoListResponse videoResponse = videoRequest.execute();
       	List<Video> videoList = videoResponse.getItems();

       	
       	// Indexing by id keeps the pairing correct when the response order differs from the search
       	// order or some videos are absent.
       	Map<String, Video> videosById = new HashMap<String, Video>();
       	if (videoList != null) {
       		for (Video video : videoList) {
       			videosById.put(video.getId(), video);
       		}
       	}
       	List<SearchEntry> searchEntries = new ArrayList<SearchEntry>();
       	// The output keeps the search order and length: one entry per search result.
       	for(int a = 0; a < searchResultList.size(); a++) {
       		SearchEntry searchEntry = new SearchEntry();
       		searchEntry.searchResult = searchResultList.get(a);
       		searchEntry.video = videosById.get(searchResultList.get(a).getId().getVideoId());
       		searchEntries.add(searchEntry);
		}
		return searchEntries;
	}
       
    /**
     * Pairs every result with a null video, so addVideos sets each view count to zero without a
     * statistics request.
     */
    private static void addVideosFromSearch(List<SearchResult> searchResultList, String queryTerm, List<VideoInfo3> videoInfos)
	{
		List<SearchEntry> searchEntries = new ArrayList<SearchEntry>();
		for (SearchResult searchResult : searchResultList) 
       	{
			SearchEntry searchEntry = new SearchEntry();
       		searchEntry.searchResult = searchResult;
       		searchEntry.video = null;
       		searchEntries.add(searchEntry);
       	}
		
		addVideos(searchEntries.iterator(), queryTerm, videoInfos);
	}
    
   /**
    * Appends one VideoInfo3 per entry to the caller's list, in iterator order, and writes trace
    * logs; it returns nothing.
    */
   private static void addVideos(Iterator<SearchEntry> iteratorSearchResults, String queryTerm, List<VideoInfo3> videoInfos)
   {

       Log.TRACE(TAG, "\n=============================================================");
       Log.TRACE(TAG, "   First " + MAX_RESULTS + " videos for search on \"" + queryTerm + "\".");
       Log.TRACE(TAG, "=============================================================\n");

       // An empty iterator only logs this line and leaves videoInfos unchanged.
       if (!iteratorSearchResults.hasNext()) {
         Log.TRACE(TAG, " There aren't any results for your query.");
       }

       while (iteratorSearchResults.hasNext()) {
       	SearchEntry searchEntry = iteratorSearchResults.next();
       	SearchResult singleVideo = searchEntry.searchResult;
       	Video videoStatistics = searchEntry.video;

         ResourceId rId = singleVideo.getId();

         // Uses the default thumbnail, the only thumbnail URL requested in the search fields.
         Thumbnail thumbnail = singleVideo.getSnippet().getThumbnails().getDefault();
         VideoInfo3 info = new VideoInfo3();
         info.Title = singleVideo.getSnippet().getTitle();
         info.VideoId = rId.getVideoId();
         info.ThumbnailURL = thumbnail.getUrl();
         info.DateTime = singleVideo.getSnippet().getPublishedAt();
         info.ChannelId = singleVideo.getSnippet().getChannelId();
         
         // A null video yields BigInteger.ZERO. It can come from addVideosFromSearch or from an id
         // missing from the statistics response.
         if( videoStatistics != null  )
         {
        	 info.Count = videoStatistics.getStatistics().getViewCount();
         }
         else
         {
        	 info.Count = BigInteger.ZERO;
         }
         
         videoInfos.add(info);
         
         Log.TRACE(TAG, " Video Id: " + rId.getVideoId());
         Log.TRACE(TAG, " Title: " + singleVideo.getSnippet().getTitle());
         Log.TRACE(TAG, " Thumbnail: " +  thumbnail.getUrl());
         Log.TRACE(TAG, " DateTime: " +  singleVideo.getSnippet().getPublishedAt());
         if( videoStatistics != null )
         {
         	Log.TRACE(TAG, " ViewCount: " +  videoStatistics.getStatistics().getViewCount());
         }
         Log.TRACE(TAG, "\n-------------------------------------------------------------\n");
       }
  }

  /**
   * Helper class to hold a SearchResult and a Video.
   * Makes the code cleaner.
   */
  private static class SearchEntry {
  	SearchResult searchResult;
  	Video video;
  }

	@Override
	protected List<VideoInfo3> doInBackground(Void... params)
	{
		// AsyncTask calls this on a worker thread, and its return value reaches onPostExecute on
		// the main thread.
		return searchVideos(params);
	}
}
