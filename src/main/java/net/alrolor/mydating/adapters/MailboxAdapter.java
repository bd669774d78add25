/*
 * Shows mail rows from a list of string maps, reusing row views through a Holder kept as their tag
 * and fetching the other member's picture on a three-thread pool. Fetched pictures go into a soft
 * cache keyed by picture URL plus sex, and history records the key each ImageView last asked for,
 * so a late download only lands on a view that still wants it. notifyDataSetInvalidated halts
 * loading and empties both maps.
 */
package net.alrolor.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alrolor.mydating.R;
import net.alrolor.mydating.util.CacheMemmory;
import net.alrolor.mydating.util.SetImage;

/**
 * Mail rows of the inbox and the sent list, from the "$"-keyed maps that the mail lists fill;
 * "$from" ("inbox" or "sent") tells whether the other member is the sender or the recipient.
 */
public class MailboxAdapter extends BaseAdapter {

	ArrayList<HashMap<String, String>> datapool;
	Context cxt;
	LayoutInflater inflatorService;
	final int placeholder = R.drawable.ic_menu_gallery;
	CacheMemmory cache = new CacheMemmory();
	ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 3, 3, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * A recycled photo view may belong to a new row by the time its download ends; weak keys let
	 * views that are gone drop out.
	 */
	Map<ImageView, String> history = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Once notifyDataSetInvalidated sets it, tasks skip both fetching and showing.
	 */
	boolean Stopped;

	public MailboxAdapter(Context _cxt, ArrayList<HashMap<String, String>> pool) {
		datapool = pool;
		cxt = _cxt;
		// Three threads at most; each ends after three idle seconds, so a dropped adapter leaves none.
		executorService.allowCoreThreadTimeOut(true);
		inflatorService = (LayoutInflater) _cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return datapool.size();
	}

	@Override
	public Object getItem(int position) {
		return datapool.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		Holder holder;
		HashMap<String, String> datarow = datapool.get(position);

		if (item == null) {
			holder = new Holder();
			item = inflatorService.inflate(R.layout.mailboxlistitem, null);
			holder.photo = (ImageView) item.findViewById(R.id.mail_item_photo);
			holder.name = (TextView) item.findViewById(R.id.mail_item_name);
			holder.subject = (TextView) item.findViewById(R.id.mail_item_subject);
			holder.time = (TextView) item.findViewById(R.id.mail_item_time);
			holder.text = (TextView) item.findViewById(R.id.mail_item_text);
			item.setTag(holder);
		} else {
			holder = (Holder) item.getTag();
		}

		// Only "sent" names the recipient; any other or missing $from reads as From.
		holder.name.setText(("sent".equals(datarow.get("$from")) ? "To: " : "From: ")
				+ datarow.get("$username"));
		holder.subject.setText(datarow.get("$subject"));
		holder.time.setText(datarow.get("$time"));
		holder.text.setText(datarow.get("$text"));

		// Placeholder first, so a reused view never shows the last row's picture while this one
		// loads.
		holder.photo.setImageResource(placeholder);
		final String sex = datarow.get("$sex");
		final String imgurl = datarow.get("$profilepic") + "?" + sex;
		history.put(holder.photo, imgurl);
		Bitmap bitmap = cache.get(imgurl);
		if (bitmap != null) {
			holder.photo.setImageBitmap(bitmap);
		} else {
			final ImageView photo = holder.photo;
			executorService.submit(new Runnable() {

				@Override
				public void run() {
					if (Stopped)
						return;
					// A non-numeric $sex makes parseInt throw here; submit keeps the exception in
					// its unread Future, so the row keeps the placeholder.
					final Bitmap bmp = SetImage.getImageResource(imgurl,
							Integer.parseInt(sex), cxt);
					// Failed fetches are not cached, so they are tried again when the row next
					// shows.
					if (bmp != null)
						cache.put(imgurl, bmp);
					((Activity) cxt).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Rechecked on the UI thread: the adapter may have been invalidated or
							// the view given to another row during the download.
							if (!Stopped && bmp != null && imgurl.equals(history.get(photo)))
								photo.setImageBitmap(bmp);
						}
					});
				}
			});
		}
		return item;
	}

	@Override
	public void notifyDataSetInvalidated() {
		Stopped = true;
		history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}

	/**
	 * Child views of one inflated row, found once so reused rows skip findViewById.
	 */
	class Holder {
		ImageView photo;
		TextView name;
		TextView subject;
		TextView time;
		TextView text;
	}
}
