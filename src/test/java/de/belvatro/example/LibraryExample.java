/*
 * Runs several library helpers the way an app would, inside a Robolectric test, and prints each
 * result instead of asserting it. A loopback HttpServer on a free port serves an 800x600 PNG for
 * any path ending in ".png" and a one-item RSS document for every other path, so each network call
 * made by the library gets local data. Asynchronous steps are awaited with waitUntil, which polls
 * a condition while advancing the main looper. Handler replies collect in the replies buffer until
 * reply prints and clears them. The steps run in order because later ones reuse the activity, the
 * downloaded bitmap and the server.
 */
package de.belvatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.sun.net.httpserver.HttpServer;

import de.belvatro.date.DateUtils;
import de.belvatro.geodatabase.AddMarkerManager;
import de.belvatro.geodatabase.AddMarkerOnDemand;
import de.belvatro.html.HtmlHelper;
import de.belvatro.image.DownloadImageTask;
import de.belvatro.image.ImageLoader;
import de.belvatro.image.HttpConnection.HttpConnection;
import de.belvatro.image.HttpConnection.HttpDownLoadHandler;
import de.belvatro.rss.RssFeed;
import de.belvatro.rss.RssXml;
import de.belvatro.string.Helper;
import de.belvatro.ui.DatePickerFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The library used as a caller would, its feed and picture on a loopback server; prints what came back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

	/**
	 * Holds "what obj; " entries appended by the step 5 Handler for the current call; reply waits
	 * on it, prints it and empties it so the next call starts from nothing.
	 */
	private final StringBuilder replies = new StringBuilder();

	@Test
	public void run() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a blank 800x600 ARGB bitmap as PNG at quality 100 in memory; the sizes printed
		// in step 4 can be compared against 800x600.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Both URLs depend on the chosen port, so they can only be built after create has bound
		// the socket.
		String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/", pic = site + "see.png";
		// The enclosure points at the PNG URL, so anything that follows the feed's picture link
		// reaches the image handler.
		byte[] feed = ("<rss><channel><item><enclosure url=\"" + pic + "\"/></item></channel></rss>").getBytes();
		server.createContext("/", ex -> {
			// Routing is by path suffix alone: "/see.png" gets the PNG bytes, and "/feed.xml" or
			// any other path gets the feed.
			byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : feed;
			// The exact body length is sent before writing, and close ends the exchange so the
			// client sees the complete response.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The activity supplies the context for the views, the cache directory and the fragment
		// manager used below.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Turns the dotted date string into a millisecond time that is formatted back on the next
		// line, so the printed pair shows the round trip.
		long time = DateUtils.germanyString2Time("05.03.2020");
		say("1 Dates: today " + DateUtils.todayGermany() + "; 05.03.2020 -> " + time + " ms -> " + DateUtils.time2GermanyString(time)
				+ "; month " + DateUtils.germanyString2MMYYYY("05.03.2020", "/"));
		// The number inputs use a comma as the decimal mark; the results are only printed, not
		// checked.
		say("2 Numbers, text: " + Helper.formatNumber("1234567,891") + " | " + Helper.formatDezimalPlace("3,14159", 2, "-")
				+ " | " + HtmlHelper.mutatedVowelReplace("Grüße aus München"));

		// The feed is fetched asynchronously and no list is kept, so its results can only be seen
		// in the log entries under the tag below.
		new RssXml().get(site + "feed.xml");
		String tag = "RssXml::HttpRssFeedHandle";
		// Waits for at least three entries under the tag so that indexes 1 and 2 on the next line
		// exist.
		waitUntil(() -> ShadowLog.getLogsForTag(tag).size() >= 3);
		say("3 RssXml keeps no list; it logs: " + ShadowLog.getLogsForTag(tag).get(1).msg + ", " + ShadowLog.getLogsForTag(tag).get(2).msg);
		RssFeed news = new RssFeed();
		// The description opens with an h2 block followed by plain text, which is what
		// grepHeadline and shortDescription(10) are printed against.
		news.description = "<h2>Feiern am See</h2>und im Park";
		say("3 RssFeed: headline '" + news.grepHeadline() + "', short '" + news.shortDescription(10) + "'");

		ImageView view = new ImageView(activity);
		activity.setContentView(view);
		// The download runs off the main thread; waitUntil idles the main looper so that the
		// task's result can reach the view.
		new DownloadImageTask(view).execute(pic);
		waitUntil(() -> view.getDrawable() != null);
		// Reads the bitmap back from the drawable that the task set, to print its size and derive
		// the rounded variants.
		Bitmap got = ((BitmapDrawable) view.getDrawable()).getBitmap();
		say("4 DownloadImageTask: " + size(got) + " in the view; rounded " + size(ImageLoader.getRoundedCornerBitmap(got, 20))
				+ ", round " + size(ImageLoader.getCycledBitmap(got)));

		// Bound to the main looper, so messages are handled only when waitUntil idles that looper,
		// never while the test thread is sleeping.
		Handler handle = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.append(msg.what).append(' ').append(msg.obj).append("; ");
			}
		};
		File cache = activity.getCacheDir();
		// The feed is fetched again, this time through the Handler; reply blocks until a message
		// with what 2 has been appended.
		new HttpConnection(handle).get(site + "feed.xml", null);
		reply("5 HttpConnection GET (0 start, 2 done): ");
		// Downloads the picture into the activity's cache directory under the name "see.png",
		// reporting through the same Handler.
		HttpDownLoadHandler.downloadOnly(pic, "see.png", cache, handle);
		reply("5 downloadOnly, no file yet: ");
		// Uses the same file name and URL as the previous call, so this load runs after that
		// download.
		HttpDownLoadHandler.loadCachedImageFixedNameNew(null, handle, "see.png", pic, cache);
		reply("5 loadCachedImageFixedNameNew, file cached: ");

		GoogleMap map = new GoogleMap();
		Address berlin = new Address(Locale.GERMANY);
		berlin.setLatitude(52.52);
		berlin.setLongitude(13.40);
		addMarker(map, "Berlin", berlin);
		// Reuses the key "berlin" with no preset address; addMarker waits until the map has one
		// more marker in either case.
		addMarker(map, "Berlin again, from the cache", null);
		int n = map.markers.size();
		// Reads the title and latitude of the most recently added marker.
		say("6 Markers: " + n + ", the last '" + AddMarkerManager.getOnDemandMarkerDesc(map.markers.get(n - 1)).getTitle() + "' at "
				+ map.markers.get(n - 1).getPosition().latitude + "N");
		// Reads the second-to-last camera entry for its bounds and the last one for its zoom.
		AddMarkerManager.zoomVisibleToScreen(2, map);
		n = map.camera.size();
		say("6 zoomVisibleToScreen: over " + map.camera.get(n - 2).bounds.northeast.longitude + "E, then zoom " + map.camera.get(n - 1).zoom);

		EditText field = new EditText(activity);
		// The id 42 is passed to the fragment as "id" below, and the picked date is written into
		// the field with that id.
		field.setId(42);
		activity.setContentView(field);
		Bundle args = new Bundle();
		args.putInt("id", 42);
		DatePickerFragment picker = new DatePickerFragment();
		picker.setArguments(args);
		picker.show(activity.getFragmentManager(), "date");
		// Idling lets the fragment transaction run, so getDialog returns the shown dialog.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		// DatePicker months start at 0, so 11 is December.
		dialog.updateDate(2024, 11, 24);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling again runs the click's date listener before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		say("8 DatePickerFragment: picked 24 Dec 2024, the field has " + field.getText());
		// Stops the server immediately, with no grace period for open exchanges.
		server.stop(0);
	}

	/**
	 * Starts an on-demand marker task for the map and blocks until the marker count grows. The
	 * count is read before start, so a marker added quickly is still noticed.
	 */
	private static void addMarker(GoogleMap map, String title, Address preset) throws InterruptedException {
		AddMarkerOnDemand marker = new AddMarkerOnDemand(RuntimeEnvironment.getApplication(), map);
		marker.setKey("berlin");
		marker.setTitle(title);
		marker.setAddr(preset);
		int before = map.markers.size();
		marker.start();
		AddMarkerManager.exec();
		waitUntil(() -> map.markers.size() > before);
	}

	private void reply(String what) throws InterruptedException {
		// Waits until the buffer holds "2 ", which a message with what 2 produces, then prints the
		// collected replies and clears them.
		waitUntil(() -> replies.indexOf("2 ") >= 0);
		say(what + replies);
		replies.setLength(0);
	}

	private static void say(String line) {
		System.out.println(line);
	}

	/**
	 * Formats a bitmap's size as width x height, for example "800x600".
	 */
	private static String size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/**
	 * Polls the condition up to 10 s of wall time. Each round without success checks the deadline,
	 * runs 50 ms of main-looper time and then sleeps 20 ms. A condition that is already true
	 * returns at once, and a timeout throws AssertionError.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no answer in time");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
