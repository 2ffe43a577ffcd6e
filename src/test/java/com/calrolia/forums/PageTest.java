package com.calrolia.forums;

import static com.calrolia.forums.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 7: the start, pages, their links, and logging in and out. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Default server host, the forum base that the launcher test's home URL starts with; expected
     * URLs add page paths to it.
     */
    static final String HOST = Session.DEFAULT_SERVER_HOST;

    @Test
    public void launcherOpensHomeWithTheNoneMenuWhenLoggedOut() {
        // Builds the activity from the manifest's launcher intent, as the app icon would, and
        // gives no url extra, so the default page loads.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ZionForums app = Robolectric.buildActivity(ZionForums.class, launch).setup().get();
        assertEquals("Zion Forums", app.getTitle());
        // Home carries both skin=android and app_version=1, while a URL passed as an extra is
        // loaded exactly as given, as the next test shows.
        assertEquals("http://forumx.example/phpForum/home.php?skin=android&app_version=1", lastUrl(app));
        // Logged out, the options menu offers login and leaves out the member feed.
        assertNotNull(menu(app).findItem(R.id.action_login));
        assertNull(menu(app).findItem(R.id.action_my_feed));
    }

    @Test
    public void pageExtrasChooseTheComposer() {
        // The list and the account page both pass page 1, yet only the list shows the compose
        // panel, so the URL or title also decides the panel. The thread passes page 2 and gets the
        // reply hint instead of the new-post hint.
        ZionForums list = open(HOST + "/thread_list.php?fid=1", "Board", 1);
        assertEquals("Board", list.getTitle());
        // An extra's URL loads unchanged, without the skin parameter that link-opened pages get.
        assertEquals(HOST + "/thread_list.php?fid=1", lastUrl(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.TopPanel).getVisibility());
        assertEquals(list.getString(R.string.TEXT_NEW_POST_HINT), list.inputBox1.getHint());
        ZionForums thread = open(HOST + "/thread_view.php?id=2", "Thread", 2);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.TopPanel).getVisibility());
        assertEquals(thread.getString(R.string.TEXT_REPLY_HINT), thread.inputBox1.getHint());
        ZionForums other = open(HOST + "/account.php", "Account", 1);
        assertEquals(View.GONE, other.findViewById(R.id.TopPanel).getVisibility());
    }

    @Test
    public void pageLinks() {
        ZionForums app = open(HOST + "/thread_view.php?id=2", "Thread", 1);
        ShadowActivity shadow = shadowOf(app);
        assertTrue(link(app, "fnc://alert?Hello%20there"));
        assertEquals("Notice: Hello there", alert());

        link(app, "fnc://update");
        assertEquals("market://details?id=com.calrolia.forums", shadow.getNextStartedActivity().getDataString());

        link(app, "fnc://open@forumx.example/phpForum/thread_view.php?id=3#Next");
        assertEquals("http://forumx.example/phpForum/thread_view.php?skin=android&id=3", lastUrl(app));
        assertEquals("Next", app.getTitle());
        // With no query at all, "?skin=android" is appended instead.
        link(app, "fnc://open@forumx.example/phpForum/rules.php#Rules");
        assertEquals("http://forumx.example/phpForum/rules.php?skin=android", lastUrl(app));

        link(app, "fnc://popup@forumx.example/phpForum/thread_list.php?fid=4#Board");
        Intent popup = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ZionForums.class.getName(), popup.getComponent().getClassName());
        assertEquals("http://forumx.example/phpForum/thread_list.php?skin=android&fid=4", popup.getStringExtra("url"));
        assertEquals("Board", popup.getStringExtra("title"));
        assertEquals(2, popup.getIntExtra("page", 0));

        // A link off the forum host goes to an ACTION_VIEW intent rather than into the WebView.
        link(app, "http://elsewhere.example/page.html");
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        // A download started by the page is passed on as a view intent for the file's URL.
        shadowOf(app.webView).getDownloadListener().onDownloadStart("http://forumx.example/a.zip", "", "", "application/zip", 1);
        assertEquals("http://forumx.example/a.zip", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void popupBetweenFeedAndFilteredListsStaysInTheView() {
        // From the personal feed, a popup to the filtered topic list loads in this same activity,
        // with the link's title, and starts nothing.
        ZionForums feed = open(HOST + "/personal_feed.php?skin=android", "My feed", 1);
        link(feed, "fnc://popup@forumx.example/phpForum/thread_list_topics.php?filter=3#New");
        assertNull(shadowOf(feed).getNextStartedActivity());
        assertEquals("http://forumx.example/phpForum/thread_list_topics.php?skin=android&filter=3", lastUrl(feed));
        assertEquals("New", feed.getTitle());
    }

    @Test
    public void webLoginHandOffStoresTheSessionAndLoadsHome() {
        ZionForums app = open(null, null, 0);
        link(app, "fnc://1234@home?SESSION9");
        Session stored = new Helper(app).getSession();
        assertEquals("1234", stored.getMID());
        assertEquals("SESSION9", stored.getSessionID());
        assertEquals(HOST + "/home.php?skin=android&app_version=1", lastUrl(app));
    }

    @Test
    public void reLoginReloadsThePageWithTheNewSession() {
        // Stores member 7 with session S-7.
        login("7");
        ZionForums app = open(HOST + "/thread_view.php?id=2&phpsessionid=S-7", "Thread", 1);
        link(app, "fnc://re-login");
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        assertTrue(asked.intent.getBooleanExtra("autoReLogin", false));

        // The same intent runs Login; its hand-off link then finishes with RESULT_OK instead of
        // opening home, as a plain login does in the last test.
        Login login = Robolectric.buildActivity(Login.class, asked.intent).setup().get();
        assertTrue(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, "fnc://7@home?S-NEW"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Once the result is delivered, a toast shows and the page reloads: phpsessionid=S-7 is
        // cut from id=2&phpsessionid=S-7, leaving id=2&, and the stored session becomes S-NEW.
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.RELOGIN_SUCCESS), ShadowToast.getTextOfLatestToast());
        assertEquals(HOST + "/thread_view.php?id=2&", lastUrl(app));
        assertEquals("S-NEW", app.helper.getSession().getSessionID());
    }

    @Test
    public void logoutAtTheRootOpensLoginAndClosesThePage() throws Exception {
        login("7");
        // The root page, opened with no extras, handles logout itself.
        ZionForums root = open(null, null, 0);
        js(root, "logout");
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, so Login must be started
        // with autoReLogin explicitly false.
        assertFalse(intent.getBooleanExtra("autoReLogin", true));
        assertTrue(root.isFinishing());
    }

    @Test
    public void logoutDeeperIsHandedUpToTheRootWhichClearsTheSession() throws Exception {
        // A popup page's logout does not open Login; it finishes with RESULT_LOGOUT. The root that
        // receives that result empties the stored member id and starts Login.
        login("7");
        ZionForums root = open(null, null, 0);
        link(root, "fnc://popup@forumx.example/phpForum/thread_view.php?id=2#Thread");
        Intent opened = shadowOf(root).getNextStartedActivityForResult().intent;
        ZionForums deeper = Robolectric.buildActivity(ZionForums.class, opened).setup().get();
        js(deeper, "logout");
        assertTrue(deeper.isFinishing());
        assertEquals(deeper.RESULT_LOGOUT, shadowOf(deeper).getResultCode());

        shadowOf(root).receiveResult(opened, deeper.RESULT_LOGOUT, null);
        assertEquals("", new Helper(root).getSession().getMID());
        assertEquals(Login.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginPageStoresTheSessionAndOpensHome() {
        // A Login started without extras loads the skinned login page. Ordinary links such as
        // forgot.php stay in its WebView (false), while the hand-off link is taken over: it saves
        // member 55 with session S55, opens ZionForums and finishes.
        Login login = Robolectric.buildActivity(Login.class, new Intent(context(), Login.class)).setup().get();
        assertEquals(HOST + "/login.php?skin=android", shadowOf(login.webView).getLastLoadedUrl());
        assertFalse(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, HOST + "/forgot.php"));
        assertTrue(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, "fnc://55@home?S55"));
        assertEquals(ZionForums.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A new Session reads back what Login saved once load is called.
        Session session = new Session(login);
        session.load();
        assertEquals("55", session.getMID());
        assertEquals("S55", session.getSessionID());
    }
}
