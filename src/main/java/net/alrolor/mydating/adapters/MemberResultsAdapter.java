/*
 * Binds member search rows, each a map from "$"-prefixed keys to strings, into list items that
 * show a photo, name, online dot, age, city and country. getView fills a recycled row's Holder and
 * looks the photo up in the in-memory cache, keyed by the picture URL plus "?" plus the sex code.
 * On a miss it hands the view and key to ImageDownload, whose pool runs LoadImage off the UI
 * thread. LoadImage caches the result and posts it back to the UI thread, where it is shown only
 * if history still maps that ImageView to the same key.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alrolor.mydating.R;
import net.alrolor.mydating.util.CacheMemmory;
import net.alrolor.mydating.util.SetImage;

public class MemberResultsAdapter extends BaseAdapter {

	/**
	 * Rows in display order; getCount, getItem and getView all index straight into this list, so a
	 * row's position is its list index.
	 */
	ArrayList<HashMap<String, String>> datapool;
	/**
	 * Row bound by the latest getView call; this one field is overwritten on every bind.
	 */
	HashMap<String, String> datarow;
	Context cxt;
	LayoutInflater inflatorService;
	final int placeholder = R.drawable.ic_menu_gallery;
	final int err_id = R.drawable.icon;
	CacheMemmory cache;
	ImageDownload downloader;
	/**
	 * Last image key bound to each ImageView. Weak keys let discarded views drop out, and the
	 * UI-thread check in LoadImage compares against this map.
	 */
	Map<ImageView, String> history = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	Bitmap bitmap;
	/**
	 * Only notifyDataSetInvalidated assigns it, setting it to true, so after invalidation no
	 * download result is ever displayed.
	 */
	boolean Stopped;

	public MemberResultsAdapter(Context _cxt,
			ArrayList<HashMap<String, String>> pool) {
		datapool = pool;
		cxt = _cxt;
		inflatorService = (LayoutInflater) _cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cache = new CacheMemmory();
		downloader = new ImageDownload();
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
		datarow = datapool.get(position);

		if (item == null) {
			holder = new Holder();
			item = inflatorService.inflate(R.layout.memberresultslistitem, null);

			holder.profileimage = (ImageView) item
					.findViewById(R.id.member_item_member_photo);
			holder.membername = (TextView) item
					.findViewById(R.id.member_results_membername);
			holder.gender = (TextView) item
					.findViewById(R.id.member_results_gender);
			holder.gender.setVisibility(View.GONE);
			holder.age = (TextView) item.findViewById(R.id.member_results_maleage);
			holder.place = (TextView) item
					.findViewById(R.id.member_results_place_city);
			holder.country = (TextView) item
					.findViewById(R.id.member_results_country);
			item.setTag(holder);
		} else {
			holder = (Holder) item.getTag();

		}

		// Reset to the placeholder first so a recycled row does not keep showing the previous
		// member's photo while this one loads.
		holder.profileimage.setImageResource(placeholder);
		String sexStr = datarow.get("$sexint").toString();
		// $sexint must hold an integer string; parseInt throws NumberFormatException otherwise,
		// and nothing here catches it.
		int sex = Integer.parseInt(sexStr);

		holder.membername.setText(datarow.get("$username").toString());

		// The drawable is set or cleared on every bind because recycled rows keep whatever the
		// last member had. A non-empty $onlinestatus puts the green dot to the right of the name;
		// a missing, null or empty one clears it.
		if (datarow.containsKey("$onlinestatus")) {
			if (datarow.get("$onlinestatus") == null
					|| datarow.get("$onlinestatus").isEmpty()) {
				holder.membername.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);
			} else {
				holder.membername.setCompoundDrawablePadding(5);
				holder.membername.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.green_dot, 0);
			}
		} else {
			holder.membername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// Gender text is still filled in, although the view was hidden at inflation.
		holder.gender.setText(datarow.get("$sex").toString());
		holder.age.setText("(" + datarow.get("$dob").toString() + ")");
		// A missing $lcity makes toString throw, and the catch then hides the place view, the same
		// result as an empty or literal "null" value.
		try {
			String areaString = datarow.get("$lcity").toString();

			if (areaString.length() >= 1 && !areaString.equals("null")
					&& !areaString.equals("")) {
				holder.place.setVisibility(View.VISIBLE);
				holder.place.setText(areaString);
			} else {
				holder.place.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
			holder.place.setVisibility(View.GONE);
		}

		holder.country.setText(datarow.get("$lcountry").toString());

		// Example: $picurl "p/7.jpg" with $sexint "1" gives "p/7.jpg?1". That key is used for
		// history, the cache and the download, so the same picture under another sex code is a
		// separate entry.
		String imgurl = datarow.get("$picurl").toString() + "?" + sexStr;

		// Recorded before the cache lookup, so any earlier download aimed at this recycled view
		// sees a different key and is not shown.
		history.put(holder.profileimage, imgurl);

		bitmap = cache.get(imgurl);
		if (bitmap != null) {
			holder.profileimage.setImageBitmap(bitmap);
		} else {
			downloader.queue(holder.profileimage, imgurl, sex);
		}
		return item;

	}

	class ImageDownload {
		ExecutorService executorService;

		public ImageDownload() {
			// Five threads at most; each ends after three idle seconds, so a dropped adapter leaves none.
			ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 3, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			pool.allowCoreThreadTimeOut(true);
			executorService = pool;
		}

		/**
		 * Each call submits a new task with no de-duplication; tasks beyond the five threads wait
		 * in the unbounded queue.
		 */
		void queue(ImageView imgvw, String url, int sex) {
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw,
					url, sex)));
		}
	}

	class LoadImage implements Runnable {

		public LoadImage(ImageUrlWrapper w) {
			wrapper = w;
		}

		@Override
		public void run() {
			// Checked before and after the blocking fetch, so an invalidation can skip the
			// download, the cache write or both.
			if (Stopped)
				return;
			final Bitmap _bmp = SetImage.getImageResource(wrapper.url, wrapper.sex,
					cxt);
			if (Stopped)
				return;
			if (_bmp != null)
				cache.put(wrapper.url, _bmp);
			((Activity) cxt).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Runs on the UI thread; both operands are evaluated. The bitmap is set only
					// while the adapter is not stopped and the view still expects this key.
					if (!(Stopped | imageViewReused(wrapper))) {
						if (_bmp != null)
							wrapper.image.setImageBitmap(_bmp);
					}
				}
			});
		}

		ImageUrlWrapper wrapper;
	}

	/**
	 * Example: for a view bound to "a?1" and later rebound to "b?2", the "a?1" task gets true. A
	 * view whose entry was cleared or collected also gets true.
	 */
	boolean imageViewReused(ImageUrlWrapper photoToLoad) {
		String tag = history.get(photoToLoad.image);
		if (tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	class ImageUrlWrapper {
		ImageView image;
		String url;
		int sex;

		public ImageUrlWrapper(ImageView imgvw, String img, int _sex) {
			image = imgvw;
			url = img;
			sex = _sex;
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Raised before the clears, so tasks that check it afterwards skip the cache write and the
		// display.
		Stopped = true;
		history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}

	class Holder {
		ImageView profileimage;
		TextView membername;
		TextView gender;
		TextView age;
		TextView place;
		TextView country;
	}

}
