package com.ixlavio.android.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.service.OncamService;
import com.ixlavio.android.ui.v4.people.PhoneContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part around the app under Robolectric: binds OncamService when the app asks for
 * it, starts each activity the app starts (a singleTop activity already on top gets the intent
 * through onNewIntent), creates each service it starts, drops finished ones, and runs the main thread while the app's own threads
 * work. describe() tells what the screen on top shows.
 */
public class AppHost {

    private final OncamApplication app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Intent> started = new ArrayList<Intent>();
    private final List<String> heldBack = new ArrayList<String>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    /** Screens started for a result, with the intent that started them. */
    private final Map<Activity, Intent> forResult = new HashMap<Activity, Intent>();
    /** After home(): the screen on top is stopped behind Android's home screen. */
    private boolean atHome;

    public AppHost() {
        app = (OncamApplication) RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.ixlavio.android.service.OncamService.BIND").setPackage(app.getPackageName());
        OncamService service = Robolectric.buildService(OncamService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OncamService.class), service.onBind(bind));
        // the device plays the sounds the app bundles (a ring, say) as three-second clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // a phone has a contacts provider (Robolectric has none): the contacts of -Doncam.contacts
        // ("Name:number-or-email[:...];..."), else an empty one, unless a test set its own
        if (app.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null) {
            List<String> contacts = new ArrayList<String>();
            for (String contact : System.getProperty("oncam.contacts", "").split(";")) {
                String[] parts = contact.split(":");
                for (int i = 1; i < parts.length; i++)
                    Collections.addAll(contacts, parts[0].trim(), parts[i].trim());
            }
            PhoneContacts.install(contacts.toArray(new String[0]));
        }
    }

    public OncamApplication app() {
        return app;
    }

    /** Starts the app from its launcher entry and lets it run for the given time. */
    public void launch(int millis) {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run(millis);
    }

    /** Runs the main thread for about the given time, starting what the app starts meanwhile. */
    public void run(int millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // nothing draws here, so the scrolls a draw would move on (a pager turning to a
            // page) are moved on by hand
            if (top() != null)
                computeScroll(top().getWindow().getDecorView());
            if (top() != null)
                textureSurfaces(top().getWindow().getDecorView());
            if (top() != null)
                layoutAnimations(top().getWindow().getDecorView());
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                start(next);
            while ((next = shadowOf(app).getNextStartedService()) != null)
                startService(next);
            stopServices();
            reportTopActivity();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void computeScroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                computeScroll(((ViewGroup) v).getChildAt(i));
    }

    /** Android's running-task list names the screen on top (the app asks it whether a chat is open). */
    private void reportTopActivity() {
        Activity top = top();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top != null ? top.getComponentName() : null;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(top != null ? Collections.singletonList(task) : Collections.<ActivityManager.RunningTaskInfo>emptyList());
    }

    /** Creates a started service once, as Android would, and hands it each start command. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null || name.equals(OncamService.class.getName()))
            return;
        try {
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, services.size());
        } catch (Exception e) {
            System.out.println("service " + name + " failed: " + e);
        }
    }

    /** Destroys the services stopped by stopService or stopSelf, as Android would. */
    private void stopServices() {
        Intent next;
        while ((next = shadowOf(app).getNextStoppedService()) != null)
            if (next.getComponent() != null && services.containsKey(next.getComponent().getClassName()))
                services.remove(next.getComponent().getClassName()).onDestroy();
        for (String name : new ArrayList<String>(services.keySet()))
            if (shadowOf(services.get(name)).isStoppedBySelf())
                services.remove(name).onDestroy();
    }

    /** Screens of this class are recorded in startedIntents but not opened. */
    public void holdBack(Class<? extends Activity> activityClass) {
        heldBack.add(activityClass.getName());
    }

    /** Every intent the app started, in order. */
    public List<Intent> startedIntents() {
        return started;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        started.add(intent);
        try {
            if (answerAsPhoneApp(intent))
                return;
            ComponentName component = intent.getComponent();
            // an outside app's screen (a web page in the browser, the SMS composer): recorded and printed, not opened
            if (component == null) {
                outsideApp(intent);
                return;
            }
            if (heldBack.contains(component.getClassName()))
                return;
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
            // a new cleared task: the screens of the old one finish
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                for (ActivityController<? extends Activity> c : stack)
                    c.get().finish();
            Activity top = top();
            if (top != null && top.getClass().getName().equals(component.getClassName())
                    && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                        || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                if (atHome)
                    stack.get(stack.size() - 1).restart();
                stack.get(stack.size() - 1).newIntent(intent);
                if (atHome)
                    stack.get(stack.size() - 1).resume();
                atHome = false;
                return;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(component.getClassName()), intent);
            if (top != null && !atHome)
                stack.get(stack.size() - 1).pause().stop();
            atHome = false;
            stack.add(controller);
            if (requestCode(intent) >= 0)
                forResult.put(controller.get(), intent);
            controller.setup();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + intent, e);
        }
    }

    /** The outside app started for a result, and the screen that asked (back from the app answers it). */
    private Intent outside;
    private Activity outsideAsker;

    private void outsideApp(Intent intent) {
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        StringBuilder sb = new StringBuilder("  (the phone opens another app: ").append(shown.getAction());
        if (shown.getData() != null)
            sb.append(' ').append(shown.getData());
        if (shown.getExtras() != null)
            for (String key : shown.getExtras().keySet()) {
                Object value = shown.getExtras().get(key);
                sb.append(", ").append(key).append('=').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
            }
        System.out.println(sb.append(')'));
        if (requestCode(intent) >= 0) {
            outside = intent;
            outsideAsker = top();
        }
    }

    /**
     * Back from the outside app the app started for a result: the screen that asked gets
     * RESULT_CANCELED, as Android answers for an app that sets no result; false if none is open.
     */
    public boolean backFromOutsideApp() {
        if (outside == null || outsideAsker != top())
            return false;
        shadowOf(outsideAsker).receiveResult(outside, Activity.RESULT_CANCELED, null);
        outside = null;
        return true;
    }

    /** Android's Home button: the screen on top is left (paused, stopped) for the home screen, until the app starts a screen again. */
    public boolean home() {
        if (top() == null || atHome)
            return false;
        stack.get(stack.size() - 1).userLeaving().pause().stop();
        atHome = true;
        return true;
    }

    /** The request code the app started the intent with (startActivityForResult), or -1. */
    private static int requestCode(Intent intent) {
        try {
            // Robolectric's instrumentation records it by intent, but reads it back to its own shadows only
            Object shadow = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
            Method get = shadow.getClass().getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            get.setAccessible(true);
            Object asked = get.invoke(shadow, intent);
            Field code = asked.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            return code.getInt(asked);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** The activity on top, after dropping the finished ones (the one below resumes). */
    public Activity top() {
        boolean dropped = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                try {
                    // only the screen showing on top is paused and stopped first: those under it already were
                    if (!dropped && !atHome)
                        c.pause().stop();
                    c.destroy();
                } catch (RuntimeException e) {
                }
                dropped = true;
                // Android hands a screen's result to the screen that started it for one
                Intent asked = forResult.remove(c.get());
                if (asked != null && i > 0)
                    shadowOf(stack.get(i - 1).get()).receiveResult(asked,
                            shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                continue;
            }
            // a finished screen under it is destroyed too, as Android does at once (its receivers go)
            for (int j = i - 1; j >= 0; j--)
                if (stack.get(j).get().isFinishing())
                    try {
                        stack.remove(j).destroy();
                    } catch (RuntimeException e) {
                    }
            if (dropped && !c.get().isFinishing())
                c.restart().resume();
            return c.get();
        }
        return null;
    }

    /** The dialog showing now over the screen on top, if any. */
    public Dialog dialog() {
        // the newest one still showing: one shown later may have gone and uncovered it
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing())
                continue;
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            if (c == top())
                return d;
        }
        return null;
    }

    /**
     * Taps the visible view with the given text (a dialog's first), as a person would: of views
     * showing the same text, the first that takes the tap (not a plain label beside a control of
     * the same text); "#N TEXT" taps the N-th view showing TEXT, in the order describe() prints.
     */
    public boolean tap(String text) {
        int nth = 0;
        if (text.matches("#\\d+ .*")) {
            nth = Integer.parseInt(text.substring(1, text.indexOf(' ')));
            text = text.substring(text.indexOf(' ') + 1).trim();
        }
        List<View> found = new ArrayList<View>();
        if (popup() != null)
            find(popup(), text, found);
        if (found.isEmpty() && dialog() != null)
            find(dialog().getWindow().getDecorView(), text, found);
        if (found.isEmpty() && top() != null)
            find(top().getWindow().getDecorView(), text, found);
        if (found.size() < Math.max(nth, 1))
            return false;
        View v = found.get(0);
        if (nth > 0)
            v = found.get(nth - 1);
        else
            for (View each : found)
                if (tapTarget(each) != null) {
                    v = each;
                    break;
                }
        // A touch goes to the innermost view that takes clicks: a plain label hands it to the
        // row or control around it, and a list row with no click of its own to its list.
        View target = tapTarget(v);
        if (target == null) {
            v.performClick();
            return true;
        }
        if (target.isClickable()) {
            // a check box toggles, and tells its own listeners, though no click listener answers
            target.performClick();
            return true;
        }
        AdapterView<?> list = (AdapterView<?>) target.getParent();
        int position = list.getPositionForView(target);
        return list.performItemClick(target, position, list.getItemIdAtPosition(position));
    }

    /**
     * The view a touch on v goes to: v or a clickable view around it, or a list row (its list clicks
     * it); a spinner's shown row is the spinner's (a tap opens its list); null if none.
     */
    private static View tapTarget(View v) {
        for (View target = v; target != null; ) {
            ViewParent parent = target.getParent();
            if (target.isClickable() || parent instanceof AdapterView && !(parent instanceof android.widget.AbsSpinner))
                return target;
            target = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private static void find(View v, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        // only what shows on the screen (not a pager's page beside the one shown)
        boolean onScreen = v.getGlobalVisibleRect(new Rect());
        if (onScreen && v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
            found.add(v);
        else if (onScreen && v instanceof ImageView && v.isClickable() && text.equalsIgnoreCase(String.valueOf(v.getContentDescription())))
            found.add(v);
        else if (onScreen && !(v instanceof ViewGroup) && v.isClickable() && text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))
                && !(v instanceof TextView && ((TextView) v).getText().length() > 0))
            found.add(v); // another control with no text, by its description (an action bar icon)
        else if (onScreen && v instanceof EditText && ((EditText) v).getText().length() == 0
                && text.equalsIgnoreCase(String.valueOf(((EditText) v).getHint())))
            found.add(v); // an empty field, by its hint as printed
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                find(((ViewGroup) v).getChildAt(i), text, found);
    }

    /**
     * Opens the posted notification whose title or text holds the given text, as a tap on it in
     * Android's notification shade does: its content intent fires, and an auto-cancel one goes.
     */
    public boolean openNotification(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (n.contentIntent == null || !notificationText(n).toLowerCase().contains(text.toLowerCase()))
                continue;
            try {
                n.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                return false;
            }
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                manager.cancel(posted.getTag(), posted.getId());
            return true;
        }
        return false;
    }

    private static String notificationText(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** What the screen on top shows: its title, visible texts and controls, and any dialog. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (atHome)
            top = null;
        sb.append("[").append(top == null ? (atHome ? "home screen" : "no screen") : top.getClass().getSimpleName());
        if (top != null && top.getTitle() != null && top.getTitle().length() > 0)
            sb.append(": ").append(top.getTitle());
        sb.append("]\n");
        if (top != null)
            describe(top.getWindow().getDecorView(), sb);
        Dialog d = atHome ? null : dialog();
        if (d != null) {
            sb.append("  (dialog)\n");
            describe(d.getWindow().getDecorView(), sb);
        }
        View popup = atHome ? null : popup();
        if (popup != null) {
            sb.append("  (popup)\n");
            describe(popup, sb);
        }
        // the status bar's notifications
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            sb.append("  (notification) ").append(notificationText(posted.getNotification())).append('\n');
        return sb.toString();
    }

    private static void describe(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof EditText && v.getGlobalVisibleRect(new Rect())) {
            EditText e = (EditText) v;
            sb.append("  field ").append(e.getText().length() > 0 ? "\"" + e.getText() + "\"" : "(" + e.getHint() + ")").append('\n');
        } else if (v instanceof CompoundButton && ((CompoundButton) v).getText().length() > 0
                && v.getGlobalVisibleRect(new Rect())) {
            CompoundButton c = (CompoundButton) v;
            sb.append("  ").append(c.isChecked() ? "[x] " : "[ ] ").append(c.getText()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0
                && v.getGlobalVisibleRect(new Rect())) {
            boolean control = v instanceof Button || v.isClickable();
            sb.append(control ? "  <" : "  ").append(((TextView) v).getText().toString().trim()).append(control ? ">\n" : "\n");
        } else if (v instanceof ImageView && v.isClickable() && v.getContentDescription() != null
                && v.getGlobalVisibleRect(new Rect())) {
            // an icon control, named by its description: tap takes that name too
            sb.append("  <[").append(v.getContentDescription()).append("]>\n");
        } else if (!(v instanceof ViewGroup) && v.isClickable() && v.getContentDescription() != null
                && !(v instanceof TextView && ((TextView) v).getText().length() > 0) && v.getGlobalVisibleRect(new Rect())) {
            // another control with no text (a round snap button), named by its description
            sb.append("  <[").append(v.getContentDescription()).append("]>\n");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * The popup window open over the screen on top (a PopupWindow, a popup or overflow menu's
     * list), if any: Android shows it as a window of its own beside the screen's.
     */
    @SuppressWarnings("unchecked")
    public View popup() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> windows = (List<View>) views.get(instance);
            for (int i = windows.size() - 1; i >= 0; i--) {
                View w = windows.get(i);
                if (!w.getClass().getName().startsWith("android.widget.PopupWindow") || !w.isShown())
                    continue;
                Context c = w.getContext();
                while (c instanceof ContextWrapper && !(c instanceof Activity))
                    c = ((ContextWrapper) c).getBaseContext();
                if (c == top())
                    return w;
            }
        } catch (ReflectiveOperationException e) {
        }
        return null;
    }

    /**
     * Presses the view showing TEXT (or described TEXT) on the popup, dialog or screen, holds it
     * for the given time and lets go, as a finger does: a touch down, the app runs, a touch up.
     * "#N TEXT" holds the N-th view showing TEXT.
     */
    public boolean hold(String text, int millis) {
        int nth = 1;
        if (text.matches("#\\d+ .*")) {
            nth = Integer.parseInt(text.substring(1, text.indexOf(' ')));
            text = text.substring(text.indexOf(' ') + 1).trim();
        }
        List<View> found = new ArrayList<View>();
        if (popup() != null)
            shownAs(popup(), text, found);
        if (found.isEmpty() && dialog() != null)
            shownAs(dialog().getWindow().getDecorView(), text, found);
        if (found.isEmpty() && top() != null)
            shownAs(top().getWindow().getDecorView(), text, found);
        if (found.size() < nth)
            return false;
        View v = found.get(nth - 1);
        // the touch lands on the view itself (its middle), as the finger on it
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run(millis);
        v.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return true;
    }

    /**
     * Sets the date (yyyy-MM-dd) or time (HH:mm) on the shown date or time picker dialog, as a
     * person turns its spinners to it; the dialog's own button (OK, Set) is tapped as printed.
     */
    public boolean pick(String value) {
        Dialog d = dialog();
        String[] at = value.split("[-:]");
        if (d instanceof android.app.DatePickerDialog && value.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
            ((android.app.DatePickerDialog) d).updateDate(Integer.parseInt(at[0]), Integer.parseInt(at[1]) - 1, Integer.parseInt(at[2]));
        else if (d instanceof android.app.TimePickerDialog && value.matches("\\d{1,2}:\\d{2}"))
            ((android.app.TimePickerDialog) d).updateTime(Integer.parseInt(at[0]), Integer.parseInt(at[1]));
        else
            return false;
        return true;
    }

    /**
     * A finger drags up, by 9/10 of its height, the first view in front (a popup's, the dialog's, the
     * screen's) that scrolls further down: a list (a chat's lines, a spinner's rows) or a scroll
     * view; it stops before it lifts, so nothing flings. False if none can scroll down.
     */
    public boolean scroll() {
        View front = popup() != null ? popup() : dialog() != null ? dialog().getWindow().getDecorView()
                : top() != null ? top().getWindow().getDecorView() : null;
        View v = front == null ? null : scrollsDown(front);
        if (v == null)
            return false;
        float x = v.getWidth() / 2f, from = v.getHeight() * 0.95f, step = v.getHeight() * 0.09f;
        long down = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 11; i++) // the last move: the finger rests there
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + (i <= 10 ? 20 * i : 500), MotionEvent.ACTION_MOVE, x, from - step * Math.min(i, 10), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 520, MotionEvent.ACTION_UP, x, from - step * 10, 0));
        return true;
    }

    private static View scrollsDown(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) // off screen: a pager's other page
            return null;
        if (v instanceof android.widget.AbsListView ? ((android.widget.AbsListView) v).canScrollList(1)
                : v instanceof android.widget.ScrollView && v.canScrollVertically(1))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = scrollsDown(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A finger drags the screen down from its upper part by half its height (a list's pull-to-refresh). */
    public boolean pull() {
        if (top() == null)
            return false;
        View screen = top().getWindow().getDecorView();
        float x = screen.getWidth() / 2f, from = screen.getHeight() / 4f;
        long down = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++)
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, from + screen.getHeight() / 20f * i, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, from + screen.getHeight() / 2f, 0));
        return true;
    }

    /**
     * A finger drags across the screen from (x1, y1) to (x2, y2), its pixels from the top left, as
     * adb's "input swipe" does: the window hands the touch to the view that takes it there.
     */
    public boolean swipe(float x1, float y1, float x2, float y2) {
        if (top() == null)
            return false;
        View screen = top().getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++)
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x2, y2, 0));
        return true;
    }

    /** Views on the screen showing TEXT, or described TEXT (an icon, clickable or not). */
    private static void shownAs(View v, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        boolean onScreen = v.getGlobalVisibleRect(new Rect());
        if (onScreen && ((v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
                || text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))))
            found.add(v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                shownAs(((ViewGroup) v).getChildAt(i), text, found);
    }

    /**
     * The action bar's home/up button: Android hands the screen on top a menu item of id
     * android.R.id.home (ActionBarSherlock passes it on to the screen's own onOptionsItemSelected).
     */
    public boolean up() {
        Activity top = top();
        if (top == null)
            return false;
        try {
            android.view.MenuItem home = (android.view.MenuItem) Class.forName("com.android.internal.view.menu.ActionMenuItem")
                    .getConstructor(Context.class, int.class, int.class, int.class, int.class, CharSequence.class)
                    .newInstance(top, 0, android.R.id.home, 0, 0, top.getTitle());
            return top.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, home);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The keyboard's action key (Enter, Search, Done) in the focused field: its editor action, as
     * the keyboard sends it; with no field focused, submits the query of the screen's search view.
     */
    public boolean enter() {
        Activity top = top();
        if (top == null)
            return false;
        // the window holds the focused view (Robolectric's Activity.getCurrentFocus answers only what a test set)
        View focus = dialog() != null ? dialog().getCurrentFocus() : top.getWindow().getCurrentFocus();
        if (focus instanceof EditText) {
            int action = ((EditText) focus).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
            if (action == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED)
                action = android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
            ((EditText) focus).onEditorAction(action);
            return true;
        }
        View search = searchView(top.getWindow().getDecorView());
        if (search == null)
            return false;
        try {
            Object query = search.getClass().getMethod("getQuery").invoke(search);
            search.getClass().getMethod("setQuery", CharSequence.class, boolean.class).invoke(search, query, true);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static View searchView(View v) {
        if (v.isShown() && v.getClass().getName().endsWith("SearchView"))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = searchView(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Starts a screen of the app by its class name, as `adb shell am start -n` does. */
    public boolean startActivity(String className) {
        String name = className.startsWith(".") || !className.startsWith(app.getPackageName())
                ? app.getPackageName() + (className.startsWith(".") ? "" : ".") + className : className;
        start(new Intent().setComponent(new ComponentName(app, name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * The phone's camera and gallery apps, when the app asks them for a picture: the camera writes a
     * small photo (a solid colour) to the EXTRA_OUTPUT it was given, the gallery hands back the media
     * store entry (content://media/...) of such a picture; both answer RESULT_OK to the screen that
     * asked. Other outside screens: false.
     */
    private boolean phoneApps;

    private boolean answerAsPhoneApp(Intent intent) {
        Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        boolean camera = android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction());
        boolean gallery = (Intent.ACTION_PICK.equals(asked.getAction()) || Intent.ACTION_GET_CONTENT.equals(asked.getAction()))
                && (asked.getType() == null || asked.getType().startsWith("image"));
        if (!phoneApps || asked.getComponent() != null || !(camera || gallery) || top() == null)
            return false;
        try {
            android.net.Uri output = camera ? (android.net.Uri) asked.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT) : null;
            Intent data = new Intent();
            if (output == null) {
                // the gallery hands back the picture's entry in the phone's media store (content://media/...,
                // Robolectric's FakeMediaProvider), which keeps it in a file its _data column names
                android.content.ContentValues picture = new android.content.ContentValues();
                picture.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "picture" + started.size() + ".jpg");
                picture.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                output = app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
                data.setData(output);
            }
            android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
            photo.eraseColor(android.graphics.Color.rgb(70, 130, 180));
            try (java.io.OutputStream out = "file".equals(output.getScheme())
                    ? new java.io.FileOutputStream(output.getPath()) : app.getContentResolver().openOutputStream(output)) {
                photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            System.out.println("  (the phone's " + (camera ? "camera" : "gallery") + " answers with a picture: " + output + ")");
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, data);
        } catch (Exception e) {
            System.out.println("  (the phone's " + (camera ? "camera" : "gallery") + " could not answer: " + e + ")");
        }
        return true;
    }

    /**
     * A phone's back and front cameras (Robolectric has none), and its camera and gallery apps that
     * answer the app's picture requests; the start command's phone has them (tests answer for them).
     */
    public void phoneCameras() {
        phoneApps = true;
        for (int id = 0; id < 2; id++) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = id == 0 ? android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK : android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
            // and its recording profiles: 480p, MPEG-4 (H.264 video, AAC audio)
            for (int quality : new int[] {android.media.CamcorderProfile.QUALITY_LOW, android.media.CamcorderProfile.QUALITY_480P})
                org.robolectric.shadows.ShadowCamcorderProfile.addProfile(id, quality, org.robolectric.shadows.ShadowCamcorderProfile.createProfile(
                        30, quality, android.media.MediaRecorder.OutputFormat.MPEG_4, android.media.MediaRecorder.VideoEncoder.H264,
                        2000000, 30, 720, 480, android.media.MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    /** Back with a popup open closes the popup (its window takes the key first); false if none is open. */
    public boolean closePopup() {
        View popup = popup();
        if (popup == null)
            return false;
        popup.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        return true;
    }

    private final Set<View> layoutAnimated = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /**
     * A view group's layout animation (android:layoutAnimation) plays when the group is first
     * drawn (Robolectric draws nothing): each shown one hands its shown children their animation
     * once, as ViewGroup.dispatchDraw does.
     */
    private void layoutAnimations(View v) {
        if (!v.isShown())
            return;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            if (group.getLayoutAnimation() != null && layoutAnimated.add(group))
                for (int i = 0; i < group.getChildCount(); i++)
                    if (group.getChildAt(i).getVisibility() == View.VISIBLE)
                        group.getChildAt(i).setAnimation(group.getLayoutAnimation().getAnimationForView(group.getChildAt(i)));
            for (int i = 0; i < group.getChildCount(); i++)
                layoutAnimations(group.getChildAt(i));
        }
    }

    /**
     * A TextureView on the screen gets its surface when it is first drawn (Robolectric draws
     * nothing): each shown one without a surface yet gets one and its listener is told.
     */
    private static void textureSurfaces(View v) {
        if (v instanceof android.view.TextureView && v.isShown() && v.getWidth() > 0
                && ((android.view.TextureView) v).getSurfaceTexture() == null) {
            android.view.TextureView texture = (android.view.TextureView) v;
            android.graphics.SurfaceTexture surface = new android.graphics.SurfaceTexture(false);
            texture.setSurfaceTexture(surface);
            if (texture.getSurfaceTextureListener() != null)
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, v.getWidth(), v.getHeight());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                textureSurfaces(((ViewGroup) v).getChildAt(i));
    }
}
