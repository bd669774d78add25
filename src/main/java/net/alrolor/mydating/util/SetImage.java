/*
 * Produces a Bitmap for an image path. A missing path gets a bundled placeholder drawable; any
 * other path is downloaded from MainActivity.IMAGE_URL, cached on disk through FileCache and
 * decoded downsampled. getImageResource chooses between the two cases. downloadFile checks the
 * cache file first, writes the network stream into it, and then decodes it through decodeFile. The
 * last result is also kept in a static field.
 */
package net.alrolor.mydating.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.alrolor.mydating.MainActivity;
import net.alrolor.mydating.R;

public class SetImage
{
	static Bitmap resultimage = null;
	static int err_res = R.drawable.errorimage;

	public static Bitmap getImageResource(String image_url, int type, Context context)
	{
		resultimage = null;

		// The literal null markers, any string shorter than three characters and any string
		// starting with "?" all count as having no image.
		if(image_url.equals("null") || image_url.equals("null?2") || image_url.equals("NULL") || image_url.equals("?10") || 
				image_url.length()<3 || image_url.startsWith("?"))
		{
			// no usable image url: fall back to a bundled placeholder
			switch (type)
			{
			case 2:
				resultimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.man_1);
				break;

			case 1:
				resultimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.women);	
				break;

			case 4:
				resultimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.man_women);
				break;

			case 8:
				resultimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.man_women_a);
				break;

			case 6:
				resultimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiss);
				break;

			case 7:
				resultimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.wink);
				break;

			case 101:
				resultimage = BitmapFactory.decodeResource(context.getResources(), err_res);
				break;

			// Unmatched types, like 101, get the error drawable.
			default:
				resultimage = BitmapFactory.decodeResource(context.getResources(), err_res);
				break;
			}
		}
		else
		{
			if(image_url.startsWith("/"))
			{
				// The leading slash is dropped so the path is joined to IMAGE_URL as it stands.
				image_url = image_url.substring(1);
			}
			String url = MainActivity.IMAGE_URL + image_url;
			resultimage =  downloadFile(url, context, true);
		}

		return resultimage;
	}

	/**
	 * useCache does not switch the cache off, since the cache file is read and written either way.
	 * The flag only decides whether setDoInput is called and whether an OutOfMemoryError yields
	 * null or the error drawable.
	 */
	public static Bitmap downloadFile(String fileUrl, Context context, boolean useCache)
	{
		Bitmap bmImg = null;
		File file = FileCache.getFile(fileUrl);

		Log.v("downloadFile","decodeStream => " + fileUrl);

		// A cached file that exists but will not decode is overwritten by the fresh download
		// below.
		if(file.exists())
		{
			bmImg = decodeFile(file);
			if(bmImg!=null)
				return bmImg;
		}

		URL myFileUrl = null;
		HttpURLConnection conn = null;
		try
		{
			myFileUrl =new URL(fileUrl);
		}
		catch (MalformedURLException e)
		{
			Log.e("downloadFile", "MalformedURLException --> " + e.getMessage());
			return null;
		}
		try
		{
			conn= (HttpURLConnection)myFileUrl.openConnection();
			if(!useCache)
				conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			if(file!=null)
			{
				// The body is saved to the cache file and then decoded from disk, so fresh and
				// cached images get the same downsampling.
				OutputStream os = new FileOutputStream(file);
				Utils.CopyStream(is, os);
				os.close();
				bmImg = decodeFile(file);
			}

			if(bmImg!=null)
				return bmImg;

			bmImg = BitmapFactory.decodeStream(is);		
		}
		catch (IOException e)
		{
			Log.e("downloadFile", "IOException --> " + e.getMessage());
			return null;
		}
		catch(OutOfMemoryError e)
		{
			Log.e("downloadFile", "OutOfMemoryError --> " + e.getMessage());

			if(useCache==false)
				return null;
			
			// With useCache true, running out of memory yields the bundled error image instead of
			// null.
			bmImg = BitmapFactory.decodeResource(context.getResources(), err_res);
		}
		catch (Exception e)
		{
			Log.e("downloadFile", "Exception --> " + e.getMessage());
			return null;
		}
		finally
		{
			// Disconnecting also closes the response stream.
			if(conn!=null)
				conn.disconnect();
		}

		return bmImg;
	}
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
	 * power-of-two sample size.
	 */
	private static Bitmap decodeFile(File f)
	{
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(f))
			{
				BitmapFactory.decodeStream(in,null,o);
			}

			final int REQUIRED_SIZE=315;

			int width_tmp=o.outWidth;
			int height_tmp=o.outHeight;

			Log.v("decodeFile","name => " + f.getAbsolutePath() + ", width => " + width_tmp + ", height => " + height_tmp);

			// halve the sample size while both sides stay at least REQUIRED_SIZE
			int scale=1;
			// Example: 1400x1000 halves once to 700x500 with scale 2; the next halving would make
			// the height 250, below 315, so decoding runs at scale 2. A 600x600 image keeps scale
			// 1.
			while(true)
			{
				if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE) 
					break;					
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;					
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;

			try (FileInputStream in = new FileInputStream(f))
			{
				return BitmapFactory.decodeStream(in, null, o2);
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("decodeFile", "FileNotFoundException --> " + (f!=null?f.getAbsolutePath():"file null"));
			Log.e("decodeFile", "FileNotFoundException --> " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.e("decodeFile", "IOException --> " + e.getMessage());
		}
		// Missing or unreadable files give null, which downloadFile treats as a cache miss.
		return null;
	}
}
