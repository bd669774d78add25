package net.alrolor.mydating.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps already downloaded, by key, held softly so that the system may take them back when
 * memory runs low.
 */
public class CacheMemmory
{
	/**
	 * Synchronized because loader threads put entries while the UI thread reads them.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap get(String key)
	{
		SoftReference<Bitmap> ref = cache.get(key);
		// A reference the system has cleared reads as a miss, just like an absent key.
		return ref == null ? null : ref.get();
	}

	public void put(String key, Bitmap bitmap)
	{
		cache.put(key, new SoftReference<Bitmap>(bitmap));
	}

	public void clear()
	{
		cache.clear();
	}
}
