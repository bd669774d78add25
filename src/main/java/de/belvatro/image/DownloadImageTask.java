/*
 * Downloads one image from a URL on a background thread and, if a view was given, shows the
 * decoded bitmap on it. doInBackground opens the stream and decodes it either through ImageLoader
 * wrapped in FlushedInputStream or directly with BitmapFactory, then closes the stream whether
 * decoding worked or not. onPostExecute hands the result, which may be null, to the view.
 */
package de.belvatro.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private static final String TAG = "DownloadImageTask";
	/**
	 * Read inside doInBackground, so it has to be set before execute for the choice to apply.
	 */
	private boolean useFlushedStream = true;
	
    private final ImageView imageView;

    public DownloadImageTask() {
        this.imageView = null;
    }
    public DownloadImageTask(final ImageView imageView) {
        this.imageView = imageView;
        
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used, and this index sits outside the try, so an execute with no
        // arguments throws here instead of being logged.
        final String urldisplay = urls[0];
        Bitmap bitmap = null;
        
        InputStream in = null;
        try {
        	Log.v(TAG, "URL="+urldisplay);
            in = new URL(urldisplay).openStream();
            
            if(useFlushedStream()){
            	bitmap = ImageLoader.decodeSampledBitmapFromStream(new FlushedInputStream(in));
            }else{
            	bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // A malformed URL, network failure or decode error is only logged; bitmap stays null
            // and is returned as such.
            Log.e(TAG, "Exception: "+e.getMessage());
            e.printStackTrace();
        } finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {//suppress
			}
		}
        
        return bitmap;
    }

    @Override
    protected void onPostExecute(final Bitmap bm) {
    	// Without a view, built by the no-argument constructor, the result is dropped.
    	if(imageView != null){
    		imageView.post(new Runnable() {
    			   @Override
    			   public void run() {
    			      imageView.setImageBitmap(bm);
    			   }
    			});
    	}
    }
	public boolean useFlushedStream() {
		return useFlushedStream;
	}
	public void setUseFlushedStream(final boolean useFlushedStream) {
		this.useFlushedStream = useFlushedStream;
	}
	
	public class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(final InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(final long n) throws IOException {
			long totalBytesSkipped = 0L;
			// Keeps skipping until n bytes are consumed. When the wrapped stream skips 0, one byte
			// is read to tell a stall from the end: -1 stops the loop, otherwise that byte counts
			// as skipped. For n=10 with skips of 4, then 0, then 5, the total is 4+1+5=10.
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					final int b = read();
					if (b < 0) {
						// we reached EOF
						break;
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
