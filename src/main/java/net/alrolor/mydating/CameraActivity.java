/*
 * Shows a picture file turned by a given angle and posts the same file, with the member id and
 * session key, as a multipart upload. The screen finishes either way, and RESULT_OK is set only
 * when the server answers Message "Success". Both failed and done close the progress dialog, show
 * the outcome and end the screen.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import net.alrolor.mydating.checks.CheckJSON;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Shows the picture that MyPhotoGallery hands over in "$path" (turned by "$orientation" degrees),
 * uploads it to the member's photos and returns to the gallery.
 */
public class CameraActivity extends Activity {

	ImageView photo;
	TextView status;
	ProgressDialog alert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		photo = (ImageView) findViewById(R.id.camera_photo);
		status = (TextView) findViewById(R.id.camera_status);

		String path = getIntent().getStringExtra("$path");
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp != null) {
			Matrix turn = new Matrix();
			// The angle arrives as a string extra and is parsed as degrees. The rotation affects
			// only the preview; the file is uploaded unchanged.
			turn.postRotate(Float.parseFloat(getIntent().getStringExtra("$orientation")));
			photo.setImageBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), turn, true));
		}

		RequestParams params = new RequestParams();
		params.put("id", MainActivity.MY_PROFILE_ID);
		params.put("skey", MainActivity.SESSION_KEY);
		try {
			params.put("photo", new File(path));
		} catch (FileNotFoundException e) {
			done("Photo not found");
			return;
		}
		alert = ProgressDialog.show(this, null, "Uploading photo...");
		new AsyncHttpClient().post(this, MainActivity.SITE_URL + "Upload_Photo/index.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int httpStatus, Header[] header, byte[] bytes) {
				String result = new String(bytes);
				try {
					// The match is case-sensitive. Any other message, or a body that is not JSON,
					// falls through to failed with the raw text.
					if (new JSONObject(result).getString("Message").equals("Success")) {
						setResult(RESULT_OK);
						done("Photo uploaded");
						return;
					}
				} catch (Exception e) {
				}
				failed(result);
			}

			@Override
			public void onFailure(int httpStatus, Header[] header, byte[] bytes, Throwable tb) {
				// A failure that returns no body is reported as "no network".
				failed(bytes != null ? new String(bytes) : "no network");
			}
		});
	}

	private void failed(String result) {
		if (alert.isShowing())
			alert.dismiss();
		status.setText("Upload failed");
		CheckJSON.investigateCause(result, this);
		finish();
	}

	private void done(String text) {
		if (alert != null && alert.isShowing())
			alert.dismiss();
		status.setText(text);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		finish();
	}
}
