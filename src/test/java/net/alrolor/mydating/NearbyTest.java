/*
 * Checks the nearby-members screen: it lists six other members ordered by distance, shows
 * distances under a kilometre in metres, and on a device without location offers the settings or
 * the home screen. position() sets the shadow providers and last known location before the screen
 * is built, and list() waits until the adapter holds six rows. Each row's text lines give the name
 * at 0, the distance at 2 and the unit at 3.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;

import java.util.Locale;
import java.util.Set;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class NearbyTest extends WithSite {

	@Test
	public void listsTheOthersNearestFirstWithDistances() throws Exception {
		signIn("anna");
		Set<Thread> before = threads();
		position(true, 48.1, 11.5);
		NearByActivity near = nearby(new Intent().putExtra("$latitude", 0.0));
		ListView list = list(near);
		// Great-circle distance in km by the haversine formula with earth radius 6371 km, from the
		// device at 48.1, 11.5 to dora, 0.0374 degrees north and 0.0755 degrees of longitude away;
		// the row shows it rounded to two places.
		double dora = 2 * 6371 * Math.asin(Math.sqrt(Math.pow(Math.sin(Math.toRadians(0.0374) / 2), 2)
				+ Math.cos(Math.toRadians(48.1)) * Math.cos(Math.toRadians(48.1374)) * Math.pow(Math.sin(Math.toRadians(0.0755) / 2), 2)));
		assertRow(list, 0, "dora", String.format(Locale.ROOT, "%.2f", dora), "km");
		assertTrue(texts(row(list, 5)).startsWith("jack"));
		waitUntilPoolThreadsEnd(before);

		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(near).getNextStartedActivity();
		assertEquals(OtherMemberProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("4", open.getStringExtra("$memberid"));
		signIn("benno");
		String fromBen = ConnectToNetwork.getData("maplocation/?pid=2&lat=48.1&lon=11.5&skey=" + MainActivity.SESSION_KEY + "&start=0&limit=1", true);
		// benno, asking from anna's point, finds her at 0.00 km, so opening the screen sent her
		// position to the site.
		assertTrue(fromBen, fromBen.contains("\"username\":\"anna\"") && fromBen.contains("\"D\":\"0.00\""));
	}

	@Test
	public void withoutLocationItOffersSettingsOrHome() throws Exception {
		signIn("anna");
		position(false, 0, 0);
		NearByActivity near = nearby(new Intent().putExtra("$latitude", 0.0));
		// Without location, the dialog's skip button leads to the home screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.skip).performClick();
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(near).getNextStartedActivity().getComponent().getClassName());

		NearByActivity again = nearby(new Intent().putExtra("$latitude", 0.0));
		ShadowDialog.getLatestDialog().findViewById(R.id.gotosettings).performClick();
		Intent settings = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		position(true, 52.52, 13.405);
		// Providers are on but no last location is known, so a dialog is shown again after
		// returning from settings.
		shadowOf((LocationManager) again.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		shadowOf(again).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.gotosettings).performClick();
		settings = shadowOf(again).getNextStartedActivityForResult().intent;
		position(true, 52.52, 13.405);
		shadowOf(again).receiveResult(settings, Activity.RESULT_OK, null);
		// From 52.52, 13.405 benno is 600 m away, written "600.0" with unit m.
		assertRow(list(again), 0, "benno", "600.0", "m");
	}

	@Test
	public void aMemberUnderOneKmIsShownInMetres() throws Exception {
		signIn("anna");
		position(true, 48.1, 11.5);
		// A nonzero "$latitude" and "$longitude" in the intent are used in place of the device's
		// 48.1, 11.5: benno comes out 370 m away, near the 600 m he is from 52.52, 13.405.
		ListView list = list(nearby(new Intent().putExtra("$latitude", 52.5245).putExtra("$longitude", 13.4045)));
		assertRow(list, 0, "benno", "370.0", "m");
	}

	private static ListView list(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list_nearby);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		return list;
	}

	private static void assertRow(ListView list, int i, String name, String distance, String unit) {
		String[] row = texts(row(list, i)).split("\n");
		assertEquals(name, row[0]);
		assertEquals(distance, row[2]);
		assertEquals(unit, row[3]);
	}

	private static NearByActivity nearby(Intent i) {
		return Robolectric.buildActivity(NearByActivity.class, i).setup().get();
	}

	private static android.view.View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static void position(boolean on, double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Turns both the GPS and network providers on or off; the fix is set only on the network
		// provider and is cleared when off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, on ? l : null);
	}
}
