/*
 * Lets the user pick a picture from the gallery or take one with the camera, shows it, and reports
 * it back through setResultData with a "uri" extra and a "directUri" flag. The caller's intent
 * sets where the camera file goes and which title, dates, category and preview image are shown.
 * onNewIntent applies these settings both at start and for later intents. The result starts as
 * cancelled and becomes OK only after a usable bitmap is decoded. Camera shots are downsampled,
 * turned upright and written back over the same file before being reported.
 */
package com.ixlavio.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class OncamImageSelect extends OncamChildActivity {

    /**
     * Request codes that onActivityResult uses to tell a camera return from a gallery return.
     */
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_GALLERY = 1;
    private static final String TAG = OncamImageSelect.class.getSimpleName();
    
    /**
     * Read once when the class loads; it is used when the intent has no "path" extra.
     */
    private static final String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String DEFAULT_FILE_NAME = "temp.jpg";
    
    Bitmap bitmap = null;
    private ImageView imageView;
    private Button galleryButton;
    private Button cameraButton;
    private Button backButton;
    private Button addButton;
    
    ProgressBar progressBar;
    
    private TextView eventNameText;
    private TextView startDateText;
    private TextView endDateText;
    private TextView categoryText;

    private RelativeLayout startDateLayout;
    private RelativeLayout endDateLayout;
    private RelativeLayout categoryLayout;
    
    /**
     * Built in onCreate and used by onNewIntent for preview images; a missing or failing image
     * shows the placeholder photo.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Set by onNewIntent from the "path" and "filename" extras, falling back to the external
     * storage root and temp.jpg. The camera writes to this path pair, and the result is read back
     * from it.
     */
    private String storagePath = null;
    private String fileName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageselect);
        // Backing out before any choice leaves the caller with a cancelled result.
        setResult(RESULT_CANCELED);

        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.image_photo)
                .showImageOnFail(R.drawable.image_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

    }

    @Override
    protected void onResume() {
        // super.onResume runs on both branches because Android requires it to be called; in the
        // null state the screen then closes at once.
        if (((OncamApplication) getApplication()).isAppNullState()) {
            super.onResume();
            finish();
        } else {
            super.onResume();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        

        // Views are looked up here, after onCreate, and onNewIntent is called only at the end
        // because it fills these views and sets the camera path.
        imageView = (ImageView) findViewById(R.id.imageView);
        galleryButton = (Button) findViewById(R.id.btnGallery);
        cameraButton = (Button) findViewById(R.id.btnCamera);
        backButton = (Button) findViewById(R.id.btn_back);
        addButton = (Button) findViewById(R.id.btn_add);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        eventNameText = (TextView) findViewById(R.id.txtEventName);
        startDateText = (TextView) findViewById(R.id.txtStartDate);
        endDateText = (TextView) findViewById(R.id.txtEndDate);
        categoryText = (TextView) findViewById(R.id.txtCategory);

        categoryLayout = (RelativeLayout) findViewById(R.id.layoutCategory);
        endDateLayout = (RelativeLayout) findViewById(R.id.layoutEndDate);
        startDateLayout = (RelativeLayout) findViewById(R.id.layoutStartDate);

        galleryButton.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), REQUEST_GALLERY);
            }
        });

        cameraButton.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera app saves the full image to storagePath/fileName instead of returning
                // a thumbnail, and onActivityResult reads the same path back.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(storagePath, fileName)));

                // Detaches the current drawable's callback from the view before another activity
                // takes over.
                if (null != imageView.getDrawable())
                    imageView.getDrawable().setCallback(null);

                startActivityForResult(intent, REQUEST_CAMERA);
            }
        });

        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v) {
                // The result is cancelled explicitly, so a photo chosen earlier is not reported
                // when leaving by back.
                setResult(RESULT_CANCELED, null);
                OncamImageSelect.this.onBackPressed();
            }
        });

        addButton.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v) {
                // Finishes with whatever result setResultData last recorded.
                OncamImageSelect.this.finish();
            }
        });
        
        onNewIntent(getIntent());
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the image after teardown, so the view stops referencing the bitmap.
        imageView.setImageBitmap(null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Starts from the placeholder, so an earlier image does not linger when a new intent
        // arrives.
        imageView.setImageResource(R.drawable.image_photo);
        

        storagePath = intent.hasExtra("path") ? intent.getStringExtra("path") : defaultPath;
        fileName = intent.hasExtra("filename") ? intent.getStringExtra("filename") : DEFAULT_FILE_NAME;

        if (intent.hasExtra("eventtitle")) {
            eventNameText.setText(intent.getStringExtra("eventtitle"));
            eventNameText.setVisibility(View.VISIBLE);
        }

        // This is checked after "eventtitle", so when both extras exist "title" wins.
        if (intent.hasExtra("title")) {
            eventNameText.setText(intent.getStringExtra("title"));
            eventNameText.setVisibility(View.VISIBLE);
        }

        // A missing or empty extra hides the field; for example, "starts" set to "" leaves the
        // start date GONE.
        if (intent.hasExtra("starts") && intent.getStringExtra("starts").length() > 0) {
            startDateText.setText(intent.getStringExtra("starts"));
            startDateText.setVisibility(View.VISIBLE);
        } else
            startDateText.setVisibility(View.GONE);

        if (intent.hasExtra("ends") && intent.getStringExtra("ends").length() > 0) {
            endDateText.setText(intent.getStringExtra("ends"));
            endDateText.setVisibility(View.VISIBLE);
        } else
            endDateText.setVisibility(View.GONE);

        if (intent.hasExtra("cat") && intent.getStringExtra("cat").length() > 0) {
            categoryText.setText(intent.getStringExtra("cat"));
            categoryText.setVisibility(View.VISIBLE);
        } else
            categoryText.setVisibility(View.GONE);

        // Each row's layout follows the visibility of its text view, so empty fields take no
        // space.
        startDateLayout.setVisibility(startDateText.getVisibility());
        endDateLayout.setVisibility(endDateText.getVisibility());
        categoryLayout.setVisibility(categoryText.getVisibility());

        if (intent.hasExtra("preview")) {
            // The loader handles both remote and local URIs; for local ones, the direct decode
            // below replaces its image when the decode succeeds.
            ImageLoader.getInstance().displayImage(intent.getStringExtra("preview"),
                    imageView, displayOptions);
            
            Bitmap bm = null;
            // Any decoded value not starting with "http" is taken as a file path; for example,
            // "%2Fsdcard%2Fp.jpg" decodes to "/sdcard/p.jpg" and is read straight from disk.
            if (!Uri.decode(intent.getStringExtra("preview")).startsWith("http")){
                bm  = BitmapFactory.decodeFile(Uri.decode(intent.getStringExtra("preview")));  
            }
            
            if (null != bm)
                imageView.setImageBitmap(bm);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks leave the current image and result unchanged.
        if (resultCode != RESULT_OK)
            return;

        Intent dataIntent = null;
        Bitmap newBitmap = null;

        // These options apply only to the camera file. Subsampling, together with RGB_565 at 2
        // bytes per pixel instead of 4, keeps large photos from exhausting memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 5;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (requestCode == REQUEST_CAMERA) {
            File imgFile = new File(storagePath, fileName);
            // The camera app may return OK without having written the file; the user is then
            // alerted and the result stays unchanged.
            if (!imgFile.exists()) {
                OncamApplication.alert(getString(R.string.cant_locate_image));
                return;
            }
            newBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

            try {
                    // A non-zero orientation, in degrees, rotates the bitmap; for example, 90
                    // turns a 400x300 image into 300x400, and true filters the rotated pixels.
                    int orientation = CommonUtils.getImageOrientation(imgFile.getAbsolutePath());
                    if (0 != orientation && null != newBitmap) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
                    }                   
                 
                FileOutputStream fos = null;
                try {
                    // Overwrites the original capture with the downsampled, upright JPEG at
                    // quality 100, so the file reported in "uri" matches what is shown.
                    fos = new FileOutputStream(imgFile.getAbsolutePath());
                    
                    if (null != newBitmap)
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (FileNotFoundException e) {
                    // keep the decoded bitmap even if it could not be written back
                } finally {
                    // Flush and close failures are swallowed; the bitmap is still shown and
                    // reported.
                    if (null != fos) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException ex) {
                            
                        }
                    }
                }
               
            } catch (OutOfMemoryError e) {
                // Running out of memory while rotating or encoding is only logged; a bitmap
                // decoded before that point is still used below, possibly unrotated.
                e.printStackTrace();
            }
                
            // directUri true marks a file URI built here from the camera file.
            if (newBitmap != null) {
                imageView.setImageBitmap(newBitmap);
                dataIntent = new Intent().putExtra("uri", Uri.fromFile(imgFile)).putExtra("directUri", true);
                setResultData(RESULT_OK, dataIntent);
            } else {
                setResultData(RESULT_CANCELED, null);
            }

            // Add is offered only when there is an image to return.
            addButton.setVisibility(newBitmap != null ? View.VISIBLE : View.GONE);

        } else if (requestCode == REQUEST_GALLERY) {
            try {
                // A null data intent or URI raises an exception that ends in the alert below,
                // leaving the result as it was.
                Uri selectedImageUri = data.getData();
                newBitmap = android.provider.MediaStore.Images.Media
                        .getBitmap(getContentResolver(), selectedImageUri);

                Log.DEBUG(TAG, "got from MediaStore bitmap " + newBitmap);

                // Images wider or taller than 400 pixels are cut to a quarter per side by a right
                // shift of 2; for example, 1600x1200 becomes 400x300, and 2000x300 becomes 500x75.
                if (400 < newBitmap.getWidth() || 400 < newBitmap.getHeight()){
                    Bitmap prev = Bitmap.createScaledBitmap(newBitmap, newBitmap.getWidth() >> 2,
                            newBitmap.getHeight() >> 2, false);
                    
                    Log.DEBUG(TAG, "got rescaled MediaStore bitmap " + newBitmap);
                    
                    if (null != prev){
                        // The full-size bitmap is recycled only once the smaller copy exists, so
                        // one bitmap is always left to show.
                        newBitmap.recycle();
                        newBitmap = prev ;   
                    }
                }
                imageView.setImageBitmap(newBitmap);
                // directUri false means the picked content URI is returned as given, not as a file
                // written here.
                dataIntent = new Intent().putExtra("uri", selectedImageUri).putExtra("directUri", false);
                setResultData(RESULT_OK, dataIntent);
                addButton.setVisibility(newBitmap != null ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                OncamApplication.alert(getString(R.string.cant_locate_image));
            }
        }
    }

}
