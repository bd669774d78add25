package de.belvatro.image.HttpConnection;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.belvatro.image.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Receives HttpConnection messages. It writes a downloaded bitmap to imagePath, shows the bitmap
 * in the optional ImageView and forwards a result to the optional callHandle.
 */
public class HttpDownLoadHandler extends Handler {
	private static final String TAG = "HttpDownLoadHandler";
	private String imagePath = null;
	private ImageView imageView = null;
	private Handler callHandle = null;

	public enum BITMAP_MODE {
		NORMAL, ROUNDED, CYCLED
	};

	private BITMAP_MODE mode = BITMAP_MODE.NORMAL;

	public HttpDownLoadHandler(final String filepath,
			final ImageView iv, Handler handle) {
		imagePath = filepath;
		imageView = iv;
		callHandle = handle;
	}

	/**
	 * Display is delayed 250 ms. mode is read when the runnable runs, so setMode before then still
	 * applies. ROUNDED uses a corner radius of 20.
	 */
	public void setResponse(final Bitmap response) {
		if (imageView != null && response != null) {
			Log.v("DID_BITMAPEXISTS", "imageView.post");
			imageView.postDelayed(new Runnable() {

				@Override
				public void run() {
					imageView.postInvalidate();
					imageView.setVisibility(View.VISIBLE);

					switch (mode) {
					case ROUNDED:
						imageView
								.setImageBitmap(ImageLoader
										.getRoundedCornerBitmap(response, 20));
						break;

					case CYCLED:
						imageView.setImageBitmap(ImageLoader.getCycledBitmap(
								response));
						break;

					default:
					case NORMAL:
						imageView.setImageBitmap(response);
						break;
					}
				}

			}, 250);
		}
	}

	@Override
	public void handleMessage(final Message message) {
		switch (message.what) {
		case HttpConnection.DID_ERROR: {
			// Null when the cached-file decode fails, because HttpConnection sends that DID_ERROR
			// without an exception, and when this handler reports a bitmap it could not write.
			Exception e = (Exception)message.obj;
			
			Log.w("SimpleCursorAdapterViewBinder", "DID_ERROR:"+ (e != null ? e.getMessage() : null));
			
			if (callHandle != null) {
				// sendMessage sets the target to callHandle. The forwarded error carries no
				// exception.
				callHandle.sendMessage(Message
						.obtain(null, HttpConnection.DID_ERROR));
			}

			break;
		}

		case HttpConnection.DID_SUCCEED:
			File newBitmap = new File(imagePath);
			Log.v(TAG, "DID_SUCCEED("+newBitmap.getAbsolutePath()+")");
			// Null if decoding failed. compress then throws NullPointerException, caught below, the
			// view is not told and callHandle gets DID_ERROR, as when the file cannot be written.
			Bitmap response = (Bitmap) message.obj;
			
			try (FileOutputStream out = new FileOutputStream(newBitmap)) {

				Log.v(TAG, "bitmap: "+newBitmap.getName());
				// The format follows the file extension. "a.jpg" is written as JPEG; any other
				// name, including the ".bmp" names from loadCachedImage, gets PNG data.
				boolean success = response.compress(newBitmap.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
						100, out);
				out.flush();
				out.close();

				// direct set
				setResponse(response);

				// also send to handle
				if (callHandle != null) {
					Message msg = new Message();
					msg.what = HttpConnection.DID_SUCCEED;
					
					// A failed compress forwards DID_SUCCEED with a null obj.
					msg.obj = success ? Uri.fromFile(newBitmap) : null;

					callHandle.sendMessage(msg);
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException: " + e.getMessage());
				sendEmptyMessage(HttpConnection.DID_ERROR);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException: " + e.getMessage());
				sendEmptyMessage(HttpConnection.DID_ERROR);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage());
				sendEmptyMessage(HttpConnection.DID_ERROR);
			}

			break;

		case HttpConnection.DID_START:
			break;

		case HttpConnection.DID_BITMAPEXISTS:
			// The cached file is not rewritten. callHandle receives the same DID_SUCCEED plus file
			// Uri as after a fresh download.
			Bitmap resp = (Bitmap) message.obj;

			if (imageView != null && resp != null) {
				setResponse(resp);
			}

			// also send to handle
			if (callHandle != null) {
				Log.v("DID_BITMAPEXISTS", "callHandle");
				Message msg = new Message();
				msg.what = HttpConnection.DID_SUCCEED;
				msg.obj = Uri.fromFile(new File(imagePath));
				callHandle.sendMessage(msg);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * @param imgView
	 *            view that receives the bitmap
	 * @param imageUrl
	 *            is download
	 * @param cacheDir
	 *            is cache folder
	 */
	public static void loadCachedImage(final ImageView imgView,
			final String imageUrl, final File cacheDir) {
		// The local name is the URL's last path segment plus ".bmp", so a path ending in
		// /img/a.png is cached as "a.png.bmp". A null cacheDir is only logged.
		try {
			Uri url = Uri.parse(imageUrl);
			Log.v(TAG, "URL: " + url.toString());
			Log.v(TAG, "URL: " + url.getLastPathSegment());

			// local file name
			final String bitmapName = url.getLastPathSegment() + ".bmp";
			String[] files = cacheDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.compareTo(bitmapName) == 0);
				}
			});

			final File bitmapFile = new File(cacheDir.getPath() + File.separator
					+ bitmapName);

			// The file is shown only when the listing has exactly one exact-name match and the
			// file still exists; otherwise it is downloaded.
			if (files != null && files.length == 1) {
				Log.d(TAG, "file found name=" + files[0]);
				if (bitmapFile.exists()) {
					imgView.post(new Runnable() {
						@Override
						public void run() {
							imgView.setImageURI(Uri.fromFile(bitmapFile));
						}
					});
				}
			} else {
				// get image from url and save with file.getPath() to bmp
				new HttpConnection(new HttpDownLoadHandler(bitmapFile.getPath(), imgView, null)).bitmap(imageUrl);
			}

		} catch (NullPointerException npe) {
			Log.e(TAG, "NullPointerException: " + npe.getMessage());
		}
	}

	/**
	 * 
	 * @param imgView
	 *            view that receives the bitmap
	 * @param imageUrl
	 *            is download
	 * @param cacheDir
	 *            is cache folder
	 */
	@Deprecated
	public static void loadCachedImageFixedName(final ImageView imgView, final String newName,
			final String imageUrl, final File cacheDir) {
		try {
			Uri url = Uri.parse(imageUrl);
			Log.v(TAG, "URL: " + url.toString());
			Log.v(TAG, "URL: " + url.getLastPathSegment());
			
			// A null newName becomes "", so the listing finds no match and a download starts.
			final String bitmapName = newName != null ? newName : "";
			String[] files = cacheDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.compareTo(bitmapName) == 0);
				}
			});

			final File bitmapFile = new File(cacheDir.getPath() + File.separator
					+ bitmapName);

			if (files != null && files.length == 1) {
				Log.d(TAG, "file found name=" + files[0]);
				if (bitmapFile.exists()) {
					imgView.post(new Runnable() {
						@Override
						public void run() {
							imgView.invalidate();
							imgView.setImageURI(Uri.fromFile(bitmapFile));
						}
					});
				}
			} else {
				// get image from url and save with file.getPath() to bmp
				new HttpConnection(new HttpDownLoadHandler(bitmapFile.getPath(), imgView, null)).bitmap(imageUrl);
			}

		} catch (NullPointerException npe) {
			Log.e(TAG, "NullPointerException: " + npe.getMessage());
		}
	}
	
	/**
	 * 
	 * @param imgView
	 *            view that receives the bitmap
	 * @param imageUrl
	 *            is download
	 * @param cacheDir
	 *            is cache folder
	 */
	public static void loadCachedImageFixedNameNew(final ImageView imgView, final Handler handle, final String newName,
			final String imageUrl, final File cacheDir) {
		try {
			final String bitmapName = newName != null ? newName : "";
			final File bitmapFile = new File(cacheDir.getPath() + File.separator
					+ bitmapName);			

			// The cache check runs inside HttpConnection.run(). newName is passed as given, so a
			// null name throws there and is reported as DID_ERROR.
			new HttpConnection(new HttpDownLoadHandler(bitmapFile.getPath(), imgView, handle)).checkBeforeDownloadBitmap(imageUrl,newName,cacheDir);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadCachedImageFixedNameNew(final ImageView imgView, final Handler handle, final String newName,
				final String imageUrl, final File cacheDir, final BITMAP_MODE mode) {
			try {
				final String bitmapName = newName != null ? newName : "";
				final File bitmapFile = new File(cacheDir.getPath() + File.separator
						+ bitmapName);			

				HttpDownLoadHandler handler = new HttpDownLoadHandler(bitmapFile.getPath(), imgView, handle);
				// The mode is set before the connection is created, so the first display already
				// uses it.
				handler.setMode(mode);
				
				new HttpConnection(handler).checkBeforeDownloadBitmap(imageUrl,newName,cacheDir);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	/**
	 * A file that already exists is never downloaded again. The result is the file's presence when
	 * this method returns, not the outcome of the download.
	 */
	public static boolean downloadOnly(final String imageUrl, String bitmapName,
			final File cacheDir, Handler handle) {
		
		final File bitmapFile = new File(cacheDir.getPath() + File.separator + bitmapName);

		try {

			if (!bitmapFile.exists()) {
				// get image from url and save with file.getPath() to bmp
				new HttpConnection(new HttpDownLoadHandler(bitmapFile.getPath(), null, handle)).bitmap(imageUrl);
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		return bitmapFile.exists();
	}
	
	public static boolean downloadOnlyUpdate(final boolean update, final String imageUrl, String bitmapName,
			final File cacheDir, Handler handle) {
		
		final File bitmapFile = new File(cacheDir.getPath() + File.separator + bitmapName);
		
		//delete on update image
		if(update && bitmapFile.exists()){
			// The delete() result is ignored. If the file survives, no download starts.
			bitmapFile.delete();
		}
		
		try {

			if (!bitmapFile.exists()) {
				// get image from url and save with file.getPath() to bmp
				new HttpConnection(new HttpDownLoadHandler(bitmapFile.getPath(), null, handle)).bitmap(imageUrl);
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		return bitmapFile.exists();
	}
	
	/**
	 * simulate handlers above
	 * @param imageUrl
	 * @param newName
	 * @param cacheDir
	 * @param handle
	 * @param requestCode
	 */
	public static void downloadOnlyAsyncTask(final String imageUrl, final String newName,
			final File cacheDir, final Handler handle, final int requestCode) {
		// handle first gets requestCode with arg1 2 if the file exists, else 0. Later DID_*
		// messages from the download reach the same handle, so requestCode must differ from the
		// DID_* values 0 to 3. The download's handler is made here: a worker thread has no looper.
		final HttpDownLoadHandler loadHandler = new HttpDownLoadHandler(cacheDir.getPath() + File.separator + newName, null, handle);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				
				final File bitmapFile = new File(cacheDir.getPath() + File.separator + newName);
				if(handle != null){
					handle.sendMessage(Message.obtain(null, requestCode, bitmapFile.exists() ? 2 : 0, 0));
				}
				
				
				try {
					if (!bitmapFile.exists()) {
						// get image from url and save with file.getPath() to bmp
						new HttpConnection(loadHandler).bitmap(imageUrl);
					}
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				}
				
				return null;
			}

		}.execute((Void) null);
	}

	// check existance
	public static boolean existsImage(String bitmapName, final File cacheDir) {
		final File bitmapFile = new File(cacheDir.getPath() + File.separator
				+ bitmapName);

		return bitmapFile.exists();
	}

	public BITMAP_MODE getMode() {
		return mode;
	}

	public void setMode(final BITMAP_MODE mode) {
		this.mode = mode;
	}
}
