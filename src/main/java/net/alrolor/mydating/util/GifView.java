package net.alrolor.mydating.util;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

/**
 * Shows a GIF resource, animated where the platform decodes animations (Android 9 and later) and
 * as its first frame before that.
 */
public class GifView extends ImageView {

	public GifView(Context context) {
		super(context);
	}

	public void setResource(int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
				setImageDrawable(gif);
				if (gif instanceof Animatable)
					((Animatable) gif).start();
				return;
			} catch (Exception e) {
			}
		}
		setImageResource(resId);
	}
}
