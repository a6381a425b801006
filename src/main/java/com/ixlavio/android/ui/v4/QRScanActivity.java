/*
 * Scans a QR code with the camera or from a gallery image and acts on its text. A numeric code
 * opens that user's profile. Any other non-empty text joins a private group over XMPP, opening the
 * room directly when it is already stored locally. Empty or undecodable codes exit with an
 * "invalid" toast. A Handler timer closes the activity when nothing finishes in time: resuming,
 * scanning or returning from the gallery restarts a 30 s quiet-exit timer, and a join request
 * replaces it with a 40 s failure timer. Join replies arrive as "QRGroupJoined" or
 * "QRGroupInvalid" broadcasts, and gallery images are decoded off the main thread by QrDecodeTask.
 */
package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.ui.NoTitleActivity;
import com.ixlavio.android.usercache.UserDaoUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

public class QRScanActivity extends NoTitleActivity implements
        CustomZXingScannerView.ResultHandler, Runnable {
    /**
     * Shown while a group-join reply is awaited; dismissProgressDialog hides it and nulls it so a
     * second dismissal does nothing.
     */
    ProgressDialog progressDialog;
    private CustomZXingScannerView scannerView;
    private ScanButtonListener buttonListener;
    private Button cancelButton, albumButton;
    private TextView myQrCodeLabel;
    /**
     * Matched in onActivityResult to recognise the gallery pick.
     */
    private int pickImageRequestCode = 1111;
    /**
     * Delays are in milliseconds: 30 s before a quiet exit and 40 s to wait for a join reply.
     */
    private int resultDelay = 30 * 1000;
    private int joinTimeout = 40 * 1000;
    private final int messageSuccess = 1;
    private final int messageFailure = 2;
    /**
     * Passing this to scheduleResultTimeout cancels both pending timers without scheduling a new
     * one.
     */
    private final int noCode = -1;
    /**
     * Created during activity construction, so its messages run on the main thread. A success
     * message exits quietly; a failure message exits with the invalid-code toast.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case messageSuccess:
                    exitScanner(true);
                    break;
                case messageFailure:
                    exitScanner(false);
                    break;
            }
        }

    };

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.loading_));
        progressDialog.setMessage(getString(R.string.please_wait_));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.qr_scan_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scannerView = (CustomZXingScannerView) findViewById(R.id.qr_scan_view);
        scannerView.setAutoFocus(true);
        buttonListener = new ScanButtonListener();
        cancelButton = (Button) findViewById(R.id.cancel_button);
        albumButton = (Button) findViewById(R.id.album_button);
        albumButton.setOnClickListener(buttonListener);
        // The album and cancel buttons start disabled and are enabled one second after the camera
        // starts in startScanning.
        albumButton.setEnabled(false);
        myQrCodeLabel = (TextView) findViewById(R.id.my_qr_code_label);
        cancelButton.setOnClickListener(buttonListener);
        cancelButton.setEnabled(false);
        cancelButton.setVisibility(View.GONE);
		myQrCodeLabel.setOnClickListener(buttonListener);
		// The same receiver is registered for both actions; onDestroy unregisters it.
		registerReceiver(mGroupJoinedReceiver, new IntentFilter("QRGroupJoined"));
		registerReceiver(mGroupJoinedReceiver, new IntentFilter("QRGroupInvalid"));
    }

    @Override
    public void run() {
    }

    private void startScanning() {
        scannerView.startCamera();
        // The one-second delay keeps the buttons inactive while the camera is starting.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                albumButton.setEnabled(true);
                cancelButton.setEnabled(true);
                cancelButton.setVisibility(View.VISIBLE);
            }
        }, 1 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        startScanning();
        // Also runs when returning from the gallery picker, so each visit gets a fresh 30 s.
        scheduleResultTimeout(messageSuccess, resultDelay);
    }

    private void scheduleResultTimeout(int resultStatus, long delay) {
        // Both message kinds are removed first, so at most one timer is ever pending; for example,
        // joinGroup's 40 s failure timer replaces the 30 s success timer.
        handler.removeMessages(messageSuccess);
        handler.removeMessages(messageFailure);
        if (resultStatus != noCode)
            handler.sendEmptyMessageDelayed(resultStatus, delay);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause keeps a timer from finishing the activity while another screen, such
        // as the gallery, is in front.
        scheduleResultTimeout(noCode, 0);
        scannerView.stopCamera(); // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        String result = (rawResult.getText());
        UiUtils.logLn("PG: QR: TEXT  : " + rawResult.getText()); // Prints scan results
        UiUtils.logLn("PG: QR: FORMAT:" + rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417)
        scheduleResultTimeout(messageSuccess, resultDelay);
        try {
            // Any integer text, including "0" or a negative number, goes to openProfile here;
            // "1234" opens profile 1234, while "abc" throws and takes the group path.
            int userId = Integer.parseInt(result);
            openProfile(userId);
        } catch (NumberFormatException ex) {
            // Non-numeric codes are treated as group join ids
            if (result != null && !result.isEmpty()) {
                // A group join needs an authenticated XMPP connection; without one, the user sees
                // a toast and the activity exits quietly.
                if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                    joinGroup(result);
                    return;
                } else {
                    UiUtils.showToast(QRScanActivity.this, R.string.not_able_to_connect_to_server);
                    exitScanner(true);
                    return;
                }
            } else {
                exitScanner(false);
            }
        } catch (Exception e) {
            exitScanner(false);
        }
        // Only the two group branches return early, so this line also runs after the profile and
        // exit paths.
        scannerView.resumeScanning(this); // Resume scanning with callback
    }

    private void joinGroup(String joinId) {
        // If no join broadcast arrives within 40 s, the failure timer exits with the invalid-code
        // toast.
        scheduleResultTimeout(messageFailure, joinTimeout);
        PrivateRoomInfo privateRoomInfo = UserDaoUtils.getInstance(QRScanActivity.this)
                .getPrivateRoomInfoByGroupId(joinId);
        // A room already stored locally is opened directly, with no server request.
        if (privateRoomInfo != null) {
            Intent intent = new Intent(QRScanActivity.this,
                    OncamChatRoomActivity.class);
            intent.putExtra(
                    "userid",
                    privateRoomInfo.roomId);
            intent.putExtra(
                    "username",
                    privateRoomInfo.name);
            intent.putExtra(
                    "roomavatar",
                    privateRoomInfo.url);
            intent.putExtra(
                    "moderatorId",
                    privateRoomInfo.moderatorId);
            startActivity(intent);
            finish();
        } else {
            Log.DEBUG("QRScanActivity", "joinGroup -:- request to join group - result ==> " + joinId);
            showProgressDialog();
            // The server's answer arrives as a broadcast handled by mGroupJoinedReceiver.
            OncamXmppConnection.getInstance().sendXmppMessageForPrivateRoomJoinUsingQR(joinId);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while scanning
    }

    /**
     * isQuit true exits without a message and false shows the invalid-code toast; both dismiss any
     * progress dialog and finish.
     */
    private void exitScanner(boolean isQuit) {
        dismissProgressDialog();
        scannerView.setAutoFocus(false);
        scannerView.stopCamera();
        if (!isQuit) {
            UiUtils.showToast(QRScanActivity.this, R.string.invalid_qr_code);
        }
        finish();
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, pickImageRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with data is decoded; any other result just restarts the timer
        // below.
        if (requestCode == pickImageRequestCode
                && resultCode == Activity.RESULT_OK && null != data) {

            Uri selectedImage = data.getData();
            // The DATA column yields a file path; imagePath stays null when the provider returns
            // no row or lacks the column.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            String imagePath = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) {
                        imagePath = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
            new QrDecodeTask(imagePath).execute();
        }
        scheduleResultTimeout(messageSuccess, resultDelay);
    }

    /**
     * Copies every ARGB pixel into an int array, binarises it, and lets MultiFormatReader try its
     * formats; for example, a 1000×800 image needs an 800,000-int array. Returns null when no code
     * is found, after logging the error.
     */
    public static String decodeQrCode(Bitmap image) {
        int size = image.getWidth() * image.getHeight();
        int[] pixels = new int[size];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
                image.getHeight());
        LuminanceSource source = new RGBLuminanceSource(image.getWidth(),
                image.getHeight(), pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new MultiFormatReader();
        String result = null;
        try {
            Result decode = reader.decode(bitmap);
            result = decode.getText();
        } catch (Exception e) {
            Log.ERROR("QrTest", "Error decoding barcode", e);
        }
        return result;
    }

    class QrDecodeTask extends AsyncTask<Void, Void, Void> {
        String imagePath;
        ProgressDialog progressDialog;
        /**
         * decodeSucceeded ends true only when the text parses as an integer; rawText keeps
         * non-numeric text for the group path.
         */
        boolean decodeSucceeded = true;
        String rawText = null;
        Integer decodedId = null;

        public QrDecodeTask(String path) {
            imagePath = path;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(QRScanActivity.this);
            progressDialog.setTitle(getString(R.string.loading_));
            progressDialog.setMessage(getString(R.string.please_wait_));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String qrCode = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                qrCode = decodeQrCode(bitmap);
                // Integer.parseInt throws NumberFormatException on null, so an image with no code
                // fails here with rawText null and later exits as invalid.
                decodedId = Integer.parseInt(qrCode);
                decodeSucceeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                decodeSucceeded = false;
                rawText = qrCode;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                decodeSucceeded = false;
                rawText = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            showResult(param);
        }

        protected void showResult(Void param) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The gallery path opens a profile only for ids above zero; a parsed "0" or "-5"
            // leaves decodeSucceeded true, skips both branches and exits as invalid.
            if (decodeSucceeded && decodedId > 0) {
                openProfile(decodedId);
            } else if (!decodeSucceeded && rawText != null && rawText.trim().length() != 0) {
                if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                    joinGroup(rawText);
                } else {
                    UiUtils.showToast(QRScanActivity.this, R.string.not_able_to_connect_to_server);
                    exitScanner(true);
                }
            } else {
                exitScanner(false);
            }
        }

    }

    private void openProfile(int userId) {
        Intent navigationIntent = new Intent(QRScanActivity.this, OncamProfileActivity.class);
        // CLEAR_TOP plus the OPEN_THROUGH extra mark the profile as opened from a QR scan; this
        // activity then finishes.
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        navigationIntent.putExtra("userid", userId);
        navigationIntent.putExtra("OPEN_THROUGH", "QR_SCAN");
        startActivity(navigationIntent);
        finish();
    }

    class ScanButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Buttons are told apart by the view tags "CANCEL", "ALBUM" and "MY_QR_CODE"; views
            // without a tag are ignored.
            Object tag = view.getTag();
            if (tag != null) {
                if (tag.toString().equals("CANCEL")) {
                    // Each button disables the other to prevent a second action while this one
                    // runs.
                    albumButton.setEnabled(false);
                    exitScanner(true);
                } else if (tag.toString().equals("ALBUM")) {
                    cancelButton.setEnabled(false);
                    pickImageFromGallery();
                } else if (tag.toString().equals("MY_QR_CODE")) {
                    try {
                        UiUtils.openQRDetailsScreenForAppOwner(QRScanActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mGroupJoinedReceiver);
    }

    private BroadcastReceiver mGroupJoinedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.DEBUG("QRScanActivity", "mGroupJoinedReceiver.onReceive()  -:- intent ==> " + intent);

            if ("QRGroupJoined".equals(intent.getAction())) {
                String qrInvite = intent.getStringExtra("qr_invite");
                if (qrInvite != null && !qrInvite.isEmpty()) {
                    // Only "qr_join_success" is acted on; any other value leaves the progress
                    // dialog and the 40 s failure timer running until the timer exits.
                    if ("qr_join_success".equals(qrInvite)) {
                        dismissProgressDialog();
                        // The room id travels under the "userid" key, the same key joinGroup uses
                        // for a stored room.
                        startActivity(new Intent(QRScanActivity.this, OncamChatRoomActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("userid", intent.getStringExtra("roomid"))
                                .putExtra("qr_group_chat_room", true));
                        finish();
                    }
                }
            } else if ("QRGroupInvalid".equals(intent.getAction())) {
                dismissProgressDialog();
                exitScanner(false);
                finish();
            }
        }
    };
}
