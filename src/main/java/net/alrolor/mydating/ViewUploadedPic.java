/*
 * Shows a feed picture full size. The path comes from "$picpath", the bitmap is loaded on a
 * background thread, and it is set on the view from the UI thread. If loading fails, the view
 * stays empty.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import net.alrolor.mydating.util.SetImage;

/** A picture from the feed (extra "$picpath", a path on the site) shown full size. */
public class ViewUploadedPic extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_picture);
		final ImageView picture = (ImageView) findViewById(R.id.uploaded_pic);
		final String path = getIntent().getStringExtra("$picpath");
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Bitmap bmp = SetImage.getImageResource(path, 101, ViewUploadedPic.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (bmp != null)
							picture.setImageBitmap(bmp);
					}
				});
			}
		}).start();
	}
}
