/*
 * Dialog that lists the host activity's sync file items in a Gallery and previews a larger picture
 * of the tapped item. A tap highlights the item, hides the preview, shows the progress bar and
 * starts ShowLargerSizeTask. The task gets the file URL for image extensions and the thumbnail URL
 * for anything else. The task first tries a file in an external-storage folder named after the
 * package, then downloads the URL. On the UI thread it shows and caches the result. A long press
 * passes the item's URL, thumbnail and filename to the activity as an attachment.
 */
package com.calrolia.forums;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SyncFileDialog extends Dialog {
	protected ZionForums parent;
	
	protected ImageView picView;
	protected TextView filenameView;
    protected ProgressBar progressBar;
	protected GridView gridView;
	protected Gallery picGallery;
	protected SyncFileAdapter adapter;
	protected ImageManager imageManager;
	
	public SyncFileDialog(final Context context, int theme) {
		super(context, theme);
		// The context must be the ZionForums activity, otherwise this cast throws
		// ClassCastException.
		this.parent = (ZionForums) context;
		setContentView(R.layout.syncfile_dialog);
		
		setTitle(R.string.SYNC_FILE_DIALOG_TITLE);
		setCancelable(true);
		
		this.picView = (ImageView) this.findViewById(R.id.picture);
		this.filenameView = (TextView) findViewById(R.id.filename);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.GONE);
        
        
        // The items are copied into an array once, so items added to the activity's list later do
        // not appear in this dialog.
        int listSize = parent.syncFileItemList.size();
        
        SyncFileItem[] array = parent.syncFileItemList.toArray(new SyncFileItem[listSize]);
        
        this.adapter = new SyncFileAdapter(this.parent, array);
        
		this.picGallery = (Gallery) findViewById(R.id.gallery);
        this.picGallery.setAdapter(this.adapter);
		this.picGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			 @Override
			 public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				SyncFileItem syncFileItem = (SyncFileItem)adapter.getItem(position);
				SyncFileDialog.this.parent.setExternalAttachment(syncFileItem.url, syncFileItem.thumbnail, syncFileItem.filename);
				// Returning true consumes the long press, so the click listener does not also fire
				// for it.
				return true;
			 }
		});
        
		this.picGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
				 
				SyncFileItem syncFileItem = (SyncFileItem)adapter.getItem(position);

				SyncFileDialog.this.picView.setVisibility(View.GONE);
				SyncFileDialog.this.progressBar.setVisibility(View.VISIBLE);
				
				SyncFileDialog.this.filenameView.setText(syncFileItem.filename);
				
				// Takes the text after the last dot, lowercased. For example ".../Photo.JPG" gives
				// "jpg". A URL without a dot yields the whole URL, which matches no image
				// extension and takes the thumbnail branch.
				String ext = syncFileItem.url.substring(syncFileItem.url.lastIndexOf(".") + 1).toLowerCase();
				SyncFileDialog.this.parent.helper.debug("[sync file dialog] clicked ext: " + ext);
				// Images are enlarged from the file itself, other files from their thumbnail
				if(ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("tif") || ext.equals("tiff")){
					ShowLargerSizeTask task = new ShowLargerSizeTask();
					task.execute(syncFileItem.url);
				}
				else{
					ShowLargerSizeTask task = new ShowLargerSizeTask();
					task.execute(syncFileItem.thumbnail);
				}
			 }
		});
		// Created before any click can start a task, and the task relies on it for the file name
		// and the cache.
		this.imageManager = new ImageManager(context, 0);
	}

	
	private class ShowLargerSizeTask extends AsyncTask<String, Integer, Bitmap> {
		private String urlStr = "";
		@Override
		protected Bitmap doInBackground(String... args) {
			// Kept for onPostExecute, which uses it as the cache key.
			this.urlStr = args[0];
			
			Bitmap b = null;
			
			File externalStoragePath = Environment.getExternalStorageDirectory();
			// mkdir creates only this one folder, directly under the external storage root.
			File imageDir = new File(externalStoragePath, parent.getPackageName());
			if(!imageDir.exists()){
				imageDir.mkdir();
			}
			String filename = imageManager.filenameFromUrl(this.urlStr);
			File imageFile = new File(imageDir, filename);
			// length() is 0 for a missing file, so decoding is tried only on a non-empty file. A
			// file that fails to decode leaves b null and falls through to the download.
			if(imageFile.length() > 0){
				b = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			}
			if(b == null){
	            HttpURLConnection connection = null;
	            try {
	                URL url = new URL(this.urlStr);
	                connection = (HttpURLConnection)url.openConnection();
	                connection.setDoInput(true);
	                connection.connect();
	                InputStream input = connection.getInputStream();
	                // decodeStream yields null for data that is not an image. An IOException also
	                // ends with null, so a failed load is always reported as a null bitmap.
	                b = BitmapFactory.decodeStream(input);
	                input.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	                b = null;
	            } finally {
	                if(connection != null) {
	                    connection.disconnect();
	                }
	            }
			}
			
			return b;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setIndeterminate(false);
	        progressBar.setMax(100);
			progressBar.setProgress(progress[0]);
		}

		/**
		 * Shows the loaded bitmap and caches it
		 * @param bitmap the loaded bitmap, or null if loading failed
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			parent.helper.debug("[sync file dialog] loaded bitmap of enlarge image: " + (bitmap == null ? "null" : "ok"));
			
			progressBar.setVisibility(View.GONE);
			// On a null bitmap the progress bar is hidden and the preview stays hidden, so the
			// user sees only the filename.
			if(bitmap != null){
				picView.setVisibility(View.VISIBLE);
				picView.setImageBitmap(bitmap);
				picView.invalidate();
				imageManager.writeToCache(this.urlStr, bitmap);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	
}
