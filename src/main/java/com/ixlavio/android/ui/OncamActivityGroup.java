/*
 * Hosts child activities inside one tab by running them through the parent tab's
 * LocalActivityManager and stacking their window views in a ViewFlipper. A forward launch adds the
 * new view, records it in navigationHistory and remembers which activity asked for it. A back
 * press pops that history and relaunches the popped entry in sliding mode. Sliding mode flips the
 * other way, drops the previous top view and passes the departing activity's result to the one now
 * shown. The parent must be a MainTabActivity, since getActivityManager casts it.
 */
package com.ixlavio.android.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ViewFlipper;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.NavigationHistory;
import com.ixlavio.android.util.ViewUtils;

/**
 * Group of activities sharing navigation history stack.
 */
public class OncamActivityGroup extends Activity {

    ViewFlipper viewFlipper;
    /**
     * Stack of forward launches; only non-sliding launches push to it, and onBackPressed pops from
     * it.
     */
    NavigationHistory navigationHistory = new NavigationHistory();

    @Override
    public void onBackPressed() {
        // An empty history means this group is at its first screen, so back goes to the tab host
        // if there is one, and otherwise to normal Activity handling.
        NavigationHistory.HistoryEntry entry = navigationHistory.popActivityFromHistoryStack();
        if (entry == null) {
            if (getParent() != null) {
                getParent().onBackPressed();
            } else {
                super.onBackPressed();
            }
            return;
        }
        // Relaunches the popped entry, using the class name of its activity as the id, with
        // sliding set to true so nothing is pushed again.
        startEmbedded(this, entry.activity.getIntent().getComponent().getClassName(), entry.intent, true);
    }

    private static void returnResult(OncamActivityGroup group, Activity receiver, Activity previous) {
        try {
            // Both activities must be OncamChildActivity; a failed cast, or any error in the
            // callback, goes to exceptionTrap instead of breaking navigation.
            OncamChildActivity activity = (OncamChildActivity) receiver;
            OncamChildActivity oldActivity = (OncamChildActivity) previous;
            // -1 means the previous activity was not started for a result
            if (-1 != oldActivity.getRequestCode())
                activity.onActivityResult(oldActivity.getRequestCode(), oldActivity.getResultCode(), oldActivity.getResultData());
        } catch (Exception ex) {
            OncamApplication.exceptionTrap(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewFlipper = new ViewFlipper(this);
        setContentView(viewFlipper);

        // Sends the launching intent through the same path as later intents, so an "embed" intent
        // can open its first child at creation.
        onNewIntent(getIntent());
    }

    public LocalActivityManager getActivityManager() {
        MainTabActivity mainTabActivity = (MainTabActivity) getParent();
        return mainTabActivity.getLocalActivityManager();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Both extras are needed: "embed" carries the child intent and "embedId" the id under
        // which the manager tracks it.
        if (intent.hasExtra("embed") && intent.hasExtra("embedId")) {
            startEmbedded(this, intent.getStringExtra("embedId"), (Intent) intent.getParcelableExtra("embed"));
        }
    }

    public static void startEmbedded(OncamActivityGroup parent, String id, Intent i) {
        launchInGroup(parent.getActivityManager(), parent, id, i, false);
    }

    public static void startEmbedded(OncamActivityGroup parent, String id, Intent i, boolean sliding) {
        launchInGroup(parent.getActivityManager(), parent, id, i, sliding);
    }

    public static void startFromActivity(OncamChildActivity originator, String id, Intent intent, boolean sliding) {
        // Outside a group the intent is started as an ordinary activity, so sliding and result
        // tracking do not apply.
        OncamActivityGroup activityGroup = originator.getActivityGroup();
        if (activityGroup != null)
            launchInGroup(activityGroup.getActivityManager(), activityGroup, id, intent, sliding);
        else
            originator.startActivity(intent);
    }

    private static void launchInGroup(LocalActivityManager manager, OncamActivityGroup parent, String id, Intent i, boolean sliding) {
        // -1 marks a launch not made for a result, which is the value returnResult checks for.
        launchInGroup(manager, parent, id, i, -1, sliding);
    }

    private static void launchInGroup(LocalActivityManager manager, OncamActivityGroup parent, String id, Intent i, int requestCode, boolean sliding) {
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Read before startActivity, so it is the activity being left; it serves as the result
            // origin on forward launches and as the result source on back.
            Activity caller = manager.getCurrentActivity();
            Window wind = manager.startActivity(id, i);
            OncamChildActivity activity = (OncamChildActivity) wind.getContext();

            View root1 = wind.getDecorView();
            // The last flipper child is the view currently on top; this is null on the first
            // launch.
            View root0 = parent.viewFlipper.getChildCount() > 0 ? parent.viewFlipper.getChildAt(parent.viewFlipper.getChildCount() - 1) : null;
            if (root1 != null)
                root1.setDrawingCacheEnabled(false);
            if (root0 != null)
                root0.setDrawingCacheEnabled(true);

            // A view can have only one parent, so the decor view is taken from any earlier parent
            // before the flipper adds it.
            ViewUtils.detachFromParent(root1);
            parent.viewFlipper.addView(root1);
            activity.setActivityGroup(parent);

            // On a forward launch the old view stays in the flipper under the new one, and the new
            // activity learns who launched it and with which request code.
            if (!sliding) {
                parent.navigationHistory.pushActivityToHistoryStack(activity, i, root1);
                parent.viewFlipper.setInAnimation(ViewUtils.slideInFromRight());
                parent.viewFlipper.setOutAnimation(ViewUtils.slideOutToRight());
                parent.viewFlipper.showNext();

                activity.setRequestOrigin(requestCode, caller);
            } else {
                parent.viewFlipper.setInAnimation(ViewUtils.slideInFromLeft());
                parent.viewFlipper.setOutAnimation(ViewUtils.slideOutToLeft());
                parent.viewFlipper.showNext();
                // On a back launch the view being left is removed from the flipper once the flip
                // has started.
                if (root0 != null)
                    parent.viewFlipper.removeView(root0);

                // Hands the departing activity's result, if it was started for one, to the
                // activity now shown.
                if (caller != null)
                    OncamActivityGroup.returnResult(parent, activity, caller);
            }
        } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ignore
    }

    public void onChildActivityResult(OncamChildActivity parentActivity, int resultCode, Intent data) {
        // ignore
    }

    public static void startEmbeddedForResult(OncamActivityGroup parent, Intent i, int requestCode) {
        // The component class name serves as the manager id, so the intent must name an explicit
        // component.
        launchInGroup(parent.getActivityManager(), parent, i.getComponent().getClassName(), i, requestCode, false);
    }
}
