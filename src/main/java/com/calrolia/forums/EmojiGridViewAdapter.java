/*
 * Supplies grid cells of emoji images for one group at a time. The count and items come from
 * Emoji.code6_group[group]. Each cell shows the drawable emoji6_ plus the group's starting index
 * from Emoji.code6_group_range plus the position. setEmojiGroup changes only the field, so cells
 * already drawn keep their images until the grid asks for views again.
 */
package com.calrolia.forums;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class EmojiGridViewAdapter extends BaseAdapter {
    private Context context;
    private int group = 0;

    public EmojiGridViewAdapter(Context context) {
        this.context = context;
        this.group = 0;
    }

    public void setEmojiGroup(int group) {
        this.group = group;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;

        // A recycled convertView is reused, and only its image is reset below.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.emoji_grid_item, null);
        } else {
            gridView = convertView;
        } 

        // Positions are relative to the group. Example: a range starting at 40 and position 3 give
        // emoji6_43.
        int index = Emoji.code6_group_range[group][0] + position;
        String resName = "emoji6_" + index;
        int resID = context.getResources().getIdentifier(resName , "drawable", context.getPackageName());

        ImageView imageView = (ImageView) gridView.findViewById(R.id.grid_item_image);
        imageView.setImageResource(resID);
        
        return gridView;
    }

    @Override
    public int getCount() {
        return Emoji.code6_group[group].length;
    }

    @Override
    public Object getItem(int position) {
        return Emoji.code6_group[group][position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across group changes.
        return position;
    }
}
