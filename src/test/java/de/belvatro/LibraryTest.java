/*
 * Each test starts a loopback HttpServer on a free port that serves a red 1280 x 640 PNG (counting
 * hits), a two-item RSS feed and an echo of method, body and X-Who header, then drives the library
 * against it. Background calls report to recorder, a main-looper Handler that copies every Message
 * into got, and all picks their payloads by what. waitUntil moves the main looper on until a
 * condition holds, since anything posted there runs only then.
 */
package de.belvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.AssetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.belvatro.date.DateUtils;
import de.belvatro.geodatabase.AddMarkerManager;
import de.belvatro.geodatabase.AddMarkerOnDemand;
import de.belvatro.geodatabase.GeoDataBaseHelper;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** The library's jobs, its feed, picture and REST answers served by a loopback server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

	private HttpServer server;
	private String site;
	/**
	 * Lets a test tell whether the picture was fetched again or taken from a cached file.
	 */
	private final AtomicInteger pictureHits = new AtomicInteger();
	private final List<Message> got = new ArrayList<Message>();
	private final Handler recorder = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles the message once handleMessage returns.
			got.add(Message.obtain(msg));
		}
	};

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port; a backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		final byte[] picture = picture();
		// The first item holds escaped HTML with a heading and an enclosure pointing at this
		// server's picture; the second has only a title.
		final String feed = "<rss><channel><item><title>Eins</title><description>&lt;h1&gt;Kopf&lt;/h1&gt;</description>"
				+ "<enclosure url=\"" + site + "pic.png\"/></item><item><title>Zwei</title></item></channel></rss>";
		server.createContext("/pic.png", ex -> {
			pictureHits.incrementAndGet();
			answer(ex, picture);
		});
		server.createContext("/feed.xml", ex -> answer(ex, feed.getBytes("UTF-8")));
		// Answers "METHOD body header": an empty body leaves two spaces, and a missing header
		// prints as null through string concatenation.
		server.createContext("/echo", ex -> answer(ex, (ex.getRequestMethod() + " "
				+ new String(ex.getRequestBody().readAllBytes()) + " " + ex.getRequestHeaders().getFirst("X-Who")).getBytes()));
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void datesConvert() {
		assertEquals("05.03.2020", DateUtils.time2GermanyString(DateUtils.germanyString2Time("05.03.2020")));
		assertEquals("03_2020", DateUtils.germanyString2MMYYYY("05.03.2020", "_"));
		// Only month and year are asserted, since the day follows the current date, as the next
		// test shows.
		assertTrue(DateUtils.time2GermanyString(DateUtils.MMYYYY2time("03_2020", "_")).endsWith(".03.2020"));
		assertEquals(DateUtils.time2GermanyString(System.currentTimeMillis()), DateUtils.todayGermany());
	}

	/**
	 * Instrumenting the date package makes its clock reads follow
	 * SystemClock.setCurrentTimeMillis.
	 */
	@Test
	@Config(instrumentedPackages = "de.belvatro.date")
	public void monthOfTheThirtyFirstIsNotCarriedIntoTheNext() {
		Calendar today = Calendar.getInstance(Locale.GERMANY);
		today.set(2021, Calendar.JANUARY, 31, 12, 0);
		SystemClock.setCurrentTimeMillis(today.getTimeInMillis());
		// On the last day of a 31-day month, a shorter month gets its own last day, 28 for
		// February of a non-leap year and 30 for April, instead of rolling into the month after.
		assertEquals("28.02.2021", DateUtils.time2GermanyString(DateUtils.MMYYYY2time("02_2021", "_")));
		assertEquals("30.04.2021", DateUtils.time2GermanyString(DateUtils.MMYYYY2time("04_2021", "_")));
	}

	@Test
	public void numbersAndTextAreFormatted() {
		// Comma is the decimal mark and dot the thousands mark: "3,14159" kept to two places gives
		// "3,14", null gives the fallback, and "1234567,5" is grouped in threes.
		assertEquals("3,14", Helper.formatDezimalPlace("3,14159", 2, "-"));
		assertEquals("-", Helper.formatDezimalPlace(null, 2, "-"));
		assertEquals("1.234.567,5", Helper.formatNumber("1234567,5"));
		assertEquals("12.345", Helper.formatNumber("12345"));
		// A trailing comma with no digits survives both cutting and grouping.
		assertEquals("5,", Helper.formatDezimalPlace("5,", 2, "-"));
		assertEquals("1.234,", Helper.formatNumber("1234,"));
		assertEquals("12,5", Helper.formatNumber("12,5"));
		assertEquals("M&uuml;&szlig;e &copy;", HtmlHelper.mutatedVowelReplace("Müße ©"));
	}

	@Test
	public void headlineFallsBackToParagraphThenTitle() {
		RssFeed news = new RssFeed();
		news.title = "Titel";
		news.description = "<p>Absatz</p><h3>Kopf</h3>";
		// An h3 wins over the earlier paragraph; shortDescription cuts the raw description, tags
		// included, so 4 gives "<p>A".
		assertEquals("Kopf", news.grepHeadline());
		assertEquals("<p>A", news.shortDescription(4));
		news.description = "<p>Absatz</p>";
		assertEquals("Absatz", news.grepHeadline());
		news.description = "kurz";
		assertEquals("Titel", news.grepHeadline());
		// Tags in the wrong order give an empty headline rather than the title.
		news.description = "</p>verkehrt<p>";
		assertEquals("", news.grepHeadline());
	}

	@Test
	public void rssFeedIsFetchedAndParsed() {
		new RssXml().get(site + "feed.xml");
		// The feed is checked through the lines RssXml writes to the log under that tag.
		waitUntil(() -> rssLog().contains("items.length=2"));
		assertTrue(rssLog().contains("imageUrl=" + site + "pic.png"));
		assertEquals("M&uuml;nchen", RssXml.mutatedVowelReplace("München"));
	}

	@Test
	public void picturesAreDecodedNoLargerThanNeeded() throws IOException {
		ImageView view = shownImageView();
		new DownloadImageTask(view).execute(site + "pic.png");
		waitUntil(() -> view.getDrawable() != null);
		// The 1280-wide picture is shown at half width, 640.
		assertEquals(640, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		Files.write(file.toPath(), picture());
		// Asked for 100 x 100, the expected 320 x 160 is the picture reduced by a factor of 4,
		// still at least 100 on each side.
		Bitmap small = ImageLoader.decodeSampledBitmapFromFile(file.getPath(), 100, 100);
		assertEquals(Arrays.asList(320, 160), Arrays.asList(small.getWidth(), small.getHeight()));
		Bitmap rounded = ImageLoader.getRoundedCornerBitmap(small, 20);
		// Rounding clears the corner pixel, while the centre (160, 80) stays red.
		assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
		assertEquals(Color.RED, rounded.getPixel(160, 80));
	}

	@Test
	public void restCallsAnswerThroughTheHandler() {
		// Each header is a map with "header" and "value" keys.
		HashMap<String, String> who = new HashMap<String, String>();
		who.put("header", "X-Who");
		who.put("value", "anna");
		ArrayList<HashMap<String, String>> headers = new ArrayList<HashMap<String, String>>(Collections.singletonList(who));
		new HttpConnection(recorder).get(site + "echo", headers);
		new HttpConnection(recorder).post(site + "echo", "a=1", headers);
		new HttpConnection(recorder).put(site + "echo", "b=2");
		new HttpConnection(recorder).delete(site + "echo");
		new HttpConnection(recorder).get(site + "echo", null);
		new HttpConnection(recorder).bitmap(site + "pic.png");
		// Replies are compared as a set, with the bitmap taken out first, so their arrival order
		// does not matter.
		waitUntil(() -> all(HttpConnection.DID_SUCCEED).size() == 6);
		List<Object> answers = all(HttpConnection.DID_SUCCEED);
		Bitmap picture = (Bitmap) answers.stream().filter(a -> a instanceof Bitmap).findFirst().get();
		answers.remove(picture);
		assertEquals(new HashSet<Object>(Arrays.asList("GET  anna", "POST a=1 anna", "PUT b=2 null", "DELETE  null", "GET  null")),
				new HashSet<Object>(answers));
		// The bitmap call yields the picture at full size.
		assertEquals(1280, picture.getWidth());
		// One DID_START message per request.
		assertEquals(6, all(HttpConnection.DID_START).size());
	}

	@Test
	public void cachedPictureIsDownloadedOnlyWhenAbsent() {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		Uri cached = Uri.fromFile(new File(dir, "a.png"));
		// Downloads pic.png to a.png in the cache folder; the first message recorded carries 7 as
		// what and 0 as arg1, and the success payload is the file's Uri.
		HttpDownLoadHandler.downloadOnlyAsyncTask(site + "pic.png", "a.png", dir, recorder, 7);
		waitUntil(() -> all(HttpConnection.DID_SUCCEED).size() == 1);
		assertEquals(Arrays.asList(7, 0), Arrays.asList(got.get(0).what, got.get(0).arg1));
		assertEquals(Arrays.asList(cached), all(HttpConnection.DID_SUCCEED));
		// Cleared so the next checks see only the second call's messages.
		got.clear();
		ImageView view = shownImageView();
		// The file exists now, so the picture is not requested again (pictureHits stays 1), and
		// the CYCLED mode yields a 320 x 320 bitmap with a transparent corner.
		HttpDownLoadHandler.loadCachedImageFixedNameNew(view, recorder, "a.png", site + "pic.png", dir,
				HttpDownLoadHandler.BITMAP_MODE.CYCLED);
		waitUntil(() -> view.getDrawable() != null);
		assertEquals(Arrays.asList(cached), all(HttpConnection.DID_SUCCEED));
		assertEquals(1, pictureHits.get());
		Bitmap round = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(Arrays.asList(320, 320, 0), Arrays.asList(round.getWidth(), round.getHeight(), Color.alpha(round.getPixel(0, 0))));
	}

	@Test
	public void failedRequestTellsWhy() throws IOException {
		// Binding and then closing a socket leaves a port on this address with no listener, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
		closed.close();
		new HttpConnection(recorder).get("http://127.0.0.1:" + closed.getLocalPort() + "/echo", null);
		waitUntil(() -> all(HttpConnection.DID_ERROR).size() == 1);
		String why = ((Exception) all(HttpConnection.DID_ERROR).get(0)).getMessage();
		assertTrue(why, why.contains("refused"));
	}

	/**
	 * Geocoder lookups are answered by Places below.
	 */
	@Test
	@Config(shadows = Places.class)
	public void markersFindTheirPlaceAndAreCached() {
		Context context = RuntimeEnvironment.getApplication();
		GoogleMap map = new GoogleMap();
		GeoDataBaseHelper cache = GeoDataBaseHelper.getInstance(context);
		// Empties marker state kept by the class across tests.
		AddMarkerManager.clearMarkerImmoMap();
		// Three paths: "m" is looked up through the geocoder and cached at 48.1, 11.5; "h" is
		// already cached at 53.5, 10.0; "b" brings its own address, which gets cached too.
		marker(map, "m", null);
		assertEquals(11.5, cache.getGeoCode("m").getAsDouble("lng"), 0);
		cache.addGeoCode("h", 53.5, 10.0);
		marker(map, "h", null);
		Address berlin = new Address(Locale.GERMANY);
		berlin.setLatitude(52.5);
		berlin.setLongitude(13.4);
		marker(map, "b", berlin);
		assertEquals(13.4, cache.getGeoCode("b").getAsDouble("lng"), 0);
		assertEquals(Arrays.asList(48.1, 53.5, 52.5), map.markers.stream().map(m -> m.getPosition().latitude).collect(Collectors.toList()));
		AddMarkerManager.zoomVisibleToScreen(2, map);
		// The second-last camera move frames all markers, southwest from the smallest latitude and
		// longitude, northeast from the largest; the last one zooms to 6.
		LatLngBounds shown = map.camera.get(map.camera.size() - 2).bounds;
		assertEquals(Arrays.asList(48.1, 10.0, 53.5, 13.4), Arrays.asList(shown.southwest.latitude,
				shown.southwest.longitude, shown.northeast.latitude, shown.northeast.longitude));
		assertEquals(6, map.camera.get(map.camera.size() - 1).zoom, 0);
	}

	@Test
	public void markerQueuedWhileAllEightThreadsAreBusyRuns() throws InterruptedException {
		CountDownLatch lookups = new CountDownLatch(1);
		CountDownLatch ran = new CountDownLatch(1);
		// Eight tasks block on lookups and fill the pool; the ninth is queued behind them.
		for (int i = 0; i < 8; i++) {
			AddMarkerManager.add(() -> {
				try {
					lookups.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that the catch cleared.
					Thread.currentThread().interrupt();
				}
			});
		}
		AddMarkerManager.exec();
		AddMarkerManager.add(ran::countDown);
		// exec runs on its own thread so the test can see whether it returns within 2 s while the
		// pool is full.
		Thread exec = new Thread(AddMarkerManager::exec);
		exec.start();
		exec.join(2000);
		boolean returned = !exec.isAlive();
		// Released before the assertions, so the blocked tasks end even if one fails.
		lookups.countDown();
		assertTrue("exec() returns while the pool is busy", returned);
		// Once the pool frees up, the queued task must still run.
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void restoredGeocoderDatabaseIsTheOneTheHelperOpens() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		// Builds a one-row geocoder database and packs it as assets/geocoder.db in a zip that the
		// AssetManager serves like an app's assets.
		File bundled = new File(context.getCacheDir(), "geocoder.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(bundled, null);
		db.execSQL("CREATE TABLE geocoder (key varchar(16), lat double not null , lng double not null)");
		db.execSQL("INSERT INTO geocoder VALUES ('f', 50.1, 8.7)");
		db.close();
		File apk = new File(context.getCacheDir(), "bundled.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/geocoder.db"));
			zip.write(Files.readAllBytes(bundled.toPath()));
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is replaced; getDatabasePath still comes from the real context, so the
		// check below looks where the helper opens the database.
		assertTrue(GeoDataBaseHelper.restoreGeoCoderDB(new ContextWrapper(context) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		}));
		File restored = context.getDatabasePath("geocoder");
		assertTrue(restored.exists());
		// Reading the row back shows the restored file is the bundled database.
		db = SQLiteDatabase.openDatabase(restored.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor row = db.rawQuery("SELECT lat FROM geocoder WHERE key = 'f'", null);
		assertTrue(row.moveToFirst());
		assertEquals(50.1, row.getDouble(0), 0);
		row.close();
		db.close();
	}

	@Test
	public void datePickerWritesThePickedDate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(activity);
		field.setId(42);
		activity.setContentView(field);
		Bundle args = new Bundle();
		// The fragment finds its target field through the "id" argument.
		args.putInt("id", 42);
		DatePickerFragment fragment = new DatePickerFragment();
		fragment.setArguments(args);
		fragment.show(activity.getFragmentManager(), "date");
		// Idling the main looper runs the pending fragment transaction, so the dialog exists.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
		// Months are zero-based here, so 2 shows up as the third month in the field.
		dialog.updateDate(2020, 2, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("05.03.2020", field.getText().toString());
	}

	/** Every place name lies at 48.1, 11.5. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address place = new Address(Locale.GERMANY);
			place.setLatitude(48.1);
			place.setLongitude(11.5);
			return Collections.singletonList(place);
		}
	}

	/** Adds one marker for the key, waits until the map holds it. */
	private static void marker(GoogleMap map, String key, Address preset) {
		AddMarkerOnDemand marker = new AddMarkerOnDemand(RuntimeEnvironment.getApplication(), map);
		marker.setKey(key);
		marker.setLoc(key);
		marker.setAddr(preset);
		// Counted before start, since the marker may land before waitUntil first looks.
		int before = map.markers.size();
		marker.start();
		// Runs the manager's queued work, so the marker's lookup proceeds.
		AddMarkerManager.exec();
		waitUntil(() -> map.markers.size() > before);
	}

	private List<Object> all(int what) {
		// Payloads of the recorded messages with that what, in arrival order.
		return got.stream().filter(m -> m.what == what).map(m -> m.obj).collect(Collectors.toList());
	}

	private static String rssLog() {
		return ShadowLog.getLogsForTag("RssXml::HttpRssFeedHandle").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	private static ImageView shownImageView() {
		// The view sits in a started activity, so it is attached like a shown view.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		activity.setContentView(view);
		return view;
	}

	/** A red picture of 1280 x 640, as PNG. */
	private static byte[] picture() {
		Bitmap bitmap = Bitmap.createBitmap(1280, 640, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so every pixel stays exactly red for the colour checks; the quality
		// value does not apply.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		// A known length sends a fixed Content-Length; 0 would mean a chunked body instead.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
	static void waitUntil(BooleanSupplier condition) {
		// Wall-clock deadline, because idleFor moves the looper's own clock, not real time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			// Moves the paused main looper 50 ms on and runs what is due; the sleep gives
			// background threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
