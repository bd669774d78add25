/*
 * Decodes pictures with a power-of-two sample size that keeps them at least the wanted size, and
 * reshapes bitmaps into new ARGB_8888 copies with rounded corners or a centred circle. Both
 * decoders first read only the bounds, pass them to sampleSize, and then decode the pixels with
 * the chosen sample size.
 */
package de.belvatro.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures no larger than needed, with a power-of-two sample size, and shapes them
 * (rounded corners, round crop).
 */
public class ImageLoader {
	/**
	 * Both sides a picture from a stream keeps at least, as for the pictures of the file cache.
	 */
	private static final int REQUIRED_SIZE = 300;

	/**
	 * The stream is read to its end and closed by the caller.
	 */
	public static Bitmap decodeSampledBitmapFromStream(final InputStream in) throws IOException {
		// The whole stream is buffered because it is decoded twice, once for the bounds and once
		// for the pixels, and a stream cannot be read again.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int length;
		while ((length = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, length);
		}
		final byte[] data = buffer.toByteArray();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		options.inSampleSize = sampleSize(options, REQUIRED_SIZE, REQUIRED_SIZE);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static Bitmap decodeSampledBitmapFromFile(final String path, final int reqWidth, final int reqHeight)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The file is opened twice, once for each decode pass, for the same reason.
		try (FileInputStream in = new FileInputStream(path)) {
			BitmapFactory.decodeStream(in, null, options);
		}

		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * Doubles the sample size while both halved sides still reach the required ones.
	 */
	private static int sampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		int width = options.outWidth;
		int height = options.outHeight;
		int scale = 1;
		// Example: a 1200 x 900 picture with 300 x 300 required halves to 600 x 450, giving scale
		// 2. Halving again would give a height of 225, below 300, so 2 is returned and the decode
		// is 600 x 450. A picture already smaller than the required size returns 1.
		while (width / 2 >= reqWidth && height / 2 >= reqHeight) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}
		return scale;
	}

	public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final int pixels) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		// The rounded rectangle is drawn first as a mask. With SRC_IN, the picture drawn next
		// keeps only the pixels inside it, so the corners stay transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Round crop of the picture's middle square.
	 */
	public static Bitmap getCycledBitmap(final Bitmap bitmap) {
		final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The offsets centre the square: a 400 x 300 picture gives size 300, left 50 and top 0.
		final int left = (bitmap.getWidth() - size) / 2;
		final int top = (bitmap.getHeight() - size) / 2;

		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
