/*
 * Static helpers that build slide animations against the application context and walk or edit the
 * view hierarchy.
 */
package com.ixlavio.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixlavio.android.OncamApplication;

public final class ViewUtils {

    public static Animation slideInFromLeft() {
        // The boolean picks the side: true slides in from the left, false from the right.
        return AnimationUtils.makeInAnimation(OncamApplication.getInstance(), true);
    }

    public static Animation slideInFromRight() {
        return AnimationUtils.makeInAnimation(OncamApplication.getInstance(), false);
    }

    public static Animation slideOutToLeft() {
        return AnimationUtils.makeOutAnimation(OncamApplication.getInstance(), true);
    }

    public static Animation slideOutToRight() {
        return AnimationUtils.makeOutAnimation(OncamApplication.getInstance(), false);
    }
    
    /**
     * Climbs parent links until it reaches the window's decor view and returns it; if the chain
     * ends first, root becomes null and null is returned.
     */
    public static ViewGroup findContentRoot(Window window, View view) {
        View root = view;
        while (root != null) {
            if (root == window.getDecorView())
                break;
            root = (View)root.getParent();                
        }
        return (ViewGroup) root;
    }
    
    public static View getFirstChildOfRoot(Window window, View view) {
        View resultView = view;
        // Any failure, such as a null root or a root with no children, falls back to the passed
        // view.
        try {
            resultView = findContentRoot(window, view).getChildAt(0);
        }
        catch (Exception e) {
            resultView = view;
        }
        return resultView;
    }
    
    /**
     * Returns the same view so it can be re-added in one expression; the parent is assumed to be a
     * ViewGroup.
     */
    public static View detachFromParent(View view) {
        if (view != null && view.getParent() != null)
            ((ViewGroup)view.getParent()).removeView(view);
        
        return view;
    }
}
