/*
 * Lets the user name a search whose criteria arrive as intent extras, then sends the name and the
 * criteria to the SaveSearch endpoint. onCreate copies the extras into fields and limits the name
 * box. onSaved checks the name, shows a progress dialog, makes the request on a worker thread and
 * hands the response back to the UI thread. There, the JSON decides which toast appears and
 * whether the activity closes. The window is resized to wrap its content on creation and after
 * each configuration change.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;

public class SaveSearchUi extends Activity {
	
	EditText txt;
	/**
	 * Criteria are filled once in onCreate and concatenated unchanged into the save request; only
	 * the name is URL-encoded. The two ints come from getInt, so a missing key yields 0. A missing
	 * string extra becomes the text "null" in the query.
	 */
	int imgender;int imlooking;String onlinestatus;String withpicstatus;
	String matchfrom;String matchto;String miles;String zip;String country;
	String state;String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savesearch);
		this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		imgender = getIntent().getExtras().getInt("imgender");
		imlooking = getIntent().getExtras().getInt("imlooking");
		onlinestatus = getIntent().getExtras().getString("onlinestatus");
		withpicstatus = getIntent().getExtras().getString("withpicstatus");
		matchfrom = getIntent().getExtras().getString("matchfrom");
		matchto = getIntent().getExtras().getString("matchto");
		miles = getIntent().getExtras().getString("miles");
		zip = getIntent().getExtras().getString("zip");
		country = getIntent().getExtras().getString("country");
		state = getIntent().getExtras().getString("state");
		city = getIntent().getExtras().getString("city");
		
		
		
		txt = (EditText) findViewById(R.id.save_field);
		// The LengthFilter caps typed or pasted input at 25 characters, so the name is never
		// longer than that before it is encoded.
		txt.setFilters(new InputFilter[] {
			    new InputFilter.LengthFilter(25)
		});
		
		txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		
	}


	/**
	 * Holds the name read by the most recent onSaved call.
	 */
	String savesearchnamevalue;
	/**
	 * The View parameter is not used, but it gives the method the signature a click handler needs.
	 */
	public void onSaved(View view)
	{
		
		if(txt!=null)
		{
			savesearchnamevalue = txt.getText().toString();
			// An empty or whitespace-only name such as "   " trims to length 0. It gets a toast
			// and no request is sent.
			if(savesearchnamevalue!=null && (savesearchnamevalue.trim().length()<1)) 
			{
				CharSequence text = "Please enter a valid name";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, text, duration);
				toast.show();
			}
			else
			{
				
		        // Encoding keeps spaces and '&' in the name from breaking the query string; for
		        // example, "My search" becomes "My+search".
		        final String name = URLEncoder.encode(savesearchnamevalue);
				final ProgressDialog alert = ProgressDialog.show(SaveSearchUi.this, null, "Saving your search results.");
				// The request runs off the main thread because Android rejects network access on
				// the UI thread.
				new Thread(new Runnable() {

						public void run() {
							
							
						 final String resp = ConnectToNetwork.getData("SaveSearch/?id="+MainActivity.MY_PROFILE_ID+
								"&name="+name+"&sex="+imgender+
								"&matchSex="+imlooking+"&ageRangeFrom="+matchfrom+"&ageRangeTo="+matchto+"&milesFrom="+miles+
								"&zip="+zip+"&onlineOnly="+onlinestatus+"&withPhotoOnly="+withpicstatus+
								"&skey="+MainActivity.SESSION_KEY+"&country_id="+country+"&state_id="+state+"&city_id="+city,true);
						
						// Dialogs and toasts must be touched on the UI thread, so the response is
						// posted back here.
						SaveSearchUi.this.runOnUiThread(new Runnable() {
							
							public void run() {
								try{
									
								try {
									
									
									// The dialog is dismissed before parsing, so it closes whether
									// the save succeeds or fails.
									if(alert.isShowing()){
										alert.dismiss();}
								
								JSONObject main = new JSONObject(resp);
									//extract data from returned json object
								String saved = main.getString("Criterion");
										// A non-empty "Criterion" value counts as saved. Both
										// branches close the activity.
										if(saved.length()>0)
										{
											Toast.makeText(SaveSearchUi.this,"Search results saved", Toast.LENGTH_LONG).show();
											finish();
										}
										
										else{
											Toast.makeText(SaveSearchUi.this,"Sorry couldn't save the result. Try later.", Toast.LENGTH_LONG).show();
											finish();
										}
                               
								}catch (Exception e) {
									
									// If "Criterion" is missing or parsing failed, the response is
									// parsed again for "Message". The duplicate-name case keeps
									// the activity open so the user can pick another name. If this
									// second parse throws, the outer catch handles it.
									if(new JSONObject(resp).getString("Message").equals("Name already exist"))
									{
										Toast.makeText(SaveSearchUi.this,"You already have a search saved with the same name "+
									   "Please change the save search name", Toast.LENGTH_LONG).show();
									}
									else{
									
									CheckJSON.investigateCause(resp,SaveSearchUi.this);
									
									}
									
								}
								
							} catch (Exception e) {
								CheckJSON.investigateCause(resp,SaveSearchUi.this);
							}
				
							}
						});
						
							}
							}).start();
			
				
				}
			
		}
		
	}
	
	/**
	 * Re-applies the wrap-content size so the window keeps its compact size after rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back closes only this activity and reports the key as consumed.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			
		
			this.finish();
			consumed = true;
		}
		else
		consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

	
	
}
