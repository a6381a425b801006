/*
 * Shows an intro carousel of six image slides and a final setup page in a ViewPager, with a row of
 * disabled radio buttons as page indicators. onCreate fills one fragment list, builds one
 * indicator per entry and hands the same list to the pager adapter. onPageSelected keeps the
 * indicator selection in step and hides the row on the last page. The setup page's button calls
 * this activity's onClick, which either finishes at once in how-to mode or shows an agreement
 * dialog whose agree callback runs performExit.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.events.BaseEvent;
import com.ixlavio.android.ui.dialog.IntroAgreeDialog;
import com.ixlavio.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OncamIntroSlidesActivity extends OncamFragmentBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = OncamIntroSlidesActivity.class.getSimpleName();

    private ViewPager viewPager ;
    private ImageView btnSwitchToCall ;
    private IntroAgreeDialog exitDialog;
    private Typeface typeface;
    /**
     * Page order is the order of add calls in onCreate. The indicator count and the adapter both
     * read this same list, so it must be fully filled before addIndicators runs.
     */
    private final List<Fragment> slides = new ArrayList<Fragment>();
    private RadioGroup pageIndicatorGroup;
    private SlidePagerAdapter pagerAdapter ;
    /**
     * Read from the "isHowTo" extra. When true, the setup button finishes the activity without the
     * dialog or the FSM event.
     */
    private boolean isHowTo = false ;

    /**
     * Reached from the dialog's onAgree. Any serializable event stored under "setFinalState" is
     * processed by the application's FSM before finish, so the next state is set while this screen
     * is still open.
     */
    public void performExit(){
        Log.TRACE(TAG,"performExit");
        // hand the stored final state to the FSM before leaving
        if (getIntent().hasExtra("setFinalState"))
        {
            Log.TRACE(TAG,"setFinalState");
            BaseEvent be = (BaseEvent) getIntent().getSerializableExtra("setFinalState");
            OncamApplication.getInstance().getFSM().processEvent(be, OncamApplication.getInstance());
        }
        finish();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // The no-title request has to come before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_oncam_intro_slides_layout);
        pageIndicatorGroup = (RadioGroup)findViewById(R.id.pageIndicatorRadioGroup);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        Intent i = getIntent();
        // Without an intent the flag keeps its false default, so the dialog path is used.
        if (i != null){
            isHowTo = i.getBooleanExtra("isHowTo",false);
        }

        // Loaded once here and passed to every fragment. A fragment recreated without it loads the
        // same asset itself.
        typeface = Typeface.createFromAsset(getAssets(), "roboto_regular.ttf");

        exitDialog = new IntroAgreeDialog(this);

        // onRead opens the agreement screen on top without finishing this one, so back returns to
        // the slides. Only onAgree leaves.
        exitDialog.setListener(new IntroAgreeDialog.IntroListener() {
            @Override
            public void onRead() {
                Intent intent = new Intent(OncamIntroSlidesActivity.this,OncamIntroAgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void onAgree() {
                OncamIntroSlidesActivity.this.performExit();
            }
        });

        slides.add(SlideFragment.newInstance(getResString(R.string.slide_show_group_call_title), getResString(R.string.slide_show_group_call_desc),
                R.drawable.slide_show_group_call,typeface));
        slides.add(SlideFragment.newInstance(getResString(R.string.slide_show_no_wifi_title), getResString(R.string.slide_show_no_wifi_desc),
                R.drawable.slide_show_no_wifi_slide,typeface));
        // This slide has a title but an empty description.
        slides.add(SlideFragment.newInstance(getResString(R.string.watch_with_friends),"",
                R.drawable.slide_watch_with_friends,typeface));
        slides.add(SlideFragment.newInstance(getResString(R.string.slide_show_call_title), getResString(R.string.slide_show_call_desc),
                R.drawable.slide_show_call,typeface));
        slides.add(SlideFragment.newInstance(getResString(R.string.slide_show_drop_in_title),getResString(R.string.slide_show_drop_in_desc),
                R.drawable.slide_show_drop_in,typeface));
        slides.add(SlideFragment.newInstance(getResString(R.string.slide_show_profile_title),getResString(R.string.slide_show_profile_desc),
                R.drawable.slide_show_profile,typeface));
        // The setup page comes last, at index 6, with this activity as its button listener.
        slides.add(SetupFragment.newInstance(typeface,OncamIntroSlidesActivity.this));
        // Runs after all seven pages are added, so seven indicators are created and the first
        // (index 0) starts selected.
        addIndicators(0);
        // The adapter keeps a reference to this list, not a copy.
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(),slides);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private String getResString(int id){
        return getString(id);
    }

    /**
     * Final page. Typeface and listener are plain fields, not arguments. A null listener, as after
     * a restore, falls back to the hosting activity.
     */
    public static class SetupFragment extends Fragment{

        private Typeface typeface;
        private View.OnClickListener clickListener ;
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.v4_slide_setup_layout,container,false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (typeface == null){
                typeface = Typeface.createFromAsset(getActivity().getAssets(), "roboto_regular.ttf");
            }
            TextView titleTV = (TextView)getView().findViewById(R.id.setupTextView);
            TextView desTV = (TextView)getView().findViewById(R.id.descriptionTextView);
            titleTV.setTypeface(typeface);
            desTV.setTypeface(typeface);
            if (clickListener == null && getActivity() instanceof View.OnClickListener){
                clickListener = (View.OnClickListener) getActivity();
            }
            if (clickListener != null){
                View startBtn = getView().findViewById(R.id.buttonLetsGetOn);
                startBtn.setOnClickListener(clickListener);
            }
        }

        public static SetupFragment newInstance(Typeface typeface, View.OnClickListener clickListener){
            SetupFragment f = new SetupFragment();
            f.typeface = typeface;
            f.clickListener = clickListener;
            return f;
        }
    }

    public static class SlideFragment extends Fragment
    {
        private int imageId;
        private String title ;
        private String desc ;
        private Typeface typeface ;

        /**
         * Title, description and image id go into the arguments bundle, so they survive
         * recreation. The typeface is only a field and is null after a restore.
         */
        public static SlideFragment newInstance(String title, String desc, int imageId, Typeface typeface){
            SlideFragment sf = new SlideFragment();
            sf.typeface = typeface;
            Bundle bundle = new Bundle();
            bundle.putInt("imageRes",imageId);
            bundle.putString("title",title);
            bundle.putString("bottomText",desc);
            sf.setArguments(bundle);
            return sf;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A missing key yields 0.
            imageId = getArguments().getInt("imageRes",0);
            title = getArguments().getString("title");
            desc = getArguments().getString("bottomText");
        }

        @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.v4_slide_setup_image_layout,container,false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (typeface == null){
                typeface = Typeface.createFromAsset(getActivity().getAssets(), "roboto_regular.ttf");
            }
            TextView titleTV = (TextView)getView().findViewById(R.id.title);
            TextView bottomTV = (TextView)getView().findViewById(R.id.bottomText);
            ImageView imageView = (ImageView) getView().findViewById(R.id.imageView);
            titleTV.setTypeface(typeface);
            bottomTV.setTypeface(typeface);
            titleTV.setText(title);
            bottomTV.setText(desc);
            imageView.setImageResource(imageId);
        }
    }

    /**
     * getItem returns the ready-made fragment at that index instead of building a new one.
     */
    public static class SlidePagerAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> frags;
        public SlidePagerAdapter(final FragmentManager fm, List<Fragment> list) {
            super(fm);
            frags = list;
        }

        @Override public int getCount() {
            return frags.size();
        }

        @Override public Fragment getItem(int i) {
            return frags.get(i);
        }

        @Override public CharSequence getPageTitle(int i) {
            // Titles are zero-based, for example "Slide 0" for the first page.
            return "Slide "+i;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.TRACE(TAG,"");
        // The adapter shares this list, so its count also drops to zero.
        slides.clear();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.TRACE(TAG, "");
        System.gc();
    }

    private void addIndicators(int selected) {
        // One value sets both the indicator size and its left and right margins: a 6dp square with
        // 6dp on each side.
        int paddingBetweenRadio = (int)getResources().getDimension(R.dimen.dimen_6dp);
        // create a RadioButton (indicator) for each of view in the ViewPager
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(paddingBetweenRadio, paddingBetweenRadio);
        layoutParams.setMargins(paddingBetweenRadio,0,paddingBetweenRadio,0);
        for(int i=0; i<slides.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setLayoutParams(layoutParams);
            radioButton.setButtonDrawable(R.drawable.indicator);
            // Disabled so a tap cannot change it. The highlight follows only the selected state
            // set here and in onPageSelected.
            radioButton.setEnabled(false);
            if (i == selected){
                radioButton.setSelected(true);
            }else {
                radioButton.setSelected(false);
            }
            pageIndicatorGroup.addView(radioButton);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions outside the indicator range are ignored. With seven pages only 0 to 6 update
        // the row.
        if (pageIndicatorGroup != null && position >= 0 && position < pageIndicatorGroup.getChildCount()){
            for (int i=0;i<pageIndicatorGroup.getChildCount();i++){
                ((RadioButton) pageIndicatorGroup.getChildAt(i)).setSelected(i == position);
            }
            // Hide indicators at last page because last page has button
            if (position == pageIndicatorGroup.getChildCount()-1){
                // INVISIBLE keeps the row's space in the layout, so the page content does not
                // shift.
                pageIndicatorGroup.setVisibility(View.INVISIBLE);
            }else {
                pageIndicatorGroup.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        if (exitDialog != null){
            // In how-to mode the screen simply closes. No dialog is shown and no FSM event is
            // sent.
            if (isHowTo){
                finish();
            }else {
                exitDialog.show();
            }
        }
    }
}
