/*
 * Launches whatever activity the manifest names as its launcher and takes it to resumed. It prints
 * the title and, for a ZionForums, the loaded page and whether the compose panel, emoji panel and
 * page view are visible. It asserts nothing, so it only reports the start screen.
 */
package com.calrolia.forums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host (not part of the test suite; see README): the
 * manifest's launcher activity, taken to resumed, and what its screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, so a different launcher activity
        // needs no change here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("title: " + activity.getTitle());
        if (activity instanceof ZionForums) {
            ZionForums app = (ZionForums) activity;
            System.out.println("page: " + shadowOf(app.webView).getLastLoadedUrl());
            System.out.println("compose panel: " + shown(app.findViewById(R.id.TopPanel)));
            System.out.println("emoji panel: " + shown(app.findViewById(R.id.EmojiPanel)));
            System.out.println("page view: " + shown(app.webView));
        }
    }

    /**
     * Anything not VISIBLE, whether INVISIBLE or GONE, counts as hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
