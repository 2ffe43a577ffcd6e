/*
 * Robolectric tests of the attachment options dialog, the preview panel, camera capture and
 * gallery picks on ZionForums pages. Media stands in for the media provider so a picked content
 * URI resolves to a real temp JPEG. Its static fields let each test choose the row and later check
 * the cursor. Scaling is checked through resizePhoto, whose longer side ends at 800 pixels.
 */
package com.calrolia.forums;

import static com.calrolia.forums.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13 to 15: the attachment options, the previews, a camera photo and a gallery pick. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    static final String HOST = Session.DEFAULT_SERVER_HOST;

    /** The host's media provider: each image row has its file in _data. */
    public static class Media extends ContentProvider {
        /**
         * Set by the test before the pick; null makes the next query return no rows.
         */
        static String path;
        /**
         * Kept so the test can check that the cursor from the last query was closed.
         */
        static MatrixCursor cursor;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            if (path != null) {
                cursor.addRow(new Object[] { path });
            }
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Taps the attachment button and returns the dialog it opened, failing unless it is a showing
     * AttachmentDialog.
     */
    static Dialog options(ZionForums app) {
        app.findViewById(R.id.AttachmentButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AttachmentDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void optionButtonsAndRemovingAttachments() {
        ZionForums app = open(HOST + "/thread_list.php?fid=1", "Board", 1);
        Dialog dialog = options(app);
        // Cancel, AddEmoji and RemovePhoto all dismiss the dialog; AddEmoji also shows the emoji
        // panel.
        dialog.findViewById(R.id.Cancel).performClick();
        assertFalse(dialog.isShowing());
        options(app).findViewById(R.id.AddEmoji).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, app.findViewById(R.id.EmojiPanel).getVisibility());
        options(app).findViewById(R.id.SelectPhoto).performClick();
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        int first = app.addAttachment(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        app.addAttachment(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Tapping the first preview removes that attachment, so one of the two remains and the
        // first index no longer has a bitmap.
        app.attachmentPreviewPanel.getChildAt(0).performClick();
        assertEquals(1, app.attachmentItems.size());
        assertNull(app.attachmentItems.getBitmap(first));
        options(app).findViewById(R.id.RemovePhoto).performClick();
        assertEquals(0, app.attachmentPreviewPanel.getChildCount());
        // On a thread list the page's clearAttachment() script is called.
        assertEquals("javascript:clearAttachment();", lastUrl(app));
        assertFalse(dialog.isShowing());

        ZionForums thread = open(HOST + "/thread_view.php?id=2", "Thread", 1);
        thread.addAttachment(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        thread.addAttachment(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // On a thread page the second attachment does not add a second item, and clearing calls
        // clearReplyAttachment() instead.
        assertEquals("a reply holds one attachment", 1, thread.attachmentItems.size());
        thread.clearAttachment(null);
        assertEquals("javascript:clearReplyAttachment();", lastUrl(thread));
    }

    @Test
    public void cameraPhotoBecomesAPreview() {
        ZionForums app = open(HOST + "/thread_list.php?fid=1", "Board", 1);
        options(app).findViewById(R.id.TakePhoto).performClick();
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to camera.jpg in the folder named after the package.
        assertTrue(output.getPath().endsWith("/com.calrolia.forums/camera.jpg"));
        // A RESULT_OK with no data still yields a preview, which is not yet uploaded.
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, app.attachmentPreviewPanel.getChildCount());
        assertFalse(app.attachmentItems.isUploaded(0));
    }

    @Test
    public void galleryPhotoScaledToAtMost800Pixels() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 1000x500 image; scaling by 800/1000 = 0.8 gives the 800x400 checked below.
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Media.path = photo.getPath();
        Robolectric.buildContentProvider(Media.class).create("media");
        ZionForums app = open(HOST + "/thread_list.php?fid=1", "Board", 1);
        app.selectPhoto(null);
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Bitmap attached = app.attachmentItems.getBitmap(0);
        assertEquals(800, attached.getWidth());
        assertEquals(400, attached.getHeight());
        // The cursor must be closed after the path is read.
        assertTrue(Media.cursor.isClosed());

        // With no row for the URI the pick fails: the cursor is still closed, the open-photo error
        // alert shows, and the earlier attachment stays the only one.
        Media.path = null;
        app.selectPhoto(null);
        pick = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertTrue("no such image", Media.cursor.isClosed());
        assertTrue(alert().startsWith(app.getString(R.string.TEXT_ERROR_OPEN_PHOTO)));
        assertEquals(1, app.attachmentItems.size());

        // The height is the longer side here: 1200 scales to 800 and 600 by the same factor to
        // 400.
        Bitmap tall = app.resizePhoto(Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888));
        assertEquals(400, tall.getWidth());
        assertEquals(800, tall.getHeight());
        Bitmap small = Bitmap.createBitmap(800, 20, Bitmap.Config.ARGB_8888);
        // 800 pixels is already within the limit, so the same bitmap object comes back unscaled.
        assertSame(small, app.resizePhoto(small));
    }
}
