/*
 * Holds a queue of pending attachments keyed by an increasing int id. Each entry's bitmap, upload
 * URL, thumbnail URL, file name and preview ImageView live in five parallel maps, and add, remove
 * and clear keep them in step. add builds a scaled preview and places it in the host's
 * attachmentPreviewPanel, and tapping that preview removes the entry. size counts bitmaps, while
 * iterator walks the upload URLs so callers can test isUploaded and set URLs by id.
 */
package com.calrolia.forums;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AttachmentItem {
    protected int previewHeight = 50;
    
    private ZionForums context = null;
    
    /**
     * Next id to hand out. clear does not reset it, so ids are never reused within one instance.
     */
    protected int uniqueID = 0;
    
    protected HashMap<Integer, Bitmap> bitmap = new HashMap<Integer, Bitmap>();
    protected HashMap<Integer, String> thumbnail_url = new HashMap<Integer, String>();
    protected HashMap<Integer, String> attachment_url = new HashMap<Integer, String>();
    protected HashMap<Integer, String> filename = new HashMap<Integer, String>();
    protected HashMap<Integer, ImageView> previewView = new HashMap<Integer, ImageView>();
    
    public AttachmentItem(ZionForums context) {
        this.context = context;
    }
    
    public int add(Bitmap bitmap, String url, String thumbnail, String filename) {
        ImageView v = new ImageView(context);
        // The preview is a tenth of context.dm.heightPixels tall and keeps the bitmap's aspect
        // ratio. Example: 800 gives 80, and a 1200x900 bitmap gives 80*1200/900 = 106 by integer
        // division. Multiplying before dividing keeps precision, and a bitmap of height 0 throws
        // ArithmeticException.
        previewHeight = context.dm.heightPixels / 10;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = previewHeight * width / height;
        
        v.setImageBitmap(Bitmap.createScaledBitmap(bitmap, newWidth, previewHeight, true));
        v.setLayoutParams(new ViewGroup.LayoutParams(newWidth, previewHeight));
        v.setPadding(0, 0, 5, 0);
        
        // The tag carries the id, so the click handler removes the right entry even after others
        // are gone.
        v.setTag(uniqueID);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int id = (Integer) v.getTag();
                remove(id);
            }
        });

        context.attachmentPreviewPanel.addView(v, new ViewGroup.LayoutParams(newWidth, previewHeight));

        this.bitmap.put(uniqueID, bitmap);
        this.thumbnail_url.put(uniqueID, thumbnail);
        this.attachment_url.put(uniqueID, url);
        this.filename.put(uniqueID, filename);
        this.previewView.put(uniqueID, v);

        context.debug("[add attachment to queue] id: " + uniqueID + ", dimension: " + v.getWidth() + " x " + v.getHeight());

        // Post-increment returns the id just stored and then advances the counter.
        return uniqueID++;
    }
    
    public void remove(int id) {
        context.attachmentPreviewPanel.removeView(previewView.get(id));
        bitmap.remove(id);
        thumbnail_url.remove(id);
        attachment_url.remove(id);
        previewView.remove(id);
        filename.remove(id);
    }
    
    public void clear() {
        // removeAllViews drops every child of the panel, not only the previews tracked here.
        context.attachmentPreviewPanel.removeAllViews();
        bitmap.clear();
        thumbnail_url.clear();
        attachment_url.clear();
        previewView.clear();
        filename.clear();
    }
    
    public int size() {
        return bitmap.size();
    }

    /**
     * Entries come from the upload URL map, so they match the ids that add stored. Replacing a
     * value with setURL during iteration is not a structural change.
     */
    public Iterator<Map.Entry<Integer, String>> iterator() {
        return attachment_url.entrySet().iterator();
    }
    
    public boolean isUploaded(int n) {
        // An empty URL means the entry is not uploaded yet. The id must exist with a non-null URL,
        // or this throws NullPointerException.
        return !attachment_url.get(n).equals("");
    }
    
    public Bitmap getBitmap(int id) {
        return bitmap.get(id);
    }
    public String getThumbnailURL(int id) {
        return thumbnail_url.get(id);
    }
    public String getURL(int id) {
        return attachment_url.get(id);
    }
    public String getFilename(int id) {
        return filename.get(id);
    }
    public void setBitmap(int id, Bitmap b) {
        bitmap.put(id, b);
        // The preview shows b as given, without the scaling that add applies. The id must have a
        // preview, or this throws.
        previewView.get(id).setImageBitmap(b);
    }
    public void setThumbnailURL(int id, String url) {
        thumbnail_url.put(id, url);
    }
    public void setURL(int id, String url) {
        attachment_url.put(id, url);
    }
    public void setFilename(int id, String name) {
        filename.put(id, name);
    }
}
