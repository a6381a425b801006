/*
 * Lists how much space the app's image, audio, video and log directories take, and lets the user
 * delete any mix of them. onCreate binds the views and starts loadStorageSizes. Its background
 * task measures each directory, and its UI step shows a row, a size and an enabled toggle only for
 * categories that hold data. Selecting rows enables the clear button. Confirming the dialog
 * snapshots the selections, deletes those directories and lowers the matching unread counts on a
 * background task, then reloads the sizes from a blank screen. SizeInfo turns byte counts into
 * rounded labels, and StorageType tags each measured value.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.UiUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Shows Oncam storage size details, and provides option to clear individual/all storage as per user selection.
 */
public class OncamFileStorageActivity extends OncamFragmentBaseActivity {
    
    private static final String TAG = OncamFileStorageActivity.class.getSimpleName();

    /**
     * Each of the four categories has a container row, a size label and a toggle button; rows
     * start hidden and are shown only once a positive size is measured for them.
     */
    private View                imageContainer;
    private View                audioContainer;
    private View                videoContainer;
    private View                othersContainer;
    private View                totalContainer;
    private View                buttonContainer;
    private TextView            imageSize;              
    private TextView            audioSize;            
    private TextView            videoSize;            
    private TextView            othersSize;          
    /**
     * totalSize shows the sum of all measured categories, or a fixed "No data" text when nothing
     * was measured.
     */
    private TextView            totalSize;
    private ImageButton         imageSelectButton;
    private ImageButton         audioSelectButton;
    private ImageButton         videoSelectButton;
    private ImageButton         othersSelectButton;
    /**
     * clearButton is enabled only while at least one toggle is selected, kept in step by
     * updateClearButtonState.
     */
    private TextView            clearButton;
    private ProgressBar         progressBar;
    private FrameLayout         loaderContainer;
    /**
     * backArrow stands in for the action bar's up button, since onPostCreate hides the action bar.
     */
    private ImageView           backArrow;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oncam_file_storage);
        // initViews must run before loadStorageSizes, which touches every bound view.
        initViews();
        loadStorageSizes();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
            // The layout supplies its own back arrow, so the support action bar is hidden once
            // creation has finished.
            getSupportActionBar().hide();
    }
    
    
    private void initViews() {
        imageContainer      = findViewById(R.id.storage_image_container);
        audioContainer      = findViewById(R.id.storage_audio_container);
        videoContainer      = findViewById(R.id.storage_video_container);
        othersContainer     = findViewById(R.id.storage_others_container);
        totalContainer      = findViewById(R.id.storage_total_container);
        buttonContainer     = findViewById(R.id.storage_button_container);
        
        imageSize           = (TextView) findViewById(R.id.storage_image_size);
        audioSize           = (TextView) findViewById(R.id.storage_audio_size);
        videoSize           = (TextView) findViewById(R.id.storage_video_size);
        othersSize          = (TextView) findViewById(R.id.storage_others_size);
        totalSize           = (TextView) findViewById(R.id.storage_total_size);
        
        imageSelectButton   = (ImageButton) findViewById(R.id.storage_image_select_button);
        audioSelectButton   = (ImageButton) findViewById(R.id.storage_audio_select_button);
        videoSelectButton   = (ImageButton) findViewById(R.id.storage_video_select_button);
        othersSelectButton  = (ImageButton) findViewById(R.id.storage_others_select_button);
        
        // clickListener is a field initializer, so it already exists when initViews runs; one
        // listener serves all four toggles and the clear button and tells them apart by view id.
        imageSelectButton.setOnClickListener(clickListener);
        audioSelectButton.setOnClickListener(clickListener);
        videoSelectButton.setOnClickListener(clickListener);
        othersSelectButton.setOnClickListener(clickListener);
        
        clearButton         = (TextView) findViewById(R.id.button_storage);
        clearButton.setOnClickListener(clickListener);
        // Nothing is selected at start, so clearing stays disabled until a toggle is chosen.
        clearButton.setEnabled(false);

        loaderContainer     = ((FrameLayout)findViewById(R.id.loader_container));
        progressBar         = (ProgressBar) findViewById(R.id.profiledetails_progressBar);
        backArrow           = (ImageView) findViewById(R.id.backArrow);

        // The back arrow just finishes the activity without setting a result.
        backArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
    
    
    /**
     * Resets the screen to an empty, unselected state, then measures storage off the UI thread; it
     * is also the refresh step after a deletion, so earlier selections never survive a reload.
     */
    private void loadStorageSizes() {
        
        imageContainer          .setVisibility(View.GONE);
        audioContainer          .setVisibility(View.GONE);
        videoContainer          .setVisibility(View.GONE);
        othersContainer         .setVisibility(View.GONE);
        
        imageSize               .setText("");
        audioSize               .setText("");
        videoSize               .setText("");
        othersSize              .setText("");
        totalSize               .setText("");
        
        imageSelectButton       .setEnabled(false);
        audioSelectButton       .setEnabled(false);
        videoSelectButton       .setEnabled(false);
        othersSelectButton      .setEnabled(false);
        
        imageSelectButton       .setSelected(false);
        audioSelectButton       .setSelected(false);
        videoSelectButton       .setSelected(false);
        othersSelectButton      .setSelected(false);
        clearButton             .setEnabled(false);
        
        // The task returns one SizeInfo per non-empty category plus a TOTAL entry, or an empty
        // list when nothing was measured.
        AsyncTask<Object, Float, ArrayList<SizeInfo>> fetchTask = new AsyncTask<Object, Float, ArrayList<SizeInfo>>() {
            
            @Override
            protected void onPreExecute() {
                UiUtils.logLn(TAG + " [SP][ANDROIDIV-3569] onPreExecute(image)");
                super.onPreExecute();
            }
            
            @Override
            protected ArrayList<SizeInfo> doInBackground(Object... params) {

                UiUtils.logLn(TAG + " [SP][ANDROIDIV-3569] doInBackground(1) -:- params ==> " + params);
                
                long      size    = 0l;
                long      total   = 0l;
                ArrayList<SizeInfo> list = new ArrayList<SizeInfo>();
                
                // Each directory is measured in its own try block, so an exception for one is only
                // logged and leaves out just that category; a size of zero is left out as well.
                try {
                    size = FileUtils.sizeOf(new File(CommonUtils.getImageFileDirPath()));
                    if(size > 0) {
                        // total sums only the categories added to the list; e.g. 1536 image bytes
                        // and 512 log bytes give rows of 1.5 KB and 512.0 Bytes and a TOTAL of
                        // 2048 bytes, shown as 2.0 KB.
                        total += size;
                        list.add(new SizeInfo(size, StorageType.IMAGE));
                    }
                } catch(Exception e) {
                    UiUtils.logLn(TAG + " [SP][ANDROIDIV-3569] doInBackground(2) -:- error ==> " + e);
                }
                
                try {
                    size = FileUtils.sizeOf(new File(CommonUtils.getAudioFileDirPath()));
                    if(size > 0) {
                        total += size;
                        list.add(new SizeInfo(size, StorageType.AUDIO));
                    }
                } catch(Exception e) {
                    UiUtils.logLn(TAG + " [SP][ANDROIDIV-3569] doInBackground(3) -:- error ==> " + e);
                }
                
                try {
                    size = FileUtils.sizeOf(new File(CommonUtils.getVideoFileDirPath()));
                    if(size > 0) {
                        total += size;
                        list.add(new SizeInfo((size), StorageType.VIDEO));
                    }
                } catch(Exception e) {
                    UiUtils.logLn(TAG + " [SP][ANDROIDIV-3569] doInBackground(4) -:- error ==> " + e);
                }
                
                try {
                    // The log directory feeds the "others" row in the UI.
                    size = FileUtils.sizeOf(new File(CommonUtils.getLogFileDirPath()));
                    if(size > 0) {
                        total += size;
                        list.add(new SizeInfo(size, StorageType.LOGS));
                    }
                } catch(Exception e) {
                    UiUtils.logLn(TAG + " [SP][ANDROIDIV-3569] doInBackground(5) -:- error ==> " + e);
                }
                
                // TOTAL is added last and only when something was counted, so an empty list means
                // every category was empty or failed.
                if(total > 0) {
                    list.add(new SizeInfo(total, StorageType.TOTAL));
                }
                
                return list;
            }
            
            @Override
            protected void onPostExecute(ArrayList<SizeInfo> result) {
                UiUtils.logLn(TAG + " [SP][ANDROIDIV-3569] onPostExecute(image) -:- result ==> " + result);
                
                // Runs on the UI thread; because the reset left every row hidden and every toggle
                // disabled, only listed categories become visible and selectable. format cannot
                // return null here, since each listed SizeInfo was built from a positive byte
                // count.
                for(SizeInfo info:result) {
                    String sizeString = info.format();
                    switch(info.type) {
                    case IMAGE:
                        imageSize.setText(sizeString);
                        imageSelectButton.setEnabled(true);
                        imageContainer          .setVisibility(View.VISIBLE);
                        break;
                    case AUDIO:
                        audioSize.setText(sizeString);
                        audioSelectButton.setEnabled(true);
                        audioContainer          .setVisibility(View.VISIBLE);
                        break;
                    case VIDEO:
                        videoSize.setText(sizeString);
                        videoSelectButton.setEnabled(true);
                        videoContainer          .setVisibility(View.VISIBLE);
                        break;
                    case LOGS:
                        othersSize.setText(sizeString);
                        othersSelectButton.setEnabled(true);
                        othersContainer         .setVisibility(View.VISIBLE);
                        break;
                    // TOTAL only updates its label; it has no row or toggle to enable.
                    case TOTAL:
                        totalSize.setText(sizeString);
                        break;
                    }
                }
                
                // An empty list means no row was shown, so the total label gets the fixed text and
                // clearing stays off.
                if(result.isEmpty()) {
                    totalSize.setText("No data");  // hardcoded
                    clearButton.setEnabled(false);
                }
                
                super.onPostExecute(result);
            }    
        };
        
        fetchTask.execute();
    }
    
    
    /**
     * Clearing is enabled exactly when any of the four toggles is selected.
     */
    private void updateClearButtonState() {
        if( imageSelectButton.isSelected() ||
            audioSelectButton.isSelected() ||
            videoSelectButton.isSelected() ||
            othersSelectButton.isSelected() ) {
            
            clearButton.setEnabled(true);
        }
        else {
            clearButton.setEnabled(false);
        }
    }
    
    
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            
            case R.id.storage_image_select_button:
                // The enabled check keeps a category with no measured data from being selected;
                // the clear button state is recomputed after every toggle.
                if(imageSelectButton.isEnabled()) {
                    imageSelectButton.setSelected(!imageSelectButton.isSelected());
                }
                updateClearButtonState();
                break;
            case R.id.storage_audio_select_button:
                if(audioSelectButton.isEnabled()) {
                    audioSelectButton.setSelected(!audioSelectButton.isSelected());
                }
                updateClearButtonState();
                break;
            case R.id.storage_video_select_button:
                if(videoSelectButton.isEnabled()) {
                    videoSelectButton.setSelected(!videoSelectButton.isSelected());
                }
                updateClearButtonState();
                break;
            case R.id.storage_others_select_button:
                if(othersSelectButton.isEnabled()) {
                    othersSelectButton.setSelected(!othersSelectButton.isSelected());
                }
                updateClearButtonState();
                break;

            // Deletion always goes through a confirmation dialog first.
            case R.id.button_storage:
                showClearConfirmation();
                break;

            default:
                break;
            }
            
        }
    };
    
    
    /**
     * OK starts clearSelectedStorage; Cancel only dismisses and leaves the selections as they
     * were.
     */
    private void showClearConfirmation() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.clear_storage_confirmation);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSelectedStorage();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    
    
    /**
     * Callback shape that reports a success flag together with an optional exception.
     */
    public interface ResultCallback{
        public void onResult(boolean isSuccess, Exception e);
    }

    /**
     * Subtract from the unread count stored under the key (never below zero) and broadcast the intent action.
     * @param key
     * @param intent
     * @param toSubtract
     */
    public void subtractUnreadAndBroadcast(String key, String intent, int toSubtract){
        // Locks on the object that AppPreferences.NOTIFICATION_TYPES maps to the key, so
        // read-modify-write of one count is serialized with other code locking on it; the key
        // needs a non-null entry, since synchronizing on null throws NullPointerException.
        synchronized (AppPreferences.NOTIFICATION_TYPES.get(key)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int count = prefs.getInt(key, 0);
            SharedPreferences.Editor editor = prefs.edit();

            // Example: a stored 3 minus 5 writes 0, and a stored 5 minus 2 writes 3; apply()
            // updates the in-memory preferences at once and writes to disk asynchronously.
            if (count < toSubtract) {
                editor.putInt(key, 0);
            } else {
                editor.putInt(key, (count - toSubtract) <= 0 ? 0 : (count - toSubtract));
            }
            editor.apply();
        }

        final String temp = intent;
        // The broadcast runs in a Runnable posted to the AsyncNetworkThread instance for
        // MAIN_THREAD_NAME rather than inline, and it is sent even when nothing was subtracted;
        // temp is the final copy the Runnable captures.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
            @Override
            public void run(){
                Intent it = new Intent(temp);
                sendBroadcast(it);
            }
        });	
    }
    /**
     * Clear selected images / vidoes / audio / logs and update UI.
     */
    private void clearSelectedStorage() {        	
        // The progress dialog shown here is hidden by the delete task's onPostExecute.
        showProgressDialog();
        // With video selected, call-history downloads and recordings for the unread video ids are
        // cleared first, on the UI thread; both branches then go on to the same delete step.
        if(videoSelectButton.isSelected()){
            CommonUtils.clearDownloadAndVideoRecording(OncamApplication.getInstance().getSession().getApiClient().getUnreadCallHistoryMediaIds("video"));
            deleteSelectedStorage();
        }else{
            deleteSelectedStorage();
        }

    }

    private void deleteSelectedStorage(){
        // Selections are read here on the UI thread and copied into finals, so the background task
        // never reads the views.
        final boolean clearImage   = imageSelectButton.isSelected();
        final boolean clearAudio   = audioSelectButton.isSelected();
        final boolean clearVideo   = videoSelectButton.isSelected();
        final boolean clearLogs    = othersSelectButton.isSelected();

        AsyncTask<Object, Float, Boolean> deleteTask = new AsyncTask<Object, Float, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {

                // Categories run in the order image, audio, video, logs; an exception at any step
                // skips all later steps and returns false.
                try {
                    if(clearImage) {

                        // The unread count is read before the unread conversations are removed and
                        // the directory deleted, and that count is then subtracted from the stored
                        // count under the key before the action is broadcast.
                        int unreadCount = OncamApplication.getInstance().getSession().getApiClient().getUnreadMediaMessageCountForType("image");
                        OncamApplication.getInstance().getSession().getApiClient().removeUnreadConversationForMedia("image");
                        CommonUtils.deleteDir(CommonUtils.getImageFileDirPath());
                        subtractUnreadAndBroadcast("NEW_REQUESTED_SNAPPING", "GotNewRequestedSnapping", unreadCount);
                    }
                    if(clearAudio) {
                        int unreadCount = OncamApplication.getInstance().getSession().getApiClient().getUnreadMediaMessageCountForType("audio");
                        OncamApplication.getInstance().getSession().getApiClient().removeUnreadConversationForMedia("audio");
                        CommonUtils.deleteDir(CommonUtils.getAudioFileDirPath());
                        subtractUnreadAndBroadcast("KEY_MISSED_CALL", "ACTION_MISSED_CALL", unreadCount);
                    }
                    if(clearVideo) {
                        // Video lowers two counts: received media messages under
                        // NEW_REQUESTED_SNAPPING and call-history media under
                        // KEY_NEW_REQUESTED_AUTO_RECORD.
                        int receivedVideoCount = OncamApplication.getInstance().getSession().getApiClient().getUnreadMediaMessageCountForType("video");
                        int internalVideoCount = OncamApplication.getInstance().getSession().getApiClient().getUnreadMediaCallHistoryCountForType("video");
                        OncamApplication.getInstance().getSession().getApiClient().removeUnreadConversationForMedia("video");
                        OncamApplication.getInstance().getSession().getApiClient().removeUnreadConversationForCallHistory("video");
                        CommonUtils.deleteDir(CommonUtils.getVideoFileDirPath());
                        subtractUnreadAndBroadcast("NEW_REQUESTED_SNAPPING", "GotNewRequestedSnapping", receivedVideoCount);
                        subtractUnreadAndBroadcast("KEY_NEW_REQUESTED_AUTO_RECORD", "GotNewRequestedAutoRecord", internalVideoCount);
                    }
                    // Logs carry no unread counts, so only the directory is removed.
                    if(clearLogs) {
                        CommonUtils.deleteDir(CommonUtils.getLogFileDirPath());
                    }
                } catch(Exception e) {
                    UiUtils.logLn(" error in removing storage async " + e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The result flag is not checked: sizes are always reloaded, which also clears the
                // selections and disables the clear button, and then the progress dialog is
                // hidden.
                loadStorageSizes();
                hideProgressDialog();
                super.onPostExecute(result);
            }
        };

        deleteTask.execute();
    }
    /**
     * Holds a value already scaled into one unit and rounded, ready to print next to the unit's
     * label.
     */
    private static class SizeInfo {
        
        public enum SizeUnit {
            BYTES     ("Bytes"),
            KILLOBYTE ("KB"),
            MEGABYTE  ("MB"),
            GIGABYTE  ("GB");
            
            String label;
            SizeUnit(String label) {
                this.label = label;
            }
            
            public String getLabel() {
                return label;
            }
        }
        
        SizeUnit        unit;
        double          size;
        StorageType     type;

        
        public SizeInfo(long size, StorageType type) {
            this.type = type;
            setSize(size);
        }
        
        /**
         * Picks the largest binary unit not above the value and divides by it; e.g. 1500 bytes
         * gives 1500/1024 = 1.4648 KB, rounded to 1.46. A non-positive count matches no branch and
         * leaves size 0 and unit null. 1024*1024*1024 still fits in an int, so the bounds do not
         * overflow.
         */
        private void setSize(long bytes) {
            if(bytes > 0 && bytes < 1024) {
                size = bytes;
                unit = SizeUnit.BYTES;
            }
            else if(bytes >= 1024 && bytes < 1024*1024) {
                size = bytes / 1024d;
                unit = SizeUnit.KILLOBYTE;
            }
            else if(bytes >= 1024*1024 && bytes < 1024*1024*1024) {
                size = bytes / (1024d * 1024);
                unit = SizeUnit.MEGABYTE;
            }
            else if(bytes >= 1024*1024*1024) {
                size = bytes / (1024d * 1024 * 1024);
                unit = SizeUnit.GIGABYTE;
            }
            
            // round to two decimal places
            size = Math.round(size * 100) / 100.0;
        }
        
        /**
         * Prints the number as Java prints a double, so whole values keep ".0" (512 bytes gives
         * "512.0 Bytes"); returns null when no unit was set.
         */
        public String format() {
            return unit != null ? size+" " + unit.getLabel() : null;
        }
    }
    
    /**
     * IMAGE, AUDIO, VIDEO and LOGS each match one directory; TOTAL is their sum.
     */
    private enum StorageType {
        IMAGE,
        AUDIO,
        VIDEO,
        LOGS,
        TOTAL
    }

    /**
     * showLoader and hideLoader toggle the loader overlay and its progress bar together.
     */
    public void showLoader(){
        loaderContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoader(){
        loaderContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
    
}
