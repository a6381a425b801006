/*
 * Shows a QR code for a user or a group, together with a picture and a name, and lets the user
 * save the rendered view as an image. onCreate reads the intent extras and starts QRGenerateTask.
 * On a background thread the task draws the QR code, lays a logo and a rounded profile picture
 * over its centre, and stores the result in qrBitmap. When the task ends, updateViews puts the
 * name and qrBitmap on screen. The more link opens an options dialog whose choices are dispatched
 * by view tag. Choosing save calls saveQrImage, which captures the whole on-screen layout rather
 * than qrBitmap alone.
 */
package com.ixlavio.android.ui.v4;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamBaseActivity;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QRDetailsActivity extends OncamBaseActivity
{
    private static final String IMAGE_FORMAT = "png";

    private String groupId;
    private String profilePicUrl;
    private String fullName;
    private ImageView qrImageView;
    /**
     * A value of -1 means no user id was passed, and the group id is used instead.
     */
    private int userId;
    private TextView userNameView;
    private TextView moreTextView;
    private RoundedImageView profilePicView;
    private LinearLayout qrDetailLayout;

    /**
     * The final composed QR image, written by the background task and read by updateViews and
     * saveQrImage on the UI thread.
     */
    private Bitmap qrBitmap;
    /**
     * Fallback avatar decoded when no picture URL is given; otherwise it is loaded synchronously
     * inside the task.
     */
    private Bitmap profileBitmap;
    private Bitmap logoBitmap;
    private DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_qr_code_layout);
        profilePicView = (RoundedImageView) findViewById(R.id.profile_pic_image_view);
        userNameView = (TextView) findViewById(R.id.user_name_text_view);
        qrImageView = (ImageView) findViewById(R.id.qr_image_view);
        moreTextView = (TextView) findViewById(R.id.more_text_view);
        qrDetailLayout = (LinearLayout) findViewById(R.id.qrCodeDetailLinearLayout);
        moreTextView.setOnClickListener(new ShareDialogClickListener());
        Intent intent = getIntent();
        // The screen finishes at once unless a user id or a group id is supplied.
        userId = intent.getIntExtra("UserId", -1);
        if (intent == null || (userId == -1
                && intent.getStringExtra("GroupId") == null))
        {
            finish();
        }
        else
        {
            groupId = intent.getStringExtra("GroupId");
            profilePicUrl = intent.getStringExtra("ProfilePicURL");
            fullName = intent.getStringExtra("FullName");

            // Placeholder images cover loading, empty-URL and failure cases, with memory and disc
            // caching. The task reuses the same options for its synchronous load, so it can be
            // served from those caches.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.avatar)
                    .showImageForEmptyUri(R.drawable.ic_user_normal)
                    .showImageOnFail(R.drawable.ic_user_normal).cacheInMemory(true)
                    .cacheOnDisc(true).build();

            // With a URL the view is filled asynchronously; without one, the default avatar is
            // decoded so it can be drawn into the QR image.
            if (profilePicUrl != null)
            {
                ImageLoader.getInstance()
                        .displayImage(profilePicUrl, profilePicView, displayOptions);
            }
            else
            {
                profileBitmap = BitmapFactory
                        .decodeResource(getResources(), R.drawable.ic_user_normal);
            }
            logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_oncam_qr_code);

            // The task's own userId and groupId fields shadow the activity's, so the QR encodes
            // only the value given to the constructor chosen here; a user id wins when both are
            // present.
            if (userId != -1)
            {
                new QRGenerateTask(userId).execute();
            }

            else if (groupId != null)
            {
                new QRGenerateTask(groupId).execute();
            }
        }

    }

    /**
     * Builds the composed QR bitmap off the UI thread behind a progress dialog that cannot be
     * cancelled, then hands back to the activity in onPostExecute.
     */
    class QRGenerateTask extends AsyncTask<Void, Void, Void>
    {
        int userId;
        String groupId;
        ProgressDialog progressDialog;

        public QRGenerateTask(int userId)
        {
            this.userId = userId;
        }

        public QRGenerateTask(String groupId)
        {
            this.groupId = groupId;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(QRDetailsActivity.this);
            progressDialog.setTitle(QRDetailsActivity.this.getString(R.string.loading_));
            progressDialog.setMessage(QRDetailsActivity.this.getString(R.string.please_wait_));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Both sides come from the same 180dp dimension, converted to pixels and
                // truncated, so the QR is square.
                int width = (int) QRDetailsActivity.this.getResources()
                        .getDimension(R.dimen.dimen_180dp);
                int height = (int) QRDetailsActivity.this.getResources()
                        .getDimension(R.dimen.dimen_180dp);
                // A non-empty group id is encoded; otherwise the user id is turned into its
                // decimal string.
                if (groupId != null && !groupId.isEmpty())
                {
                    qrBitmap = UiUtils
                            .generateQRBitmapFromString(width, height, "" + groupId,
                                    new int[]{Color.BLACK, Color.WHITE});
                }
                else
                {
                    qrBitmap = UiUtils
                            .generateQRBitmapFromString(width, height, "" + userId,
                                    new int[]{Color.BLACK, Color.WHITE});
                }

                // A new bitmap with the same size and config receives the QR, and the overlays
                // below are drawn onto it through combinedCanvas.
                Bitmap combined = Bitmap.createBitmap(width, height, qrBitmap.getConfig());
                Canvas combinedCanvas = new Canvas(combined);
                combinedCanvas.drawBitmap(qrBitmap, 0, 0, null);
                qrBitmap.recycle();

                // drawing logo bitmap
                float dstSize = qrBitmap.getWidth() * 0.4f;
                // The logo width is 40% of the QR width, and its height keeps the logo's aspect
                // ratio. It is centred, then pushed down by a fifth of its height. Example: with a
                // 360 px QR, a 200x100 logo becomes 144x72 and is drawn at x 108 and y 144 + 14.4
                // = 158.4.
                float dstHeight =
                        logoBitmap.getHeight() * dstSize / (float) logoBitmap.getWidth();
                combinedCanvas.drawBitmap(
                        Bitmap.createScaledBitmap(logoBitmap, (int) dstSize, (int) dstHeight,
                                false), (width - dstSize) / 2,
                        (height - dstHeight) / 2 + dstHeight * 0.2f, null);

                // qrBitmap now refers to the composite, so later drawing on combinedCanvas still
                // ends up in it.
                qrBitmap = combined;

                // loadImageSync blocks until the picture is loaded, which is why it runs here off
                // the UI thread. A null result leaves profileBitmap null, and no picture is drawn.
                if (profilePicUrl != null)
                {
                    profileBitmap = ImageLoader.getInstance()
                            .loadImageSync(profilePicUrl, displayOptions);
                }
                if (profileBitmap != null)
                {
                    // The picture is a square 90% of the logo height, placed 35% of the logo width
                    // in from the logo's left edge and raised by 55% of the logo height.
                    // Continuing the example: it is 64 px, drawn at x 158.4 and y 158.4 - 39.6 =
                    // 118.8.
                    int profileSize = (int) (dstHeight * 0.9f);
                    combinedCanvas.drawBitmap(Bitmap.createScaledBitmap(
                            roundBitmap(profileBitmap), profileSize, profileSize,
                            false), (width - dstSize) / 2 + 0.35f * dstSize,
                            (height - dstHeight) / 2 + dstHeight * 0.2f - 0.55f * dstHeight,
                            null);
                }

            }
            catch (Exception e)
            {
                // Any failure is only printed, and qrBitmap may then be null or lack the overlays;
                // updateViews shows whatever is there.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread, where the dialog can be dismissed and the views updated.
            onTaskFinished(result);
        }

        // Crops the bitmap to a circle surrounded by a white ring
        private Bitmap roundBitmap(Bitmap bitmap)
        {

            // Returns null for a null input, so no overlay is drawn.
            if (bitmap == null)
            {
                return null;
            }

            Bitmap output = null;
            // The longer side sets the circle size, and px, a tenth of it, is the ring width.
            // Example: a 100x80 picture gives dimension 100, px 10 and a 120x120 output holding a
            // white disc, with the picture clipped to a 100 px circle inset by 10 px. CLAMP
            // repeats the edge pixels where the picture is shorter than the circle.
            float dimension = Math.max(bitmap.getWidth(), bitmap.getHeight());

            float px = dimension / 10.0f;
            float cornerPx = dimension + px * 2;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(px);

            RectF rectF = new RectF(0, 0, cornerPx, cornerPx);

            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            final Paint paint1 = new Paint();
            paint1.setAntiAlias(true);
            paint1.setShader(shader);

            RectF rect = new RectF(0, 0, dimension, dimension);
            output = Bitmap
                    .createBitmap((int) cornerPx, (int) cornerPx, bitmap.getConfig());
            Canvas canvas = new Canvas(output);
            // A corner radius as large as the side turns the rounded rectangle into a full white
            // disc.
            canvas.drawRoundRect(rectF, cornerPx, cornerPx, paint);
            // Shifts the origin by the ring width so the picture circle sits centred inside the
            // white disc.
            canvas.translate(px, px);
            canvas.drawRoundRect(rect, dimension, dimension, paint1);
            return output;
        }

        protected void onTaskFinished(Void result)
        {
            // The null check guards against the dialog not having been created.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            updateViews();
        }
    }

    /**
     * The name is set through UiUtils only when one was passed, and the image only when the task
     * produced a bitmap.
     */
    private void updateViews()
    {
        if (fullName != null)
        {
            UiUtils.setFullName(userNameView, fullName);
        }

        if (qrBitmap != null)
        {
            qrImageView.setImageBitmap(qrBitmap);
        }
    }

    private void saveQrImage()
    {
        // Nothing is saved, and no toast is shown, when no QR bitmap exists.
        if (qrBitmap != null)
        {
            // Files go under the public Pictures directory in OncamQR/Captures and are named after
            // the user id or the group id with a .jpg extension. Saving again for the same id
            // overwrites the earlier file.
            File output = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "OncamQR");

            File captureDir = new File(output, "Captures");
            if (!captureDir.exists())
            {
                captureDir.mkdirs();
            }
            String fileName;
            if (userId != -1)
            {
                fileName = userId + ".jpg";
            }
            else
            {
                fileName = groupId + ".jpg";
            }

            File capturesFile = new File(captureDir, fileName);

            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(capturesFile);
                // The more link is hidden before the capture so it is left out of the saved image;
                // the finally block shows it again.
                moreTextView.setVisibility(View.GONE);
                qrDetailLayout.setDrawingCacheEnabled(true);
                // Captures the layout's drawing cache and copies it to ARGB_8888, then writes it
                // as a JPEG at quality 100.
                Bitmap bitmap = qrDetailLayout.getDrawingCache(true)
                        .copy(Bitmap.Config.ARGB_8888, false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

                // The media scan lets gallery apps see the new file before the success toast.
                scanMediaFile(this, capturesFile.getAbsolutePath());
                Toast.makeText(this, getString(R.string.image_successfully_saved), Toast.LENGTH_LONG)
                        .show();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_LONG).show();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_LONG).show();
            }
            finally
            {
                moreTextView.setVisibility(View.VISIBLE);
                // The drawing cache is released whether or not the save succeeded.
                qrDetailLayout.destroyDrawingCache();
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts a media-scanner request for the file's URI so that media apps index it.
     */
    public static void scanMediaFile(Context context, String filePath)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The title depends on whether a non-empty group id was read in onCreate, which runs
        // before this.
        if (groupId != null && !groupId.isEmpty())
        {
            getActionBar().setTitle(R.string.group_qr_code);
        }
        else
        {
            getActionBar().setTitle(R.string.my_qr_code);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base handler runs first, but its result is ignored. Every item is reported as
        // handled, and only home acts, by finishing.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Each dialog option gets its own instance holding the dialog, so it can dismiss the dialog
     * before acting.
     */
    class ShareOptionClickListener implements View.OnClickListener
    {
        Dialog dialog;

        ShareOptionClickListener(Dialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view)
        {
            // Options are told apart by view tag. A null tag does nothing and leaves the dialog
            // open; any other unrecognised tag only dismisses it.
            Object tag = view.getTag();

            if (tag != null)
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }

                if (tag.toString().equals("SHARE_QR_CODE"))
                {
                    Toast.makeText(QRDetailsActivity.this,
                            QRDetailsActivity.this.getString(R.string.feature_not_implemented_yet),
                            Toast.LENGTH_LONG).show();
                }
                else if (tag.toString().equals("SCAN_QR_CODE"))
                {
                    // The scanner screen replaces this one.
                    UiUtils.openScanQRCodeScreen(QRDetailsActivity.this);
                    finish();
                }
                else if (tag.toString().equals("SAVE_IMAGE"))
                {
                    saveQrImage();
                }
            }
        }
    }

    class ShareDialogClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Back, outside touches and cancel are all disabled, so the dialog closes only through
            // an option view that has a tag.
            Dialog dialog = new Dialog(QRDetailsActivity.this)
            {
                @Override
                public void onBackPressed()
                {
                    return;
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.qr_share_dialog_layout);

            TextView shareQrCode = (TextView) dialog.findViewById(R.id.share_qr_code_text_view);
            TextView scanQrCode = (TextView) dialog.findViewById(R.id.scan_qr_code_text_view);
            TextView saveImage = (TextView) dialog.findViewById(R.id.save_image_text_view);
            TextView cancel = (TextView) dialog.findViewById(R.id.cancel_text_view);
            shareQrCode.setOnClickListener(new ShareOptionClickListener(dialog));
            scanQrCode.setOnClickListener(new ShareOptionClickListener(dialog));
            saveImage.setOnClickListener(new ShareOptionClickListener(dialog));
            cancel.setOnClickListener(new ShareOptionClickListener(dialog));
            dialog.show();
        }
    }

}
