/*
 * Robolectric tests of the options menu on ZionForums pages and of switching a board between list
 * and digest views. Menus are checked per page kind, and their counts come from the page's
 * callbacks. A menu item either starts a new page on its url or, from the feed, a filtered list or
 * the account page, loads the url in the same view. The view switch is driven by the menu item or
 * by a horizontal fling whose speed decides whether it counts.
 */
package com.calrolia.forums;

import static com.calrolia.forums.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 9: the options menu of each page, and the thread list's digest and list views. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    static final String HOST = Session.DEFAULT_SERVER_HOST;

    @Test
    public void eachPageGetsItsMenuWithTheCounts() throws Exception {
        login("7");
        ZionForums home = open(null, null, 0);
        // The first stat count shows in "My feed (3)"; a zero count, as below, drops the
        // parentheses.
        js(home, "callbackUpdateStat", 3, 0, 0, 0, 0);
        js(home, "callbackUpdateZionhkNoticeBadge", 2);
        Menu menu = menu(home);
        assertEquals("My feed (3)", menu.findItem(R.id.action_my_feed).getTitle());
        assertEquals("Notice (2)", menu.findItem(R.id.action_zionhk_notice).getTitle());
        // A logged-in home page has no log-in item.
        assertNull(menu.findItem(R.id.action_login));
        js(home, "callbackUpdateStat", 0, 0, 0, 0, 0);
        assertEquals("My feed", menu(home).findItem(R.id.action_my_feed).getTitle());

        // The notice page offers settings but not the feed.
        assertNotNull(menu(open("http://forumx.example/phpForum/zionhk_notice.php?skin=android", "Notice", 1)).findItem(R.id.action_setting));
        assertNull(menu(open("http://forumx.example/phpForum/zionhk_notice.php?skin=android", "Notice", 1)).findItem(R.id.action_my_feed));
        // Only the plain thread_list.php board gets the list-mode item; filtered topic lists and
        // thread views do not.
        assertEquals("List view", menu(open(HOST + "/thread_list.php?fid=1", "Board", 1)).findItem(R.id.action_list_mode).getTitle());
        assertNull(menu(open(HOST + "/thread_list_topics.php?filter=1", "Mine", 1)).findItem(R.id.action_list_mode));
        assertNull(menu(open(HOST + "/thread_view.php?id=1", "Thread", 2)).findItem(R.id.action_list_mode));
    }

    @Test
    public void menuItemsOpenANewPageOrTheSameViewFromFeedAndFilteredLists() {
        login("7");
        ZionForums home = open(null, null, 0);
        int[] items = { R.id.action_my_feed, R.id.action_my_post, R.id.action_my_reply, R.id.action_new, R.id.action_hot, R.id.action_zionhk_notice, R.id.action_setting };
        String[] urls = { HOST + "/personal_feed.php?skin=android", HOST + "/thread_list_topics.php?skin=android&filter=1",
            HOST + "/thread_list_topics.php?skin=android&filter=2", HOST + "/thread_list_topics.php?skin=android&filter=3",
            HOST + "/thread_list_topics.php?skin=android&filter=4", "http://forumx.example/phpForum/zionhk_notice.php?skin=android",
            "http://forumx.example/phpForum/account.php?skin=android" };
        // items[i] must open urls[i] in a new page started at page 1.
        for (int i = 0; i < items.length; i++) {
            home.onOptionsItemSelected(menu(home).findItem(items[i]));
            Intent page = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(urls[i], page.getStringExtra("url"));
            assertEquals(1, page.getIntExtra("page", 0));
        }
        // From the feed, the first filtered list or the account page, Hot loads its url in the
        // same page and starts no activity.
        for (String from : new String[] { urls[0], urls[1], urls[6] }) {
            ZionForums same = open(from, "From", 1);
            same.onOptionsItemSelected(menu(same).findItem(R.id.action_hot));
            assertNull(shadowOf(same).getNextStartedActivityForResult());
            assertEquals(urls[4], lastUrl(same));
            assertEquals("Hot", same.getTitle());
        }
    }

    @Test
    public void loggedOutLogInOpensLoginAndClosesThePage() {
        ZionForums loggedOut = open(null, null, 0);
        loggedOut.onOptionsItemSelected(menu(loggedOut).findItem(R.id.action_login));
        // Log in starts Login without autoReLogin and finishes this page.
        Intent login = shadowOf(loggedOut).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("autoReLogin", true));
        assertTrue(loggedOut.isFinishing());
    }

    @Test
    public void listModeSwitchesOnlyUnfilteredThreadLists() {
        ZionForums board = open(HOST + "/thread_list.php?fid=1", "Board", 1);
        board.onOptionsItemSelected(menu(board).findItem(R.id.action_list_mode));
        // The switch swaps thread_list.php and thread_list_topics.php and keeps the query, and the
        // menu title flips.
        assertEquals(HOST + "/thread_list_topics.php?fid=1", lastUrl(board));
        assertEquals("Digest view", menu(board).findItem(R.id.action_list_mode).getTitle());
        board.onOptionsItemSelected(menu(board).findItem(R.id.action_list_mode));
        assertEquals(HOST + "/thread_list.php?fid=1", lastUrl(board));

        ZionForums filtered = open(HOST + "/thread_list_topics.php?filter=3", "New", 1);
        filtered.toggleThreadView();
        // On a filtered list the toggle loads nothing new, so only the first URL is there.
        assertEquals(1, urls(filtered).size());
    }

    @Test
    public void aLongHorizontalFlingSwitchesTheView() {
        ZionForums board = open(HOST + "/thread_list.php?fid=1", "Board", 1);
        // 400 pixels in 4000 ms is too slow to switch; the same distance in 40 ms switches.
        fling(board, 4000);
        assertEquals(HOST + "/thread_list.php?fid=1", lastUrl(board));
        fling(board, 40);
        assertEquals(HOST + "/thread_list_topics.php?fid=1", lastUrl(board));
    }

    /** A fling of 400 px to the left, taking the given time, with little vertical move. */
    static void fling(ZionForums app, int millis) {
        long t = SystemClock.uptimeMillis();
        // Each row is action, x and time offset: x goes 500, 400, 200, 100, at 0, 10, 20 and 40 ms
        // when millis is 40.
        int[][] moves = { { MotionEvent.ACTION_DOWN, 500, 0 }, { MotionEvent.ACTION_MOVE, 400, millis / 4 },
            { MotionEvent.ACTION_MOVE, 200, millis / 2 }, { MotionEvent.ACTION_UP, 100, millis } };
        for (int[] m : moves) {
            // Every event uses y 300 and the same down time t.
            app.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + m[2], m[0], m[1], 300, 0));
        }
    }
}
