/*
 * Hides a progress bar and shows an image view once an HttpConnection request ends, whether it
 * succeeded or failed. DID_START and any other message change nothing.
 */
package de.belvatro.image.HttpConnection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ProgressBarHandler extends Handler {
	private static final String TAG = "ProgressBarHandler";
	private ProgressBar progressBar = null;
	private ImageView imageView = null;
	
	/**
	 * Private, so callers must pass a progress bar argument, though that argument may still be
	 * null.
	 */
	private ProgressBarHandler(){}

	public ProgressBarHandler(ProgressBar pb) {
		progressBar = pb;
	}

	public ProgressBarHandler(ProgressBar pb, ImageView iv) {
		progressBar = pb;
		imageView = iv;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.v(TAG,"ProgressBarHandler: "+msg.what );
		
		switch (msg.what) {
		case HttpConnection.DID_SUCCEED:
		case HttpConnection.DID_ERROR:
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
			}

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
			break;
			
		case HttpConnection.DID_START:
		default:
			break;
		}
		
		// The base Handler is called for every message, after any visibility change.
		super.handleMessage(msg);
	}
}
