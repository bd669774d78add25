/*
 * Shows a grid of photos, one ImageView per list entry, loading each image in the background.
 * getView puts in the placeholder, records the entry in history, and either uses the cached bitmap
 * or queues a LoadImage task on ImageDownload's pool. The task downloads from
 * MainActivity.IMAGE_URL plus the entry and caches the bitmap under the bare entry. On the UI
 * thread it sets the bitmap only when history still maps the view to that entry.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alrolor.mydating.MainActivity;
import net.alrolor.mydating.R;
import net.alrolor.mydating.util.CacheMemmory;
import net.alrolor.mydating.util.SetImage;

public class MyPhotosGridViewAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<String> data;

	/**
	 * Static, so each new adapter replaces the inflater held for all instances.
	 */
	private static LayoutInflater inflater = null;
	Bitmap bit;
	ImageDownload downloader;
	CacheMemmory cache;
	/**
	 * Entry used by the most recent getView call; this one field is overwritten on every bind.
	 */
	String url;
	final int err_id = R.drawable.icon;
	boolean Stopped = false;
	int img = R.drawable.ic_menu_gallery;

	public MyPhotosGridViewAdapter(Activity a, ArrayList<String> mylist) {
		activity = a;
		data = mylist;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		cache = new CacheMemmory();
		downloader = new ImageDownload();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.item, null);

			holder = new ViewHolder();

			holder.image = (ImageView) vi.findViewById(R.id.image);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// Stops any animation left on a recycled image before the placeholder goes in.
		holder.image.clearAnimation();
		holder.image.setImageResource(img);
		url = (data.size() < position) ? "" : data.get(position)
				.toString();
		// History and cache use the entry as it appears in the list; the base URL is added only
		// when downloading.
		history.put(holder.image, url);
		bit = cache.get(url);
		if (bit != null) {
			holder.image.setImageBitmap(bit);
		} else {
			downloader.queue(holder.image, url);
		}

		return vi;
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
		 * Each call submits a new task, even for an entry already pending; extra tasks wait in the
		 * unbounded queue.
		 */
		void queue(ImageView imgvw, String url) {
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw, url)));
		}
	}

	class LoadImage implements Runnable {

		public LoadImage(ImageUrlWrapper w) {
			wrapper = w;
		}

		@Override
		public void run() {
			if (Stopped)
				return;
			// Example: entry "u/3.jpg" fetches MainActivity.IMAGE_URL followed by "u/3.jpg", and
			// the result is cached under "u/3.jpg".
			final Bitmap _bmp = SetImage.downloadFile(MainActivity.IMAGE_URL
					+ wrapper.url, activity, false);
			if (Stopped)
				return;
			if (_bmp != null)
				cache.put(wrapper.url, _bmp);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// On the UI thread, the bitmap is set only while not stopped and while the
					// view still maps to this entry.
					if (!(Stopped | imageViewReused(wrapper))) {

						if (_bmp != null)
							wrapper.image.setImageBitmap(_bmp);
					}
				}
			});
		}

		ImageUrlWrapper wrapper;
	}

	boolean imageViewReused(ImageUrlWrapper photoToLoad) {
		String tag = history.get(photoToLoad.image);
		if (tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	class ImageUrlWrapper {
		ImageView image;
		String url;

		public ImageUrlWrapper(ImageView imgvw, String img) {
			image = imgvw;
			url = img;
		}
	}

	public class ViewHolder {
		ImageView image;
	}

	/**
	 * Entry last bound to each ImageView, with weak keys; imageViewReused reads it to drop stale
	 * results.
	 */
	Map<ImageView, String> history = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	@Override
	public void notifyDataSetInvalidated() {
		// Never reset, so once invalidated this adapter caches and shows no more downloads.
		Stopped = true;
		history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}

}
