package com.ixlavio.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixlavio.android.AppConstants;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.ui.dialog.DialogActivity;
import com.ixlavio.android.ui.v4.QRDetailsActivity;
import com.ixlavio.android.ui.v4.QRScanActivity;
import com.ixlavio.android.ui.v4.components.RoundedBitmapDrawable;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserDaoUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for the screens: dialogs, toasts and notifications, the soft keyboard, names,
 * profile pictures, the camera state shared by the capture views, and opening the QR screens.
 */
public class UiUtils {

    private static final String TAG = "UiUtils";

    /**
     * Enables the extra timing lines some callers write through logLn.
     */
    public static boolean UiUtils_LOG_ENABLED = false;

    private static final boolean LEAK_CANARY_ENABLED = false;

    /** Longest first and last name shown before they are cut with "...". */
    private static final int MAX_FIRST_NAME_LENGTH = 12;
    private static final int MAX_LAST_NAME_LENGTH = 8;
    private static final int MAX_NAME_LENGTH = 10;

    /** Texts of the receiver-state alert (the resources hold no such strings yet). */
    private static final String RECEIVER_BUSY = "%1$s is busy right now.";
    private static final String RECEIVER_NOT_ANSWERING = "%1$s is not answering.";

    private static final int CONVERSATION_NOTIFICATION_ID = 7002;
    private static final int RECONNECT_NOTIFICATION_REQUEST = 7003;

    /** Shared state of the capture views: front camera, torch and zoom. */
    private static boolean cameraFacingFront = true;
    private static boolean flashOn = false;
    private static int currentZoomLevel = 0;

    private static int offlineNotificationId = -1;

    // ---------------------------------------------------------------- logging

    public static void logLn(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void printBundle(String prefix, Bundle bundle) {
        if (bundle == null) {
            logLn(prefix + "null");
            return;
        }
        for (String key : bundle.keySet()) {
            logLn(prefix + key + " = " + bundle.get(key));
        }
    }

    public static void printIntentBundle(String prefix, Intent intent) {
        printBundle(prefix, intent == null ? null : intent.getExtras());
    }

    public static boolean isLeakCanaryEnabled() {
        return LEAK_CANARY_ENABLED;
    }

    // ---------------------------------------------------------------- dialogs and toasts

    /**
     * Shows a message with an OK button. Without a listener, OK just closes it.
     */
    public static AlertDialog showInfoDialog(String message, String title, Context context,
                                             DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(android.R.string.ok, listener != null ? listener
                : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            Log.ERROR(TAG, "showInfoDialog: " + e);
        }
        return dialog;
    }

    public static void showAlertDialog(Context context, int messageId) {
        showInfoDialog(context.getString(messageId), context.getString(R.string.alert), context, null);
    }

    /**
     * OK and Cancel each close the dialog and then run their listener with the pressed button.
     */
    public static void showOkCancelDialog(Context context, int messageId, final View.OnClickListener okListener,
                                          final View.OnClickListener cancelListener) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                View button = ((AlertDialog) dialog).getButton(which);
                dialog.dismiss();
                View.OnClickListener target = which == DialogInterface.BUTTON_POSITIVE ? okListener : cancelListener;
                if (target != null) {
                    target.onClick(button);
                }
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The text goes before the message, e.g. "3 " + "Message copied.".
     */
    public static void showToast(Context context, String prefix, int messageId) {
        Toast.makeText(context, prefix + context.getString(messageId), Toast.LENGTH_SHORT).show();
    }

    public static void showSavingPictureErrorToast(Context context) {
        showToast(context, R.string.save_failed);
    }

    public static void showRecordingMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Raises an alert as its own screen, so it can come from any context.
     */
    public static void popupAlertActivity(Context context, int titleId, int messageId) {
        popupAlert(context, context.getString(titleId), context.getString(messageId));
    }

    private static void popupAlert(Context context, String title, String message) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(DialogActivity.TITLE_EXTRA, title);
        intent.putExtra(DialogActivity.MESSAGE_EXTRA, message);
        context.startActivity(intent);
    }

    /**
     * Tells the caller why the other side did not take the call: busy, or no answer.
     */
    public static void popupAlertActivityForReceiverState(Context context, String firstName, String lastName,
                                                          boolean isBusy) {
        String name = abbreviateFullName(firstName, lastName);
        String message = String.format(isBusy ? RECEIVER_BUSY : RECEIVER_NOT_ANSWERING, name);
        popupAlert(context, context.getString(R.string.alert), message);
    }

    public static void showRemoveFromGroupDialog(Context context, String message) {
        popupAlert(context, context.getString(R.string.alert), message);
    }

    /**
     * Closes the drop-in chatter question, answering it as "mute".
     */
    public static void dismissDropInChatterPermissionDialog(Context context) {
        context.sendBroadcast(new Intent(AppConstants.dropInBgChatterPermission));
    }

    public static void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    // ---------------------------------------------------------------- notifications

    /**
     * Shows a new chat message at the top of the screen; tapping it opens the conversation.
     */
    public static void showConversationDialog(Context context, Intent intent, String messageType) {
        String title = intent.getStringExtra("username");
        String text = intent.getStringExtra("message");
        if (messageType != null && !"chat".equalsIgnoreCase(messageType) && !"text".equalsIgnoreCase(messageType)) {
            text = "[" + messageType + "]";
        }
        PendingIntent pending = PendingIntent.getActivity(context, CONVERSATION_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title != null ? title : context.getString(R.string.oncam_application))
                .setContentText(text)
                .setTicker(text)
                .setSmallIcon(R.drawable.logo_oncam_notification)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending);
        notificationManager(context).notify(CONVERSATION_NOTIFICATION_ID, builder.build());
    }

    /**
     * Takes the message banner away once its conversation is on screen.
     */
    public static void hideConversationAlertDialog_back(Context context) {
        notificationManager(context).cancel(CONVERSATION_NOTIFICATION_ID);
    }

    /**
     * Posts a notification that broadcasts to the receiver when tapped.
     */
    public static void showNotificationWithClickAction(Context context, String message,
                                                       Class<?> receiverClass, int notificationId) {
        Intent intent = new Intent(context, receiverClass);
        PendingIntent pending = PendingIntent.getBroadcast(context, RECONNECT_NOTIFICATION_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.oncam_application))
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(R.drawable.logo_oncam_notification)
                .setAutoCancel(true)
                .setContentIntent(pending);
        notificationManager(context).notify(notificationId, builder.build());
    }

    public static void hideNotification(Context context, int notificationId) {
        notificationManager(context).cancel(notificationId);
    }

    /**
     * Keeps an "offline" notice up until the connection is back.
     */
    public static void showOfflineDialog(Context context, String message, int notificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.oncam_application))
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(R.drawable.logo_oncam_notification)
                .setOngoing(true);
        notificationManager(context).notify(notificationId, builder.build());
        offlineNotificationId = notificationId;
    }

    public static void hideOfflineDialog(Context context) {
        if (offlineNotificationId != -1) {
            notificationManager(context).cancel(offlineNotificationId);
            offlineNotificationId = -1;
        }
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ---------------------------------------------------------------- views and keyboard

    /**
     * Enables the chat input (text, record, send) while XMPP is connected and disables it while
     * not. With changeVisibility the views are shown and hidden instead.
     */
    public static void toggleUIAccToXmppCon(Fragment fragment, boolean connected, boolean changeVisibility,
                                            int... viewIds) {
        if (fragment == null || fragment.getView() == null) {
            return;
        }
        for (int id : viewIds) {
            View view = fragment.getView().findViewById(id);
            if (view == null) {
                continue;
            }
            if (changeVisibility) {
                view.setVisibility(connected ? View.VISIBLE : View.GONE);
            } else {
                view.setEnabled(connected);
                view.setAlpha(connected ? 1f : 0.5f);
            }
        }
    }

    public static void hideViewIfChinaLocale(Context context, View view) {
        if (view != null && CommonUtils.isChinaLocale(context)) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the child indexes from the group down, e.g. {0, 0, 3}.
     */
    public static View getChildAtPath(ViewGroup root, int[] path) {
        View view = root;
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard from whatever view has the focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        hideSoftKeyboard(activity, focused != null ? focused : activity.getWindow().getDecorView());
    }

    private static boolean hasHardwareKeyboard(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.keyboard != Configuration.KEYBOARD_NOKEYS
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public static void showSoftKeyboardIfNoHardwareKeyboard(Context context, View view) {
        showSoftKeyboardIfNoHardwareKeyboard(context, view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftKeyboardIfNoHardwareKeyboard(Context context, View view, int flags) {
        if (view == null || hasHardwareKeyboard(context)) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, flags);
        }
    }

    /**
     * For a view inside a dialog: the dialog's window is told to show the keyboard with it.
     */
    public static void showSoftKeyboardIfNoHardwareKeyboard(Context context, View view, AlertDialog dialog) {
        if (hasHardwareKeyboard(context)) {
            return;
        }
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        showSoftKeyboardIfNoHardwareKeyboard(context, view);
    }

    // ---------------------------------------------------------------- names

    /**
     * Capitalises the first letter: "anna" gives "Anna".
     */
    public static String firstLatterCapital(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Cleans a full name put together from parts: "null" parts and extra spaces go, each word
     * starts with a capital. "anna null" gives "Anna".
     */
    public static String getFullName(String fullName) {
        if (fullName == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : fullName.trim().split("\\s+")) {
            if (part.length() == 0 || part.equalsIgnoreCase("null")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(firstLatterCapital(part));
        }
        return sb.toString();
    }

    public static void setFullName(TextView view, String fullName) {
        view.setText(getFullName(fullName));
    }

    public static void setFullName(TextView view, String firstName, String lastName) {
        view.setText(abbreviateFullName(firstName, lastName));
    }

    private static String cut(String name, int max) {
        if (name == null || name.equalsIgnoreCase("null")) {
            return "";
        }
        name = name.trim();
        return name.length() > max ? name.substring(0, max) + "..." : name;
    }

    /**
     * A single name cut to ten characters plus "...".
     */
    public static String abbreviateName(String name) {
        return firstLatterCapital(cut(name, MAX_NAME_LENGTH));
    }

    /**
     * First and last name, each cut to its longest length. CJK names are written last name first
     * without a space.
     */
    public static String abbreviateFullName(String firstName, String lastName, int maxFirst, int maxLast) {
        String first = firstLatterCapital(cut(firstName, maxFirst));
        String last = firstLatterCapital(cut(lastName, maxLast));
        if (isCJK(first) || isCJK(last)) {
            return last + first;
        }
        return (first + " " + last).trim();
    }

    public static String abbreviateFullName(String firstName, String lastName) {
        return abbreviateFullName(firstName, lastName, MAX_FIRST_NAME_LENGTH, MAX_LAST_NAME_LENGTH);
    }

    /**
     * The first word is the first name, the rest the last name.
     */
    public static String abbreviateFullName(String fullName) {
        String name = getFullName(fullName);
        int space = name.indexOf(' ');
        if (space < 0) {
            return abbreviateFullName(name, null);
        }
        return abbreviateFullName(name.substring(0, space), name.substring(space + 1));
    }

    /**
     * True when the text holds a Chinese, Japanese or Korean character.
     */
    public static boolean isCJK(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || block == Character.UnicodeBlock.HIRAGANA
                    || block == Character.UnicodeBlock.KATAKANA
                    || block == Character.UnicodeBlock.HANGUL_SYLLABLES
                    || block == Character.UnicodeBlock.HANGUL_JAMO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the last occurrence only: ("a, b, c", ",", " and") gives "a, b and c".
     */
    public static String replaceLast(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    /**
     * A name, user name or JID of the person holds the query, ignoring case.
     */
    public static boolean peopleInfoContainsQuery(PeopleInfo info, String query) {
        if (query == null || query.trim().length() == 0) {
            return true;
        }
        if (info == null) {
            return false;
        }
        String q = query.trim().toLowerCase(Locale.getDefault());
        String[] fields = {info.firstName, info.lastName, info.name, info.username,
                info.firstName + " " + info.lastName};
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.getDefault()).contains(q)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Progress as "m:ss", or "h:mm:ss" from one hour, with "Nd " before it from one day. The
     * value is in milliseconds, as the player reports it.
     */
    public static String convertSecondsToDdHMmSs(long millis) {
        long seconds = millis / 1000;
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        String time = hours > 0 || days > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
        return days > 0 ? days + "d " + time : time;
    }

    // ---------------------------------------------------------------- users

    public static UserInfo loadUserInfo(Context context) {
        return new UserInfoPrefs(context).loadUserInfo();
    }

    /**
     * "123@host/res" gives "123".
     */
    public static String getUserIdFromJid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    public static int getIntUserIdFromJid(String jid) {
        return Integer.parseInt(getUserIdFromJid(jid).trim());
    }

    /**
     * Where the 128x128 profile picture of a user is served.
     */
    public static String getProfileImageUrl(int userId) {
        return HTTPServiceAPI.DOWNLOAD_URL + "profiles/128x128/" + userId + ".jpg";
    }

    private static UserContact findContact(int userId, Context context) {
        try {
            return UserDaoUtils.getInstance(context).getUserContactById(String.valueOf(userId));
        } catch (Exception e) {
            CommonUtils.printStackTrace(e);
            return null;
        }
    }

    public static String getUserInfoFullName(int userId, Activity activity) {
        UserContact contact = findContact(userId, activity);
        if (contact == null) {
            return "";
        }
        if (contact.getFirstName() != null || contact.getLastName() != null) {
            return abbreviateFullName(contact.getFirstName(), contact.getLastName());
        }
        return getFullName(contact.getFullName());
    }

    public static String getUserInfoProfileImg1(int userId, Activity activity) {
        UserContact contact = findContact(userId, activity);
        return contact != null && contact.getUrl1() != null ? contact.getUrl1() : getProfileImageUrl(userId);
    }

    public static String getUserInfoProfileImg2(int userId, Activity activity) {
        UserContact contact = findContact(userId, activity);
        return contact != null && contact.getUrl2() != null ? contact.getUrl2() : getProfileImageUrl(userId);
    }

    /**
     * The JSON that goes with a live call: the picture URL and the local user's names.
     */
    public static String prepareLiveCallXmppMessage(String imageUrl) {
        JSONObject json = new JSONObject();
        try {
            json.put("userImage", imageUrl == null ? "" : imageUrl);
            UserInfo user = OncamApplication.getInstance().getSession().getUser();
            if (user != null) {
                json.put("username", user.getUserName());
                json.put("firstname", user.getFirstName());
                json.put("lastname", user.getLastName());
            }
        } catch (Exception e) {
            CommonUtils.printStackTrace(e);
        }
        return json.toString();
    }

    // ---------------------------------------------------------------- images

    public static void loadImage(int userId, Activity activity, ImageView view) {
        loadImage(userId, activity, view, CommonUtils.getStandartAvatarOptions());
    }

    public static void loadImage(int userId, Activity activity, ImageView view, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(getProfileImageUrl(userId), view, options);
    }

    public static void loadRoundedImage(long userId, Activity activity, ImageView view, DisplayImageOptions options,
                                        ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(getProfileImageUrl((int) userId), view, options, listener);
    }

    /**
     * The user's picture from the image caches (memory, then disc), or null when it isn't cached.
     */
    public static Bitmap loadBitMapImage(int userId, Activity activity) {
        String url = getProfileImageUrl(userId);
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            return null;
        }
        List<Bitmap> cached = MemoryCacheUtil.findCachedBitmapsForImageUri(url, loader.getMemoryCache());
        if (cached != null && !cached.isEmpty()) {
            return cached.get(0);
        }
        File file = DiscCacheUtil.findInCache(url, loader.getDiscCache());
        if (file != null && file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    public static Bitmap loadBitMapImage(Integer userId, Activity activity) {
        return userId == null ? null : loadBitMapImage(userId.intValue(), activity);
    }

    /**
     * A round picture of the given size, as used for the action bar logo.
     */
    public static Drawable createRoundedBitmapDrawable(Activity activity, Bitmap bitmap, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        return new RoundedBitmapDrawable(scaled, size, size, 0, 0, null);
    }

    /**
     * A QR code of the text, colors[0] for the dark modules and colors[1] for the light ones.
     */
    public static Bitmap generateQRBitmapFromString(int width, int height, String text, int[] colors)
            throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? colors[0] : colors[1];
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // ---------------------------------------------------------------- QR screens

    public static void openScanQRCodeScreen(Activity activity) {
        activity.startActivity(new Intent(activity, QRScanActivity.class));
    }

    /**
     * The QR code of a user.
     */
    public static void openQRDetailsScreen(Activity activity, int userId, String profilePicUrl, String fullName) {
        activity.startActivity(new Intent(activity, QRDetailsActivity.class)
                .putExtra("UserId", userId)
                .putExtra("ProfilePicURL", profilePicUrl)
                .putExtra("FullName", fullName));
    }

    /**
     * The QR code of a group.
     */
    public static void openQRDetailsScreen(Activity activity, String groupId, String profilePicUrl, String fullName) {
        activity.startActivity(new Intent(activity, QRDetailsActivity.class)
                .putExtra("GroupId", groupId)
                .putExtra("ProfilePicURL", profilePicUrl)
                .putExtra("FullName", fullName));
    }

    /**
     * The QR code of the signed-in user.
     */
    public static void openQRDetailsScreenForAppOwner(Activity activity) {
        UserInfo user = OncamApplication.getInstance().getSession().getUser();
        int userId = OncamApplication.getInstance().getSession().getUserId();
        String picture = user != null && user.getProfilePictureUrl() != null
                ? user.getProfilePictureUrl() : getProfileImageUrl(userId);
        String name = user != null ? abbreviateFullName(user.getFirstName(), user.getLastName()) : "";
        openQRDetailsScreen(activity, userId, picture, name);
    }

    // ---------------------------------------------------------------- camera state

    public static boolean getCameraFacing() {
        return cameraFacingFront;
    }

    public static void setCameraFacing(boolean front) {
        cameraFacingFront = front;
    }

    public static boolean isFlashOn() {
        return flashOn;
    }

    public static void setFlashOn(boolean on) {
        flashOn = on;
    }

    public static int getCurrentZoomLevel() {
        return currentZoomLevel;
    }

    public static void setCurrentZoomLevel(int level) {
        currentZoomLevel = level;
    }

    /**
     * Sets the zoom when the camera has one, kept within its range.
     */
    public static void setCameraZoom(Camera camera, int level) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                parameters.setZoom(Math.max(0, Math.min(level, parameters.getMaxZoom())));
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            CommonUtils.printStackTrace(e);
        }
    }

    /**
     * Turns the torch on or off when the device has a flash.
     */
    public static void flashOnOff(Context context, Camera camera, boolean on) {
        if (camera == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (Exception e) {
            CommonUtils.printStackTrace(e);
        }
    }
}
