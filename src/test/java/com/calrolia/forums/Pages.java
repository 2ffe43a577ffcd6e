/*
 * Static helpers shared by the Robolectric tests. They store a login, build ZionForums with page
 * extras, push a URL through the WebView client as a page link would, and call the JavaScript
 * bridge by reflection. They also read back the loaded URLs, the options menu and the latest
 * dialog. idle runs queued main-looper work, and waitFor polls so that tests can wait for
 * background threads.
 */
package com.calrolia.forums;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a page would do to the app under Robolectric, and what the app shows back. */
class Pages {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Saves member mid with session id "S-" + mid, so login("7") stores S-7.
     */
    static void login(String mid) {
        Session session = new Session(context());
        session.setMID(mid);
        session.setSessionID("S-" + mid);
        session.save();
    }

    /**
     * A null url puts no extras, which the tests treat as the root page; setup() takes the
     * activity through create, start and resume.
     */
    static ZionForums open(String url, String title, int page) {
        Intent intent = new Intent(context(), ZionForums.class);
        if (url != null) {
            intent.putExtra("url", url).putExtra("title", title).putExtra("page", page);
        }
        return Robolectric.buildActivity(ZionForums.class, intent).setup().get();
    }

    /**
     * True when the app took the URL over, false when the WebView may load it itself.
     */
    static boolean link(ZionForums app, String url) {
        return shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, url);
    }

    /** Calls a method of the page's JSInterface bridge. */
    static void js(ZionForums app, String name, Object... args) throws Exception {
        // Invokes every declared method of that name, overloads included, so args must suit each
        // one; setAccessible lets non-public methods be called. The looper is idled afterwards, so
        // work the call posted to the main thread has run before the test checks.
        Object bridge = shadowOf(app.webView).getJavascriptInterface("JSInterface");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    /**
     * Every URL and javascript: call loaded, in order; the cast holds only while RecordingWebView
     * is the WebView shadow in use.
     */
    static List<String> urls(ZionForums app) {
        return ((RecordingWebView) Shadow.extract(app.webView)).urls;
    }

    static String lastUrl(ZionForums app) {
        return shadowOf(app.webView).getLastLoadedUrl();
    }

    /**
     * Fills a new RoboMenu through onPrepareOptionsMenu, so its items follow the activity's
     * current state, such as whether a member is logged in.
     */
    static Menu menu(ZionForums app) {
        Menu menu = new RoboMenu(app);
        app.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Gives "title: message" of the latest alert dialog, or null if none has been shown.
     */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work shows its result. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks done up to 400 times, 25 ms apart with the looper idled between checks, so about
        // 10 seconds at most before it fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
