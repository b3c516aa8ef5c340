package com.miraro.chatbot.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * In a full-screen window adjustResize does not shrink the content for the soft keyboard. This
 * sets the height of the content's first child to the visible part of the window whenever the
 * keyboard opens, and restores it when the keyboard closes.
 */
public class AndroidBug5497Workaround {

    /** Activities already handled, so repeated calls add no second listener. */
    private static final Map<Activity, Boolean> assisted = new WeakHashMap<Activity, Boolean>();

    private final View child;
    private final int originalHeight;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (assisted) {
            if (assisted.containsKey(activity)) {
                return;
            }
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            if (content == null || content.getChildCount() == 0) {
                return;
            }
            assisted.put(activity, Boolean.TRUE);
            new AndroidBug5497Workaround(content.getChildAt(0));
        }
    }

    private AndroidBug5497Workaround(View child) {
        this.child = child;
        this.originalHeight = child.getLayoutParams().height;
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChild();
            }
        });
    }

    private void resizeChild() {
        Rect r = new Rect();
        child.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeightNow;
        int fullHeight = child.getRootView().getHeight();
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // More than a quarter of the window hidden: the keyboard is up.
        if (fullHeight - usableHeightNow > fullHeight / 4) {
            params.height = usableHeightNow;
        } else {
            params.height = originalHeight;
        }
        child.requestLayout();
    }
}
