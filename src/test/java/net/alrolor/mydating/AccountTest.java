/*
 * Robolectric tests of the account flows: splash start, sign-in, typed site URL, forgot password,
 * two-page sign-up, home navigation, session expiry and suspension, and the toasts for unusable
 * server replies, all run against the site held by WithSite. Interaction goes through real views
 * and clicks. alert runs an action and returns the message of the next newly shown alert dialog,
 * then dismisses it. until polls while giving the main looper 50 ms per round. Steps share the
 * static MainActivity fields and the "ALROLOR" preferences, so a value set by one step, such as
 * IMAGE_URL or SESSION_KEY, is what the next step reads.
 */
package net.alrolor.mydating;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import net.alrolor.mydating.checks.CheckJSON;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

public class AccountTest extends WithSite {

	/**
	 * Base URL put into MainActivity before the sign-in screen is built in
	 * typedSiteUrlIsUsedWhenTheUrlIsNotFixed, so the asserted IMAGE_URL can only come from the
	 * typed site URL.
	 */
	private static final String DEMO = "http://demo-vendor.example/demo/";

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void splashSignsInWithTheSavedLoginElseAsksForIt() {
		// Real draw traversals are a global switch, so the finally block turns them off again for
		// the other tests.
		ShadowView.setUseRealDrawTraversals(true);
		try {
			// With no saved login the splash goes to SignInActivity; after the credentials are
			// saved, the same flow goes to HomeScreenActivity.
			follow(splash(), SignInActivity.class);
			// commit writes synchronously, so the next splash already sees the saved login.
			prefs().edit().putString("USERNAME", "anna").putString("PASSWORD", "secret12").commit();
			follow(splash(), HomeScreenActivity.class);
			assertEquals("anna", MainActivity.PROFILE_NAME);
			assertTrue(MainActivity.SESSION_KEY.length() > 0);
		} finally {
			ShadowView.setUseRealDrawTraversals(false);
		}
	}

	@Test
	public void signInRefusesShortInputAndWrongPasswordThenOpensHome() {
		SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// The three refusals follow the order of the checks: "ann" has 3 characters, "sec" has 3
		// characters, and the last pair passes both length checks but is rejected by the server.
		assertEquals("Username requires minimum 4 characters", alert(() -> signIn(in, "ann", "secret12")));
		assertEquals("Password requires minimum 4 characters", alert(() -> signIn(in, "anna", "sec")));
		assertEquals("Invalid username or password", alert(() -> signIn(in, "anna", "wrong99")));
		signIn(in, "benno", "secret12");
		// Sign-in answers asynchronously, so the test waits for the started intent before
		// following it.
		until(() -> shadowOf(in).peekNextStartedActivity() != null);
		follow(in, HomeScreenActivity.class);
		assertEquals("secret12", prefs().getString("PASSWORD", ""));
	}

	@Test
	public void typedSiteUrlIsUsedWhenTheUrlIsNotFixed() {
		String local = MainActivity.IMAGE_URL.replace("http://", "").replaceAll("/$", "");
		MainActivity.IMAGE_URL = DEMO;
		MainActivity.PUSH_REG = DEMO + "mobile/Push_Reg/index.php";
		SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) in.findViewById(R.id.et_siteurl)).setText("not a url");
		assertEquals("Please enter a valid site url.", alert(() -> signIn(in, "anna", "secret12")));
		((EditText) in.findViewById(R.id.et_siteurl)).setText(local);
		signIn(in, "anna", "secret12");
		assertEquals("https://" + local + "/", MainActivity.IMAGE_URL);
		((EditText) in.findViewById(R.id.et_siteurl)).setText("http://" + local);
		signIn(in, "anna", "secret12");
		assertEquals("http://" + local + "/", MainActivity.IMAGE_URL);
		until(() -> shadowOf(in).peekNextStartedActivity() != null);
		follow(in, HomeScreenActivity.class);
		// Entering home also registers the device for push under the member's profile id on the
		// site.
		until(() -> site.pushId(MainActivity.MY_PROFILE_ID) != null);

		MainActivity.IMAGE_URL = DEMO;
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		forgot.EmailBox.setText("anna@example.com");
		forgot.siteurl.setText("http://" + local);
		// Pressing Enter in the site URL field sends the request.
		enter(forgot.siteurl);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("sent"));
	}

	@Test
	public void forgotPasswordSendsFromTheEmailFieldAndRefusesAnInvalidAddress() {
		SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
		in.findViewById(R.id.label_forgot).performClick();
		ForgotPasswordActivity forgot = follow(in, ForgotPasswordActivity.class);
		// Opened from sign-in, the forgot-password screen hides the site URL container.
		assertEquals(View.INVISIBLE, forgot.findViewById(R.id.site_url1_cont).getVisibility());
		// The address has no dot in its domain and is refused.
		forgot.EmailBox.setText("anna@example");
		assertEquals("Please enter a valid email id.", alert(() -> enter(forgot.EmailBox)));
		forgot.EmailBox.setText("anna@example.com");
		enter(forgot.EmailBox);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("sent"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signUpRefusesShortInputMismatchAndAddressInUseThenJoinsAndSignsInAgain() {
		// The property turns on real spinner selection for signUp only, and the finally block
		// clears it.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			signUp();
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
		signIn(in, "newbie", "Bay&Area 9");
		until(() -> shadowOf(in).peekNextStartedActivity() != null);
		follow(in, HomeScreenActivity.class);
		// Clearing the name makes the assertion after the splash show that the splash loaded it
		// again from the saved login.
		MainActivity.PROFILE_NAME = "";
		ShadowView.setUseRealDrawTraversals(true);
		try {
			follow(splash(), HomeScreenActivity.class);
			assertEquals("newbie", MainActivity.PROFILE_NAME);
		} finally {
			ShadowView.setUseRealDrawTraversals(false);
		}
	}

	/**
	 * Walks both sign-up pages, checking each refusal before entering valid input, and ends on the
	 * home screen.
	 */
	private void signUp() {
		SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
		in.findViewById(R.id.Signup_Button).performClick();
		SignUp1Activity one = follow(in, SignUp1Activity.class);
		((EditText) one.findViewById(R.id.signup_et_username)).setText("newbie");
		((EditText) one.findViewById(R.id.signup_et_password)).setText("abc");
		assertEquals("Password requires minimum 4 characters",
				alert(() -> one.findViewById(R.id.signup_next).performClick()));
		((EditText) one.findViewById(R.id.signup_et_password)).setText("Bay&Area 9");
		one.findViewById(R.id.signup_next).performClick();
		Signup2Activity two = follow(one, Signup2Activity.class);

		// A birth year of 2020 is outside the allowed age range, so both spinners keep their
		// placeholder texts.
		assertEquals("Your age should be above 14 and below 99", alert(() -> birthDate(two, 2020)));
		assertEquals(" YEAR", text(two, R.id.spinner_dob_year));
		assertEquals(" DATE", text(two, R.id.spinner_dob_day));
		birthDate(two, 1990);
		assertEquals(" 1990", text(two, R.id.spinner_dob_year));
		// birthDate(two, 1990) picks 17 May, so the day spinner shows " 17".
		assertEquals(" 17", text(two, R.id.spinner_dob_day));

		// Each choice waits for the next container to become visible, because the state and city
		// options are loaded only after the previous pick.
		choose(two, R.id.spinner_country, "Germany", R.id.spinner_state_container);
		choose(two, R.id.spinner_state, "Berlin", R.id.spinner_city_container);
		choose(two, R.id.spinner_city, "Berlin", 0);

		two.findViewById(R.id.terms).performClick();
		// Waits for the terms dialog by title; dialog() ignores progress dialogs shown while the
		// terms load.
		until(() -> dialog() != null && "TERMS AND CONDITIONS".equals(shadowOf(dialog()).getTitle()));
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Be kind"));
		// Accepting the terms is what ticks the terms check box asserted below.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(((CheckBox) two.findViewById(R.id.CheckBox_Terms)).isChecked());

		two.Mail.setText("new@example.com");
		two.ConfirmMail.setText("neu@example.com");
		assertEquals("Email address mismatch", alert(() -> two.SignUpButton.performClick()));
		two.Mail.setText("anna@example.com");
		two.ConfirmMail.setText("anna@example.com");
		// Both fields match, but the address belongs to an existing member.
		assertEquals("Provided email id is already in use. Choose another.",
				alert(() -> two.SignUpButton.performClick()));
		two.Mail.setText("new@example.com");
		two.ConfirmMail.setText("new@example.com");
		assertEquals("Your age should be above 14 and below 99",
				alert(() -> birthDate(two, LocalDate.now().minusYears(14).plusDays(1))));
		// The refused date leaves no birth date selected, so submitting asks for one.
		assertEquals("Select Date of Birth", alert(() -> two.SignUpButton.performClick()));
		birthDate(two, 1990);
		two.SignUpButton.performClick();
		until(() -> shadowOf(two).peekNextStartedActivity() != null);
		follow(two, HomeScreenActivity.class);
		// Reads the gender value that MainActivity holds after joining.
		assertEquals(2, MainActivity.MY_GENDER);
	}

	@Test
	public void homeShowsChatNoticesRegistersPushAndOpensEveryScreen() throws Exception {
		signIn("anna");
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// The chat count comes from an asynchronous load, so the test waits for it before reading
		// the label.
		until(() -> MainActivity.MY_NOTIFICATIONS_CHAT == 2);
		assertEquals("2", text(home, R.id.home_chat_count));
		until(() -> site.pushId(MainActivity.MY_PROFILE_ID) != null);

		// Each row pairs a home button id with the activity class that its click must start.
		Object[][] buttons = { { R.id.home_members, MembersActivityMod.class },
				{ R.id.home_search, SearchMembersActivity.class }, { R.id.home_mailbox, MailboxActivity.class },
				{ R.id.home_myprofile, MyProfileActivity.class }, { R.id.home_myphotos, MyPhotoGallery.class },
				{ R.id.home_nearby, NearByActivity.class }, { R.id.home_newsfeed, NFeedActivity.class },
				{ R.id.home_requests, FriendRequestsActivity.class },
				{ R.id.home_chat, NotificationActivity.class },
				{ R.id.home_information, InformationActivity.class } };
		for (Object[] button : buttons) {
			home.findViewById((Integer) button[0]).performClick();
			// getNextStartedActivity consumes the intent, so each iteration sees only the one
			// started by its own click.
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
			if (button[1] == MyProfileActivity.class)
				assertEquals(MainActivity._FROMHOMESCREEN, next.getExtras().getInt("$from"));
			if (button[1] == NearByActivity.class)
				assertTrue(next.getExtras().get("$latitude") instanceof Double);
		}
	}

	@Test
	public void expiredSessionAndSuspensionLeadBackToSignIn() throws Exception {
		signIn("anna");
		// A session key the site does not accept makes the home screen start
		// SessionExpirationActivity.
		MainActivity.SESSION_KEY = "ended";
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		SessionExpirationActivity expired = follow(home, SessionExpirationActivity.class);
		expired.findViewById(R.id.s_e_okbutton).performClick();
		assertEquals(SignInActivity.class.getName(),
				shadowOf(expired).getNextStartedActivity().getComponent().getClassName());

		prefs().edit().putString("USERNAME", "carl").putString("PASSWORD", "secret12").commit();
		signIn("carl");
		HomeScreenActivity carlsHome = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		until(() -> shadowOf(carlsHome).peekNextStartedActivity() != null);
		Suspended suspended = follow(carlsHome, Suspended.class);
		// Back on the suspension screen finishes the home screen, removes the saved user name and
		// starts sign-in.
		suspended.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(carlsHome.isFinishing());
		assertFalse(prefs().contains("USERNAME"));
		follow(suspended, SignInActivity.class);
	}

	@Test
	public void unusableRepliesAreExplained() throws Exception {
		signIn("anna");
		// With the site stopped, the home screen's first request fails and shows the connection
		// toast.
		site.stop();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Cannot connect with server. Please try later.", ShadowToast.getTextOfLatestToast());
		// A JSON reply with a "Message" field shows that text as the toast.
		CheckJSON.investigateCause("{\"Message\":\"Recipient not found\"}\n", home);
		assertEquals("Recipient not found", ShadowToast.getTextOfLatestToast());
		// A reply that is not JSON gets the generic server-error toast, and neither reply starts
		// another screen.
		CheckJSON.investigateCause("<html>Not found</html>\n", home);
		assertEquals("Server error occured. Please try later.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ALROLOR", 0);
	}

	/**
	 * Builds the splash and waits until it has started its next screen, which the caller follows.
	 */
	private static Activity splash() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	private static void signIn(Activity in, String user, String password) {
		((EditText) in.findViewById(R.id.et_email)).setText(user);
		((EditText) in.findViewById(R.id.et_pass)).setText(password);
		in.findViewById(R.id.big_signin).performClick();
	}

	private static void enter(View field) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Always picks 17 May of the given year.
	 */
	private static void birthDate(Activity screen, int year) {
		birthDate(screen, LocalDate.of(year, 5, 17));
	}

	private static void birthDate(Activity screen, LocalDate day) {
		screen.findViewById(R.id.spinner_dob_year).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// LocalDate months run from 1 to 12 and DatePicker months from 0 to 11, hence the minus
		// one.
		date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date listener that updates the spinners or raises the age alert.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Waits until the option appears, because spinner items arrive asynchronously, then selects
	 * it. A nextContainer of 0 means there is no dependent container to wait for.
	 */
	private static void choose(Activity screen, int spinnerId, String name, int nextContainer) {
		Spinner spinner = (Spinner) screen.findViewById(spinnerId);
		until(() -> position(spinner, name) >= 0);
		spinner.setSelection(position(spinner, name));
		if (nextContainer != 0)
			until(() -> screen.findViewById(nextContainer).getVisibility() == View.VISIBLE);
	}

	/**
	 * Linear search by each item's toString; returns -1 while the name is absent.
	 */
	private static int position(Spinner spinner, String name) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (name.equals(spinner.getItemAtPosition(i).toString()))
				return i;
		return -1;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so a loading indicator is treated as no dialog.
		return d instanceof ProgressDialog ? null : d;
	}

	/** Runs the action and returns the message of the alert that it leads to. */
	private static String alert(Runnable action) {
		// The dialog that is already showing is remembered, so only a new alert caused by the
		// action counts.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		until(() -> dialog() != null && dialog() != before && dialog().isShowing());
		String message = shadowOf(dialog()).getMessage().toString();
		// Dismissing lets the next alert call tell its own dialog apart from this one.
		dialog().dismiss();
		return message;
	}

	/** Waits as WithSite does, letting the main looper's clock run so that animations and layout happen. */
	private static void until(BooleanSupplier condition) {
		waitUntil(() -> {
			// The looper runs before every check, including the first one.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}
}
