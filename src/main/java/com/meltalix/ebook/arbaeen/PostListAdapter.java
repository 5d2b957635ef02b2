/*
 * Fills each post_list_row with a PostItem, reusing the recycled row when one is given. The title
 * gets the app font and a colour chosen by its visited flag. The icon is hidden when the
 * showIconInPostList setting is 0. Otherwise it shows the launcher icon, which the image loader,
 * if initialised, replaces with the item's image.
 */
package com.meltalix.ebook.arbaeen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The rows of a category list: each post's title, greyed once visited, and its icon when the
 * setting showIconInPostList is on.
 */
public class PostListAdapter extends ArrayAdapter<PostItem> {
	public PostListAdapter(Context context) {
		super(context, R.layout.post_list_row);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.post_list_row, parent, false);
		PostItem item = getItem(position);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		title.setText(item.title);
		title.setTextColor(getContext().getResources().getColor(item.visited ? R.color.visited : R.color.title));
		Helper.changeFont(getContext(), title, null);
		ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
		if (Settings.getInt(getContext(), R.integer.showIconInPostList) == 0) {
			icon.setVisibility(View.GONE);
		} else {
			// The launcher icon is set first so that a recycled row never keeps the previous
			// post's picture when this item has no icon or the loader is not initialised.
			icon.setImageResource(R.drawable.ic_launcher);
			if (item.icon != null && !item.icon.equals("") && ImageLoader.getInstance().isInited())
				ImageLoader.getInstance().displayImage(item.icon, icon);
		}
		return row;
	}
}
