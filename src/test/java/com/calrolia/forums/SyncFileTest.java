/*
 * Runs uploads and browsing against a local SyncFileServer that is started before each test and
 * stopped after it. post fills the composer, attaches a generated bitmap, submits, and waits for
 * the background upload to end. The tests then check the recorded URLs, the browse dialog's
 * gallery and picture view, the attachment list and the error dialogs.
 */
package com.calrolia.forums;

import static com.calrolia.forums.Pages.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syncfiles.SyncFileServer;

/** Jobs 16 and 17 against the sync-file stand-in: uploads with posts, browsing them, the errors. */
@RunWith(RobolectricTestRunner.class)
public class SyncFileTest {
    /**
     * A list page, so the composer is for a new post.
     */
    static final String BOARD = Session.DEFAULT_SERVER_HOST + "/thread_list.php?fid=1";
    SyncFileServer server;

    @Before
    public void startServer() throws Exception {
        server = new SyncFileServer(80);
    }

    @After
    public void stopServer() {
        // Stops the server after each test so the port is free for the next one.
        server.stop();
    }

    /**
     * width sets the bitmap size, with height fixed at 200. before counts the loaded URLs, so the
     * wait ends when the app loads something new, or when its progress dialog exists and is no
     * longer showing, as after a failed upload.
     */
    static void post(ZionForums app, String title, int width) throws Exception {
        app.inputBox1.setText(title);
        app.inputBox2.setText("with a photo");
        app.addAttachment(Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888));
        int before = urls(app).size();
        app.submitMessage(null);
        waitFor(() -> urls(app).size() > before || app.progressDialog != null && !app.progressDialog.isShowing());
    }

    /**
     * Null when the view holds no bitmap drawable.
     */
    static Bitmap shownIn(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void uploadedPhotosComeBackInTheBrowseDialog() throws Exception {
        login("m1");
        ZionForums app = open(BOARD, "Board", 1);
        post(app, "First", 300);
        // The second-last URL is the setAttachment call and the last is the submit. The server
        // prefixes the file name, made of digits and dashes, with 0_, the index of this member's
        // first upload.
        String setAttachment = urls(app).get(urls(app).size() - 2);
        assertTrue(setAttachment, setAttachment.matches("javascript:setAttachment\\('http://syncfiles.example/files/m1/0_[\\d-]+\\.jpg', "
            + "'http://syncfiles.example/files/m1/0_[\\d-]+\\.jpg.thumb.jpg', decodeURIComponent\\('[\\d-]+.jpg'\\)\\)"));
        // Title and body reach the page through encodeURIComponent, to be decoded there.
        assertEquals("javascript: forumSubmitNewPost(currentForumID, decodeURIComponent('First'), decodeURIComponent('"
            + ZionForums.encodeURIComponent("with a photo") + "'));", lastUrl(app));
        js(app, "callbackSubmitPost");
        post(app, "Second", 240);
        js(app, "callbackSubmitPost");

        // Browsing fetches the member's upload history in the background; the wait ends when the
        // dialog shows.
        app.selectSyncfile(null);
        waitFor(() -> app.syncFileDialog != null && app.syncFileDialog.isShowing());
        Gallery gallery = app.syncFileDialog.picGallery;
        assertEquals(2, gallery.getAdapter().getCount());
        ImageView thumbnail = (ImageView) gallery.getAdapter().getView(1, null, gallery);
        // Waits until the shown width is no longer 64. Position 1 is the 240x200 upload, which the
        // server scales by 120/240 = 0.5 to a 120x100 thumbnail.
        waitFor(() -> shownIn(thumbnail).getWidth() != 64);
        assertEquals(120, shownIn(thumbnail).getWidth());
        assertEquals(100, shownIn(thumbnail).getHeight());

        ImageView picture = app.syncFileDialog.picView;
        // Position 0 is the first upload, shown full size at 300 wide.
        gallery.performItemClick(thumbnail, 0, 0);
        waitFor(() -> picture.getVisibility() == View.VISIBLE);
        assertEquals(300, shownIn(picture).getWidth());
        // With the server stopped and the view emptied, the same click still gives a 300-wide
        // picture.
        server.stop();
        picture.setImageBitmap(null);
        gallery.performItemClick(thumbnail, 0, 0);
        waitFor(() -> picture.getVisibility() == View.VISIBLE);
        assertEquals("from the cache", 300, shownIn(picture).getWidth());

        // Long-pressing position 1 closes the dialog and leaves one attachment, whose URL has the
        // 1_ prefix of the second upload.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, thumbnail, 1, 1);
        assertFalse(app.syncFileDialog.isShowing());
        assertTrue(app.attachmentItems.getURL(2).matches("http://syncfiles.example/files/m1/1_[\\d-]+\\.jpg"));
        assertEquals(1, app.attachmentItems.size());
    }

    @Test
    public void anUploadWithNoMemberIdShowsTheServersError() throws Exception {
        // With no login, the server's error_msg shows in an "Error" dialog; the attachment stays
        // not uploaded and no post is submitted.
        ZionForums app = open(BOARD, "Board", 1);
        post(app, "Title", 100);
        waitFor(() -> alert() != null && alert().startsWith("Error"));
        assertEquals("Error: No member id: please log in first.", alert());
        assertFalse(app.attachmentItems.isUploaded(0));
        assertFalse(urls(app).toString().contains("forumSubmitNewPost"));
    }

    @Test
    public void anUnreachableServerGivesTheBrowseErrorAndTheEmptyImage() throws Exception {
        // With the server down before browsing, the sync-file button gives the SYNC_FILE_ERROR
        // dialog once the progress dialog closes.
        server.stop();
        login("m1");
        ZionForums app = open(BOARD, "Board", 1);
        AttachmentTest.options(app).findViewById(R.id.SelectSyncFile).performClick();
        waitFor(() -> alert() != null && !app.progressDialog.isShowing());
        assertEquals(app.getString(R.string.SYNC_FILE_ERROR_HEADING) + ": " + app.getString(R.string.SYNC_FILE_ERROR_REMARK), alert());

        // When the image cannot be fetched, displayImage leaves the given R.drawable.empty in the
        // view, compared here pixel by pixel.
        ImageView view = new ImageView(app);
        view.setTag("http://syncfiles.example/files/m1/missing.jpg");
        new ImageManager(app, 0).displayImage("http://syncfiles.example/files/m1/missing.jpg", view, R.drawable.empty);
        waitFor(() -> view.getDrawable() != null);
        assertTrue(shownIn(view).sameAs(((BitmapDrawable) app.getDrawable(R.drawable.empty)).getBitmap()));
    }
}
