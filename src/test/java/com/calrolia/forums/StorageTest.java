/*
 * Checks storage and coding helpers against fixed values. A saved Session must read back through a
 * fresh Helper, and clear must empty the member and session ids while the font size stays. The
 * attachment cache must keep one URL per id, emoji codes and img tags must convert both ways, and
 * the MD5 and page-encoding outputs must match.
 */
package com.calrolia.forums;

import static com.calrolia.forums.Pages.context;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 19 and 20, and the codes that the emoji, sync-file and page hand-offs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void sessionKeepsLoginAndSettingsAcrossRestartsAndClearForgetsTheLogin() {
        Session session = new Session(context());
        // With nothing saved yet in this test, the font size is 16.
        assertEquals(16, session.getFontSize());
        session.setMID("9");
        session.setSessionID("abc");
        session.setFontSize(22);
        session.setServerHost("http://other.example/forum");
        session.setNotificationSound(true);
        session.save();

        // A new Helper stands for a restart: its values come from storage, not from the object
        // above.
        Session restarted = new Helper(context()).getSession();
        assertEquals("9", restarted.getMID());
        assertEquals("abc", restarted.getSessionID());
        assertEquals(22, restarted.getFontSize());
        assertEquals("http://other.example/forum", restarted.getServerHost());
        assertTrue(restarted.getNotificationSound());

        // clear reaches storage: a further Helper sees empty ids, yet font size 22 is kept.
        restarted.clear();
        Session cleared = new Helper(context()).getSession();
        assertEquals("", cleared.getMID());
        assertEquals("", cleared.getSessionID());
        assertEquals(22, cleared.getFontSize());
    }

    @Test
    public void attachmentCacheReplacesByIdAndGivesEmptyWhenMissing() {
        AttachmentCacheHelper cache = new AttachmentCacheHelper(context());
        assertEquals("", cache.get("1"));
        // Ids go in as int and come out by String. A second put for id 1 replaces the first, and a
        // null URL reads back as "", the same as an id never put.
        cache.put(1, "content://media/1");
        cache.put(1, "content://media/2");
        cache.put(2, null);
        assertEquals("content://media/2", cache.get("1"));
        assertEquals("", cache.get("2"));
        cache.close();
    }

    @Test
    public void emojiCodesAndImagesTurnIntoEachOther() {
        // encode writes self-closing tags, while decode accepts both <img ...> and <img .../>.
        String text = "a" + Emoji.code6[12] + "b" + Emoji.code5[0] + Emoji.code6[0];
        assertEquals("a<img src=\"emoji6_12\"/>b<img src=\"emoji5_0\"/><img src=\"emoji6_0\"/>", Emoji.encode(text));
        assertEquals(text, Emoji.decode("a<img src=\"emoji6_12\">b<img src=\"emoji5_0\"><img src=\"emoji6_0\"/>"));
        // An emoji tag that decode does not map, and an ordinary image tag, both pass through
        // unchanged.
        assertEquals("<img src=\"emoji6_99\"><img src=\"photo.png\">", Emoji.decode("<img src=\"emoji6_99\"><img src=\"photo.png\">"));
        // Each of the first 5 groups must be a slice of code6 from its range start: entry p of
        // group g equals code6[start + p].
        for (int g = 0; g < 5; g++) {
            for (int p = 0; p < Emoji.code6_group[g].length; p++) {
                assertEquals(Emoji.code6[Emoji.code6_group_range[g][0] + p], Emoji.code6_group[g][p]);
            }
        }
    }

    @Test
    public void checksumAndPageEncoding() {
        // MD5 of "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.MD5Encode("abc".getBytes()));
        // The apostrophe gets a backslash; newline and space come out twice percent-encoded, as
        // %250A and %2520; parentheses stay as they are.
        assertEquals("it\\'s%250A%2520(ok)", ZionForums.encodeURIComponent("it's\n (ok)"));
    }
}
