/*
 * Plain holder for one sync file's display name, thumbnail URL and file URL.
 */
package com.calrolia.forums;

class SyncFileItem {
	protected String filename;
	protected String thumbnail;
	protected String url;
	
	public SyncFileItem(String filename, String thumbnail, String url){
		this.filename = filename;
		this.thumbnail = thumbnail;
		this.url = url;
	}
}
