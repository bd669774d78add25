/*
 * Shows one of the signed-in member's own photos full size and lets it be saved. PhotoLoader
 * fetches the ViewPhotos list in the background, takes the entry at "$index" and loads that
 * picture as a Bitmap there too. onPostExecute then shows it and keeps it in bmp for the Save
 * button, or passes the reply to investigateCause.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.ImageSave;
import net.alrolor.mydating.util.SetImage;

import org.json.JSONObject;

/**
 * Shows one of the member's photos full size: "$index" is its place in the gallery grid. Save
 * stores it on the device.
 */
public class ShowImagePhoto extends Activity {

	ImageView photo;
	Bitmap bmp;
	int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showimagephoto);
		photo = (ImageView) findViewById(R.id.showimage_photo);
		index = getIntent().getIntExtra("$index", 0);
		((Button) findViewById(R.id.showimage_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save does nothing until the picture has loaded into bmp.
				if (bmp != null)
					ImageSave.savePhoto(bmp, ShowImagePhoto.this);
			}
		});
		new PhotoLoader().execute("");
	}

	private class PhotoLoader extends AsyncTask<String, Void, String> {
		ProgressDialog alert;
		Bitmap image;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(ShowImagePhoto.this, null, "Loading image...");
		}

		@Override
		protected String doInBackground(String... params) {
			// The whole photo list is fetched again and the picture is picked by its index. The
			// index must match the order the gallery grid showed.
			String resp = ConnectToNetwork.getData("ViewPhotos/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true);
			try {
				String path = new JSONObject(resp).getJSONArray("result").getJSONObject(index).getString("Photo");
				image = SetImage.getImageResource(path, 101, ShowImagePhoto.this);
			} catch (Exception e) {
			}
			// The raw reply is returned so that investigateCause can inspect it when no image came
			// back.
			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			if (alert.isShowing())
				alert.dismiss();
			if (image != null) {
				bmp = image;
				photo.setImageBitmap(bmp);
			} else {
				CheckJSON.investigateCause(result, ShowImagePhoto.this);
			}
		}
	}
}
