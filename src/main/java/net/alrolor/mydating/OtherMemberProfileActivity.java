/*
 * Shows another member's profile as two tabs, an info tab and a photos tab, each run as its own
 * child activity. The static fields are state shared with those tabs: onCreate takes the member id
 * from the intent extras and clears the name, picture and gender, then the info tab's download
 * fills them in again. The chat and mail buttons pass that state on to ChatActivity and
 * MailToMemberActivity. The action button opens a list dialog that either bookmarks the member (a
 * background thread, then a toast on the UI thread) or sends a friend request (an async HTTP GET).
 */
package net.alrolor.mydating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;

import org.apache.http.Header;
import org.json.JSONObject;

public class OtherMemberProfileActivity extends TabActivity implements TabHost.OnTabChangeListener {		

    private  ImageButton actionbutton;
	int _from;
	public static TextView _membername;
	
	private ImageButton chat, messagebox;	
	protected static final String	TAG	= OtherMemberProfileActivity.class.getSimpleName();
	AlertDialog					alert;
	
	
	public static String _memberprofileid = "";
	
	static TabHost tabHost;
	
	public static Bitmap chatmember_bitmap;
	public static Bitmap chatmember_bitmap_full;
	
    TextView memberstopleft;
    public static String otheruser="";
    public static String pic = "";
    static int gend=0;
	
    static AlertDialog.Builder alert2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.othermemberprofile);  
        tabHost = getTabHost();
		_membername = (TextView)findViewById(R.id.Membernametoolbar);

		// The launching intent must carry extras with "$from" and "$memberid". The id is stored
		// before the tabs are added because the info tab reads it statically when it builds its
		// download link.
		_from = getIntent().getExtras().getInt("$from");
		_memberprofileid = getIntent().getExtras().getString("$memberid");
		// The previous member's name, picture and gender go with the previous id.
		otheruser = pic = "";
		gend = 0;

         memberstopleft = (TextView) findViewById(R.id.memberstop_left_btn);
         actionbutton = (ImageButton) findViewById(R.id.actionmembers);

        addInfoTab();
        addPhotosTab();

        
        memberstopleft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				finish();
			}
		});
        actionbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				openSelectionDialog();
			}
		});
		chat = (ImageButton)findViewById(R.id.chat);

		chat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// Chat opens only once a member id is known; the name, picture and gender may
				// still be empty if the info download has not finished.
				if(_memberprofileid.length() > 0 )
				{
					Intent i = new Intent(OtherMemberProfileActivity.this, ChatActivity.class);
					// Adding the two flags gives the same value as OR-ing them, because they are
					// distinct single bits.
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP+Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("profile_id",_memberprofileid);
					i.putExtra("pic",pic);
					i.putExtra("gender",gend);
					i.putExtra("name",otheruser);
					startActivity(i);
				}
			}
		});

        messagebox = (ImageButton)findViewById(R.id.other_msgbox);

        messagebox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent in = new Intent(OtherMemberProfileActivity.this,MailToMemberActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP+Intent.FLAG_ACTIVITY_CLEAR_TOP);
                in.putExtra("$pid",_memberprofileid);
                in.putExtra("pic",pic);
                in.putExtra("gender",gend);
                in.putExtra("username",otheruser);
                startActivity(in);
            }
        });
		tabHost.setOnTabChangedListener(this);

	}
	/**
	 * Static, so a tab's child activity can switch tabs. It acts on the TabHost from the most
	 * recent onCreate; index 0 is the info tab and index 1 is the photos tab.
	 */
	public static void setCurrentTab(int index)
	{
		tabHost.setCurrentTab(index);
	}

	
	@Override
	public void onTabChanged(String tabId) {
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	}
	
	
	void addInfoTab()
    {
        TabHost.TabSpec spec;
        Intent intent;

        // The first tab added gets index 0.
        spec = tabHost.newTabSpec("id1");

        intent = new Intent(this, OtherMemberProfileInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The indicator is inflated against the tab widget for its layout params but is not
        // attached; addTab puts it in place.
        View view = LayoutInflater.from(this).inflate(R.layout.tab_info_others,getTabWidget(),false);

        spec.setContent(intent);
        spec.setIndicator(view);
        tabHost.addTab(spec);
    }

	void addPhotosTab()
    {
        TabHost.TabSpec spec;
        Intent intent;
        // The second tab added gets index 1, which is the tab the info tab's photo click selects.
        spec = tabHost.newTabSpec("id2");
        intent = new Intent(this, OtherMemberProfilePhotoActivity.class);        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        View view = LayoutInflater.from(this).inflate(R.layout.tab_photos_others,getTabWidget(),false);


        spec.setContent(intent);
        spec.setIndicator(view);
        tabHost.addTab(spec);
    }
	       
	       /**
	        * Back always finishes this activity and consumes the key. Any other key falls through
	        * to the default handling.
	        */
	       @Override
	        public boolean onKeyDown(int keyCode, KeyEvent event) 
	       {	    	   
	        	
	            boolean handled = false;
	            if (keyCode == KeyEvent.KEYCODE_BACK) 
	            {
	            	finish();
	            	handled = true;
	            	
	            }
	            else {
	                handled = super.onKeyDown(keyCode, event);
	            }
	            return handled;
	        }
	       
	       void openSelectionDialog()
	 	  {
	 		  // The item positions drive the branches below: 0 bookmarks, 1 sends a friend
	 		  // request, and 2 just cancels.
	 		  final CharSequence[] items = {"Bookmark","Friend Request", "Cancel"};
	 		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 		  
	 		  builder.setItems(items, new DialogInterface.OnClickListener() {
	 			    public void onClick(DialogInterface dialog, int item) {
	
	 			    	 if(item == 0)
	 			    	 {
	   	 				  // The dialog field is already set when an item is clicked, because
	   	 				  // create and show run before any click can arrive.
	   	 				  alert.cancel();
	   	 				 final ProgressDialog waitDialog = ProgressDialog.show(OtherMemberProfileActivity.this, null, "Please wait");
	   	 					 Thread t = new Thread( new Runnable()
	   	 					 {
	   	  	 					public void run()
	   	  	 					{
	   	  	 						// Runs off the UI thread because it is a network call. The
	   	  	 						// query sends the viewer's profile id, the bookmarked member's
	   	  	 						// id and the session key.
	   	  	 						final String resp = ConnectToNetwork.getData("Bookmark_Profile/?pid="+MainActivity.MY_PROFILE_ID+"&bid="+_memberprofileid+"&skey="+MainActivity.SESSION_KEY,true);
	   	  	 							// Dismissing the wait dialog and showing the toast touch
	   	  	 							// views, so they are posted back to the UI thread.
	   	  	 							OtherMemberProfileActivity.this.runOnUiThread(new Runnable() 
	   	  	 							{
	   	  	 								@Override
	   	  	 								public void run() 
	   	  	 								{
	   	  	 									try{
	   	  	 										
		   	   	  	 									waitDialog.dismiss();
		   	  	 										JSONObject jobject = new JSONObject(resp);
		   	  	 										String _message = jobject.getString("Message");
		   	  	 										
		   	  	 										// The server Message "already bookmarked", in any
		   	  	 										// case, becomes the toolbar name followed by " has
		   	  	 										// been bookmarked earlier". Any other Message, for
		   	  	 										// example "Done", becomes "Done " followed by the
		   	  	 										// toolbar name.
		   	  	 										if(_message.equalsIgnoreCase("already bookmarked"))
		   	  	 										{
		   	  	 											_message = OtherMemberProfileActivity._membername.getText() + " has been bookmarked earlier";
		   	  	 										}
		   	  	 										else
		   	  	 											_message = _message + " " + OtherMemberProfileActivity._membername.getText();
		   	  	 										Toast.makeText(OtherMemberProfileActivity.this, _message, Toast.LENGTH_LONG).show();
		   	   	  	 									
		   	  	 									}catch(Exception ex)
		   	  	 									{
		   	  	 										// A response that is not JSON or lacks "Message" is
		   	  	 										// handed raw to CheckJSON.investigateCause.
		   	  	 										CheckJSON.investigateCause(resp, OtherMemberProfileActivity.this);
		   	  	 									}
	   	  	 								}
	   	  	 							});
	   	  	 					}
	   	  	 				});
	   	  	 				t.start();
	 			    	 }
	 			    	 else
	 			    	 if(item == 1)
		 			     {		 			    		  
	 			    		 sendFriendRequest();
		 			      }else
		 			      {
		 			    	  alert.cancel();
		 			      }
	 			      
	 			    }
	 			    
	 			    
	 			});
	 			alert = builder.create();
	 			alert.show();
	 	  }
	       
	       protected void sendFriendRequest() 
	       {
	    	   
	    	   // A new client is made for each request. Its callbacks come back on the UI thread
	    	   // because the handler is created there, so they can show toasts directly.
	    	   AsyncHttpClient client = new AsyncHttpClient();

			        String url = MainActivity.SITE_URL +"SendFriendReq/index.php";
			        Log.d(TAG, "SEND RegID to BACKEND: " + url);
			        RequestParams params = new RequestParams();
			        params.add("pid", MainActivity.MY_PROFILE_ID);
			        params.add("fid", OtherMemberProfileActivity._memberprofileid);
			        params.add("skey", MainActivity.SESSION_KEY);
			        client.get(OtherMemberProfileActivity.this,url,params, new AsyncHttpResponseHandler() 
			        {
						
						@Override
						public void onFailure(int status, Header[] header, byte[] bytes, Throwable tb) 
						{
							Log.e(TAG, "status: " + status);
							Log.e(TAG, "bytes : " + ((bytes!= null)?new String(bytes):""));
							tb.printStackTrace();
							// Shows the server's body text if any came back; otherwise a fixed
							// failure message.
							Toast.makeText(OtherMemberProfileActivity.this, (bytes!= null)?new String(bytes):"Friend request NOT send!", Toast.LENGTH_LONG).show();
						}
			
						@Override
						public void onSuccess(int status, Header[] header, byte[] bytes) 
						{
							Log.v(TAG, "status: " + status);
							Log.v(TAG, "bytes : " + ((bytes!= null)?new String(bytes):""));										
							// Any success status shows the same toast; the response body is only
							// logged.
							Toast.makeText(OtherMemberProfileActivity.this, "Friend request send!", Toast.LENGTH_LONG).show();
						}
			        });
	       }
}
