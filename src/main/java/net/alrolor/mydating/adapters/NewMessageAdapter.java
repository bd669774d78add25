/*
 * Shows a list of plain strings, one per row, each in the newmsg_name text view of
 * new_message_item. The count and items come from the list passed to the constructor, not from
 * ArrayAdapter's own storage.
 */
package net.alrolor.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.alrolor.mydating.R;

public class NewMessageAdapter extends ArrayAdapter<String> {

	Context _ctx;
	ArrayList<String> _data;
	final int _placeholder = net.alrolor.mydating.R.drawable.ic_menu_gallery;
	final int err_id = net.alrolor.mydating.R.drawable.icon;
	LayoutInflater inflat;
	String _row;
	Bitmap bimap;

	public NewMessageAdapter(Context ctx, ArrayList<String> data,
			String[] from, int[] to) {
		// The superclass gets only the layout id; getCount, getItem and getView read _data
		// instead.
		super(ctx, R.layout.new_message_item);
		_ctx = ctx;
		_data = data;
		// ctx must be an Activity; the cast throws ClassCastException otherwise.
		inflat = ((Activity) _ctx).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public String getItem(int position) {
		return _data.get(position).toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View item = convertView;
		Holder holder;
		_row = _data.get(position);

		if (item == null) {
			holder = new Holder();
			item = inflat.inflate(R.layout.new_message_item, null);
			holder.membername = (TextView) item.findViewById(R.id.newmsg_name);
			item.setTag(holder);
		} else {

			holder = (Holder) item.getTag();

		}

		// Set on every bind, so a recycled row never keeps its previous text.
		holder.membername.setText(_row);
		return item;
	}

	class Holder {
		public TextView membername;
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

}
