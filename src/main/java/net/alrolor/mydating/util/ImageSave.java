package net.alrolor.mydating.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Saves a bitmap as a JPEG in a folder on external storage and asks the media scanner to index it.
 */
public class ImageSave
{
	/**
	 * Held statically so the scanner callback can reach the context after savePhoto returns; each
	 * call overwrites it.
	 */
	static Context _ctx;
	static MediaScannerConnection msConn;

	public static void savePhoto(Bitmap bmp, Context _ctx )
	{
		ImageSave._ctx = _ctx;
		File imageFileFolder = new File(Environment.getExternalStorageDirectory(), "MDAstore");
		imageFileFolder.mkdir();
		Calendar c = Calendar.getInstance();
		// Fields are zero-padded to two digits, so 1 December and 11 February give different
		// names; images saved in the same second still share a name and overwrite each other.
		String date = fromInt( c.get(Calendar.DATE) ) + fromInt( c.get(Calendar.MONTH) + 1) + fromInt(c.get( Calendar.YEAR)) + "_" +
				fromInt(c.get(Calendar.HOUR_OF_DAY)) + " " + fromInt(c.get(Calendar.MINUTE)) + " " + fromInt(c.get(Calendar.SECOND));

		File imageFileName = new File(imageFileFolder,  date + ".jpg");

		try {

			FileOutputStream out = new FileOutputStream(imageFileName);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			scanPhoto(imageFileName.toString());

			Toast.makeText(_ctx, "Saved image to "+ imageFileFolder.getName(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(_ctx, "Error saving image " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	public static String fromInt(int val)
	{
		return (val < 10 ? "0" : "") + val;
	}

	public static void scanPhoto(final String imageFileName)
	{
		// The file is only scanned once the connection reports it is connected, and the connection
		// is dropped once scanning completes.
		// Each save scans through its own connection; msConn only holds the latest.
		final MediaScannerConnection[] own = new MediaScannerConnection[1];
		msConn = own[0] = new MediaScannerConnection(_ctx, new MediaScannerConnection.MediaScannerConnectionClient() {
			public void onMediaScannerConnected() {
				own[0].scanFile(imageFileName, null);
			}
			public void onScanCompleted(String path, Uri uri) {
				own[0].disconnect();
			}
		});
		msConn.connect();
	}

}
