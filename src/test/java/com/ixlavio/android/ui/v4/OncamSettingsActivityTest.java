package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (and the intro's replay): the settings screen loads the signed-in user's
 * settings from the stand-in, its toggles write them back, sharing to Twitter and YouTube signs in
 * on the stand-in's Twitter and Google pages, and its links open their screens; the storage screen
 * clears the selected kind of files.
 */
@RunWith(RobolectricTestRunner.class)
public class OncamSettingsActivityTest {

    private BackendServer server;
    private AppHost host;
    private BackendState.User me;

    /** The one answer a request gets. */
    @Before
    public void signIn() throws Exception {
        server = BackendServer.start(0);
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        System.setProperty("oncam.twitter.url", base + "twitter/");
        System.setProperty("oncam.google.url", base + "google/");
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host = new AppHost();
        host.launch(3000);
        IOncamService service = host.app().getService();
        service.signupOncam("sam", "sam@mail.test", "pw", "Sam", "Roe", 1, 1, 1990, "0", "", "", "", new TwoPeople.Answer());
        Thread.sleep(1000);
        service.requestSessionToken(0);
        TwoPeople.Answer login = new TwoPeople.Answer();
        service.login("sam@mail.test", "pw", login);
        UserInfo user = (UserInfo) login.await();
        OncamApplication.getInstance().getSession().setUserInfo(user);
        me = server.getState().user(user.getUserId());
    }

    @After
    public void stopServer() {
        for (String key : new String[]{"oncam.api.url", "oncam.download.url", "oncam.twitter.url", "oncam.google.url"})
            System.clearProperty(key);
        server.stop();
    }

    private Activity openSettings() {
        host.app().startActivity(new Intent(host.app(), OncamSettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(3000);
        Activity settings = host.top();
        assertTrue(host.describe(), settings instanceof OncamSettingsActivity);
        return settings;
    }

    /** Scrolls the screen to the view, as a person would, and taps the text shown there. */
    private boolean tapScrolledTo(Activity screen, int id, String text) {
        View v = screen.findViewById(id);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        host.run(200);
        return host.tap(text);
    }

    /** Runs the app until the view shows the state, or fails after a while. */
    private void awaitSelected(View v, boolean selected) {
        for (int i = 0; i < 50 && v.isSelected() != selected; i++)
            host.run(200);
        assertEquals(selected, v.isSelected());
    }

    /** Plays the browser on a sign-in page: fetches it, sends its form with one field filled, returns where it redirects. */
    private static String signInOnPage(String url, String field, String value) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertTrue(html, html.contains("name=\"" + field + "\""));
        HttpURLConnection form = (HttpURLConnection) new URL(url + "&" + field + "=" + value).openConnection();
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        return form.getHeaderField("Location");
    }

    @Test
    public void settingsLoadFromTheServerAndTogglesWriteThemBack() throws Exception {
        me.settings.put("notify_when_people_follow_me", true);
        Activity settings = openSettings();
        CheckBox followMe = (CheckBox) settings.findViewById(R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox);
        CheckBox record = (CheckBox) settings.findViewById(R.id.v4_oncam_settings_allow_viewers_to_record_live_events_checkbox);
        for (int i = 0; i < 25 && !followMe.isEnabled(); i++)
            host.run(200);
        assertTrue("settings never loaded", followMe.isEnabled() && followMe.isChecked());

        followMe.performClick();
        host.run(1500);
        assertEquals(Boolean.FALSE, me.settings.get("notify_when_people_follow_me"));
        assertTrue(followMe.isEnabled());
        // checked lets viewers record: the server keeps the opposite, a block flag
        boolean allowed = record.isChecked();
        record.performClick();
        host.run(1500);
        assertEquals(allowed, me.settings.get("blockOtherUserTorecordInMyProfile"));

        // About shows the version; How to replays the intro; the links open their screens
        assertTrue(tapScrolledTo(settings, R.id.v4_oncam_settings_about, "About"));
        host.run(500);
        assertNotNull(((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("about dialog"));
        assertTrue(host.describe(), host.describe().contains("v" + CommonUtils.getAppVersion(settings)));
        assertTrue(host.tap("OK"));
        host.run(300);
        assertTrue(tapScrolledTo(settings, R.id.about_text_base, settings.getString(R.string.settings_about_oncam)));
        host.run(500);
        assertTrue(host.describe(), host.tap("How to"));
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof OncamIntroSlidesActivity);
        assertTrue(host.top().getIntent().getBooleanExtra("isHowTo", false));
        host.top().finish();
        host.run(500);
        assertTrue(tapScrolledTo(settings, R.id.v4_oncam_settings_public_call_notifications, "Public call notifications"));
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof OncamPublicCallNotificationsActivity);
    }

    @Test
    public void sharingToTwitterSignsInOnTheTwitterPageAndLinksTheAccount() throws Exception {
        Activity settings = openSettings();
        View twitter = settings.findViewById(R.id.button_twitter);
        for (int i = 0; i < 25 && !twitter.isEnabled(); i++)
            host.run(200);
        twitter.performClick();
        host.run(2000);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("twitter");
        WebView web = (WebView) dialog.getView().findViewById(R.id.webview);
        ShadowWebView browser = shadowOf(web);
        for (int i = 0; i < 25 && browser.getLastLoadedUrl() == null; i++)
            host.run(200);
        String page = browser.getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://127.0.0.1:" + server.getPort() + "/twitter/oauth/authenticate?oauth_token="));

        // the person signs in on the page; its redirect to the app's callback goes to the dialog
        String callback = signInOnPage(page, "screen_name", "sambird");
        assertTrue(callback, callback.startsWith("x-oauthflow-twitter://callback"));
        browser.getWebViewClient().shouldOverrideUrlLoading(web, callback);
        awaitSelected(twitter, true);
        assertEquals(Boolean.TRUE, me.settings.get("twitterLink"));
        assertEquals(Boolean.TRUE, me.settings.get("videoRecordingTWTPost"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void sharingToYoutubeSignsInOnTheGooglePage_closingItLeavesSharingOff() throws Exception {
        Activity settings = openSettings();
        View youtube = settings.findViewById(R.id.button_oncam);
        for (int i = 0; i < 25 && !youtube.isEnabled(); i++)
            host.run(200);

        // closed without signing in: sharing stays off
        youtube.performClick();
        host.run(1000);
        assertTrue(host.tap("Close"));
        host.run(1500);
        assertFalse(youtube.isSelected());
        assertFalse(Boolean.TRUE.equals(me.settings.get("videoRecordingYTPost")));

        youtube.performClick();
        host.run(1000);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("google");
        WebView web = (WebView) dialog.getView().findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://127.0.0.1:" + server.getPort() + "/google/o/oauth2/auth?client_id="));
        String redirect = signInOnPage(page, "email", "sam%40mail.test");
        assertTrue(redirect, redirect.startsWith(settings.getString(R.string.oauth_redirect_uri) + "?code="));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        awaitSelected(youtube, true);
        assertEquals(Boolean.TRUE, me.settings.get("videoRecordingYTPost"));
        assertTrue(new AppPreferences().contains("googleCode"));
    }

    @Test
    public void aCoverImageChosenInTheImageScreenIsUploaded() throws Exception {
        Activity settings = openSettings();
        View cover = settings.findViewById(R.id.v4_oncam_settings_set_cover_image);
        for (int i = 0; i < 25 && !cover.isEnabled(); i++)
            host.run(200);
        assertTrue(tapScrolledTo(settings, R.id.v4_oncam_settings_set_cover_image, "Set cover image"));
        host.run(1000);
        Intent asked = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(com.ixlavio.android.ui.OncamImageSelect.class.getName(), asked.getComponent().getClassName());

        // the image screen hands back a picture file
        File picture = new File(host.app().getCacheDir(), "cover.jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.RGB_565);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        host.top().finish();
        host.run(300);
        shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("uri", android.net.Uri.fromFile(picture)).putExtra("directUri", true));
        for (int i = 0; i < 25 && me.canvasImageUrl.isEmpty(); i++)
            host.run(200);
        assertTrue(me.canvasImageUrl.length() > 0);
        assertTrue(cover.isEnabled());
    }

    @Test
    public void storageClearsTheSelectedKindOfFiles() throws Exception {
        File images = new File(CommonUtils.getImageFileDirPath());
        File videos = new File(CommonUtils.getVideoFileDirPath());
        images.mkdirs();
        videos.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(images, "a.jpg"))) {
            out.write(new byte[2048]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(videos, "b.mp4"))) {
            out.write(new byte[4096]);
        }
        Activity settings = openSettings();
        assertTrue(tapScrolledTo(settings, R.id.storage_settings_text, "Storage"));
        host.run(1500);
        Activity storage = host.top();
        assertTrue(host.describe(), storage instanceof OncamFileStorageActivity);
        View clear = storage.findViewById(R.id.button_storage);
        assertFalse(clear.isEnabled());
        assertEquals(View.VISIBLE, storage.findViewById(R.id.storage_image_container).getVisibility());
        assertEquals(View.GONE, storage.findViewById(R.id.storage_audio_container).getVisibility());
        assertTrue(((TextView) storage.findViewById(R.id.storage_total_size)).getText().length() > 0);

        storage.findViewById(R.id.storage_image_select_button).performClick();
        assertTrue(clear.isEnabled());
        clear.performClick();
        host.run(300);
        assertTrue(host.describe(), host.tap("OK"));
        host.run(2000);
        assertFalse(new File(images, "a.jpg").exists());
        assertTrue(new File(videos, "b.mp4").exists());
        assertEquals(View.GONE, storage.findViewById(R.id.storage_image_container).getVisibility());
        assertEquals(View.VISIBLE, storage.findViewById(R.id.storage_video_container).getVisibility());
    }
}
