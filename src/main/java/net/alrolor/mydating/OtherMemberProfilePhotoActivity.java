/*
 * Shows a grid of another member's photos. onCreate builds the URL from the member id held in the
 * static OtherMemberProfileActivity._memberprofileid, so that screen must set it before this tab
 * is created. PhotosDownloader appends each Photo value from the reply to the list behind the grid
 * adapter, then refreshes the grid or shows the empty text.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

import net.alrolor.mydating.adapters.MyPhotosGridViewAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photos tab of another member's profile: a grid of the viewed member's photos.
 */
public class OtherMemberProfilePhotoActivity extends Activity {

	ArrayList<String> photos = new ArrayList<String>();
	MyPhotosGridViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.othermemberprofilephoto);
		adapter = new MyPhotosGridViewAdapter(this, photos);
		((GridView) findViewById(R.id.other_photos_grid)).setAdapter(adapter);
		new PhotosDownloader().execute("ViewPhotos/?id="
				+ OtherMemberProfileActivity._memberprofileid + "&skey="
				+ MainActivity.SESSION_KEY);
	}

	@Override
	protected void onDestroy() {
		// The grid is told its data is invalid before the activity goes away.
		adapter.notifyDataSetInvalidated();
		super.onDestroy();
	}

	private class PhotosDownloader extends AsyncTask<String, Void, String> {
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(OtherMemberProfilePhotoActivity.this,
					null, "Loading photos...");
		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData(params[0], true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The dialog is closed first so it does not stay up if parsing then fails.
				alert.dismiss();
				JSONArray data = new JSONObject(result).getJSONArray("result");
				for (int i = 0; i < data.length(); i++)
					photos.add(data.getJSONObject(i).getString("Photo"));
				adapter.notifyDataSetChanged();
				// The empty text starts hidden and is shown only when the reply held no photos.
				if (photos.isEmpty())
					findViewById(R.id.other_photos_empty).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				CheckJSON.investigateCause(result,
						OtherMemberProfilePhotoActivity.this);
			}
		}
	}
}
