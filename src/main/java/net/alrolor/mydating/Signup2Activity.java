/*
 * Collects the second sign-up page (email entered twice, date of birth, own gender, wanted
 * genders, match age range, country, state, city and terms acceptance) and registers it together
 * with the user name and password passed in by the previous screen. onCreate wires the views and,
 * when the intent carries $hasFacebook set to "true", pre-fills email, birthday, a preferred
 * country and an image URL. It also starts a background parse of the bundled country XML into
 * parallel name and code adapters. Choosing a country or state fetches the next level from the
 * server on a worker thread and refills the matching spinner on the UI thread; the chosen codes
 * are kept in shared fields. The sign-up button runs its checks in a fixed order and only then
 * starts RegisterUser, which adds the public IP, sends every field in one query string and, on
 * success, stores the profile id and session key in MainActivity's static fields before opening
 * the home screen.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Signup2Activity extends Activity  implements AdapterView.OnItemSelectedListener{

	private static final boolean DEBUG = false; 
	/**
	 * Id passed to showDialog by the three date labels; onCreateDialog answers only this id.
	 */
	private static final int DATE_DIALOG_ID = 7;
    EditText Mail,ConfirmMail;
    TextView Year,Month,day,Termsofuse;
    CheckBox c1,c2,c3,c4,iam21, agree;
    RadioButton rb1,rb2,rb3,rb4;
 	/**
 	 * Date the picker opens on: today minus _MINAGE years by default, or the pre-filled birthday.
 	 * Month is 0-based, as Calendar uses it.
 	 */
 	private int current_Year, current_Month, _current_Day;
 	Calendar calender;
 	AlertDialog.Builder alerter;
 	InputMethodManager imm;
 	LinearLayout stateContainer;
 	LinearLayout cityContainer;
	/**
	 * Chosen birth date as it is sent to the server; mMonth is 1-based, so July is stored as 7.
	 */
	private int mYear=0;
	private int mMonth=0;  
	private int mDay=0;
	final String TAG = "Signup2Activity";
	/**
	 * Allowed age range. It bounds validateAge, the two match-age spinners and the defaults of
	 * mfrom and mto.
	 */
	final int _MINAGE = 14;
	final int _MAXAGE = 99;
	/**
	 * Set by onStop; the WaitForStop loop ends once it sees true.
	 */
	boolean stopped = false;
	/**
	 * True once any date has been set, even one rejected by the age check, so sign-up also tests
	 * validated_age.
	 */
	boolean Yset = false;
	/**
	 * Bit values: gender holds one of 1, 2, 4 or 8, and looking holds the sum of the checked
	 * boxes, so it is a mask.
	 */
	int imgender =0;
	int imlooking=0;
	String _month;
	int mfrom = _MINAGE;
	int mto = _MAXAGE;
	/**
	 * Result of validateAge for the chosen date; it stays 0 until a date is picked and becomes 0
	 * again for an out-of-range date.
	 */
	int validated_age = 0;
	ArrayAdapter<CharSequence> matchfrom = null; 
	ArrayAdapter<CharSequence> matchto = null;
	/**
	 * Each id adapter runs in parallel with its name adapter: position n of the name spinner maps
	 * to the code at position n of the id adapter.
	 */
	ArrayAdapter<CharSequence> countryid = null;
	ArrayAdapter<CharSequence> countryname = null;
	ArrayAdapter<CharSequence> stateid = null;
	ArrayAdapter<CharSequence> cityid = null;
	ArrayAdapter<CharSequence> statename = null;
	ArrayAdapter<CharSequence> cityname = null;
	/**
	 * Plain copy of the country codes, used to find the index of lang when preselecting a country.
	 */
	ArrayList<String> country_id=new ArrayList<String>();
	String _country="",_uname,_pass;
	/**
	 * "SQQ" and "SQC" are the codes paired with the "Select State" and "Select City" entries;
	 * while a field holds one of them, sign-up asks for that level.
	 */
	String _state="", state_name="";
	String _city = "",city_name="";
	String email;
	String _ip="";
	private Spinner matchfromSelector;
	private Spinner matchtoSelector;
	private Spinner countrySelector;
	private Spinner stateSelector;
	private Spinner citySelector;
	/**
	 * Country code taken from the pre-filled locale, for example "US" from "en_US"; null when none
	 * was given.
	 */
	private String lang=null;
	private String encodedImageUrl=null;
    WaitForStop waitForStop;
    public ImageButton SignUpButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup2);
		Year = (TextView) findViewById(R.id.spinner_dob_year);
		Month = (TextView) findViewById(R.id.spinner_dob_month);
		day = (TextView) findViewById(R.id.spinner_dob_day);
		SignUpButton=(ImageButton)findViewById(R.id.big_signup);
	    Mail = (EditText) findViewById(R.id.myprofile_et_email);
		ConfirmMail = (EditText) findViewById(R.id.myprofile_et_confirmmail);
		Mail.clearFocus();
		ConfirmMail.clearFocus();
		countrySelector = (Spinner) findViewById(R.id.spinner_country); 
		stateSelector = (Spinner) findViewById(R.id.spinner_state);
		citySelector = (Spinner) findViewById(R.id.spinner_city);
        calender = Calendar.getInstance(Locale.getDefault());
		// Without a pre-filled birthday the picker opens exactly _MINAGE years back from today.
		current_Year = calender.get(Calendar.YEAR)-_MINAGE;
        current_Month = calender.get(Calendar.MONTH);
        _current_Day = calender.get(Calendar.DAY_OF_MONTH);
        // Both extras must be present; getExtras() returning null here would throw before any view
        // listener is set.
        _uname = getIntent().getExtras().getString("$user_name");
        _pass = getIntent().getExtras().getString("$password");
        
        try{
        	String hasFacebook = getIntent().getExtras().getString("$hasFacebook");
        	if(hasFacebook != null){
        		if(hasFacebook.equals("true")){ 
        			Bundle bundle = getIntent().getExtras();
        		    Mail.setText(bundle.getString("$email"));
        		    ConfirmMail.setText(bundle.getString("$email"));
        		    String temp = bundle.getString("$birthday");
        		    // The birthday is read as month/day/year: "07/15/1990" sets the day to 15, the
        		    // month index to 6 and the year to 1990. Other shapes leave calender at today.
        		    String[] tk = temp.split("/");
        		    if(tk.length == 3){
        		    	calender.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tk[1]));
        		    	calender.set(Calendar.MONTH, Integer.parseInt(tk[0])-1);
        		    	calender.set(Calendar.YEAR, Integer.parseInt(tk[2]));
        		    }
        		    current_Year = calender.get(Calendar.YEAR);
        	        current_Month = calender.get(Calendar.MONTH);
        	        _current_Day = calender.get(Calendar.DAY_OF_MONTH);
        	        // Calls the listener directly so mYear, mMonth, mDay, Yset and validated_age
        	        // are filled as if the user had picked the date. alerter is still null at this
        	        // point, so an out-of-range age shows no dialog and only resets the labels.
        	        mDateSetListener.onDateSet(null, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
        		    temp = bundle.getString("$locale");
        		    tk = temp.split("_");
        		    // Stored already encoded because RegisterUser appends it to the query string
        		    // as is.
        		    encodedImageUrl = URLEncoder.encode(bundle.getString("$image_url"));
        		    if(tk.length == 2){
        		    	lang = tk[1];
        		    }
        		}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        // Created here but started only at the end of onCreate, after countryname and countryid
        // exist; starting it earlier would clear null adapters.
        Thread countryLoader = new Thread(new Runnable() {  
			public void run() {
				// loading country
				try (InputStream is = getResources().openRawResource(R.raw.country)) {
					DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = builder.parse (is, null);
					NodeList nodeList = doc.getElementsByTagName("skadate_location_country");
					// Clearing removes the "Select" and "0" placeholders, so position 0 becomes
					// the first country in the file.
					countryname.clear();
					countryid.clear();
					for(int j=0;j<nodeList.getLength();j++){
						Node countryNode = nodeList.item(j);
						// A name is paired with a code only by their order; each country element
						// is expected to hold one name and one code so the parallel lists stay
						// aligned.
						for(int i=0;i<countryNode.getChildNodes().getLength();i++){
							Node node = countryNode.getChildNodes().item(i);
							if(node.getNodeName().equalsIgnoreCase("Country_str_name")){
								countryname.add(node.getTextContent());
							}else if(node.getNodeName().equalsIgnoreCase("Country_str_code")){
								countryid.add(node.getTextContent());
								country_id.add(node.getTextContent());
							}	
						}
					}
					// Adapters are set and listeners attached on the UI thread. Attaching
					// listeners only now means no selection events reach onItemSelected before the
					// country codes are loaded.
					runOnUiThread(new Runnable(){
						public void run(){
							countrySelector.setAdapter(countryname);
		    		    	countrySelector.setOnItemSelectedListener(Signup2Activity.this);
		    		    	stateSelector.setOnItemSelectedListener(Signup2Activity.this);
		    		    	citySelector.setOnItemSelectedListener(Signup2Activity.this);
		    		    	
		    		    	// Preselects the pre-filled locale's country; setSelection fires
		    		    	// onItemSelected, which then loads that country's states.
		    		    	if(lang != null){
		    		    		if(country_id.contains(lang)){
		    		    			countrySelector.setSelection(country_id.indexOf(lang));
		    		    		}
		    		    	}
		    		    	
						}
					});
				} catch (Exception e) { 
				}
			}
		});
        
        alerter = new AlertDialog.Builder(this);
        imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // This sets calender to the picker's start date; the picker itself reads the current_*
        // fields in onCreateDialog.
        calender.set(current_Year,current_Month,_current_Day);
        
        Mail.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Checks only on the Enter key-down and consumes that key in every case, so Enter
				// never moves focus out of the field.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if(Mail.getEditableText().toString().trim().equals("")){
						invokeAlertDialog(null,"Cannot leave email field empty",alerter);
						return true;
					}
					else if(!checkEmail(Mail.getText().toString().trim())){
						invokeAlertDialog(null,"Please check the email you have entered",alerter);
						return true;
					}
					return true;
				}
				return false;
			}
		});
        ConfirmMail.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if(ConfirmMail.getEditableText().toString().trim().equals("")){
						
						invokeAlertDialog(null,"Cannot leave email field empty",alerter);
						return true;
					}else{
						// An invalid address still hides the keyboard and consumes Enter; the
						// alert stays on screen.
						if(!checkEmail(ConfirmMail.getText().toString().trim())){
							invokeAlertDialog(null,"Please check the email you have entered",alerter);
						}
						try{
							imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
						}catch(Exception e){
							e.printStackTrace();
						}
						return true;
					}
				}
				return false;
			}
		});
        
        rb1 = (RadioButton) findViewById(R.id.Button_Iam_Man);
		rb2 = (RadioButton) findViewById(R.id.Button_Iam_Women);
		rb3 = (RadioButton) findViewById(R.id.Button_Iam_Men_Women); 
		rb4 = (RadioButton) findViewById(R.id.Button_man_women_a);
		// Each button's click handler unchecks the other three, so exactly one of rb1..rb4 stays
		// checked, starting with rb1.
		rb1.setChecked(true);
		rb1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				rb2.setChecked(false);
				rb3.setChecked(false);
				rb4.setChecked(false);
			}
		});
		rb2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				rb1.setChecked(false);
				rb3.setChecked(false);
				rb4.setChecked(false);
			}
		});
		rb3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				rb1.setChecked(false);
				rb2.setChecked(false);
				rb4.setChecked(false);
			}
		});
		rb4.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				rb1.setChecked(false);
				rb2.setChecked(false);
				rb3.setChecked(false);
			}
		});
        c1 = (CheckBox) findViewById(R.id.LookingforButton_Iam_Man1);
		c2 = (CheckBox) findViewById(R.id.LokkingforButton_Iam_Women1);
		c3 = (CheckBox) findViewById(R.id.LookingforButton_Iam_Men_Women1); 
		c4 = (CheckBox) findViewById(R.id.LookingforButton_man_women_a1);
		// The looking-for boxes are independent; rb1 and c1 being pre-checked means gender and
		// interest are never 0 unless the user clears them.
		c1.setChecked(true);
		iam21 = (CheckBox) findViewById(R.id.CheckBox_Age);
		agree = (CheckBox) findViewById(R.id.CheckBox_Terms);
		matchfromSelector = (Spinner) findViewById(R.id.spinner_mach_from);
		matchtoSelector = (Spinner) findViewById(R.id.spinner_mach_to);
		stateContainer = (LinearLayout) findViewById(R.id.spinner_state_container);
		cityContainer = (LinearLayout) findViewById(R.id.spinner_city_container);
		Termsofuse=(TextView) findViewById(R.id.terms);
		
		countryname = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        countryname.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryname.add("Select");
        
        countryid = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
        countryid.add("0");
        
        statename = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        statename.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statename.add("Select");
        stateid = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
        stateid.add("0");
        stateSelector.setAdapter(statename);
        
        cityname = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        cityname.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cityname.add("Select");
        cityid = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
        cityid.add("0");
        citySelector.setAdapter(cityname);
        
        matchfrom = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        matchfrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // From-ages run 14..99 upward and to-ages 99..14 downward, so both spinners start at the
        // widest range 14 to 99.
        for(int i=_MINAGE;i<=_MAXAGE;i++){
        	matchfrom.add(Integer.toString(i));
        }
        matchfromSelector.setAdapter(matchfrom);
        
        matchto = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        matchto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i=_MAXAGE;i>=_MINAGE;i--){
        	matchto.add(Integer.toString(i));
        }
        matchtoSelector.setAdapter(matchto);
        
        matchfromSelector.setOnItemSelectedListener(this);
        matchtoSelector.setOnItemSelectedListener(this);
         
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ listeners anatomy ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
         /*
         * - on screen date selectors { year, month, day }
         * - sign-up button
         * - terms of use tv
         */
        Year.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v)
            {
		        	showDialog(DATE_DIALOG_ID); 
            }
        });
        Month.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v)
            {
	        	showDialog(DATE_DIALOG_ID); 
            }
        });
        day.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v){
        		showDialog(DATE_DIALOG_ID); 
        	}
        });
        SignUpButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// Disabled first so repeated taps cannot start two registrations; each failing
        		// check below re-enables it, and RegisterUser does so when it finishes.
        		SignUpButton.setClickable(false);
        		Mail.clearFocus(); ConfirmMail.clearFocus();
        		 // find user gender
                if(rb1.isChecked()) imgender = 2;
                else if(rb2.isChecked()) imgender =1;
                else if(rb3.isChecked()) imgender =4;
                else if(rb4.isChecked()) imgender =8;
                else imgender = 0;
                
                // find user interest
                imlooking=0;
                // Sums distinct powers of two: checking c1 and c3 gives 2 + 4 = 6.
                if(c1.isChecked()) imlooking+=2;
                if(c2.isChecked()) imlooking+=1;
                if(c3.isChecked()) imlooking+=4;
                if(c4.isChecked()) imlooking+=8;
                
                // perform check/match operation
                if(imgender == 0){
                	 invokeAlertDialog(null,"Please select your gender",alerter);
                	 SignUpButton.setClickable(true);
                }else if(imlooking == 0){
                	invokeAlertDialog(null,"Please select the match you looking for",alerter);
                	SignUpButton.setClickable(true);
                }else{
                	email = Mail.getText().toString();
                	String confEmail = ConfirmMail.getText().toString();
                	if(email.trim().length()<1)
        			{
                		invokeAlertDialog(null,"Please enter your email address",alerter);
                		SignUpButton.setClickable(true);
        			}
        			else if(confEmail.trim().length()<1)
        			{
        				invokeAlertDialog(null,"Please confirm your email address",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(!email.equals(confEmail)){
        				invokeAlertDialog(null,"Email address mismatch",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(!checkEmail(email)){
        				invokeAlertDialog(null,"Invalid Email Addresses",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(validated_age <_MINAGE){
        				invokeAlertDialog(null,"Select Date of Birth",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(!Yset){
        				invokeAlertDialog(null,"Select Date of Birth",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(_country.equals("JB")){
        				invokeAlertDialog(null,"Please select your country",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(_state == "SQQ"){
        				invokeAlertDialog(null,"Please select your state",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(_city == "SQC"){
        				invokeAlertDialog(null,"Please select your city",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else if(!agree.isChecked()){
        				invokeAlertDialog(null,"You need to agree the Terms of Use",alerter);
        				SignUpButton.setClickable(true);
        			}
        			else {
        				// The empty argument is ignored; RegisterUser reads every value from the
        				// activity's fields.
        				new RegisterUser().execute("");
        			}            
                }
        	}
        });
        
        Termsofuse.setOnClickListener(new View.OnClickListener(){
        	// Kept as fields of the listener so the worker thread and the UI runnable share the
        	// response and the builder.
        	AlertDialog.Builder termsalert;
        	String resp ="";
        	public void onClick(View v){
        		final ProgressDialog loader = ProgressDialog.show(Signup2Activity.this, null,"Loading terms and conditions...");
        		termsalert = new AlertDialog.Builder(Signup2Activity.this);
        		new Thread(new Runnable(){
        			public void run(){
        				resp = ConnectToNetwork.getData("Terms/", true);
        				runOnUiThread(new Runnable(){
        					public void run(){
        						loader.dismiss();
        						termsalert.setTitle("TERMS AND CONDITIONS");
        						try{
        							// An empty response or one that fails to parse as JSON with a
        							// "Terms" key falls back to a placeholder text.
        							if(resp.length()<1) termsalert.setMessage("Your terms and conditions");
        							else{
        								JSONObject js = new JSONObject(resp);
            							termsalert.setMessage(js.getString("Terms"));
        							}
        						}catch(Exception e){
        							termsalert.setMessage("Your terms and conditions"); 
        						}
        						termsalert.setPositiveButton("Accept", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Accepting ticks the terms box that the sign-up checks
										// require; declining clears it.
										agree.setChecked(true);
									}
        						});
        						termsalert.setNegativeButton("Decline", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										agree.setChecked(false);
									}
        						});
        						termsalert.show();
        					}
        				});
        			}
        		}).start();
        	}
        });
        
        countryLoader.start();
        waitForStop = new WaitForStop();
        // Polls once a second until onStop sets stopped; nothing else in this class waits on it.
        waitForStop.start(); 
        
	}
	
	/** The service that tells the device's public address; a setting, so that a run can point it at this machine. */
	public static String IP_SERVICE_URL = "http://api.externalip.net/ip/";

	public void getipaddress(){
		try{
			// Makes a network call and must run off the UI thread; RegisterUser calls it from
			// doInBackground. Any failure leaves _ip unchanged, "" by default.
			String resp = ConnectToNetwork.getData(IP_SERVICE_URL , false);
			_ip = URLEncoder.encode(resp);
		}catch(Exception e){}
	}
	
	void invokeAlertDialog(String Title,String Message,AlertDialog.Builder _instance ){
		// The same builder is reused: every call overwrites its title, message and OK button, then
		// shows a new dialog. With a null builder nothing is shown.
		if(_instance != null){
				_instance.setTitle(Title);
				_instance.setMessage(Message);
				_instance.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			_instance.show();
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override       
	protected void onDestroy() {
		super.onDestroy();
	  
	}
	
	private  boolean checkEmail(String email) {  
	    // Only a full match of Android's built-in email pattern passes; leading or trailing spaces
	    // make it fail, so callers trim first where they need to.
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();  
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back returns to SignUp1Activity; CLEAR_TOP with SINGLE_TOP reuses that existing
			// instance and finishes the screens above it. The key is consumed, so the default back
			// handling never runs.
			startActivity(new Intent(Signup2Activity.this,SignUp1Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}else
		return super.onKeyDown(keyCode, event);
	}
	    
	
	@Override
	protected void onPause() {	 
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and then reused by showDialog, so the start date comes
        // from the current_* values at the first call; a later pick is kept by the picker itself.
        switch (id) {
        case DATE_DIALOG_ID:
                return new DatePickerDialog(this,
                            mDateSetListener,
                            current_Year, current_Month, _current_Day);
        }
        return null;
    }
	
	private final DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, 
		int monthOfYear, int dayOfMonth) { 
			mYear = year;
			// DatePicker months are 0-based; the 1-based copy is what validateAge and the
			// birthdate parameter expect.
			mMonth = monthOfYear+1;
			// Full month name in the default locale, used only for the on-screen label.
			_month = (new DateFormatSymbols()).getMonths()[monthOfYear];
			mDay = dayOfMonth; 
			Yset=true;
			validated_age = validateAge(mYear,mMonth,mDay);
			// validateAge gives 0 for out-of-range ages, so this accepts only 14..99 and resets
			// the labels to YEAR/MONTH/DATE otherwise.
			if(validated_age>=_MINAGE && validated_age<=_MAXAGE)
			{
				updateDisplay();
				Mail.clearFocus();
				ConfirmMail.clearFocus();
			}
			else
			{
				invokeAlertDialog(null,"Your age should be above 14 and below 99",alerter);
				resetDisplay(1);
			}
		    		    	       
	    
		}
	}; 
	/*  for spinner */
	// take care of spinner selection
	public void onItemSelected(AdapterView<?> parent, View view, final int pos,long id) {
		// Every spinner in the screen reports here; the parent comparisons below decide which
		// field changes. Focus is cleared first so the email fields lose the cursor.
		try{
			 Mail.clearFocus(); 
			 ConfirmMail.clearFocus();
		}catch(Exception e){}
		if (parent == matchfromSelector){
			// Rebuilding the to-list from 99 down to the new lower bound keeps the upper bound
			// from going below it; picking 30 leaves 70 entries, 99 down to 30.
			mfrom = Integer.parseInt(parent.getItemAtPosition(pos).toString());
			matchto.clear();
			for(int i=_MAXAGE;i>=mfrom;i--){
	        	matchto.add(Integer.toString(i));
	        }
		}
		if(parent == matchtoSelector){
			mto = Integer.parseInt(parent.getItemAtPosition(pos).toString());
		}
		
		if(parent == countrySelector ){
			// countryid is read at the same position as the selected name.
			_country = countryid.getItem(pos).toString();
			if(stateSelector != null)stateSelector.setSelection(0);
			if(citySelector != null)  citySelector.setSelection(0);
			
			// loading state
			stateContainer.setVisibility(View.GONE);
			cityContainer.setVisibility(View.GONE);
			// Hides both lower levels and marks the state as unchosen until states arrive and one
			// is picked.
			_state="SQQ";
			if(!_country.equals("JB")){
			new Thread(new Runnable(){
				public void run(){
					// Fetched on a worker thread; the adapters are changed only inside
					// runOnUiThread.
					final String resp  = ConnectToNetwork.getData("getState/?id="+_country, true);
					runOnUiThread(new Runnable(){   
						public void run(){
							JSONArray jarr ;
							try {
								jarr = (new JSONObject(resp)).getJSONArray("result");
								statename.clear();
								stateid.clear();
								// Rebuilt with the placeholder pair at position 0, matching the
								// setSelection(0) reset above.
								statename.add("Select State");
								stateid.add("SQQ");
								for(int i=0;i<jarr.length();i++){
									JSONObject js = jarr.getJSONObject(i);
									String id = js.getString("Code");
									String name = js.getString("Name");
									statename.add(name);
									stateid.add(id);
								}
								_city="SQC";
								statename.notifyDataSetChanged();
								if(jarr.length()>0){
									stateContainer.setVisibility(View.VISIBLE);
								}else{
									stateContainer.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								stateContainer.setVisibility(View.GONE);
								cityContainer.setVisibility(View.GONE);
								// Any parse failure hides the state and city rows. A reply other
								// than "no network" or "timeout" is treated as a country without
								// states, so _state and _city are cleared and sign-up no longer
								// asks for them. On those two replies _state keeps "SQQ" and a
								// toast is shown.
								if(!(resp.equals("no network")|resp.equals("timeout"))){
									_state="";
									_city = "";
								}else{
									Toast.makeText(Signup2Activity.this, "Cannot connect with server", Toast.LENGTH_SHORT).show();
								}
							}
							
						}
					});
					
				}
			}).start();
			}
		}

		if (parent == stateSelector){
			// Picking the "Select State" entry yields "SQQ", which skips the city fetch below.
			_state = stateid.getItem(pos).toString();
			if(citySelector != null)  citySelector.setSelection(0);
			cityContainer.setVisibility(View.GONE);
			_city="SQC";
			if(!_state.equals("SQQ")){
				new Thread(new Runnable(){
				public void run(){
					final String resp  = ConnectToNetwork.getData("getCity/?id="+_state, true); 
					runOnUiThread(new Runnable(){
						public void run(){
							JSONArray jarr;
							try {
								jarr = (new JSONObject(resp)).getJSONArray("result");
								cityname.clear();
								cityid.clear();
								// The "Select City" and "SQC" pair is added only when cities
								// exist; with none, both adapters are left empty and the city row
								// stays hidden.
								if(jarr.length()>0){
									cityname.add("Select City");
									cityid.add("SQC");
								}
								for(int i=0;i<jarr.length();i++){
									JSONObject js = jarr.getJSONObject(i);
									String id = js.getString("Code");
									String name = js.getString("Name");
									cityname.add(name);
									cityid.add(id);
								}
								cityname.notifyDataSetChanged();
								if(jarr.length()>0){
									cityContainer.setVisibility(View.VISIBLE);
								}else{
									cityContainer.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								cityContainer.setVisibility(View.GONE);
								// As for states: a non-network failure clears _city so sign-up
								// skips the city check.
								if(!(resp.equals("no network")|resp.equals("timeout"))){
									_city = "";
								}else{
									Toast.makeText(Signup2Activity.this, "Cannot connect with server", Toast.LENGTH_SHORT).show();
								}
							}
							
						}
					});
				}
			}).start(); 
			}
		}
		if(parent == citySelector){
			_city = cityid.getItem(pos).toString();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {} 
	/*  for spinner */
    
    
	private void updateDisplay() {
		
		// Each label gets a leading space, e.g. " 1990", " July", " 15".
		Year.setText( new StringBuilder()
	    .append(" ").append(mYear));
	    Month.setText(
	        new StringBuilder()
	            .append(" ").append(
	                 _month));
	    day.setText(
		        new StringBuilder()
		            .append(" ").append( mDay));
		}
	
	private void resetDisplay(int mode) {
		
		Year.setText( new StringBuilder()
	    .append(" ").append( "YEAR"));
	    Month.setText(
	        new StringBuilder()
	        .append(" ").append(
	                 "MONTH"));
	    day.setText(
		        new StringBuilder()
		        .append(" ").append( "DATE"));
	    
		}
	 private int validateAge(int year,int month,int dayOfMonth){
		    int myAge =0 ;
			// GregorianCalendar months are 0-based, so the 1-based month is shifted back.
			Calendar birthdate = new GregorianCalendar(year,month-1,dayOfMonth);
		    Calendar currentdate = new GregorianCalendar();
		    // The first estimate is only the difference in years; outside 14..99 it returns 0 at
		    // once.
		    myAge = currentdate.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);
		 
		    if(myAge < _MINAGE || myAge > _MAXAGE) return 0;
		    // For 14..98, one year is taken off when this year's birthday is still ahead, either
		    // in a later month or later in the same month. Someone born in a later month exactly
		    // 20 calendar years back gets 20 - 1 = 19.
		    if(myAge >= _MINAGE && myAge < _MAXAGE){
		    	boolean month_greater = (birthdate.get(Calendar.MONTH) > currentdate.get(Calendar.MONTH)) ? true : false;
		    	boolean day_greater = (birthdate.get(Calendar.MONTH)  == currentdate.get(Calendar.MONTH) && 
		    			  birthdate.get(Calendar.DAY_OF_MONTH) > currentdate.get(Calendar.DAY_OF_MONTH))
		    			  ? true : false;
		    	// condition returns true if current date/month is behind of birthdate
		    	if(month_greater || day_greater) myAge--; 
		    }else if(myAge >= _MAXAGE){
		    	// identical condition reverted 
		    	boolean month_lesser = (birthdate.get(Calendar.MONTH) < currentdate.get(Calendar.MONTH)) ? true : false;
		    	// Reached only when the year difference is exactly 99. It returns 0 when the birth
		    	// month/day comes before today's and 99 otherwise.
		    	boolean day_lesser = (birthdate.get(Calendar.MONTH)  == currentdate.get(Calendar.MONTH) && 
		    			  birthdate.get(Calendar.DAY_OF_MONTH) < currentdate.get(Calendar.DAY_OF_MONTH))
		    			  ? true : false;
		    	if(month_lesser || day_lesser) return 0;
		    }
		    return myAge;
	 }   
	 
	class WaitForStop extends Thread{
			/**
			 * The one-second sleep bounds how long the loop runs after onStop before it exits.
			 */
			public void run(){
				do{ 
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}while(stopped!=true);
			}
		}
    @Override
    protected void onStop() {
    	super.onStop();
    	// Read by WaitForStop; it is set after super.onStop so the base class stop handling runs
    	// first.
    	stopped = true;
    }
	//Async task that runs on background
	class RegisterUser extends AsyncTask<String,Void, String>{
		/**
		 * Shown in onPreExecute and dismissed at the start of onPostExecute.
		 */
		ProgressDialog pDial;
		@Override
		protected void onPreExecute(){
			pDial = ProgressDialog.show(Signup2Activity.this,null,"Registering account...");
		}
		/**
		 * Runs off the UI thread, so the IP lookup and the registration request are made here in
		 * sequence. String values are URL-encoded and wrapped in %22, an encoded double quote. The
		 * birthdate is year-month-day without zero padding (1990-7-15) and the age range is
		 * from-to (30-45). image_url is added only when one was pre-filled.
		 */
		@Override
		protected String doInBackground(String... params) {  
			getipaddress();
			return ConnectToNetwork.getData(
									(new StringBuilder ("Join/index.php?email=%22")).
											append(URLEncoder.encode(String.valueOf(email))).append("%22&username=%22").append(URLEncoder.encode(String.valueOf(_uname)))
											.append("%22&password=%22").append(URLEncoder.encode(String.valueOf(_pass)))
											.append("%22&sex=").append(imgender).append("&match_sex=").append(imlooking)
											.append("&birthdate=%22").append(mYear).append("-").append(mMonth).append("-").append(mDay)
											.append("%22&match_agerange=%22").append(mfrom).append("-").append(mto)
											.append("%22&country_id=%22").append(URLEncoder.encode(String.valueOf(_country)))
											.append("%22&join_ip=%22").append(_ip)
											.append("%22&state_id=%22").append(URLEncoder.encode(String.valueOf(_state)))
											.append("%22&city_id=%22").append(URLEncoder.encode(String.valueOf(_city))).append("%22")
											.append((encodedImageUrl != null) ? "&image_url=%22"+encodedImageUrl+"%22" : "").toString()
									, true); 
		}
		
		@Override
		protected void onPostExecute(String result){
			// Re-enabled at once so every outcome below, success or failure, leaves the button
			// usable.
			SignUpButton.setClickable(true);
			JSONObject js1 = null;
			try{
			pDial.dismiss(); 
			js1 = new JSONObject(result);
			String tempId = js1.getString("Profile_Id");
			String tempSkey = js1.getString("skey"); 
			String tempProPic = js1.getString("Profile_Pic");
			int tempsex = js1.getInt("sex");
			// Success needs Profile_Id other than "NULL" and both Profile_Id and skey non-empty;
			// the flags are 0/1 values combined with &. A missing key or a reply that is not JSON
			// throws and goes to the catch.
			int i = (tempId.equals("NULL")) ?  0 : 1;
			i &= (tempId.length() >  0) ?  1 : 0;
			i &= (tempSkey.length() > 0) ? 1 : 0;
			if(i!=0){ 
				// Later screens read the session from these static fields of MainActivity.
				MainActivity.MY_PROFILE_ID = tempId;
				MainActivity.SESSION_KEY = tempSkey;
				MainActivity.MY_PROFILE_IMAGE_URL = tempProPic;
				MainActivity.MY_GENDER = tempsex;
				// CLEAR_TOP with SINGLE_TOP reuses an existing home screen instance and removes
				// the screens above it.
				Intent ri = (new Intent(Signup2Activity.this,HomeScreenActivity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
													Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity(ri);
			}else{
				Toast.makeText(Signup2Activity.this, "Server error occured. Signup process is not yet completed", Toast.LENGTH_LONG).show();
			}
			}catch(Exception e){
				SignUpButton.setClickable(true);
				try {
					AlertDialog.Builder alerter = new AlertDialog.Builder(Signup2Activity.this);
					// The inner lookups read "Profile_id" and "Message". If js1 is null because
					// the reply was not JSON, or a key is missing, this throws and the inner catch
					// shows the generic connection error.
					if( ((js1.getString("Profile_id").equals("NULL"))&(js1.getString("Message").equalsIgnoreCase("Email id exists")))){			
						alerter.setMessage("Provided email id is already in use. Choose another.");	
						alerter.setTitle(null);
						alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();		
							// Returns the cursor to the email field so a different address can be
							// entered.
							Mail.requestFocus();
							SignUpButton.setClickable(true);
						}
						});
						alerter.show();
					}else{
						// An empty Message is shown as a connection problem; any other text is
						// shown to the user as sent.
						if(js1.getString("Message").equals("")){
							alerter.setMessage("Cannot connect with server. Please try later.");	
							alerter.setTitle("Oops");
							alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									SignUpButton.setClickable(true);
								}
							});
							alerter.show();
						}else{
							alerter.setMessage(js1.getString("Message"));
							alerter.setTitle("Oops");
							alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									SignUpButton.setClickable(true);
								}
							});
							alerter.show(); 
						}	
					}
				} catch (Exception e1) {
					AlertDialog.Builder alerter = new AlertDialog.Builder(Signup2Activity.this);
					alerter.setMessage("Cannot connect with server. Please try later.");	
					alerter.setTitle("Oops");
					alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SignUpButton.setClickable(true);
						}
					});  
					alerter.show();
				}
			}
			
		}
	
	
	}
	
}
