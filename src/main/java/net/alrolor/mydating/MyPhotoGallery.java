/*
 * Shows the signed-in profile's uploaded photos in a grid and lets the user add, view or delete
 * one, or make it the profile photo. On creation an ImageDownloader task fetches the photo list
 * from the server into mylist, which backs the grid adapter; deletions remove entries from that
 * same list. New photos come from the camera (written to a fixed file on external storage) or from
 * a content picker. Either path is handed to CameraActivity under request code UPLOAD_DONE, and
 * its return rebuilds the activity so the list reloads. A background UpdateNotif thread refreshes
 * the chat notification count every four seconds until onDestroy sets stopped, and re-shows a
 * hidden bottom toolbar when that count changes.
 */
package net.alrolor.mydating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import net.alrolor.mydating.adapters.MyPhotosGridViewAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tap opens a four-item menu that includes setting the profile photo; a long press opens a
 * shorter menu with only show and delete.
 */
public class MyPhotoGallery extends Activity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

	private static final String TAG = MyPhotoGallery.class.getSimpleName();
	GridView gridview;
	/**
	 * Photo entries from the server, in grid order. A grid position is used directly as an index
	 * here, both for parsing the photo id and for removal after a delete, so the list and the
	 * adapter must stay in step.
	 */
	ArrayList<String> mylist;
	MyPhotosGridViewAdapter adapter;
	public JSONObject json;
	
	private ImageButton HideButton;
	TextView Notification_Number;
	RelativeLayout bottomtoolbar;
	private ImageButton AddPhoto;
	
	/**
	 * Kept as a field only so the add-photo dialog's Cancel item can close it; onItemClick and
	 * onItemLongClick build their own local dialogs.
	 */
	AlertDialog alert;
	private static final int PICK_IMAGE = 0;
	private static final int CAMERA_REQUEST = 1;
	private static final int UPLOAD_DONE = 2;
	/**
	 * Both are set by getTempFile; path ends up naming the camera output file.
	 */
	String savePath;
	/**
	 * Only written by ImageDownloader, first with the server's count and then with the length of
	 * the returned array.
	 */
	int total;
	/**
	 * previous_chatcount and _hidden hold the chat count and the toolbar state from the moment the
	 * user hid the toolbar. stopped is set in onDestroy and ends the UpdateNotif loop.
	 */
	int previous_chatcount = 0;
	boolean stopped = false, _hidden = false;
	
	String path = "";
	/**
	 * Sent as the orientation extra on both upload paths; nothing in this class changes it from
	 * "0".
	 */
	String imgOrient = "0";

	private AdView mAdView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.myphotos);
		
		mylist = new ArrayList<String>();
		gridview = (GridView) findViewById(R.id.mygallerygrid);
		adapter = new MyPhotosGridViewAdapter(this, mylist);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		gridview.setOnItemLongClickListener(this);
		
		HideButton = (ImageButton)findViewById(R.id.MyphotosHideButton);
		Notification_Number = (TextView)findViewById(R.id.MyphotosNotification_Number);
		bottomtoolbar = (RelativeLayout)findViewById(R.id.MyphotosBottomNavigationBar);
		AddPhoto = (ImageButton) findViewById(R.id.myphotos_addphoto);
		
		// Asynchronous load; the grid stays empty until onPostExecute fills mylist and notifies
		// the adapter.
		new ImageDownloader().execute("");
		
		Notification_Number.setText( String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT) );
		
		HideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				bottomtoolbar.setVisibility(View.GONE);
				_hidden = true;
				// Remembering the current count lets UpdateNotif re-show the toolbar only once a
				// different count appears.
				previous_chatcount = MainActivity.MY_NOTIFICATIONS_CHAT;
			}
		});
		Notification_Number.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.MY_NOTIFICATIONS_CHAT > 0) {
					startActivity(new Intent(MyPhotoGallery.this,
							NotificationActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				} else {
					Toast.makeText(MyPhotoGallery.this,
							"You don't have any chat notifications",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// One polling thread per activity instance. After an upload, recreate() destroys this
		// instance, which stops the old thread through stopped, and the new instance starts its
		// own.
		new UpdateNotif().start();
		
		AddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowOptions();
			}
		});
		
		mAdView = (AdView)findViewById(R.id.admob);
		//----------ADD ADMOB BANNER AD-----------
		if(HomeScreenActivity.ADMOB){
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		if(adapter!=null) adapter.notifyDataSetInvalidated();
		if(mylist!=null) mylist.clear();
		// The polling thread sees this only after its current sleep, so it can keep running for up
		// to 4000 ms after destruction.
		stopped = true;
		if(mAdView!=null){
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(HomeScreenActivity.ADMOB){
			mAdView.resume();
		}else{
			// With ads disabled, the ad view is paused and removed from the layout on every
			// resume.
			admobGone();
		}
	}

	@Override
	protected void onPause() {
		if(mAdView!=null){
			mAdView.pause();
		}
		super.onPause();
	}
	
	private void admobGone(){		
		if(mAdView!=null){
			mAdView.pause();
			mAdView.setVisibility(View.GONE);
		}
	}
	
	private void ShowOptions(){
		final CharSequence[] items = { "Take New Photo", "Choose from Library", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				
				// Indices follow the order of items: 0 is the camera, 1 is the library, and
				// anything else cancels.
				if(item==0){
					captureImage();
				}else if(item==1){
					UploadFromSDCard();
				}else{					
					alert.cancel();
				}				
				
			}
		});
		alert = builder.create();		 
		alert.show();
	}
	
	@SuppressWarnings("deprecation")
	protected void captureImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to the temp file rather than
		// returning only a thumbnail in the result data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
		startActivityForResult(intent, CAMERA_REQUEST);

	}
		
	private void UploadFromSDCard(){
		
		try{
			
			Intent intent = new Intent();
			
			intent.setType("image/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
			
		}catch(Exception e){			
			Toast.makeText(MyPhotoGallery.this, "Error in picking image from SD card " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode){
		
		case PICK_IMAGE:
			
			if(resultCode==RESULT_OK){
					
				//This data is the Uri of the chosen image from your gallery
				Uri selectedImageUri = data.getData();
				
				//Get the file path
				try{
					String filePath = null;
					String filemanagerstring = selectedImageUri.getPath();
					// The MediaStore lookup is preferred; the Uri's raw path is used only when
					// that lookup gives null.
					String selectedImagePath = getPath(selectedImageUri);
					
					if (selectedImagePath != null) {
						filePath = selectedImagePath;
					} else if (filemanagerstring != null) {
						filePath = filemanagerstring;
					} else {
						Toast.makeText(getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
					}
	
					if (filePath != null) {			
						// The chosen path, the orientation and the "$from" value 78 go to
						// CameraActivity. Its result comes back as UPLOAD_DONE.
						Intent i = new Intent(MyPhotoGallery.this, CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);					
						i.putExtra("$path", filePath);
						i.putExtra("$orientation", imgOrient);
						i.putExtra("$from", 78);					
						Log.e(TAG, "start => " + i);					
						startActivityForResult(i, UPLOAD_DONE);
					}

				}catch(Exception e){
					Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
				}
			
			}		
			break;
			
		case CAMERA_REQUEST: //FOR CAMERA FUNCTION ONLY

			if(resultCode==RESULT_OK){

				File file = getTempFile();

				InputStream is = null;
				try {
					is = new FileInputStream(file);
					is.close();
				} catch (Exception e){
					e.printStackTrace();
				}
				if(is==null){
					try {
						Uri u = data.getData();
						is = getContentResolver().openInputStream(u);
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The path passed on is the same file getTempFile returns, savePath plus
				// "/mdasnap.png", built again from the external storage directory.
				Intent i = new Intent(this, CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);								
				i.putExtra("$path", Environment.getExternalStorageDirectory() + "/MDATemp/" + "mdasnap.png");
				i.putExtra("$orientation", imgOrient);

				i.putExtra("$from", 78);					
				Log.e(TAG, "start => " + i);					
				startActivityForResult(i, UPLOAD_DONE);
				
			}
			
			break;
			
		case UPLOAD_DONE:
			
			// Runs for any result code. recreate() reruns onCreate, so ImageDownloader fetches the
			// list again, including a new upload. Before Honeycomb, recreate() does not exist, so
			// the activity finishes and starts itself again.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				recreate();
			} else {
				finish();
		         startActivity(new Intent(MyPhotoGallery.this, MyPhotoGallery.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}		
			
			break;
			
		}

	}
	
	private File getTempFile() {
		
		// mkdir creates only the last directory level. The File is returned whether or not the
		// image exists yet.
		savePath = Environment.getExternalStorageDirectory() + "/MDATemp";
		
		File MDATempdir = new File(savePath);
		if (!MDATempdir.exists()) {
			MDATempdir.mkdir();
		}
		
		this.path = savePath + "/mdasnap.png";
		
		return new File(this.path);
	}
	
	/**
	 * Resolves a content Uri to a file path through the MediaStore DATA column. A null cursor, or
	 * one without rows or without that column, gives null, and the caller then falls back to the
	 * Uri's own path.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if(cursor != null){
	        int column_index = cursor
	        .getColumnIndex(MediaStore.Images.Media.DATA);
	        return (column_index >= 0 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
	    }else{
	        return null;
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2,
			long arg3) {
		final CharSequence[] items = { "Set as profile image", "Show image", "Delete image", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					
					{
					AsyncHttpClient client = new AsyncHttpClient();
					String url = MainActivity.SITE_URL + "ChangeProfilePhoto/index.php";
					Log.i(TAG, "URL => " + url);

					RequestParams params = new RequestParams();
					params.add("id", MainActivity.MY_PROFILE_ID);
					params.add("skey", MainActivity.SESSION_KEY);

					// The photo id is cut from the entry. For example, "u_12_345_x.jpg" keeps
					// "12_345", the text between the first and last underscore, and then "345",
					// the part after its first underscore. If there is only one inner part, as
					// with "a_7_b", indexOf gives -1 and the whole "7" is kept.
					String pid = mylist.get(arg2);
					Log.e(TAG, "mylist => " + pid);

					String photolocation = "";
					// For an entry of length 0 or 1, the request is still sent, but without a
					// photoId parameter.
					if (pid.length() > 1) {
						photolocation = pid.substring(pid.indexOf("_") + 1,
								pid.lastIndexOf("_"));
						pid = photolocation.substring(photolocation.indexOf("_") + 1);
						params.add("photoId", pid);
					}
					
					Log.i(TAG, "param(id)      => " + MainActivity.MY_PROFILE_ID);
					Log.i(TAG, "param(photoId) => " + pid);

					// The response is only logged; neither the grid nor the list changes after a
					// profile-photo change.
					client.get(MyPhotoGallery.this, url, params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int httpStatus, Header[] header,
								byte[] bytes) {
							Log.v(TAG, "status: " + httpStatus);
							Log.v(TAG, "bytes : " + (bytes != null ? new String(bytes) : ""));
						}

						@Override
						public void onFailure(int httpStatus, Header[] header,
								byte[] bytes, Throwable tb) {
							Log.e(TAG, "status: "+httpStatus);
							Log.e(TAG, "bytes : "+(bytes!=null ? new String(bytes) : ""));
							tb.printStackTrace();
						}
					});
					}

					break;
				case 1:

					Intent in = new Intent(MyPhotoGallery.this, ShowImagePhoto.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Log.e("onItemClick", "index" + arg2);
					in.putExtra("$index", arg2);
					startActivity(in);
					dialog.cancel();

					break;
				case 2:

					String pid = mylist.get(arg2);
					if (pid.length() > 1) {
						String photolocation = pid.substring(pid.indexOf("_") + 1,
								pid.lastIndexOf("_"));
						pid = photolocation.substring(photolocation.indexOf("_") + 1);
						// DeleteImage expects "photoId:position" and splits it at the first colon,
						// so the id must not contain a colon.
						new DeleteImage().execute(pid + ":" + (arg2));					
					}
					break;
				default:
					break;
				}
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		

	}
	
	private class DeleteImage extends AsyncTask<String, Void, String> {		
		ProgressDialog alert;
		String pos = "";
		String pid = "";
		
		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(MyPhotoGallery.this, "Deleting image", "Please wait...");
		}

		@Override
		protected String doInBackground(String... params) {
			
			// Everything before the first colon is the photo id, and everything after it is the
			// grid position as text.
			if(params[0].length() > 1){
				pos = params[0].substring(params[0].indexOf(":") + 1);
				pid = params[0].substring(0, params[0].indexOf(":"));
			}else{
				pos = "";
				pid = "";
			}
			
			return ConnectToNetwork.getData("Delete_photos/?photo_id=" + pid + "&pid=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true);
			
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
				if(alert.isShowing()) alert.dismiss();
				JSONObject js = new JSONObject(result);
				// The list changes only on "Success". Any other message is ignored. A null result,
				// bad JSON or a missing key throws and is passed to CheckJSON.investigateCause.
				if (js.getString("Message").equals("Success") ) {
					
					Toast.makeText(MyPhotoGallery.this, "Image deleted", Toast.LENGTH_SHORT).show();
					if(pos.length() > 0){
						// The position is the one captured when the menu was opened. parseInt on
						// it throws into the catch block if it is not a number.
						if(!mylist.isEmpty()) mylist.remove(Integer.parseInt(pos));
						if(adapter!=null) adapter.notifyDataSetChanged();
					}
					
				}
				
			} catch (Exception e) {
				CheckJSON.investigateCause(result, MyPhotoGallery.this);
			}
		}
		
	}	

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			final int arg2, long arg3) {
		final CharSequence[] items = { "Show image", "Delete image", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indices follow the long-press items: 0 shows the image, 1 deletes it, and 2 only
				// lets the dialog close.
				if (which == 0)
					startActivity(new Intent(MyPhotoGallery.this, ShowImagePhoto.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("$index", arg2));
				if (which == 1) {

					String pid = mylist.get(arg2);
					if (pid.length() > 1) {
						String photolocation = pid.substring(pid.indexOf("_") + 1,
								pid.lastIndexOf("_"));
						pid = photolocation.substring(photolocation.indexOf("_") + 1);
						new DeleteImage().execute(pid + ":" + arg2);					
					}
					
				}				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}
	
	private class ImageDownloader extends AsyncTask<String, Void, String> {

		ProgressDialog alert;
		
		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(MyPhotoGallery.this, null, "Loading my images...");
		}
		
		@Override
		protected String doInBackground(String... params) {

			return ConnectToNetwork.getData("ViewPhotos/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true);
			
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
				if(alert.isShowing()) alert.dismiss();
				JSONObject js = new JSONObject(result);
				total = js.getInt("count");
				// A positive count is checked first, and then the array length is used as the loop
				// bound. An empty array with a nonzero count still shows the "No photos" message.
				if (total > 0) {
					
					String resultdata;
					JSONArray data = js.getJSONArray("result");
					total = data.length();
					if (total > 0) {
						
						for (int i = 0; i < total; i++) {
							js = data.getJSONObject(i);
							resultdata = js.getString("Photo");
							mylist.add(resultdata);
						}
						
						if(adapter!=null) adapter.notifyDataSetChanged();
						
						// The delete hint is shown only once at least 20 photos are loaded.
						if(total >= 20) Toast.makeText(MyPhotoGallery.this, "Press on any image to delete it", Toast.LENGTH_LONG).show();
						
					}else{
						Toast.makeText(MyPhotoGallery.this, "No photos yet uploaded", Toast.LENGTH_LONG).show();
					}
					
				}else{
					Toast.makeText(MyPhotoGallery.this, "No photos yet uploaded", Toast.LENGTH_LONG).show();
				}
				
			} catch (Exception e) {
				CheckJSON.investigateCause(result, MyPhotoGallery.this);
			}
		}

	}
	
	private class UpdateNotif extends Thread {
		final int _WAIT = 4000;
		@Override
		public void run() {
			while (true) {
				try {
					// The sleep comes first, so the first refresh happens about four seconds after
					// start. An interrupt is only logged, and the loop continues.
					sleep(_WAIT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopped) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the posted runnable can run on the UI thread after
						// onDestroy has set stopped.
						if (!stopped) {
							
							if (_hidden && previous_chatcount != MainActivity.MY_NOTIFICATIONS_CHAT) {								
								bottomtoolbar.setVisibility(View.VISIBLE);
								_hidden = false;
							}
							
							Notification_Number.setText( String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT) );
						}
					}
				});
			}
		}
	}
	
}
