/*
 * Feeds a Gallery with one fixed-size ImageView per SyncFileItem from a fixed array and recycles
 * views through a ViewHolder kept in the view's tag. For each position it draws a border, using a
 * highlighted one for the selected index, shows a loading image and then asks its own ImageManager
 * to display the item's thumbnail URL. setSelectedIndex only stores the index, so the caller must
 * call notifyDataSetChanged() for the borders to redraw, as SyncFileDialog does.
 */
package com.calrolia.forums;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class SyncFileAdapter extends BaseAdapter {
	
    private Context context;
    private final SyncFileItem[] syncFileItems;
    public ImageManager imageManager;
    /**
     * -1 matches no position, so no item is highlighted until one is chosen.
     */
    protected int selectedIndex = -1;

    public SyncFileAdapter(Context context, SyncFileItem[] syncFileItems) {
        this.context = context;
        this.syncFileItems = syncFileItems;
		this.imageManager = new ImageManager(this.context, 0);
     }
    
    static class ViewHolder {
        ImageView thumbnail;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       ViewHolder viewHolder;
        if (convertView == null) {
           convertView = new ImageView(this.context);
           viewHolder = new ViewHolder();
           viewHolder.thumbnail = (ImageView)convertView;
           viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
           viewHolder.thumbnail.setLayoutParams(new Gallery.LayoutParams(200, 150));
           viewHolder.thumbnail.setPadding(2, 2, 2, 2);
           convertView.setTag(viewHolder);
        }
        else{
        	viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.thumbnail.setTag(syncFileItems[position].thumbnail);
        
        
        // Only the position equal to selectedIndex gets the selected border; every other position
        // gets the plain one.
        int resId = position == this.selectedIndex ? R.drawable.selected_image_border : R.drawable.image_border;
        Drawable drawable = this.context.getResources().getDrawable(resId);
        viewHolder.thumbnail.setBackgroundDrawable(drawable);
        
        
        // Shows the loading drawable first so a recycled view does not keep showing an earlier
        // item's picture while the thumbnail is fetched.
        viewHolder.thumbnail.setImageResource(R.drawable.loading);
        imageManager.displayImage(syncFileItems[position].thumbnail, viewHolder.thumbnail, R.drawable.empty);
        
        return convertView;
    }


    @Override
    public int getCount() {
        return syncFileItems.length;
    }

    @Override
    public Object getItem(int position) {
        return syncFileItems[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions are the only IDs, so they match the array indices.
        return position;
    } 
       
    public void setSelectedIndex(int index){
    	this.selectedIndex = index;
    }

}
