/*
 * Adapts assistant items to a list with an icon and a text row, showing only items whose helper is
 * on the home screen and enabled. The full list stays in mItems while the adapter holds a filtered
 * copy. Each HomeHelper is given this adapter so it can call updateItems to refilter.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovio.musicpa.helpers.HomeHelper;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;

import java.util.ArrayList;
import java.util.List;

public class HelperAdapter extends ArrayAdapter<AssistantContent.AssistantItem> {
	List<AssistantContent.AssistantItem> mItems;
	public HelperAdapter(Context context, List<AssistantContent.AssistantItem> items) {
		// Passes a copy so that clear and add in updateItems change the copy, not the caller's
		// list.
		super(context, R.layout.list_item_with_icon, R.id.simple_list_item_text, new ArrayList<AssistantContent.AssistantItem>(items));
		mItems = items;

		for (AssistantContent.AssistantItem item : mItems){
			if (item.helper instanceof HomeHelper)
				((HomeHelper)item.helper).setHelperAdapter(this);
		}

		updateItems();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = super.getView(pos, convertView, parent);
		TextView tv = (TextView)v.findViewById(R.id.simple_list_item_text);
		// content and iconResourceId are resource ids, so the text is looked up through the view's
		// resources.
		tv.setText(v.getResources().getString(getItem(pos).content));
		ImageView iv = (ImageView)v.findViewById(R.id.simple_list_item_image);
		iv.setImageResource(getItem(pos).iconResourceId);

		return v;
	}

	/**
	 * Rebuilds the visible rows from the full list in its original order, keeping items that pass
	 * both checks.
	 */
	public void updateItems(){
		this.clear();
		for (AssistantContent.AssistantItem item : mItems) {
			if (item.helper.onHomeScreen()){
				if (item.helper.isEnabled()){
					this.add(item);
				}
			}
		}
	}
}
