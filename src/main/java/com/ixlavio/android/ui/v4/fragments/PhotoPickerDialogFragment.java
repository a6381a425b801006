/*
 * Offers photo choices labelled from photo_option_array: index 0 picks an image, index 1 captures
 * one with the camera, and index 2, shown only while showAllOptions is true, is left to the
 * activity. Pick and capture go out through startActivityForResult on the parent fragment when
 * there is one, so results reach that fragment's onActivityResult with request code 55 or 56. The
 * third option casts the activity to SimpleCallback and calls onDone.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.ixlavio.android.R;
import com.ixlavio.android.callback.SimpleCallback;

import java.io.File;

public class PhotoPickerDialogFragment extends DialogFragment {

    /**
     * Must be set before the dialog is created; onCreateDialog reads it once.
     */
    private boolean showAllOptions = true;//Defines whether to show the third photo option
    public void setShowAllOptions(boolean showAllOptions) {
        this.showAllOptions = showAllOptions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.group_picture);

        String[] strPhotoOptions = getResources().getStringArray(R.array.photo_option_array);

        if (showAllOptions) {
            builder.setItems(strPhotoOptions, optionsListener);
        } else {
            // Only the first two labels are kept, so which can be just 0 or 1 and the activity
            // callback is not reachable; the array must hold at least two entries.
            String[] strOptions = new String[]{strPhotoOptions[0], strPhotoOptions[1]};
            builder.setItems(strOptions, optionsListener);
        }

        return builder.create();
    }

    /**
     * Photo options listener
     */
    private DialogInterface.OnClickListener optionsListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // The pick goes back to the screen's fragment that shows this picker (support 28 gives
            // a nested fragment's results to itself, and this one is gone by then).
            Fragment screen = getParentFragment() != null ? getParentFragment() : PhotoPickerDialogFragment.this;

            switch (which) {
                case 0:
                    // Pick from gallery
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // 55 marks an image pick; the receiving fragment's onActivityResult has to
                    // match it.
                    screen.startActivityForResult(photoPickerIntent, 55);
                    break;

                case 1:
                    // Capture photo
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                    // The camera is told to write its image to temp.jpg at the root of external
                    // storage, replacing any earlier file of that name.
                    Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

                    // 56 marks a camera capture.
                    screen.startActivityForResult(intent, 56);
                    break;

                // The hosting activity must implement SimpleCallback, or the cast throws
                // ClassCastException.
                case 2:
                    // Let the activity handle the third option
                    ((SimpleCallback) getActivity()).onDone();
                    break;
            }
        }
    };

}
