/*
 * Feeds IconifiedText rows to a list or spinner. Items are appended with addItem and read back by
 * position, and getView turns each one into a single TextView with the item's icon drawn at its
 * start.
 */
package com.fenredex.android.tactileplayerfree;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list or spinner whose rows each show an icon followed by its text, in the order
 * the items were added.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private Context context;
	private List<IconifiedText> items = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(IconifiedText item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView, which is the only kind of row this
		// adapter makes; anything else gets a fresh row.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		IconifiedText item = items.get(position);
		row.setText(item.getText());
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		// These padding values are raw pixels, not dp, so rows come out smaller on denser screens.
		row.setCompoundDrawablePadding(8);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(8, 8, 8, 8);
		return row;
	}
}
