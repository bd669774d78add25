/*
 * Fills the info tab for the member whose id the host OtherMemberProfileActivity holds statically.
 * An AsyncTask downloads the profile JSON, fills the text fields and writes the username, gender
 * code, picture value and bitmap back into the host's static fields, which the chat, mail and
 * bookmark actions then read. Tapping the photo switches the host to its photos tab. Touch
 * listeners share scrolling between the outer scroll view and the inner text views, and "read
 * more" opens ReadMore with the full description when it is longer than 50 characters.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.SetImage;
import net.alrolor.mydating.util.StringUtility;

import org.json.JSONObject;

public class OtherMemberProfileInfoActivity extends Activity
{
	TextView MText_Iam ,menu ,MText_LookingFor ,MText_RealName ,readmore ,MText_Headline ,MText_DOB ,MText_MatchAge ,MText_GeneralDescription ,MUserName ,MIAM ,MLOOK ,MBIRTH  ,MREAL ,MHEAD ,MMATCH ;
	RelativeLayout info;
	String imageurlresponse; 
	public ImageView Mprofile_image;
	Bitmap bitmap;
	
	private ScrollView scroll_parent;
	
	TableLayout linearLayout1 ;
	RelativeLayout readmorecontainer;
	
	 
	ImageView up;
	
	String des = "";
	 
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.othermemberprofileinfo);
		MIAM = (TextView)findViewById(R.id.iam_1);
		MIAM.setTypeface(  MainActivity.UbuntuBold(this));
		MLOOK = (TextView)findViewById(R.id.Look_1);
		MLOOK.setTypeface(  MainActivity.UbuntuBold(this));
		MBIRTH = (TextView)findViewById(R.id.birth_1);
		MBIRTH.setTypeface(  MainActivity.UbuntuBold(this));
		MREAL = (TextView)findViewById(R.id.real_1);
		MREAL.setTypeface(  MainActivity.UbuntuBold(this));
		MHEAD = (TextView)findViewById(R.id.head_1);
		MHEAD.setTypeface(  MainActivity.UbuntuBold(this));
		MMATCH = (TextView)findViewById(R.id.match_1);
		MMATCH.setTypeface(  MainActivity.UbuntuBold(this));
		Mprofile_image = (ImageView)findViewById(R.id.memberphoto); 
		
		
		
		// Index 1 is the photos tab in the host.
		Mprofile_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OtherMemberProfileActivity.setCurrentTab(1);		
				
			}
		});



		MUserName = (TextView)findViewById(R.id.tv_username);
		
		MText_Iam = (TextView)findViewById(R.id.txt_iam);
		MText_LookingFor = (TextView)findViewById(R.id.txt_lookingfor);
		MText_RealName = (TextView)findViewById(R.id.txt_realname);
		MText_Headline = (TextView)findViewById(R.id.txt_heading);
		MText_DOB = (TextView)findViewById(R.id.txt_dob);
		MText_MatchAge = (TextView)findViewById(R.id.txt_matchage);
		MText_GeneralDescription = (TextView)findViewById(R.id.txt_generaldescrpiption);
		readmore = (TextView)findViewById(R.id.txt_readmore);
		info = (RelativeLayout)findViewById(R.id.info);
		linearLayout1=(TableLayout)findViewById(R.id.linearLayout1);  
		scroll_parent = (ScrollView)findViewById(R.id.scrollView2); 


		// let the scrollable text views keep their own scrolling inside the outer scroll view
		MText_GeneralDescription.setMovementMethod(new ScrollingMovementMethod());  
		MText_Headline.setMovementMethod(new ScrollingMovementMethod());  
		scroll_parent.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        // Touching the outer scroll view lets it intercept drags again, after a text view
		        // has blocked that. Returning false leaves the event to the normal handling.
		        MText_GeneralDescription.getParent().requestDisallowInterceptTouchEvent(false);
		        MText_Headline.getParent().requestDisallowInterceptTouchEvent(false);
		        return false;
		    }
		});

		MText_GeneralDescription.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        // While this text view is touched, its parent may not steal the drag, so the text
		        // scrolls instead of the page.
		        MText_GeneralDescription.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		
		MText_Headline.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        MText_Headline.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		 
		
		readmore.setOnClickListener(new View.OnClickListener() 
		{

			  @Override
			  public void onClick(View v) 
				{ 
				  // The description is empty until the download finishes, so a click before then,
				  // or on a description of 50 characters or fewer, does nothing.
				  if(des.length()>50){
			Intent  in = new Intent(OtherMemberProfileInfoActivity.this,ReadMore.class);
			  in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP+Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.putExtra("$moretxt",des);
			  startActivity(in);
			  }
				}

		});
 
 		 // The "" argument is not read; doInBackground builds its link from static fields.
 		 new MemberInfoDownload().execute("");  
	}
	private class MemberInfoDownload extends AsyncTask<String, Void, String>
	{
		/**
		 * The progress dialog shown before the download and closed when the result arrives.
		 */
		ProgressDialog alert;

		@Override
		protected void onPreExecute() 
		{
			 
			alert = ProgressDialog.show(OtherMemberProfileInfoActivity.this, null, "Loading member info...");
		}

		@Override
		protected String doInBackground(String... params) 
		{
			// The member id comes from the host's static field, so the host must set it before
			// this tab starts.
			String link="Profile_View/?id=" + OtherMemberProfileActivity._memberprofileid + "&skey=" + MainActivity.SESSION_KEY+"&vid="+MainActivity.MY_PROFILE_ID;
			return ConnectToNetwork.getData(link,true);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{			
			// The dialog is dismissed before parsing, so it closes even when the JSON is bad.
			alert.dismiss();
            JSONObject js = new JSONObject(result);

            final String sex = StringUtility.stringNullFilter(js.getString("sex"));
            // An empty sex string gives 0; a digit string such as "5" gives 5. A non-numeric value
            // throws, and the catch below then leaves the later fields unset.
            OtherMemberProfileActivity.gend = (sex.length()>=1)?Integer.parseInt(sex):0;
			// Codes above 3 switch these two labels to the plural wording.
			if(OtherMemberProfileActivity.gend>3)
			{
				MIAM.setText("We are");
				MREAL.setText("Our real name");
			}

			String birth = js.getString("birthdate");

            if(birth!=null && !birth.isEmpty())
            {

                // The birthdate is expected as year-month-day, for example "1990-05-12"; a year
                // counts once the birthday has passed. Any other shape leaves the field unset.
                String tk[] = birth.split("-");
                if(tk.length==3)
                {
                    try
                    {
                        // The calendar keeps today's time of day. If the birthday falls on today,
                        // it is not after the fresh instance taken just later, so that year
                        // counts.
                        Calendar cal = Calendar.getInstance(java.util.Locale.getDefault());
                        int current_year = cal.get(Calendar.YEAR);
                        // The calendar's months are zero-based, so the "05" in "1990-05-12"
                        // becomes 4. That date gives birth_year 1990, which becomes 1991 if 12 May
                        // is still ahead this year, making the age one less.
                        cal.set(Calendar.YEAR, Integer.parseInt(tk[0]));
                        cal.set(Calendar.MONTH, Integer.parseInt(tk[1])-1);
                        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tk[2]));
                        int birth_year = cal.get(Calendar.YEAR);
                        cal.set(Calendar.YEAR, current_year);
                        if (cal.after(Calendar.getInstance())) birth_year++;
                        MText_Iam.setText(String.valueOf(current_year-birth_year));
                    }
                    catch(Exception ex)
                    {ex.printStackTrace();}
                }
            }

            final String user = StringUtility.stringNullFilter(js.getString("username"));
			MUserName.setText(user);
			// These writes feed the host's chat and mail extras and the name used in the bookmark
			// toast.
			OtherMemberProfileActivity.otheruser =  user;

              OtherMemberProfileActivity._membername.setText(StringUtility.stringNullFilter(js.getString("username")));

            MText_LookingFor.setText(GenderFinder.getGenderFrom(js.getString("match_sex")));
			MText_RealName.setText(StringUtility.stringNullFilter(js.getString("real_name")));
			MText_Headline.setText(StringUtility.stringNullFilter(js.getString("headline")));
			MText_DOB.setText(StringUtility.stringNullFilter(js.getString("birthdate")));
			MText_MatchAge.setText(StringUtility.stringNullFilter(js.getString("match_agerange")));
			des= StringUtility.stringNullFilter(js.getString("general_description"));
			MText_GeneralDescription.setText(des);

			// Unlike the other fields, this value is not null-filtered before it is stored for the
			// chat and mail extras.
			String profpic = js.getString("Profile_Image");
			OtherMemberProfileActivity.pic = profpic;
            final String ProfPic = profpic;

            // The image is fetched off the UI thread. The bitmap is also kept in the host's static
            // field, and it is then set on the UI thread, with a relayout so the table can resize
            // around it.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Gender is parsed again with the same empty-means-0 rule used for gend above.
                    final Bitmap _bmp = SetImage.getImageResource(ProfPic,(sex.length()<1)?0:Integer.parseInt(sex),OtherMemberProfileInfoActivity.this);
                    OtherMemberProfileActivity.chatmember_bitmap = _bmp;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Mprofile_image.setImageBitmap(_bmp);
                            linearLayout1.requestLayout();
                        }
                    });
                }
            }).start();

            }catch(Exception ex)
			{
                // A missing key, a non-JSON body or a failed number parse all end here with the
                // raw response.
                CheckJSON.investigateCause(result,OtherMemberProfileInfoActivity.this);
			}	
		}

	}
}
