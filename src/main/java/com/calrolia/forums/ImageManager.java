package com.calrolia.forums;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images off the main thread into ImageViews, with a file cache in the folder that
 * SyncFileDialog reads: external storage, then the package name.
 */
public class ImageManager {
	private File cacheDir;
	private int timeout;

	/**
	 * @param timeout connect and read timeout of a download in milliseconds; 0 waits as long as
	 * it takes
	 */
	public ImageManager(Context context, int timeout) {
		this.cacheDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		this.timeout = timeout;
	}

	public String filenameFromUrl(String url) {
		return MD5.MD5Encode(url.getBytes());
	}

	/**
	 * Shows the cached or downloaded image in the view if the view's tag still names the url, and
	 * resId where the image can't be had.
	 */
	public void displayImage(final String url, final ImageView view, final int resId) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... args) {
				File file = new File(cacheDir, filenameFromUrl(url));
				if (file.length() == 0) {
					download(url, file);
				}
				return file.length() > 0 ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (!url.equals(view.getTag())) {
					return;
				}
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				} else {
					view.setImageResource(resId);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void writeToCache(String url, Bitmap bitmap) {
		try {
			cacheDir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(cacheDir, filenameFromUrl(url)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void download(String url, File file) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			InputStream in = connection.getInputStream();
			cacheDir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
	}
}
