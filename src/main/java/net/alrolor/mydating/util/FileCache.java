package net.alrolor.mydating.util;

import java.io.File;

/**
 * Downloaded images kept as files in the app's cache folder (the platform points java.io.tmpdir
 * there), one file per URL.
 */
public class FileCache
{
	public static File getFile(String url)
	{
		File dir = new File(System.getProperty("java.io.tmpdir"), "images");
		if (!dir.exists())
			dir.mkdirs();
		// The same URL always gives the same file name; the folder is created on first use.
		return new File(dir, String.valueOf(url.hashCode()));
	}
}
