/*
 * Robolectric tests of ZionForums' checks on submit and of editing a post from a board or a thread
 * page. Editing is started by the page's callbackStartEdit script with the post as JSON. The
 * fields sent back are filled through URI-encoded javascript: URLs, and the edit is ended by
 * callbackEditSubmitted or by a confirmed cancel. Each path is checked through currentInputMode,
 * the input boxes, the attachment list and the last javascript: URL the page was given.
 */
package com.calrolia.forums;

import static com.calrolia.forums.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 17 and 18: what submit refuses, and editing a thread or a reply. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    static final String BOARD = Session.DEFAULT_SERVER_HOST + "/thread_list.php?fid=1";
    static final String THREAD = Session.DEFAULT_SERVER_HOST + "/thread_view.php?id=2";

    @Test
    public void submitRefusesANewThreadWithNoTitleAndAnEmptyMessage() {
        ZionForums app = open(BOARD, "Board", 1);
        // A body without a title is refused with the title alert.
        app.inputBox2.setText("body");
        app.submitMessage(null);
        assertEquals("Please enter a title: Please enter a title", alert());
        app.inputBox1.setText("Title");
        // A title with an empty body is refused too.
        app.inputBox2.setText("");
        app.submitMessage(null);
        assertEquals("Empty message: Please write something first.", alert());
        // Neither refusal loads any javascript into the page.
        assertEquals(1, urls(app).size());
    }

    @Test
    public void editAThreadSubmitItAndComeBack() throws Exception {
        ZionForums app = open(BOARD, "Board", 1);
        // count_in_thread 1 with a title makes this a thread edit. Its content goes to inputBox2,
        // the page title becomes "Editing", and a cancel button shows.
        String json = "{\"count_in_thread\":1,\"title\":\"Old title\",\"content\":\"Old text\",\"num_attachment\":0,\"attachment\":[]}";
        js(app, "callbackStartEdit", json);
        assertEquals(app.INPUT_MODE_EDIT_THREAD, app.currentInputMode);
        assertEquals("Old text", app.inputBox2.getText().toString());
        assertEquals("Editing", app.getTitle());
        assertEquals(View.VISIBLE, app.cancelEditButton.getVisibility());
        // A second start while editing is refused with a notice.
        js(app, "callbackStartEdit", json);
        assertEquals("Notice: You are already editing a post.", alert());

        app.inputBox1.setText("New title");
        app.submitMessage(null);
        // Submitting is asynchronous, so the test waits for forumEditSubmit, which is sent after
        // the fields are filled.
        waitFor(() -> lastUrl(app).equals("javascript: forumEditSubmit()"));
        assertTrue(urls(app).contains("javascript: $('#forumEditTitle').val(decodeURIComponent('"
            + ZionForums.encodeURIComponent("New title") + "'))"));
        // Once the page reports the edit submitted, the composer returns to new-thread mode, is
        // cleared, and the page reverts its edit form.
        js(app, "callbackEditSubmitted", "{}");
        assertEquals(app.INPUT_MODE_NEW_THREAD, app.currentInputMode);
        assertEquals("", app.inputBox1.getText().toString());
        assertEquals("javascript:forumEditRevert()", lastUrl(app));
    }

    @Test
    public void editAReplyWithItsAttachmentThenCancelAfterAsking() throws Exception {
        ZionForums app = open(THREAD, "Thread", 1);
        // A reply edit carrying one attachment: the content goes to inputBox1, and the attachment
        // is loaded with its url.
        js(app, "callbackStartEdit", "{\"count_in_thread\":3,\"content\":\"Old reply\",\"num_attachment\":1,\"attachment\":"
            + "[{\"url\":\"http://syncfiles.example/files/7/a.jpg\",\"thumbnail\":\"http://syncfiles.example/files/7/t.jpg\",\"filename\":\"a.jpg\"}]}");
        assertEquals(app.INPUT_MODE_EDIT_REPLY, app.currentInputMode);
        assertEquals("Old reply", app.inputBox1.getText().toString());
        assertEquals("http://syncfiles.example/files/7/a.jpg", app.attachmentItems.getURL(0));

        app.submitMessage(null);
        waitFor(() -> lastUrl(app).equals("javascript: forumEditSubmit()"));
        // The existing attachment is sent back by url and thumbnail rather than uploaded again.
        assertTrue(urls(app).toString().contains("setAttachment('http://syncfiles.example/files/7/a.jpg', 'http://syncfiles.example/files/7/t.jpg'"));
        assertTrue(urls(app).contains("javascript: $('#forumEditContent').val(decodeURIComponent('"
            + ZionForums.encodeURIComponent("Old reply") + "'))"));

        app.cancelEditButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel editing", shadowOf(confirm).getTitle());
        // Tapping cancel only asks first; the mode changes once the positive button is pressed.
        assertEquals(app.INPUT_MODE_EDIT_REPLY, app.currentInputMode);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirmation run before the checks.
        idle();
        assertEquals(app.INPUT_MODE_REPLY, app.currentInputMode);
        assertEquals(0, app.attachmentItems.size());
        assertEquals("javascript:forumEditRevert()", lastUrl(app));
    }

    @Test
    public void badEditJsonGivesTheErrorAlert() throws Exception {
        ZionForums app = open(THREAD, "Thread", 1);
        js(app, "callbackStartEdit", "{not json");
        // Malformed JSON and JSON lacking the post fields give the same error.
        assertEquals("Error: This post cannot be edited.", alert());
        // Cleared so the next alert() reads the second alert, not the first.
        ShadowAlertDialog.reset();
        js(app, "callbackStartEdit", "{\"count_in_thread\":1}");
        assertEquals("Error: This post cannot be edited.", alert());
    }

    @Test
    public void submittedPostsAndRepliesResetTheComposer() throws Exception {
        ZionForums board = open(BOARD, "Board", 1);
        board.inputBox1.setText("t");
        board.inputBox2.setText("c");
        board.addAttachment(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        board.toggleInputPanel(true);
        // After a new post the title, body and attachments are cleared and the panel collapses.
        js(board, "callbackSubmitPost");
        assertEquals("", board.inputBox1.getText().toString() + board.inputBox2.getText());
        assertEquals(0, board.attachmentItems.size());
        assertFalse(board.inputPanelExpanded);

        ZionForums thread = open(THREAD, "Thread", 1);
        thread.inputBox1.setText("r");
        thread.toggleInputPanel(true);
        // After a reply the reply box is cleared and the panel collapses.
        js(thread, "callbackSubmitReply");
        assertEquals("", thread.inputBox1.getText().toString());
        assertFalse(thread.inputPanelExpanded);
    }
}
