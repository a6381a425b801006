package com.ixlavio.android;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixlavio.android.host.AppHost;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program's start command (see README): starts the backend stand-in when it is on the class
 * path, then the launcher as Android starts it, lets the app's own flow run and prints what each
 * screen shows. Runs only with -Doncam.start; what a person does comes from -Doncam.do="a;b;..."
 * or a file named by -Doncam.script, one step a line:
 *   tap TEXT     taps the visible control showing TEXT, or the icon named TEXT (a dialog's first);
 *   tap #N TEXT  taps the N-th view showing TEXT (as printed, top down) when several do
 *   type TEXT    types TEXT into the first empty field; {sms} in it stands for the code in the
 *                last SMS the backend stand-in printed ("SMS to ...: your code is NNNN")
 *   swipe        shows the next page of the screen's pager
 *   scroll       a finger drags up the first list or scroll view in front that scrolls further down
 *   back         presses back (in an outside app the app started for a result: back to the app)
 *   home         presses Home: the app goes to the background (its next screen brings it back)
 *   notification TEXT  opens the posted notification showing TEXT (its title or text), as a tap in
 *                the notification shade does
 *   wait MS      lets the app run for MS milliseconds
 *   hold TEXT MS press and hold the view showing (or described) TEXT for MS ms, then let go;
 *                `hold #N TEXT MS` holds the N-th such view (top down as printed)
 *   up           the action bar's home/up button
 *   enter        the keyboard's action key in the focused field (or submits the search view's query)
 *   type #N TEXT appends TEXT to the N-th field (top down as printed), as typing into it does
 *   start CLASS  starts the app's screen CLASS (e.g. ui.v4.OncamEditEventActivity), as adb's am start -n
 *   pick DATE    sets the shown date picker to DATE (2026-12-20), or the time picker to a time (18:30)
 *   pull         drags the screen down from its upper part (a list's pull-to-refresh)
 *   swipe X1 Y1 X2 Y2  a finger drags from one point of the screen to the other (pixels from its
 *                top left; the screen is 320x470), as adb's input swipe does
 * Open popups (a popup window, an overflow menu) print as "(popup)" and take taps first.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.ixlavio.android.host.PhoneRecorder.class)
public class ProgramStart {

    private AppHost host;
    private String shown = "";

    @Test
    public void start() throws Exception {
        Assume.assumeTrue(System.getProperty("oncam.start") != null);
        PrintStream out = System.out;
        readSms(out);
        Object backend = startBackend();
        try {
            host = new AppHost();
            host.phoneCameras();
            host.launch(3000);
            show();
            holdProcessEnd();
            for (String step : steps()) {
                System.out.println("> " + step);
                try {
                    if (!perform(step.trim()))
                        System.out.println("  (nothing to do that with)");
                    host.run(2000);
                } catch (SecurityException ended) {
                    // System.exit, as the app calls it on signing out: the process ends here
                    System.out.println("  (the app ended its process; it asked to be started again: "
                            + org.robolectric.Shadows.shadowOf(host.app()).peekNextStartedActivity() + ")");
                    return;
                }
                show();
            }
        } finally {
            System.setSecurityManager(null);
            System.setOut(out);
            if (backend != null)
                backend.getClass().getMethod("stop").invoke(backend);
        }
    }

    /**
     * The process end the app asks for (System.exit) becomes an exception on the main thread,
     * until the start ends.
     */
    @SuppressWarnings("removal")
    private static void holdProcessEnd() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("process end");
            }
        });
    }

    private void show() {
        String now = host.describe();
        if (!now.equals(shown))
            System.out.print(now);
        shown = now;
    }

    private boolean perform(String step) {
        String arg = step.indexOf(' ') > 0 ? step.substring(step.indexOf(' ') + 1).trim() : "";
        Activity top = host.top();
        if (step.startsWith("tap "))
            return host.tap(arg);
        if (step.startsWith("notification "))
            return host.openNotification(arg);
        if (step.startsWith("wait ")) {
            host.run(Integer.parseInt(arg));
            return true;
        }
        if (top == null)
            return false;
        if (step.equals("home"))
            return host.home();
        if (step.equals("back") && (host.closePopup() || host.backFromOutsideApp()))
            return true;
        if (step.equals("back")) {
            top.onBackPressed();
            return true;
        }
        if (step.equals("swipe")) {
            ViewPager pager = find(top.getWindow().getDecorView(), ViewPager.class);
            if (pager == null || pager.getCurrentItem() + 1 >= pager.getAdapter().getCount())
                return false;
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            return true;
        }
        if (step.equals("scroll"))
            return host.scroll();
        Boolean more = performMore(step, arg, top);
        if (more != null)
            return more;
        if (step.startsWith("type ")) {
            EditText field = emptyField(top.getWindow().getDecorView());
            if (field == null)
                return false;
            field.requestFocus();
            field.setText(arg.replace("{sms}", sms));
            return true;
        }
        return false;
    }

    /** The steps beyond tap, type, swipe and scroll (see the class comment); null: not one of them. */
    private Boolean performMore(String step, String arg, Activity top) {
        if (step.startsWith("hold ") && arg.matches(".+ \\d+")) {
            int at = arg.lastIndexOf(' ');
            return host.hold(arg.substring(0, at).trim(), Integer.parseInt(arg.substring(at + 1)));
        }
        if (step.equals("up"))
            return host.up();
        if (step.equals("enter"))
            return host.enter();
        if (step.startsWith("start "))
            return host.startActivity(arg);
        if (step.startsWith("pick "))
            return host.pick(arg);
        if (step.equals("pull"))
            return host.pull();
        if (step.startsWith("swipe ") && arg.matches("\\d+ \\d+ \\d+ \\d+")) {
            String[] at = arg.split(" ");
            return host.swipe(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]));
        }
        if (step.startsWith("type #") && arg.matches("#\\d+ .*")) {
            List<EditText> fields = new ArrayList<EditText>();
            fields(host.dialog() != null ? host.dialog().getWindow().getDecorView() : top.getWindow().getDecorView(), fields);
            int n = Integer.parseInt(arg.substring(1, arg.indexOf(' ')));
            if (n < 1 || n > fields.size())
                return false;
            EditText field = fields.get(n - 1);
            field.requestFocus();
            field.append(arg.substring(arg.indexOf(' ') + 1).replace("{sms}", sms));
            return true;
        }
        return null;
    }

    /** The fields on the screen, top down as printed. */
    private static void fields(View v, List<EditText> found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof EditText && v.getGlobalVisibleRect(new android.graphics.Rect()))
            found.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                fields(((ViewGroup) v).getChildAt(i), found);
    }

    /** The code of the last SMS the backend stand-in sent (it prints each): what a person reads on the phone. */
    private static volatile String sms = "";

    private static void readSms(PrintStream out) {
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                Matcher m = Pattern.compile("SMS to .*your code is (\\S+)").matcher(String.valueOf(line));
                if (m.find())
                    sms = m.group(1);
                super.println(line);
            }
        });
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown())
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static EditText emptyField(View v) {
        if (v instanceof EditText && v.isShown() && ((EditText) v).getText().length() == 0)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = emptyField(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static List<String> steps() throws IOException {
        List<String> steps = new ArrayList<String>();
        if (System.getProperty("oncam.script") != null)
            steps.addAll(Files.readAllLines(Paths.get(System.getProperty("oncam.script")), StandardCharsets.UTF_8));
        if (System.getProperty("oncam.do") != null)
            steps.addAll(Arrays.asList(System.getProperty("oncam.do").split(";")));
        steps.removeIf(s -> s.trim().isEmpty() || s.trim().startsWith("#"));
        return steps;
    }

    /** The backend stand-in (stubs/server) on loopback, when the build put it on the class path. */
    private static Object startBackend() throws Exception {
        try {
            Class<?> server = Class.forName("backend.BackendServer");
            Object backend = server.getMethod("start", int.class).invoke(null, 8080);
            server.getMethod("startXmpp", int.class).invoke(backend, 5222);
            System.out.println("backend stand-in listening on 127.0.0.1:8080 (web) and 5222 (XMPP)");
            return backend;
        } catch (ClassNotFoundException e) {
            System.out.println("backend stand-in not on the class path; the app runs without it");
            return null;
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (!(e.getCause() instanceof java.net.BindException))
                throw e;
            System.out.println("a backend already listens on 127.0.0.1:8080; the app uses that one");
            return null;
        }
    }
}
