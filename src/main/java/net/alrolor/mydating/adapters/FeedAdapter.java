/*
 * Backs a list view with the given FeedRow list: count and items read that list directly, ids are
 * positions, and each view is whatever the row returns for its position, with convertView ignored.
 */
package net.alrolor.mydating.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.alrolor.mydating.newsfeeds.rows.FeedRow;

/** The feed's list: each FeedRow keeps its own view, so rows are not recycled. */
public class FeedAdapter extends BaseAdapter {

	ArrayList<FeedRow> rows;

	public FeedAdapter(ArrayList<FeedRow> rows, Context cxt) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the list from handing one row's kept view to another
		// position.
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return rows.get(position).getView(position);
	}
}
