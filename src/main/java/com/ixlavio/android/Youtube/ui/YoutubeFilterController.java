/*
 * Keeps the three YouTube search filter choices (result type, upload time and sort order) and
 * drives the filter panels of whichever layout the host activity shows. init stores the activity
 * and seeds the shared filterValues map with defaults. setupViews, or showSearchView or
 * showVideoView directly, then binds the view fields to the search layout or the video-list
 * layout, checks the stored choices and attaches click listeners. Tapping a filter header opens
 * one option panel. Picking an option saves the checked tags of all three groups into the map and
 * asks the host activity to search or reload. release nulls the map, so init must run again before
 * any later use.
 */
package com.ixlavio.android.Youtube.ui;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.util.CommonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The view fields belong to the singleton, but the activity and filterValues are static, so they
 * outlive clearInstance and a new instance.
 */
public class YoutubeFilterController {
    /**
     * Keys into filterValues; the value stored under each is the tag of the checked radio button
     * in the matching group.
     */
    public static final String VIDEO_FILTER_KEY = "VIDEO_FILTER";
    public static final String ANY_TIME_FILTER_KEY = "ANY_TIME_FILTER";
    public static final String RELEVANCE_FILTER_KEY = "RELEVANCE_FILTER";

    /**
     * Defaults seeded by init. restoreFilterSelections compares them to child tags ignoring case,
     * so on a first show a button is checked only when its tag matches one of these.
     */
    public static final String VIDEO_FILTER_VALUE = "YOUTUBE_SEARCH_FILTER_VIDEOS";
    public static final String ANYTIME_FILTER_VALUE = "YOUTUBE_SEARCH_FILTER_ANYTIME";
    public static final String RELEVANCE_FILTER_VALUE = "YOUTUBE_SEARCH_FILTER_RELEVANCE";

    public static final String PLAY_AND_INVITE_LABEL = "play youtube and send invitation";

    public static final String PLAY_DURING_CALL_LABEL = "play youtube during call";

    /**
     * Created lazily by getInstance; both release and clearInstance drop it.
     */
    private static YoutubeFilterController instance;

    /**
     * Host activity; every layout lookup and every instanceof check that picks a layout or a
     * reload call goes through it.
     */
    private static Activity activity;

    /**
     * Current selection per filter key. It is shared by all instances and is emptied and nulled
     * only by release.
     */
    private static Map<String, String> filterValues = Collections.synchronizedMap(new HashMap<String, String>());

    public static String ACTIVITY_KEY = "activity";

    public static String VIEW_KEY = "view";

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance. The returned controller has no views bound until a show method or
     * setupViews runs.
     */
    public static YoutubeFilterController getInstance() {
        if(instance == null) {
            synchronized (YoutubeFilterController.class) {
                if(instance == null) {
                    instance = new YoutubeFilterController();
                }
            }
        }

        return instance;
    }

    /**
     * Reseeds only when the map is empty, so calling init again for a new activity keeps the
     * user's earlier choices. The null check rebuilds the map after release has nulled it.
     */
    public static void init(Activity act) {
        activity = act;

        if(filterValues == null) {
            filterValues = Collections.synchronizedMap(new HashMap<String, String>());
        }

        if(filterValues.isEmpty()) {
            filterValues.put(VIDEO_FILTER_KEY, VIDEO_FILTER_VALUE);
            filterValues.put(ANY_TIME_FILTER_KEY, ANYTIME_FILTER_VALUE);
            filterValues.put(RELEVANCE_FILTER_KEY, RELEVANCE_FILTER_VALUE);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    private YoutubeFilterController() {}

    /**
     * Clears under the map's lock, then nulls the map, so init must be called again before any
     * method that reads filterValues.
     */
    public static void release() {
        if(filterValues != null)
            synchronized(filterValues) {
                filterValues.clear();
            }

        activity = null;

        instance = null;
        filterValues = null;
    }

    /**
     * Does nothing unless the host is a YoutubeSearchActivity.
     */
    public void refreshSearchActivity() {
        if (activity instanceof YoutubeSearchActivity)
            ((YoutubeSearchActivity) activity).requestKeyboardOnResume();
    }

    /**
     * Unlike release, this leaves filterValues intact, so a later init plus a show method restores
     * the same selections.
     */
    public static void clearInstance() {
        activity = null;
        instance = null;
    }

    /**
     * Layout last bound by showSearchView (tag "Suggestion") or showVideoView (tag "Video");
     * clearSearchText and showResultList look up views in it.
     */
    private View rootView;

    /**
     * Option panels; the show methods for each filter keep at most one of them visible at a time.
     */
    private RelativeLayout videoFilterOptions;
    private RelativeLayout anytimeFilterOptions;
    private RelativeLayout relevanceFilterOptions;

    /**
     * Strip holding the three filter headers; a tap on it closes any open panel.
     */
    private RelativeLayout filterBase;

    private LinearLayout videoFilterBase;
    private LinearLayout anytimeFilterBase;
    private LinearLayout relevanceFilterBase;

    /**
     * The header texts show the label of the button chosen in each group.
     */
    private TextView videoFilterText;
    private ImageView videoFilterImage;
    private TextView anytimeFilterText;
    private ImageView anytimeFilterImage;
    private TextView relevanceFilterText;
    private ImageView relevanceFilterImage;

    /**
     * Every child of these groups must be a RadioButton with a non-null tag, because
     * restoreFilterSelections casts each child and calls getTag().toString().
     */
    private RadioGroup videoFilterGroup;
    private RadioGroup anytimeFilterGroup;
    private RadioGroup relevanceFilterGroup;

    private RadioButton videoFilterVideoButton;
    private RadioButton videoFilterChannelButton;

    private RadioButton anytimeFilterButton;
    private RadioButton anytimePastHourButton;
    private RadioButton anytimePastDayButton;
    private RadioButton anytimePastWeekButton;
    private RadioButton anytimePastMonthButton;
    private RadioButton anytimePastYearButton;

    private RadioButton relevanceButton;
    private RadioButton relevanceUploadDateButton;
    private RadioButton relevanceViewCountButton;
    private RadioButton relevanceRatingButton;

    /**
     * Binds every field to the search layout and puts it in its pre-search state: filter strip
     * hidden, recent list shown, results list hidden. Requires init first, since it reads the
     * static activity and filterValues.
     */
    public View showSearchView() {
        rootView = activity.findViewById(R.id.youtubevideolayout);
        rootView.setTag("Suggestion");

        videoFilterOptions = (RelativeLayout) rootView.findViewById(R.id.video_filter_options);
        anytimeFilterOptions = (RelativeLayout) rootView.findViewById(R.id.anytime_filter_options);
        relevanceFilterOptions = (RelativeLayout) rootView.findViewById(R.id.relevance_filter_options);

        filterBase = (RelativeLayout) rootView.findViewById(R.id.filterBase);

        videoFilterBase = (LinearLayout) rootView.findViewById(R.id.video_filter_base);
        anytimeFilterBase = (LinearLayout) rootView.findViewById(R.id.anytime_filter_base);
        relevanceFilterBase = (LinearLayout) rootView.findViewById(R.id.relevance_filter_base);

        videoFilterText = (TextView) rootView.findViewById(R.id.videos_textview);
        videoFilterImage = (ImageView) rootView.findViewById(R.id.video_imageview);
        anytimeFilterText = (TextView) rootView.findViewById(R.id.anytime_textview);
        anytimeFilterImage = (ImageView) rootView.findViewById(R.id.anytime_imageview);
        relevanceFilterText = (TextView) rootView.findViewById(R.id.relevance_textview);
        relevanceFilterImage = (ImageView) rootView.findViewById(R.id.relevance_imageview);

        videoFilterGroup = (RadioGroup) rootView.findViewById(R.id.video_filter_video_radio_group);
        anytimeFilterGroup = (RadioGroup) rootView.findViewById(R.id.anytime_filter_radio_group);
        relevanceFilterGroup = (RadioGroup) rootView.findViewById(R.id.relevance_filter_radio_group);

        videoFilterVideoButton = (RadioButton) rootView.findViewById(R.id.video_filter_video_radio_button);
        videoFilterChannelButton = (RadioButton) rootView.findViewById(R.id.video_filter_channel_radio_button);

        anytimeFilterButton = (RadioButton) rootView.findViewById(R.id.anytime_filter_radio_button);
        anytimePastHourButton = (RadioButton) rootView.findViewById(R.id.anytime_past_hour_radio_button);
        anytimePastDayButton = (RadioButton) rootView.findViewById(R.id.anytime_past_day_radio_button);
        anytimePastWeekButton = (RadioButton) rootView.findViewById(R.id.anytime_past_week_radio_button);
        anytimePastMonthButton = (RadioButton) rootView.findViewById(R.id.anytime_past_month_radio_button);
        anytimePastYearButton = (RadioButton) rootView.findViewById(R.id.anytime_past_year_radio_button);

        relevanceButton = (RadioButton) rootView.findViewById(R.id.relevance_radio_button);
        relevanceUploadDateButton = (RadioButton) rootView.findViewById(R.id.relevance_upload_date_radio_button);
        relevanceViewCountButton = (RadioButton) rootView.findViewById(R.id.relevance_view_count_radio_button);
        relevanceRatingButton = (RadioButton) rootView.findViewById(R.id.relevance_rating_radio_button);

        filterBase.setVisibility(View.GONE);

        // Each of these three views is toggled only when it is found, so the layout may leave any
        // of them out.
        TextView rText = (TextView) rootView.findViewById(R.id.recentTextview);
        if (rText != null)
            rText.setVisibility(View.VISIBLE);

        ListView rList = (ListView) rootView.findViewById(R.id.recentvideolistview);
        if (rList != null)
            rList.setVisibility(View.VISIBLE);

        ListView vList = (ListView) rootView.findViewById(R.id.youtubevideolist);
        if (vList != null)
            vList.setVisibility(View.GONE);

        // When CommonUtils.isChinaLocaleToKeep returns true, the channel option is hidden and only
        // the other option in its group can be picked.
        if(CommonUtils.isChinaLocaleToKeep(activity)) {
            videoFilterChannelButton.setVisibility(View.GONE);
        }

        // Checks the stored buttons and sets the header texts before the listeners are attached;
        // setChecked does not fire the click listeners.
        restoreFilterSelections();
        bindBaseClicks();
        bindFilterClicks(rootView);

        return rootView;
    }


    /**
     * Switches to the results state. The recent views are looked up under v, but the results list
     * is looked up under rootView, so v should be part of the bound layout.
     */
    public void showResultList(View v){

        TextView rText = (TextView) v.findViewById(R.id.recentTextview);
        if (rText != null)
            rText.setVisibility(View.GONE);

        ListView rList = (ListView) v.findViewById(R.id.recentvideolistview);
        if (rList != null)
            rList.setVisibility(View.GONE);

        ListView vList = (ListView) rootView.findViewById(R.id.youtubevideolist);
        if (vList != null)
            vList.setVisibility(View.VISIBLE);

        filterBase.setVisibility(View.VISIBLE);


    }

    /**
     * Needs a prior show call, because rootView is null until one runs.
     */
    public void clearSearchText(){
        EditText searchText= (EditText) rootView.findViewById(R.id.youtubesearch);
        if(searchText!=null)
        searchText.setText("");
    }



    /**
     * Same field binding as showSearchView, but over the video-list layout. The "Video" tag is
     * what FilterApplyListener reads to choose refreshVideos over search when the host is
     * OncamLiveChat. Here the filter strip is visible from the start.
     */
    public View showVideoView() {
        rootView = activity.findViewById(R.id.youtubevideoviewlayout);
        rootView.setTag("Video");
        videoFilterOptions = (RelativeLayout) rootView.findViewById(R.id.video_filter_options);
        anytimeFilterOptions = (RelativeLayout) rootView.findViewById(R.id.anytime_filter_options);
        relevanceFilterOptions = (RelativeLayout) rootView.findViewById(R.id.relevance_filter_options);

        filterBase = (RelativeLayout) rootView.findViewById(R.id.filterBase);

        videoFilterBase = (LinearLayout) rootView.findViewById(R.id.video_filter_base);
        anytimeFilterBase = (LinearLayout) rootView.findViewById(R.id.anytime_filter_base);
        relevanceFilterBase = (LinearLayout) rootView.findViewById(R.id.relevance_filter_base);

        videoFilterText = (TextView) rootView.findViewById(R.id.videos_textview);
        videoFilterImage = (ImageView) rootView.findViewById(R.id.video_imageview);
        anytimeFilterText = (TextView) rootView.findViewById(R.id.anytime_textview);
        anytimeFilterImage = (ImageView) rootView.findViewById(R.id.anytime_imageview);
        relevanceFilterText = (TextView) rootView.findViewById(R.id.relevance_textview);
        relevanceFilterImage = (ImageView) rootView.findViewById(R.id.relevance_imageview);

        videoFilterGroup = (RadioGroup) rootView.findViewById(R.id.video_filter_video_radio_group);
        anytimeFilterGroup = (RadioGroup) rootView.findViewById(R.id.anytime_filter_radio_group);
        relevanceFilterGroup = (RadioGroup) rootView.findViewById(R.id.relevance_filter_radio_group);

        videoFilterVideoButton = (RadioButton) rootView.findViewById(R.id.video_filter_video_radio_button);
        videoFilterChannelButton = (RadioButton) rootView.findViewById(R.id.video_filter_channel_radio_button);

        anytimeFilterButton = (RadioButton) rootView.findViewById(R.id.anytime_filter_radio_button);
        anytimePastHourButton = (RadioButton) rootView.findViewById(R.id.anytime_past_hour_radio_button);
        anytimePastDayButton = (RadioButton) rootView.findViewById(R.id.anytime_past_day_radio_button);
        anytimePastWeekButton = (RadioButton) rootView.findViewById(R.id.anytime_past_week_radio_button);
        anytimePastMonthButton = (RadioButton) rootView.findViewById(R.id.anytime_past_month_radio_button);
        anytimePastYearButton = (RadioButton) rootView.findViewById(R.id.anytime_past_year_radio_button);

        relevanceButton = (RadioButton) rootView.findViewById(R.id.relevance_radio_button);
        relevanceUploadDateButton = (RadioButton) rootView.findViewById(R.id.relevance_upload_date_radio_button);
        relevanceViewCountButton = (RadioButton) rootView.findViewById(R.id.relevance_view_count_radio_button);
        relevanceRatingButton = (RadioButton) rootView.findViewById(R.id.relevance_rating_radio_button);

        // The cast and call assume youtubelistcancel exists in this layout when hosted by
        // OncamLiveChat.
        if(activity instanceof OncamLiveChat)
            ((ImageView)rootView.findViewById(R.id.youtubelistcancel)).setVisibility(View.INVISIBLE);

        filterBase.setVisibility(View.VISIBLE);

        if(CommonUtils.isChinaLocaleToKeep(activity)) {
            videoFilterChannelButton.setVisibility(View.GONE);
        }
        restoreFilterSelections();
        bindBaseClicks();
        bindFilterClicks(rootView);

        return rootView;
    }

    /**
     * Each of the twelve buttons gets its own listener anchored to parent. A click on any one of
     * them re-reads all three groups, not just the group that was clicked.
     */
    private void bindFilterClicks(View parent) {
        videoFilterVideoButton.setOnClickListener(new FilterApplyListener(parent));
        videoFilterChannelButton.setOnClickListener(new FilterApplyListener(parent));

        anytimeFilterButton.setOnClickListener(new FilterApplyListener(parent));
        anytimePastHourButton.setOnClickListener(new FilterApplyListener(parent));
        anytimePastDayButton.setOnClickListener(new FilterApplyListener(parent));
        anytimePastWeekButton.setOnClickListener(new FilterApplyListener(parent));
        anytimePastMonthButton.setOnClickListener(new FilterApplyListener(parent));
        anytimePastYearButton.setOnClickListener(new FilterApplyListener(parent));

        relevanceButton.setOnClickListener(new FilterApplyListener(parent));
        relevanceUploadDateButton.setOnClickListener(new FilterApplyListener(parent));
        relevanceViewCountButton.setOnClickListener(new FilterApplyListener(parent));
        relevanceRatingButton.setOnClickListener(new FilterApplyListener(parent));
    }

    /**
     * The header, its text and its image share one behaviour, so a tap anywhere on a header opens
     * the same panel.
     */
    private void bindBaseClicks() {
        videoFilterBase.setOnClickListener(new VideoClickListener());
        videoFilterText.setOnClickListener(new VideoClickListener());
        videoFilterImage.setOnClickListener(new VideoClickListener());

        anytimeFilterBase.setOnClickListener(new AnytimeClickListener());
        anytimeFilterText.setOnClickListener(new AnytimeClickListener());
        anytimeFilterImage.setOnClickListener(new AnytimeClickListener());

        relevanceFilterBase.setOnClickListener(new RelevanceClickListener());
        relevanceFilterText.setOnClickListener(new RelevanceClickListener());
        relevanceFilterImage.setOnClickListener(new RelevanceClickListener());

        filterBase.setOnClickListener(new HideFiltersListener());
    }

    /**
     * OncamLiveChat starts on the search layout like YoutubeSearchActivity. Any other host type
     * gets no views bound, which leaves the view fields null.
     */
    public void setupViews() {
        if (activity instanceof YoutubeSearchActivity) {
            bindSearchClicks(showSearchView());
        } else if (activity instanceof YoutubeVideoList) {
            bindVideoViewClicks(showVideoView());
        } else if (activity instanceof OncamLiveChat) {
            bindSearchClicks(showSearchView());
        }
    }
    /**
     * These three methods each show one panel and hide the other two, so opening one filter closes
     * any other.
     */
    private void showVideoFilter() {
        videoFilterOptions.setVisibility(View.VISIBLE);
        anytimeFilterOptions.setVisibility(View.GONE);
        relevanceFilterOptions.setVisibility(View.GONE);
    }

    private void showAnytimeFilter() {
        videoFilterOptions.setVisibility(View.GONE);
        anytimeFilterOptions.setVisibility(View.VISIBLE);
        relevanceFilterOptions.setVisibility(View.GONE);
    }

    private void showRelevanceFilter() {
        videoFilterOptions.setVisibility(View.GONE);
        anytimeFilterOptions.setVisibility(View.GONE);
        relevanceFilterOptions.setVisibility(View.VISIBLE);
    }

    /**
     * A tap in the search box switches to the results state, and taps on the background areas
     * close any open panel.
     */
    private void bindSearchClicks(View parent) {
        EditText simpleSearchEditText = (EditText) parent.findViewById(R.id.youtubesearch);
        simpleSearchEditText.setOnClickListener(new SearchClickListener());

        RelativeLayout searchBase = (RelativeLayout) parent.findViewById(R.id.youtube_filter_and_video_base);
        searchBase.setOnClickListener(new HideFiltersListener());

        RelativeLayout videoBase = (RelativeLayout) parent.findViewById(R.id.youtubevideolayout);
        videoBase.setOnClickListener(new HideFiltersListener());
    }

    private void bindVideoViewClicks(View parent) {
    }

    /**
     * Afterwards isFilterShowing returns false.
     */
    public void hideAllFilters() {
        videoFilterOptions.setVisibility(View.GONE);
        anytimeFilterOptions.setVisibility(View.GONE);
        relevanceFilterOptions.setVisibility(View.GONE);
    }

    /**
     * Same result state as showResultList, but the lookups go through the activity and are not
     * null-checked, so all four views must exist. A YoutubeVideoList host leaves its views
     * unchanged.
     */
    public void showFilterResults() {
        if (activity instanceof YoutubeSearchActivity) {
            activity.findViewById(R.id.recentTextview).setVisibility(View.GONE);
            activity.findViewById(R.id.recentvideolistview).setVisibility(View.GONE);
            activity.findViewById(R.id.filterBase).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.youtubevideolist).setVisibility(View.VISIBLE);
        } else if (activity instanceof OncamLiveChat) {
            activity.findViewById(R.id.recentTextview).setVisibility(View.GONE);
            activity.findViewById(R.id.recentvideolistview).setVisibility(View.GONE);
            activity.findViewById(R.id.filterBase).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.youtubevideolist).setVisibility(View.VISIBLE);
        } else if (activity instanceof YoutubeVideoList) {
        }
    }

    /**
     * anchorView is the layout the listener was bound with; checked buttons are looked up inside
     * it.
     */
    class FilterApplyListener implements OnClickListener {

        private  View anchorView;
        public FilterApplyListener(View inflatedView){
            anchorView = inflatedView;
        }

        @Override
        public void onClick(View v) {
            // Closes the open panel before the selection is applied.
            hideAllFilters();

            // Each group needs a checked button, because the tag and text of the result are read
            // next; restoreFilterSelections checks one when a stored value matches a child tag.
            RadioButton vfb = (RadioButton) anchorView.findViewById(videoFilterGroup.getCheckedRadioButtonId());
            RadioButton afb = (RadioButton) anchorView.findViewById(anytimeFilterGroup.getCheckedRadioButtonId());
            RadioButton rfb = (RadioButton) anchorView.findViewById(relevanceFilterGroup.getCheckedRadioButtonId());

            // Map values are always button tags, the same form restoreFilterSelections matches
            // against on the next show.
            filterValues.put(VIDEO_FILTER_KEY, vfb.getTag().toString());
            filterValues.put(ANY_TIME_FILTER_KEY, afb.getTag().toString());
            filterValues.put(RELEVANCE_FILTER_KEY, rfb.getTag().toString());

            videoFilterText.setText(vfb.getText());
            anytimeFilterText.setText(afb.getText());
            relevanceFilterText.setText(rfb.getText());

            // The reload must follow the map update, since it presumably reads the new values
            // through getFilterSelections. In OncamLiveChat, an anchor tagged "Video" calls
            // refreshVideos; any other tag, or none, calls search.
            if (activity instanceof YoutubeSearchActivity) {
                ((YoutubeSearchActivity) activity).getSearchController().search(true);
            } else if (activity instanceof YoutubeVideoList) {
                ((YoutubeVideoList) activity).loadVideos();
            } else if (activity instanceof OncamLiveChat) {

                //Basically screen will be two:-search and video list
                //We know should call Oncam chat method in both cases
                if(anchorView != null && anchorView.getTag() != null && anchorView.getTag().toString().equals("Video"))
                    ((OncamLiveChat) activity).getYoutubeHandler().getYoutubeSearchLayout().refreshVideos(true);
                else
                    ((OncamLiveChat) activity).getYoutubeHandler().getYoutubeSearchLayout().search(true);

            }
        }
    }

    /**
     * Goes through getInstance, so it acts on the current singleton and its static activity, not
     * on the instance that bound it.
     */
    class SearchClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            YoutubeFilterController.getInstance().showFilterResults();
        }
    }

    class HideFiltersListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            hideAllFilters();
        }
    }

    class RelevanceClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            showRelevanceFilter();
        }
    }

    class AnytimeClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            showAnytimeFilter();
        }
    }

    class VideoClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            showVideoFilter();
        }
    }

    /**
     * For each group, the first child whose tag equals the stored value ignoring case is checked
     * and its label copied to the header. For example, a stored "ABC" matches a child tagged
     * "abc". When nothing matches, the group's checked state and its header text are left as they
     * were.
     */
    private void restoreFilterSelections() {
        String videoFilter = filterValues.get(VIDEO_FILTER_KEY);
        int childCount = videoFilterGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = videoFilterGroup.getChildAt(i);
            if (child.getTag().toString().equalsIgnoreCase(videoFilter)) {
                ((RadioButton)child).setChecked(true);
                videoFilterText.setText(((RadioButton) child).getText());
                break;
            }
        }

        String anyTimeFilter = filterValues.get(ANY_TIME_FILTER_KEY);
        childCount = anytimeFilterGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = anytimeFilterGroup.getChildAt(i);
            if (child.getTag().toString().equalsIgnoreCase(anyTimeFilter)) {
                ((RadioButton)child).setChecked(true);
                anytimeFilterText.setText(((RadioButton) child).getText());
                break;
            }
        }

        String relevanceFilter = filterValues.get(RELEVANCE_FILTER_KEY);
        childCount = relevanceFilterGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = relevanceFilterGroup.getChildAt(i);
            if (child.getTag().toString().equalsIgnoreCase(relevanceFilter)) {
                ((RadioButton)child).setChecked(true);
                relevanceFilterText.setText(((RadioButton) child).getText());
                break;
            }
        }
    }

    /**
     * Returns a fresh HashMap holding the three keys, so callers may change it without touching
     * shared state. A key absent from filterValues comes back with a null value.
     */
    public Map<String, String> getFilterSelections() {
        Map<String, String> availableFilters = new HashMap<String, String>();
        availableFilters.put(VIDEO_FILTER_KEY, filterValues.get(VIDEO_FILTER_KEY));
        availableFilters.put(ANY_TIME_FILTER_KEY, filterValues.get(ANY_TIME_FILTER_KEY));
        availableFilters.put(RELEVANCE_FILTER_KEY, filterValues.get(RELEVANCE_FILTER_KEY));
        return availableFilters;
    }

    /**
     * Any panel that is not GONE counts as showing, including one that is only INVISIBLE.
     */
    public boolean isFilterShowing() {
        int videoVisibility = videoFilterOptions.getVisibility();
        int anyTimeVisibility = anytimeFilterOptions.getVisibility();
        int relevanceVisibility = relevanceFilterOptions.getVisibility();
        return videoVisibility != View.GONE || anyTimeVisibility != View.GONE || relevanceVisibility != View.GONE;
    }

}
