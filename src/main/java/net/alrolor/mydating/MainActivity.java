/*
 * Holds app-wide static state that other screens read and write directly: the session identity and
 * key, profile data, notification counters, screen constants and the server base paths. It also
 * loads the Ubuntu fonts from assets and reads or clears the saved login credentials in the
 * "ALROLOR" preferences.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;

public class MainActivity extends Activity {
	public static boolean SENT_MESSAGETAB = false;
	public static final int _NEW = 1, _ONLINE = 2, _MYWATCH = 3, _FEATURED= 4, _BOOKMARK= 5, _NEWSFEED = 6, _REQUESTS = 7;
	public static final int _SEARCH = 0;
	public static String MY_PROFILE_ID = "", PROFILE_NAME = "", MY_PROFILE_IMAGE_URL,SESSION_KEY, USERNAME = "", PASSWORD = "";
	public static String SERVER_TIMEZONE = "";
	public static Bitmap MY_PROFILE_IMAGE = null;
	public static int MY_NOTIFICATIONS_CHAT = 0, MY_NOTIFICATIONS_MAIL = 0;	
	public static final int _FROMNEWSFEED = 23,_FROMHOMESCREEN = 27; //from homescreen
	/**
	 * SITE_URL and PUSH_REG are built from IMAGE_URL once, at class initialization. Reassigning
	 * IMAGE_URL later does not update them.
	 */
	public static String IMAGE_URL = "https://dating-site.example/", SITE_URL = IMAGE_URL + "mobile/", PUSH_REG = IMAGE_URL + "mobile/Push_Reg/index.php"; // base api server
	public static final Typeface UbuntuBold(Context ctx) {
		return Typeface.createFromAsset(ctx.getAssets(),"fonts/Ubuntu-Bold.ttf"); //bold
	}
	
	public static final Typeface UbuntuRegular(Context ctx) {
		return Typeface.createFromAsset(ctx.getAssets(),"fonts/Ubuntu-Regular.ttf"); //regular
	}
	
	public static int MY_GENDER;
	
	public static void deleteLoginCredentials(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences("ALROLOR", MODE_PRIVATE);
		// Each key is removed and committed in its own edit.
		pref.edit().remove("USERNAME").commit();
		pref.edit().remove("PASSWORD").commit();
	}
	
	public static boolean loginFromPrefs(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences("ALROLOR", MODE_PRIVATE);
		USERNAME = pref.getString("USERNAME", "");
		PASSWORD = pref.getString("PASSWORD", "");
		// Missing keys read as empty strings, so the result is true only when both a username and
		// a password were saved.
		return (!USERNAME.isEmpty() && !PASSWORD.isEmpty());
	}
	
	public static Boolean isUrlCustomized()
	{
		// True whenever IMAGE_URL differs from the fixed demo base.
		return  (!IMAGE_URL.equals("http://demo-vendor.example/demo/"));
	}
}
