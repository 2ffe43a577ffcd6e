/*
 * Robolectric tests of the compose area on a thread page. They cover how focus, the back key, page
 * taps and scrolling open, close or hide the input panel and top panel. They also cover how the
 * page's scripts focus or disable the input box, how the emoji panel inserts and deletes in the
 * text box, and how clipboard actions turn emoji image spans into codes and back. Emoji text is
 * checked through ImageSpan sources and through the U+FFFC character that stands in the text for
 * each span.
 */
package com.calrolia.forums;

import static com.calrolia.forums.Pages.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 to 12: the compose panel, the emoji panel, and copy, cut and paste of emoji. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    static final String THREAD = Session.DEFAULT_SERVER_HOST + "/thread_view.php?id=2";

    /**
     * Visibility of the view with the given id.
     */
    static int shown(ZionForums app, int id) {
        return app.findViewById(id).getVisibility();
    }

    @Test
    public void focusOpensThePanelAndBackOrAPageTapClosesIt() {
        ZionForums app = open(THREAD, "Thread", 1);
        app.inputBox1.requestFocus();
        // Focusing the input box expands the panel and hides the page.
        assertEquals(View.GONE, app.webView.getVisibility());
        assertEquals(View.VISIBLE, shown(app, R.id.SubmitButton));
        // Back returns false from onKeyDown, yet it still collapses the panel.
        assertFalse(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, app.webView.getVisibility());
        assertEquals(View.GONE, shown(app, R.id.SubmitButton));

        app.toggleInputPanel(true);
        // Focus on the page collapses an expanded panel.
        app.webView.getOnFocusChangeListener().onFocusChange(app.webView, true);
        assertFalse(app.inputPanelExpanded);
        assertEquals(View.VISIBLE, app.webView.getVisibility());
    }

    @Test
    public void scrollingHidesAndShowsTheTopPanelAndTwoFingersScrollToTop() {
        ZionForums app = open(THREAD, "Thread", 1);
        app.webView.scrollTo(0, 1300);
        assertEquals(View.GONE, shown(app, R.id.TopPanel));
        app.webView.scrollTo(0, 500);
        // Scrolling to 1300 hides the top panel, and scrolling back up to 500 leaves it hidden.
        assertEquals(View.GONE, shown(app, R.id.TopPanel));
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        // The second pointer needs its own id for a two-pointer event.
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].y = coords[1].y = 10;
        // A two-pointer ACTION_POINTER_UP with both pointers at y 10 scrolls the page to the top
        // and shows the top panel again.
        app.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(0, app.webView.getScrollY());
        assertEquals(View.VISIBLE, shown(app, R.id.TopPanel));
    }

    @Test
    public void thePageFocusesOrDisablesTheInputBox() throws Exception {
        ZionForums app = open(THREAD, "Thread", 1);
        js(app, "focusInputBox");
        assertTrue(app.inputBox1.isFocused());
        assertTrue(app.inputPanelExpanded);
        // After disableInputBox the top panel stays hidden even at scroll 0, unlike the case
        // above.
        js(app, "disableInputBox");
        assertEquals(View.GONE, shown(app, R.id.TopPanel));
        app.webView.scrollTo(0, 1300);
        app.webView.scrollTo(0, 0);
        assertEquals(View.GONE, shown(app, R.id.TopPanel));
    }

    @Test
    public void emojiPanelGroupsInsertAndBackspace() throws Exception {
        ZionForums app = open(THREAD, "Thread", 1);
        app.toggleEmojiPanel(null);
        assertEquals(View.VISIBLE, shown(app, R.id.EmojiPanel));
        app.emojiGroupBtn2.performClick();
        GridView grid = app.emojiGridView;
        // Group 2 is code6 from index 8 up to 12, so the grid holds 4 items.
        assertEquals(Emoji.code6_group[2].length, grid.getAdapter().getCount());
        app.inputBox1.setText("ab");
        app.inputBox1.setSelection(1);
        // Item 1 of group 2 is code6[8 + 1], so an "emoji6_9" span goes in at the caret, between
        // "a" and "b".
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        ImageSpan[] images = app.inputBox1.getText().getSpans(0, 3, ImageSpan.class);
        assertEquals("emoji6_" + (Emoji.code6_group_range[2][0] + 1), images[0].getSource());
        assertEquals(1, app.inputBox1.getText().getSpanStart(images[0]));

        app.submitMessage(null);
        waitFor(() -> lastUrl(app).contains("submitReply"));
        // The submitted reply has the span turned back into its code and is passed URI-encoded.
        assertTrue(urls(app).contains("javascript: $('.replyTextarea').val(decodeURIComponent('"
            + ZionForums.encodeURIComponent("a" + Emoji.code6_group[2][1] + "b") + "'))"));

        // A backwards selection from 2 to 1 covers the emoji, and backspace removes just that.
        app.inputBox1.setSelection(2, 1);
        app.emojiBackspace.performClick();
        assertEquals("ab", app.inputBox1.getText().toString());
        app.inputBox1.setSelection(1);
        app.findViewById(R.id.EmojiEnter).performClick();
        assertEquals("a\nb", app.inputBox1.getText().toString());
        // The selection 3..1 covers "\nb" in "a\nb"; the emoji replaces it, giving "a" plus one
        // U+FFFC.
        app.inputBox1.setSelection(3, 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("a\uFFFC", app.inputBox1.getText().toString());
        // The selection 2..1 covers the emoji; Enter replaces it with a newline.
        app.inputBox1.setSelection(2, 1);
        app.findViewById(R.id.EmojiEnter).performClick();
        assertEquals("a\n", app.inputBox1.getText().toString());
        // Back closes the emoji panel.
        assertFalse(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, shown(app, R.id.EmojiPanel));
    }

    @Test
    public void copyCutAndPasteTurnEmojiImagesIntoCodesAndBack() {
        ZionForums app = open(THREAD, "Thread", 1);
        EmojiEditText box = app.inputBox1;
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // setEmojiText shows both codes as image spans; copying them puts the codes, not U+FFFC,
        // on the clipboard.
        box.setEmojiText("hi " + Emoji.code6[0] + Emoji.code5[1]);
        box.setSelection(0, box.length());
        box.onTextContextMenuItem(android.R.id.copy);
        assertEquals("hi " + Emoji.code6[0] + Emoji.code5[1], clipboard.getText().toString());
        box.setSelection(3, box.length());
        box.onTextContextMenuItem(android.R.id.cut);
        assertEquals("hi ", box.getText().toString());

        // Pasting turns code6[3] into an "emoji6_3" span and keeps the newline.
        clipboard.setText("x" + Emoji.code6[3] + "\ny");
        box.onTextContextMenuItem(android.R.id.paste);
        Spanned text = box.getText();
        assertEquals("emoji6_3", text.getSpans(0, text.length(), ImageSpan.class)[0].getSource());
        assertEquals("hi x\uFFFC\ny", text.toString());

        // Cutting the backwards selection 5..3 works like a forward one and puts the codes back on
        // the clipboard.
        box.setSelection(box.length(), 3);
        box.onTextContextMenuItem(android.R.id.cut);
        assertEquals("a selection made backwards", "hi ", box.getText().toString());
        // Pasting over the backwards selection 3..0 replaces "hi " with the text just cut.
        box.setSelection(3, 0);
        box.onTextContextMenuItem(android.R.id.paste);
        assertEquals("x\uFFFC\ny", box.getText().toString());
    }
}
