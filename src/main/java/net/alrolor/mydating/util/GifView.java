/*
 * setResource picks the decoder; onMeasure and onDraw differ from ImageView only once a Movie was
 * decoded, sizing the view to it and drawing the frame for the elapsed time. If either path fails
 * to decode, the resource is set as a still image.
 */
package net.alrolor.mydating.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * Plays a GIF resource: through the platform's animated drawables from Android 9 on, and frame by
 * frame with Movie before that.
 */
public class GifView extends ImageView {

	private Movie movie;
	private long movieStart;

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
		} else {
			movie = Movie.decodeStream(getResources().openRawResource(resId));
			if (movie != null) {
				// Movie draws only on a software canvas; requestLayout makes onMeasure take the
				// movie's size.
				setLayerType(LAYER_TYPE_SOFTWARE, null);
				requestLayout();
				return;
			}
		}
		setImageResource(resId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension(movie.width(), movie.height());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0)
			movieStart = now;
		int duration = movie.duration();
		// Elapsed time wraps at the duration: with a 1000 ms GIF, 2300 ms after start shows 300
		// ms; a zero duration holds the first frame.
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		movie.draw(canvas, 0, 0);
		// Asks for the next draw at once, so the animation keeps running while the view is drawn.
		invalidate();
	}
}
