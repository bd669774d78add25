/*
 * Lists nearby members with photo, name, age and distance. The distance is shown in meters when
 * the value starts with "0." and in kilometers otherwise. getView binds a recycled row, keys the
 * photo by picture URL plus "?" plus the sex code, and on a cache miss queues a LoadImage task
 * with ImageDownload. The task fetches through SetImage.getImageResource, caches a non-null result
 * and posts it to the UI thread, where it is set only if _history still maps the view to the same
 * key.
 */
package net.alrolor.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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

public class NearByAdapter extends BaseAdapter {

	ArrayList<HashMap<String, String>> datapool;
	HashMap<String, String> datarow;
	Context _cxt;
	LayoutInflater inflatorService;
	final int _placeholder = net.alrolor.mydating.R.drawable.ic_menu_gallery;
	final int err_id = net.alrolor.mydating.R.drawable.icon;
	CacheMemmory _cache;
	ImageDownload downloader;
	/**
	 * Last image key bound to each ImageView, with weak keys; compared on the UI thread before a
	 * downloaded bitmap is shown.
	 */
	Map<ImageView, String> _history = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	Bitmap bitmap;
	/**
	 * Set only by notifyDataSetInvalidated and never cleared, so it ends all later caching and
	 * display.
	 */
	boolean _Stopped;

	public NearByAdapter(Context _cxt,
			ArrayList<HashMap<String, String>> pool) {
		datapool = pool;
		this._cxt = _cxt;
		inflatorService = (LayoutInflater) _cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_cache = new CacheMemmory();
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
			item = inflatorService.inflate(R.layout.nearbylistitem, null);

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
			holder.km = (TextView) item.findViewById(R.id.kilometers);
			item.setTag(holder);
		} else {

			holder = (Holder) item.getTag();

		}

		// Placeholder first, so a recycled row never shows the previous member's photo while this
		// one loads.
		holder.profileimage.setImageResource(_placeholder);
		// $sexint must be an integer string; parseInt throws NumberFormatException otherwise.
		int sex = Integer.parseInt(datarow.get("$sexint").toString());

		holder.membername.setText(datarow.get("$username").toString());
		holder.gender.setText(datarow.get("$sex").toString());
		holder.age.setText("(" + datarow.get("$dob").toString() + ")");

		String areaString = datarow.get("$distance").toString();
		// Logs every bind's distance at error level under the tag "distance".
		Log.e("distance", "distance ==> " + areaString);

		// A value starting with "0." is parsed and scaled: "0.25" becomes 250.0, shown with the
		// meters label. A value like "3.4" is shown unchanged with the kms label, and text after
		// "0." that is not a number makes parseDouble throw.
		if (areaString.startsWith("0.")) {
			double km = Double.parseDouble(areaString);
			holder.place.setText(String.valueOf(km * 1000));
			holder.km.setText(R.string.meters);
		} else {
			holder.place.setText(areaString);
			holder.km.setText(R.string.kms);
		}

		// Example: "p/9.jpg" with sex 2 gives key "p/9.jpg?2", shared by _history, _cache and the
		// download task.
		String imgurl = datarow.get("$picurl").toString() + "?" + sex;
		_history.put(holder.profileimage, imgurl);
		bitmap = _cache.get(imgurl);
		if (bitmap != null) {
			holder.profileimage.setImageBitmap(bitmap);
		} else {
			downloader.queue(holder.profileimage, imgurl, sex);
		}
		return item;
	}

	class Holder {
		ImageView profileimage;
		TextView membername;
		TextView gender;
		TextView age;
		TextView place;
		TextView km;

	}

	class LoadImage implements Runnable {

		public LoadImage(ImageUrlWrapper w) {
			wrapper = w;
		}

		@Override
		public void run() {
			if (_Stopped)
				return;
			// Runs on a pool thread. _cxt must be an Activity, because the result is posted
			// through runOnUiThread after the cast.
			final Bitmap _bmp = SetImage.getImageResource(wrapper.url,
					wrapper.sex, _cxt);
			if (_Stopped)
				return;
			if (_bmp != null)
				_cache.put(wrapper.url, _bmp);
			((Activity) _cxt).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Set only while not stopped and while the view still maps to this key;
					// otherwise the bitmap stays only in the cache.
					if (!(_Stopped | imageViewReused(wrapper))) {
						if (_bmp != null)
							wrapper.image.setImageBitmap(_bmp);
					}
				}
			});
		}

		ImageUrlWrapper wrapper;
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
		 * No de-duplication; a key queued twice is fetched twice, and tasks beyond five wait in
		 * the unbounded queue.
		 */
		void queue(ImageView imgvw, String url, int sex) {
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw,
					url, sex)));
		}
	}

	/**
	 * True when the view's entry is gone (cleared or collected) or now holds another key, e.g.
	 * "a?1" rebound to "b?2".
	 */
	boolean imageViewReused(ImageUrlWrapper photoToLoad) {
		String tag = _history.get(photoToLoad.image);
		if (tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	class ImageUrlWrapper {
		ImageView image;
		String url;
		int sex;

		public ImageUrlWrapper(ImageView imgvw, String img, int s) {
			image = imgvw;
			url = img;
			sex = s;
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		_Stopped = true;
		_history.clear();
		_cache.clear();
		super.notifyDataSetInvalidated();
	}

}
