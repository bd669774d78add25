/*
 * Exercises the signed-in member's own screens: the profile, the photo gallery with its menu, the
 * full-size photo view and the upload path through CameraActivity. Each test signs in, builds an
 * activity and waits for content fetched from the site, then checks the shown views or asks the
 * site directly through ConnectToNetwork with the current session key. Images are told apart by
 * bitmap width: the site's photos come out 32 pixels wide here, while the tests write their own 9-
 * and 7-pixel PNGs to recognise an upload or a cached copy. Menu choices go through choose(),
 * which taps a grid cell and picks an entry from the dialog it opens.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Set;
import java.util.stream.Stream;

import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.FileCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyProfileTest extends WithSite {

	@Test
	public void profileShowsTheMemberAndLogOutEndsTheSession() throws Exception {
		signIn("anna");
		// Key of anna's first session, kept to show that it stops working after logout and a new
		// sign-in.
		String old = MainActivity.SESSION_KEY;
		// The notification badge shows this static count.
		MainActivity.MY_NOTIFICATIONS_CHAT = 2;
		Activity p = Robolectric.buildActivity(MyProfileActivity.class, new Intent().putExtra("$from", 27)).setup().get();
		waitUntil(() -> text(p, R.id.txt_realname).equals("Anna Berg"));
		assertEquals("anna", text(p, R.id.tv_username));
		assertEquals("" + age("1995-04-18"), text(p, R.id.txt_iam));
		assertEquals("1995-04-18", text(p, R.id.txt_dob));
		assertEquals("28-45", text(p, R.id.txt_matchage));
		assertEquals("2", text(p, R.id.Notification_Number));
		// The profile picture is first stored in FileCache under its full URL, then shown at its
		// 32-pixel width.
		waitUntil(() -> FileCache.getFile(MainActivity.IMAGE_URL + "userfiles/photo_1_101_1.png").exists() && shown(p, R.id.memberphoto).getWidth() == 32);

		p.findViewById(R.id.txt_readmoremp).performClick();
		// ReadMore receives the full about text as "$moretxt".
		assertTrue(follow(p, ReadMore.class).getIntent().getStringExtra("$moretxt").startsWith("I love long walks"));
		p.findViewById(R.id.memberphoto).performClick();
		assertEquals(MyPhotoGallery.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.findViewById(R.id.Notification_Number).performClick();
		assertEquals(NotificationActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		// Stores a user name so that logout's clearing of it can be checked below.
		p.getSharedPreferences("ALROLOR", Context.MODE_PRIVATE).edit().putString("USERNAME", "anna").commit();
		p.findViewById(R.id.logout).performClick();
		// peek polls without consuming the started intent, which follow then takes.
		waitUntil(() -> shadowOf(p).peekNextStartedActivity() != null);
		SignInActivity in = follow(p, SignInActivity.class);
		assertFalse(p.getSharedPreferences("ALROLOR", Context.MODE_PRIVATE).contains("USERNAME"));
		((EditText) in.findViewById(R.id.et_email)).setText("anna");
		((EditText) in.findViewById(R.id.et_pass)).setText("secret12");
		// Signing in through the form leads to the home screen and sets a new SESSION_KEY.
		in.findViewById(R.id.big_signin).performClick();
		waitUntil(() -> shadowOf(in).peekNextStartedActivity() != null);
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ConnectToNetwork.getData("Profile_Detail/?id=1&skey=" + MainActivity.SESSION_KEY, true).contains("Anna Berg"));
		// The site now answers the old key with "Session expired".
		assertTrue(ConnectToNetwork.getData("Profile_Detail/?id=1&skey=" + old, true).contains("Session expired"));

		signIn("liam");
		// The same screen for liam shows his own data, so nothing of anna's lingers.
		Activity his = Robolectric.buildActivity(MyProfileActivity.class, new Intent().putExtra("$from", 27)).setup().get();
		waitUntil(() -> text(his, R.id.txt_realname).equals("Liam Walsh"));
		assertEquals("" + age("1990-12-24"), text(his, R.id.txt_iam));
	}

	@Test
	public void galleryListsSetsTheProfileImageAndDeletes() throws Exception {
		signIn("anna");
		Set<Thread> before = threads();
		GridView grid = (GridView) gallery().get().findViewById(R.id.mygallerygrid);
		waitUntil(() -> grid.getAdapter().getCount() == 3);
		waitUntilPoolThreadsEnd(before);
		// Path of the second photo, as the adapter holds it.
		String second = (String) grid.getAdapter().getItem(1);
		// Menu entry 0 makes that photo the profile image, which the site then reports.
		choose(grid, 1, 0);
		waitUntil(() -> photoOfProfile().equals(second));

		// Entry 2 on the first cell deletes it; the former second photo moves to position 0 and
		// the site's photo list drops the deleted file.
		choose(grid, 0, 2);
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Image deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(second, grid.getAdapter().getItem(0));
		assertFalse(photos().contains("photo_1_101_1"));
	}

	@Test
	public void uploadedPictureJoinsTheGallery() throws Exception {
		signIn("anna");
		// A 9 by 9 PNG, so the new cell can be told from the site's 32-pixel photos.
		File png = picture(9, 9);
		ActivityController<MyPhotoGallery> c = gallery();
		waitUntil(() -> grid(c).getAdapter().getCount() == 3);
		c.get().findViewById(R.id.myphotos_addphoto).performClick();
		// Entry 1 of the add-photo menu asks for a picture through an activity result; the test
		// answers with the file's URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

		// The gallery then starts CameraActivity for a result with the picked file's path; peek
		// leaves the intent for follow to take.
		Intent upload = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
		assertEquals(png.getPath(), upload.getStringExtra("$path"));
		CameraActivity cam = follow(c.get(), CameraActivity.class);
		// CameraActivity uploads the file and finishes itself with a toast.
		waitUntil(() -> cam.isFinishing());
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
		// Handing the upload result back makes the gallery reload, now with the 9-pixel picture as
		// the fourth cell.
		shadowOf(c.get()).receiveResult(upload, Activity.RESULT_OK, null);
		waitUntil(() -> grid(c).getAdapter().getCount() == 4 && cell(grid(c), 3).getWidth() == 9);
	}

	@Test
	public void fullViewShowsThePhotoAndSavesIt() throws Exception {
		signIn("anna");
		Activity g = gallery().get();
		GridView grid = (GridView) g.findViewById(R.id.mygallerygrid);
		waitUntil(() -> grid.getAdapter().getCount() == 3);
		// Menu entry 1 on the third cell opens the full view with index 2.
		choose(grid, 2, 1);
		ShowImagePhoto show = follow(g, ShowImagePhoto.class);
		assertEquals(2, show.getIntent().getIntExtra("$index", -1));
		waitUntil(() -> show.bmp != null);
		assertEquals(32, shown(show, R.id.showimage_photo).getWidth());
		// The shown photo was also written to FileCache under the image URL plus its path.
		assertTrue(FileCache.getFile(MainActivity.IMAGE_URL + grid.getAdapter().getItem(2)).exists());

		show.findViewById(R.id.showimage_save).performClick();
		assertEquals("Saved image to MDAstore", ShadowToast.getTextOfLatestToast());
		String[] saved = new File(Environment.getExternalStorageDirectory(), "MDAstore").list();
		LocalDate today = LocalDate.now();
		assertEquals(1, saved.length);
		// The saved name starts with the day and month as two digits each, then the full year and
		// an underscore; the folder must hold only this one file.
		assertTrue(saved[0], saved[0].startsWith(String.format("%02d%02d%d_", today.getDayOfMonth(), today.getMonthValue(), today.getYear())));

		// A long press on cell 1 followed by entry 0 also opens the full view, with index 1.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, follow(g, ShowImagePhoto.class).getIntent().getIntExtra("$index", -1));
	}

	@Test
	public void aSecondShowingTakesThePictureFromTheCache() throws Exception {
		signIn("anna");
		// Index 0 is anna's first photo, the photo_1_101_1.png checked below.
		Intent i = new Intent().putExtra("$index", 0);
		ShowImagePhoto first = Robolectric.buildActivity(ShowImagePhoto.class, i).setup().get();
		waitUntil(() -> first.bmp != null);
		File cached = FileCache.getFile(MainActivity.IMAGE_URL + "userfiles/photo_1_101_1.png");
		assertTrue(cached.exists());
		// Overwrites the cached copy with a 7 by 5 PNG, so a 7-pixel result proves that the next
		// showing read the cache and not the site.
		try (FileOutputStream out = new FileOutputStream(cached)) {
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try {
			ShowImagePhoto second = Robolectric.buildActivity(ShowImagePhoto.class, i).setup().get();
			waitUntil(() -> second.bmp != null);
			assertEquals(7, shown(second, R.id.showimage_photo).getWidth());
			// No descriptor may still point at the cached file once the image is read.
			assertEquals("streams left open on the cached file", 0, openStreams(cached));
			GridView grid = grid(gallery());
			// The gallery's first cell reads the same cached copy.
			waitUntil(() -> grid.getAdapter().getCount() == 3 && cell(grid, 0).getWidth() == 7);
			cached.delete();
			// After the file is deleted, a freshly bound cell still has width 7, so the bitmap is
			// also held in memory.
			assertEquals(7, cell(grid, 0).getWidth());
		} finally {
			// Removes the 7-pixel copy even on failure, so no later showing picks it up.
			cached.delete();
		}
	}

	@Test
	public void noPhotosAndAMissingFileAreSaid() throws Exception {
		// ines has no photos, so the gallery only shows a toast.
		signIn("ines");
		gallery();
		waitUntil(() -> "No photos yet uploaded".equals(ShadowToast.getTextOfLatestToast()));

		Intent i = new Intent().putExtra("$path", "/no/such/picture.png").putExtra("$orientation", "0").putExtra("$from", 78);
		// With a path that does not exist, CameraActivity finishes during setup and says so.
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
		assertTrue(cam.isFinishing());
		assertEquals("Photo not found", ShadowToast.getTextOfLatestToast());
	}

	private static ActivityController<MyPhotoGallery> gallery() {
		return Robolectric.buildActivity(MyPhotoGallery.class).setup();
	}

	private static GridView grid(ActivityController<MyPhotoGallery> c) {
		return (GridView) c.get().findViewById(R.id.mygallerygrid);
	}

	/** Taps a grid item and picks an entry of the menu that it opens. */
	private static void choose(GridView grid, int position, int item) {
		grid.performItemClick(null, position, position);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
	}

	/** A fresh view of a grid cell, as bound at once. */
	private static Bitmap cell(GridView grid, int i) {
		return ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable()).getBitmap();
	}

	/** How many of this process's open files are the given file (Linux's /proc). */
	private static long openStreams(File f) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to what that descriptor has open;
		// entries that cannot be read, such as one closed during the listing, count as no match.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			return open.filter(p -> {
				try {
					return Files.readSymbolicLink(p).equals(f.toPath());
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	private static String photos() {
		// The site's raw photo list for the signed-in member, searched for file names.
		return ConnectToNetwork.getData("ViewPhotos/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true);
	}

	private static String photoOfProfile() {
		// trim drops surrounding whitespace because . matches no line break; the pattern keeps
		// only the Profile_Image value and JSON's escaped slashes are undone, so "a\/b.png"
		// becomes "a/b.png"; if nothing matches, the whole text comes back.
		return ConnectToNetwork.getData("Profile_Detail/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true).trim()
				.replaceAll(".*\"Profile_Image\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
	}

	private static File picture(int w, int h) throws Exception {
		// Written to the app's files directory as snap.png, the file the upload path then reads.
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "snap.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
