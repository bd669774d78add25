/*
 * Shows the signed-in member's own profile and keeps its chat-notification badge current. Each
 * onResume runs MyProfileDetail, which fetches the profile with the stored profile id and session
 * key, fills the labels, works out the age from the birthdate, then decodes the profile picture on
 * a separate thread. An UpdateNotif thread started in onCreate refreshes the badge every four
 * seconds and re-shows a toolbar hidden with HideButton once the chat count changes; the stopped
 * flag set in onDestroy ends it. Logging out signs off on a worker thread, deletes saved
 * credentials, then opens the sign-in screen.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.SetImage;
import net.alrolor.mydating.util.StringUtility;

import org.json.JSONObject;

public class MyProfileActivity extends Activity {

	public ImageView Seperationline;
	/**
	 * Set only in onDestroy; the polling thread reads it to leave its loop and to skip UI updates
	 * that were already posted.
	 */
	boolean stopped = false;
	TextView Text_GeneralDescription,Text_Headline,Text_DOB,Text_MatchAge,Text_RealName,BIRTH,HEAD,MATCH,REAL,LOOK,IAM,Text_Iam,Text_LookingFor;
	TextView UserName,Notification_Number,readmore;
	public ImageView profile_image;
	private ScrollView scroll_parent;
	public String sex;
	TableLayout linearLayout1;
	private ImageButton HideButton;
	RelativeLayout bottomtoolbar;
	/**
	 * _hidden is true while HideButton has hidden the toolbar, and previous_chatcount keeps the
	 * chat count from that moment, so the poller can bring the toolbar back once the count moves.
	 */
	boolean _hidden=false;
	int _from=MainActivity._FROMHOMESCREEN,previous_chatcount=0;
	private TextView log_out;
	/**
	 * Full description from the last profile load, empty until one finishes; readmore only acts
	 * when it is longer than 50 characters.
	 */
	String des = "";
	private AdView mAdView=null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  this.setContentView(R.layout.myprofile);

		  mAdView  = (AdView) findViewById(R.id.admob);
		  // Ads load only when the shared ADMOB switch is on; otherwise onResume pauses and hides
		  // the view.
		  if (HomeScreenActivity.ADMOB){
		      AdRequest adRequest = new AdRequest.Builder().build();
		      mAdView.loadAd(adRequest);
		  
		  }
		  
		  // The launching intent must carry extras with "$from": getExtras() returns null without
		  // them and this call would then throw.
		  _from = getIntent().getExtras().getInt("$from");
		  this.Seperationline = ((ImageView) findViewById(R.id.Seperationline));
		  this.IAM = ((TextView)findViewById(R.id.iam_1));
		  this.IAM.setTypeface(MainActivity.UbuntuBold(this));
		  this.LOOK = ((TextView) this.findViewById(R.id.Look_1));
		  this.LOOK.setTypeface(MainActivity.UbuntuBold(this));	
		  this.BIRTH =(TextView)this.findViewById(R.id.birth_1);
		  this.BIRTH.setTypeface(MainActivity.UbuntuBold(this));	
		  this.REAL =(TextView)this.findViewById(R.id.real_1);
		  this.REAL.setTypeface(MainActivity.UbuntuBold(this));	
		  this.HEAD = (TextView)this.findViewById(R.id.head_1);
		  this.HEAD.setTypeface(MainActivity.UbuntuBold(this));
		  this.MATCH = (TextView)this.findViewById(R.id.match_1);
		  this.MATCH.setTypeface(MainActivity.UbuntuBold(this));	
		  this.log_out = ((TextView) this.findViewById(R.id.logout));
		  this.scroll_parent = (ScrollView) this.findViewById(R.id.scrollView2);
		  this.HideButton =(ImageButton)this.findViewById(R.id.HideButton);
		  this.bottomtoolbar =(RelativeLayout)this.findViewById(R.id.BottomNavigationBar);
		  
		  this.Notification_Number = (TextView)this.findViewById(R.id.Notification_Number);
		  this.profile_image = (ImageView)this.findViewById(R.id.memberphoto);
		  this.UserName =(TextView)this.findViewById(R.id.tv_username);
		  this.Text_Iam = (TextView)this.findViewById(R.id.txt_iam);
		  this.Text_LookingFor = (TextView)this.findViewById(R.id.txt_lookingfor);
		  this.Text_RealName = (TextView)this.findViewById(R.id.txt_realname);
		  this.Text_Headline = (TextView)this.findViewById(R.id.txt_headings);
		  this.Text_DOB = (TextView)this.findViewById(R.id.txt_dob);
		  this.Text_MatchAge = (TextView)this.findViewById(R.id.txt_matchage);
		  this.Text_GeneralDescription = (TextView)this.findViewById(R.id.txt_generaldescrpiption);
		  this.readmore = (TextView)this.findViewById(R.id.txt_readmoremp);
		  this.linearLayout1 =(TableLayout)this.findViewById(R.id.linearLayout1);
		  
		  // Scrolling movement lets these two text views scroll their own text inside the outer
		  // ScrollView; the touch listeners below decide which one scrolls.
		  this.Text_GeneralDescription.setMovementMethod(new ScrollingMovementMethod());
		  this.Text_Headline.setMovementMethod(new ScrollingMovementMethod());
		  
		  profile_image.setClickable(true);
		  profile_image.setOnClickListener(new ImageView.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	startActivity(new Intent(MyProfileActivity.this,MyPhotoGallery.class)
			    	.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
			    }
			});
		  

		  // Touching the outer scroll view hands scrolling back to it; touching the
		  // text fields lets them scroll their own content.
		  scroll_parent.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	Text_GeneralDescription.getParent().requestDisallowInterceptTouchEvent(false);
		        	Text_Headline.getParent().requestDisallowInterceptTouchEvent(false);
		            return false;
		        }
		    });
		  
		  this.Text_GeneralDescription.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	// Stops the parent ScrollView intercepting this gesture; returning false still
		        	// lets the text view handle the touch and scroll.
		        	Text_GeneralDescription.getParent().requestDisallowInterceptTouchEvent(true);
		            return false;
		        }
		    });
		  
		  
		  this.Text_Headline.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	Text_Headline.getParent().requestDisallowInterceptTouchEvent(true);
		            return false;
		        }
		    });
		  
		  // Initial badge value; UpdateNotif keeps it current afterwards.
		  Notification_Number.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));
		  log_out.setOnClickListener(new View.OnClickListener() {
				  
				  @Override
				  public void onClick(View arg0) {
						final ProgressDialog loggingOff = ProgressDialog.show(MyProfileActivity.this,null,"Logging off...");
						new Thread(new Runnable(){
							public void run() { 
								// The sign-out request and deleting the credentials run off the UI
								// thread; the sign-in screen opens from the finally block, so it
								// appears even if dismissing the dialog throws.
								ConnectToNetwork.getData("SignOut/?id="+MainActivity.MY_PROFILE_ID,true);
								MainActivity.deleteLoginCredentials(getApplicationContext());
								
							  MyProfileActivity.this.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
										  try{
											  if (loggingOff.isShowing()) loggingOff.dismiss();
									  
										  }catch(Exception e){e.printStackTrace();
										  }finally{
											  Intent i = new Intent(MyProfileActivity.this,SignInActivity.class);
											  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											  MyProfileActivity.this.startActivity(i);
										  }
								  }
								 });   
								
							
							}
						}).start();                     
				  }
			  });
		  
		  this.readmore.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// A description of 50 characters or fewer is already shown whole, so tapping
		        	// does nothing; 51 or more opens ReadMore with the full text in "$moretxt".
		        	if(des.length()>50){
			        	startActivity(new Intent(MyProfileActivity.this,ReadMore.class)
			        	  .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)
			        	  .putExtra("$moretxt",des));
		      		}
		        }
		    });
		  
		  this.Notification_Number.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// With zero (or fewer) chat notifications, a toast replaces the notification
		        	// screen.
		        	if(MainActivity.MY_NOTIFICATIONS_CHAT>0){
			        	startActivity(new Intent(MyProfileActivity.this,NotificationActivity.class)
			        	  .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
		        	}else
		        		Toast.makeText(MyProfileActivity.this,"You don't have any chat notifications", Toast.LENGTH_LONG).show();
		        }
		    });
		  
		  this.HideButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	bottomtoolbar.setVisibility(View.GONE);
		        	_hidden=true;
		        	// Remembering the count here is what lets the poller notice a new message and
		        	// reveal the toolbar.
		        	previous_chatcount=MainActivity.MY_NOTIFICATIONS_CHAT;
		        }
		    });
		  
		  // Runs until onDestroy sets stopped; one poller per onCreate.
		  new UpdateNotif().start();
		  
	}
	
	
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// When opened from the news feed, back just closes this screen; from anywhere else it
	    	// returns to the home screen.
	    	if (_from ==  MainActivity._FROMNEWSFEED)
	    		finish();
	    	else
	    		startActivity(new Intent(MyProfileActivity.this,HomeScreenActivity.class)
	    		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        handled=true;

	    } else 
	         {
	         handled = super.onKeyDown(keyCode, event);
	     }
	     return handled;
	}
	
	
	/**
	 * Polling thread that sleeps four seconds, then posts a badge refresh to the UI thread,
	 * repeating until stopped is set.
	 */
	private class UpdateNotif extends Thread{
		
        final int _WAIT;

		private UpdateNotif(){
			_WAIT = 4000;
		}

		public void run(){
			
            while (true) {
				try {
		            // Sleeping first means the first refresh comes four seconds after start; an
		            // interrupt only shortens that wait.
		            sleep(_WAIT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            
	            // Checked both here and inside the posted runnable, because onDestroy may run
	            // after the runnable is posted but before it executes.
	            if(stopped)
	            		break;

	            MyProfileActivity.this.runOnUiThread(new Runnable(){
	                @Override
	                public void run() { 
	                    if(!stopped){
	                    	// The toolbar reappears only if the user hid it and the chat count
	                    	// differs from the one saved when it was hidden.
	                    	if (_hidden && previous_chatcount!= MainActivity.MY_NOTIFICATIONS_CHAT){
	                    		bottomtoolbar.setVisibility(View.VISIBLE);
	                    		_hidden = false;
	                    	}
	                    	Notification_Number.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));
	                                
	                                
	                    }
	                }
	
	            });
            
            }
		}
	}
	
	
	
@Override
protected void onNewIntent(Intent intent) {
    
    super.onNewIntent(intent);
  
}


@Override
	protected void onDestroy() {
	        if (mAdView != null) {
	            mAdView.destroy();
	        }
	        // Lets UpdateNotif finish its current wait and then stop.
	        stopped = true;
		super.onDestroy();
	}




	/**
	 * Fetches the profile in the background and fills the screen with it on the UI thread, showing
	 * a Loading dialog in the meantime.
	 */
	private class MyProfileDetail extends AsyncTask<String, Void, String>{
		JSONObject js;
		ProgressDialog _alert;
		
	protected void onPreExecute(){
		 _alert = ProgressDialog.show(MyProfileActivity.this,null,"Loading...");
	}
	 
		protected String doInBackground(String... params) {
		    return ConnectToNetwork.getData("/Profile_Detail/index.php?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY,true);
		}
		 
		protected void onPostExecute(String result){
			// A screen destroyed meanwhile (rotated or left) took the dialog's window with it.
			if (isDestroyed()) return;
			_alert.dismiss();
			try{
			js = new JSONObject(result);
			UserName.setText(StringUtility.stringNullFilter(js.getString("username")));
			
			 sex = js.getString("sex");
			 // Sex values above 3 switch the labels to plural wording; the value is also kept as
			 // MY_GENDER for choosing the picture.
			 if (Integer.parseInt(sex)>3){
				 IAM.setText("We are");
				 REAL.setText("Our real name");
			 }
			   
			
			 MainActivity.MY_GENDER = Integer.parseInt(sex);
			 
			 String birth = js.getString("birthdate");
			 
			 // birthdate is expected as year-month-day
			 if (birth!=null && !birth.isEmpty()){
				 String [] tk = birth.split("-");
				 // A year counts once the birthday has passed: 1990-12-31 read on 30 Dec 2024 shows 33.
				 if (tk.length==3){
					 try{
					     int current_year,birth_year;
					        Calendar cal = Calendar.getInstance(Locale.getDefault());

			                //current time
			                current_year = cal.get(Calendar.YEAR);

			                //birth time 
			                cal.set(Calendar.YEAR,Integer.parseInt(tk[0]));
			                cal.set(Calendar.MONTH,Integer.parseInt(tk[1])-1);
			                cal.set(Calendar.DATE,Integer.parseInt(tk[2]));
			                birth_year = cal.get(Calendar.YEAR);
			                cal.set(Calendar.YEAR, current_year);
			                // cal is moved to this year's birthday; if that is still ahead of now,
			                // birth_year goes up by one so the difference drops by one.
			                if (cal.after(Calendar.getInstance())) birth_year++;

			                		// A badly formed date throws inside this try and the age field
			                		// keeps its previous text.
			                		Text_Iam.setText(String.valueOf((current_year-birth_year)));
					 }catch(Exception e){e.printStackTrace();}
				 }
			 }
	
			
			 Text_LookingFor.setText(GenderFinder.getGenderFrom(js.getString("match_sex")));
			 Text_RealName.setText(StringUtility.stringNullFilter(js.getString("real_name")));
			 Text_Headline.setText(StringUtility.stringNullFilter(js.getString("headline")));
			 Text_DOB.setText(StringUtility.stringNullFilter(js.getString("birthdate")));
			 Text_MatchAge.setText(StringUtility.stringNullFilter(js.getString("match_agerange")));
			 // Kept in des so the read-more link can pass the full text on.
			 des = StringUtility.stringNullFilter(js.getString("general_description"));
			 Text_GeneralDescription.setText(des);
			 final String ProfPic = js.getString("Profile_Image");
			 // The picture is fetched and decoded away from the UI thread; only setting it and
			 // re-laying out the table happen on the UI thread.
			 new Thread(new Runnable(){
				 public void run() { 
					 final Bitmap _bmp = SetImage.getImageResource(ProfPic, MainActivity.MY_GENDER, MyProfileActivity.this);
					 runOnUiThread(new Runnable() {
						 public void run() {
							 profile_image.setImageBitmap(_bmp);
							 // The table is asked to re-measure so rows resize around the new
							 // image.
							 linearLayout1.requestLayout();							 
						 }
					 });
				 }
			 }).start();
				
			}catch(Exception e){
				// Any parse or field error, including a missing key, hands the raw response to
				// CheckJSON to report.
				CheckJSON.investigateCause(result, MyProfileActivity.this);	
				
			}
         }
	}
	 
 

 
 
 

	
	@Override
	protected void onResume() {
		super.onResume();
	 	
		// Reloads on every resume, so returning from the gallery or other screens shows fresh
		// data, each time behind a Loading dialog.
		new MyProfileDetail().execute("");
		
	      if (HomeScreenActivity.ADMOB)
		      mAdView.resume();
		  else
			admobGone();
	      
	}
	
	@Override
	protected void onPause() {
		if (mAdView != null)
			mAdView.pause();
		super.onPause();
	}

	private void admobGone(){
			// Pausing as well as hiding keeps the hidden ad from refreshing.
			if (mAdView != null){
				mAdView.pause();
				mAdView.setVisibility(View.GONE);
			}
	}
}
