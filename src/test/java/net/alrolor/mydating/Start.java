package net.alrolor.mydating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

/**
 * The start command: the app on its host here, Robolectric. Points the app at the site named by
 * -Dsite (default: the site replacement, started on a free loopback port), shows the splash, then
 * the screen that follows it; with -Duser and -Dpassword it signs in through SignInActivity and
 * shows the home screen. Prints each screen's texts and saves a picture of the last one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends WithSite {

	@Test
	public void start() throws Exception {
		// An empty value keeps the URLs that startSite set for the local site replacement.
		String siteUrl = System.getProperty("site", "");
		if (!siteUrl.isEmpty()) {
			// Adds a missing final slash so the paths below join cleanly: "x" becomes "x/mobile/".
			MainActivity.IMAGE_URL = siteUrl.endsWith("/") ? siteUrl : siteUrl + "/";
			MainActivity.SITE_URL = MainActivity.IMAGE_URL + "mobile/";
			MainActivity.PUSH_REG = MainActivity.SITE_URL + "Push_Reg/index.php";
		}
		System.out.println("Site: " + MainActivity.IMAGE_URL);
		// Turns on real draw traversals, so the picture below holds the drawn views.
		ShadowView.setUseRealDrawTraversals(true);
		Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
		show(screen);
		Activity splash = screen;
		// Advances the looper clock by 100 ms each round so delayed messages come due.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		screen = follow(splash, SignInActivity.class);
		show(screen);
		String user = System.getProperty("user", "");
		if (!user.isEmpty()) {
			((EditText) screen.findViewById(R.id.et_email)).setText(user);
			((EditText) screen.findViewById(R.id.et_pass)).setText(System.getProperty("password", ""));
			screen.findViewById(R.id.big_signin).performClick();
			Activity signIn = screen;
			// Waits until either the next screen starts or a dialog other than the progress one
			// shows. A null dialog fails instanceof.
			waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null
					|| ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
							&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			Intent next = shadowOf(signIn).peekNextStartedActivity();
			if (next != null) {
				screen = follow(signIn, HomeScreenActivity.class);
				show(screen);
			} else {
				System.out.println("Dialog: " + texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
			}
		}
		View root = screen.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the root must have been laid out.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File(System.getProperty("picture", "target/screen.png"));
		// The absolute path gives a parent even for a bare file name.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the last screen: " + file.getAbsolutePath());
	}

	private static void show(Activity screen) {
		System.out.println("== Screen: " + screen.getClass().getSimpleName() + " ==");
		System.out.print(texts(screen.getWindow().getDecorView()));
	}
}
