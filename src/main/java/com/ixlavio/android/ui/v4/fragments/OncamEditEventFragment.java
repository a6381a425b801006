/*
 * Collects the fields for a new event (name, description, hashtag, start and end date and time,
 * and an image) and submits them through the application service. Date and time fields open picker
 * dialogs targeted back at this fragment, and picking, camera capture and cropping also report
 * back through onActivityResult, keyed by request code. Image steps hand off through one fixed
 * temp.jpg on external storage and end in the bitmap field. Each hashtag edit queries the service
 * for suggestions. submitEvent sends only when validateInput finds no error, and
 * CreateEventCallback then closes the progress dialog and reports the outcome on the main thread.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.HashtagData;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamCropImageActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the form's views and the chosen image between the user's picks and the final submit, so
 * onCreateView must run before any handler or submitEvent touches them.
 */
public class OncamEditEventFragment extends BaseFragment{
    
    private static final String TAG = "OncamEditEventFragment";
    /**
     * The image request codes are public while the picker codes below are private; all seven share
     * one switch in onActivityResult, so every value must stay distinct.
     */
    public static final int REQUEST_PICK_IMAGE = 55;
    public static final int REQUEST_TAKE_PHOTO = 56;
    public static final int REQUEST_CROP_IMAGE = 57;
    private EditText eventName;
    private EditText description;
    private AutoCompleteTextView hashTag;
    private Spinner location;
    private EditText startDate;
    private EditText startTime;
    private EditText endDate;
    private EditText endTime;
    private ImageView image;
    private EditText peopleInvited;
    private Spinner privacy;
    private ProgressDialog progressDialog;
    
    private ArrayAdapter<String> hashTagAdapter;
    
    /**
     * These codes are passed to the picker dialogs as target-fragment request codes and tell
     * onActivityResult which field receives the returned date or time.
     */
    private final int REQUEST_START_DATE = 1;
    private final int REQUEST_START_TIME = 2;
    private final int REQUEST_END_DATE = 3;
    private final int REQUEST_END_TIME = 4;
    /**
     * Used both as the crop aspect extras, a 3:2 ratio, and as the exact pixel size that
     * loadCroppedImage scales every image to.
     */
    private static final int ASPECT_X = 300;
    private static final int ASPECT_Y = 200;
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // The base class may already supply a view; only when it returns null is the editor layout
        // inflated here.
        ViewGroup vg = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if(vg == null) {
            // Fall back to inflating the editor layout when the base class provides no view
            vg = (ViewGroup) inflater.inflate(R.layout.v4_oncam_event_editor_fragment, null);
        }
        

        eventName = (EditText) vg.findViewById(R.id.v4_oncam_event_editor_name);
        description = (EditText) vg.findViewById(R.id.v4_oncam_event_editor_description);
        hashTag = (AutoCompleteTextView) vg.findViewById(R.id.v4_oncam_add_event_hash_tag);
        location = (Spinner) vg.findViewById(R.id.v4_oncam_event_editor_location);
        startDate = (EditText)vg.findViewById(R.id.v4_oncam_event_editor_date);
        startTime = (EditText)vg.findViewById(R.id.v4_oncam_event_editor_time);
        endDate = (EditText)vg.findViewById(R.id.v4_oncam_event_editor_end_date);
        endTime = (EditText)vg.findViewById(R.id.v4_oncam_event_editor_end_time);
        image = (ImageView)vg.findViewById(R.id.v4_oncam_event_editor_image);
        peopleInvited = (EditText)vg.findViewById(R.id.v4_oncam_event_editor_people_invited);
        privacy = (Spinner) vg.findViewById(R.id.v4_oncam_event_editor_privacy);
        
        // On key-down, Enter or D-pad center closes the keyboard and the suggestion list and
        // returns true to consume the key, so it is not handled further; other keys return false
        // and pass on.
        hashTag.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" or d-pad center button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            UiUtils.hideSoftKeyboard(getActivity(), (EditText)v);
                            hashTag.dismissDropDown();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        
        hashTag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard once the hashtag field loses focus.
                if(!v.isFocused()) {
                    UiUtils.hideSoftKeyboard(getActivity(), (EditText)v);
                }
            }
        });

        
        // Starts with an empty list; each suggestion response clears it and refills it with that
        // response's values.
        hashTagAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        hashTag.setAdapter(hashTagAdapter);
        hashTag.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so each edit sends a new autocomplete request with
                // the field's full current text as the prefix.
                fetchHashTagSuggestions();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        
        
        // The four fields share two picker methods, and only the request code decides which field
        // is filled in; the view argument passed is not read by those methods.
        startDate.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showDatePicker(startDate, REQUEST_START_DATE);
            }
        });
        
        startTime.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTimePicker(startDate, REQUEST_START_TIME);
            }
        });
        
        endDate.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showDatePicker(startDate, REQUEST_END_DATE);
            }
        });
        
        endTime.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTimePicker(startDate, REQUEST_END_TIME);
            }
        });
        
        image.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                PhotoPickerDialogFragment photoDialog = new PhotoPickerDialogFragment();
                
                // With no image chosen yet, the picker dialog is told not to show all of its
                // options.
                if(bitmap == null) {
                    photoDialog.setShowAllOptions(false);
                }
                
                photoDialog.show(getChildFragmentManager(),"picture dialog");
            }
        });
        return vg;
    }
    
    /**
     * Copies the source to the fixed temp path unless it already is that path, then starts the
     * crop activity with no extras. The temp file is the only link between the chosen picture and
     * loadCroppedImage, which decodes that same path afterwards.
     */
    private void prepareAndCrop(String path) {
        
        String tmpFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";
        // A camera capture is already written to the temp path, so the equality check skips
        // copying a file onto itself.
        if (!(tmpFilePath).equals(path))
            CommonUtils.copyFile(path,tmpFilePath);
        Intent cropImageIntent = new Intent(getActivity(), OncamCropImageActivity.class);
        startActivityForResult(cropImageIntent, REQUEST_CROP_IMAGE);
    }
    
    /**
     * Looks for activities that answer the generic crop action and shows a toast and returns if
     * there are none. Otherwise it sets the 3:2 aspect, scaling and return-data extras and sends
     * the request to the first match under REQUEST_CROP_IMAGE.
     */
    private void cropImage(Uri fileUri) {

        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();
        if (size == 0) {
            Toast.makeText(getActivity(), "Can not find image crop app",
                    Toast.LENGTH_SHORT).show();

            return;
        } else {
            intent.setData(fileUri);
            intent.putExtra("aspectX", ASPECT_X);
            intent.putExtra("aspectY", ASPECT_Y);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
        }
        Intent i = new Intent(intent);
        // Targeting the first resolved activity explicitly sends the intent straight to that
        // activity rather than through a chooser.
        ResolveInfo res = list.get(0);
        i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        startActivityForResult(i, REQUEST_CROP_IMAGE);
    }
    
    /**
     * Sends the typed prefix to the service's hashtag autocomplete. Only the bulk callback fills
     * the adapter, and errors are only logged, so on failure the previous suggestions stay.
     */
    private void fetchHashTagSuggestions() {
        try {
            
            String prefix = hashTag.getText().toString();
            OncamApplication.getInstance().getService().v4_hashtagAutocomplete(true, OncamApplication.getInstance().getSession(), prefix, new IOncamHTTPResponse.Stub() {
                
                @Override
                public void onResult(boolean success, HTTPObject result, Bundle params) throws RemoteException {
                    
                }
                
                @Override
                public void onBulkResult(boolean success, final HTTPObject[] result, Bundle params)
                        throws RemoteException {
                    
                    Log.DEBUG(TAG, "Success to get suggested hashTag.");
                    // The callback runs outside the UI thread, so the adapter update is posted to
                    // the main-thread runner.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            // Each result is cast to HashtagData and its value kept; a null or
                            // empty result leaves the list empty, which clears the suggestions.
                            ArrayList<String> hList = new ArrayList<String>();
                            
                            if(result != null && result.length > 0) {
                                for(HTTPObject hashTag : result) {
                                    HashtagData hTag = (HashtagData)hashTag;
                                    hList.add(hTag.value);
                                }
                            }
                            
                            //Set the current suggestions to suggestions list
                            if(hList != null) {
                                hashTagAdapter.clear();
                                hashTagAdapter.addAll(hList);
                                // Refiltering against the field's current text makes the drop-down
                                // show the new entries straight away.
                                hashTagAdapter.getFilter().filter(hashTag.getText());
                            }
                        }
                    });
                    
                }
                
                @Override
                public void onError(ParcelableException error)  throws RemoteException{
                    
                    Log.ERROR(TAG, "Exception thrown while getting suggested hashTag.");
                    error.getException().printStackTrace();
                    
                }
            });
            
        } catch (RemoteException e) {
            // Any failure to reach the service is passed to the application's exception trap, so
            // typing goes on without suggestions.
            OncamApplication.exceptionTrap(e);
        } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
        }
    }
    
    /**
     * Returns true when there is an error, so callers proceed only on false. The checks run in a
     * fixed order and only the first failure's message is shown, in an OK dialog.
     */
    private boolean validateInput() {
        boolean error = false;
        int messageResId = 0;
        
        // Date and time text are joined with a space and parsed as two-digit month, day and year
        // with 24-hour time. Text that does not parse leaves that date null, which the checks
        // below treat as missing.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US);
        Date startSelectedDate = null;
        Date endSelectedDate = null;
        Date currentDate = new Date();
        try {
            startSelectedDate = simpleDateFormat.parse(startDate.getText().toString()+" "+startTime.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        try {
            endSelectedDate = simpleDateFormat.parse(endDate.getText().toString()+" "+endTime.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        // The null checks cover the view fields before onCreateView has set them. Trimming makes
        // text of only spaces count as empty.
        if(eventName == null || (eventName != null) && eventName.getText().toString().trim().equalsIgnoreCase("")) {
            error = true;
            messageResId = R.string.enter_event_name;
        } else if(description == null || (description != null) && description.getText().toString().trim().equalsIgnoreCase("")) {
            error = true;
            messageResId = R.string.enter_event_description;
        } else if(hashTag == null || (hashTag != null) && hashTag.getText().toString().trim().equalsIgnoreCase("")) {
            error = true;
            messageResId = R.string.add_event_hashtag;
        } else if(startSelectedDate == null && endSelectedDate == null) {
            error = true;
            messageResId = R.string.enter_event_date_time;
        } else if(startSelectedDate == null && endSelectedDate != null) {
            error = true;
            messageResId = R.string.enter_event_date_time_start;
        } else if(startSelectedDate != null && endSelectedDate == null) {
            error = true;
            messageResId = R.string.enter_event_date_time_end;
        } else if(!startSelectedDate.after(currentDate)) {
            error = true;
            messageResId = R.string.edate_greaterthan_current;
        } else if(!endSelectedDate.after(startSelectedDate)) {
            error = true;
            messageResId = R.string.edate_greaterthan_sdate;
        } else if(bitmap == null) {
            error = true;
            messageResId = R.string.select_event_image;
        }
        
        if(error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(messageResId);
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button, dismiss the dialog
                    dialog.cancel();
                }
            });
            
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        
        return error;
    }
    
    /**
     * The progress dialog stays up until CreateEventCallback or the RemoteException handler
     * dismisses it. It cannot be closed by touching outside it, so the user cannot submit again
     * while a request is pending.
     */
    public void submitEvent() {
        
        if(!validateInput()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            
            Bitmap bitmap = this.bitmap;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is not null here because validateInput rejects a null image. It is sent
            // as JPEG bytes at quality 25.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream); 
            byte[] byte_arr = stream.toByteArray();
             
            String image_str = Base64.encodeToString(byte_arr, 0);
            
            String event = eventName.getText().toString();
            String hashtag = hashTag.getText().toString();
            String descrip = description.getText().toString();
            // Start and end are sent in the same joined date-and-time text form that validateInput
            // parsed.
            String startD = startDate.getText().toString() + " " + startTime.getText();
            String endD = endDate.getText().toString() + " " + endTime.getText();
            try {
                // The reply arrives through the shared createEventCallback instance.
                OncamApplication.getInstance().getService().v4_createEvent(
                        OncamApplication.getInstance().getSession(), //session 
                        -1,
                        event, //event
                        startD, // event start date
                        endD, // event end date
                        byte_arr, // image
                        descrip, //event description
                        "oncam",
                        hashtag, //hashtag
                        createEventCallback);
            } catch (RemoteException e) {
                OncamApplication.exceptionTrap(e);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
    
    /**
     * The chosen date comes back to this fragment's onActivityResult under requestCode.
     */
    public void showDatePicker(View v, int requestCode) {
        DialogFragment newDateFragment = new EventDatePickerFragment();
        newDateFragment.setTargetFragment(this, requestCode);
        newDateFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }
    
    public void showTimePicker(View v, int requestCode) {
        DialogFragment newDateFragment = new TimePickerFragment();
        newDateFragment.setTargetFragment(this, requestCode);
        newDateFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
    }
    
    /**
     * Decodes the temp file that prepareAndCrop filled, scales it to exactly 300 by 200 pixels
     * whatever the source ratio, then stores it as the form image and shows it in the preview.
     */
    private void loadCroppedImage() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        String tmpFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(tmpFilePath);
        bitmap = Bitmap.createScaledBitmap(bitmap, ASPECT_X, ASPECT_Y, true);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // From here on the image check in validateInput passes, and the photo dialog is no longer
        // limited.
        this.bitmap = bitmap;
        image.setImageBitmap(this.bitmap);
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The picker cases read a "date" or "time" extra and leave the field unchanged if the key
        // is absent. The image cases act only when the result code is RESULT_OK.
        switch (requestCode) {

            case REQUEST_START_DATE: {
                Log.DEBUG(TAG, "request code " + requestCode);
                Bundle extras = intent.getExtras();
                if (extras.containsKey("date"))
                    startDate.setText(extras.getString("date"));
                break;
            }

            case REQUEST_START_TIME: {
                Log.DEBUG(TAG, "request code " + requestCode);
                Bundle extras = intent.getExtras();
                if (extras.containsKey("time"))
                    startTime.setText(extras.getString("time"));
                break;
            }

            case REQUEST_END_DATE: {
                Log.DEBUG(TAG, "request code " + requestCode);
                Bundle extras = intent.getExtras();
                if (extras.containsKey("date"))
                    endDate.setText(extras.getString("date"));
                break;
            }

            case REQUEST_END_TIME: {
                Log.DEBUG(TAG, "request code " + requestCode);
                Bundle extras = intent.getExtras();
                if (extras.containsKey("time"))
                    endTime.setText(extras.getString("time"));
                break;
            }
            
            case REQUEST_PICK_IMAGE: {
                if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK
                        && null != intent) {
                    
                       Uri selectedImage = intent.getData();
                       String[] filePathColumn = { MediaStore.Images.Media.DATA };
             
                       // Looks up the file path through the media DATA column. An empty cursor or
                       // a missing column leaves the path null and skips cropping, and the finally
                       // block closes the cursor on every path.
                       Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                               filePathColumn, null, null, null);
                       String picturePath = null;
                       if (cursor != null) {
                           try {
                               int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                               if (cursor.moveToFirst() && columnIndex >= 0) {
                                   picturePath = cursor.getString(columnIndex);
                               }
                           } finally {
                               cursor.close();
                           }
                       }
                       if (picturePath != null) {
                           prepareAndCrop(picturePath);
                       }
                }
                break;
            }
            
            case REQUEST_TAKE_PHOTO: {
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // The camera result is read from the fixed temp path rather than from the returned
                // intent.
                File photo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg");
                try {
                    prepareAndCrop(photo.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            
            case REQUEST_CROP_IMAGE: {
                // A cancelled crop keeps the previous image, if there was one.
                if(resultCode == Activity.RESULT_OK) {
                    loadCroppedImage();
                }
            }
            
            default:
                break;
        }
    }
    
    /**
     * Holds the scaled, cropped image. It stays null until a crop succeeds and is reset by
     * clearImage. Its null state controls both the image check in validation and the photo
     * dialog's options.
     */
    private Bitmap bitmap = null;
    
    /** Callback for the create-event request: dismisses the progress dialog and reports the outcome.
     */
    private class CreateEventCallback extends IOncamHTTPResponse.Stub {
        
        @Override
        public void onResult(boolean success, HTTPObject result, Bundle params)
                throws RemoteException {
            
            // The success flag is not read, so any single result is handled as a created event.
            // The activity is finished and the alert is raised with the application context, which
            // stays valid after finish.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if(getActivity() != null) {
                        getActivity().finish();
                        UiUtils.popupAlertActivity(getActivity().getApplicationContext(), R.string.alert, R.string.event_successfully_created);
                    }
                }
                
            });
        }
        
        @Override
        public void onBulkResult(boolean success, HTTPObject[] result, Bundle params)
                throws RemoteException {
            
            // Handles a bulk reply exactly like a single result.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if(getActivity() != null) {
                        getActivity().finish();
                        UiUtils.popupAlertActivity(getActivity().getApplicationContext(), R.string.alert, R.string.event_successfully_created);
                    }
                }
                
            });
            
        }
        
        @Override
        public void onError(final ParcelableException error) throws RemoteException {

            // On failure the activity stays open with the form intact, so the user can change the
            // fields and submit again.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if(getActivity() != null) {
                        UiUtils.popupAlertActivity(getActivity().getApplicationContext(), R.string.alert, R.string.event_fail_created);
                    }
                    error.getException().printStackTrace();
                    
                }
                
            });
        }
    }
    
    /**
     * One instance is reused for every submission, so the shared progressDialog field is the one
     * any reply dismisses.
     */
    private CreateEventCallback createEventCallback = new CreateEventCallback();

    /**
     * Restores the placeholder drawable and clears the bitmap, so the user must choose a new image
     * before validation passes again.
     */
    public void clearImage() {
        image.setImageBitmap(null);
        image.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
        bitmap = null;
    }
}
