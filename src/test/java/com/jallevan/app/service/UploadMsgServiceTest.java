/*
 * Follows the location report from the main screen to the backend: the main screen starts
 * UploadMsgService, the service listens on Robolectric's location manager, and the test backend's
 * Device map keeps the last report per user. App visibility, set through myApp.activityResumed and
 * activityPaused, decides whether the service keeps a location listener. The test checks the
 * visible state first, then the hidden one.
 */
package com.jallevan.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.myApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import backend.Device;
import backend.Users;

/** Issue 15 (J33): the location report of UploadMsgService. */
@RunWith(RobolectricTestRunner.class)
public class UploadMsgServiceTest {
	@Before
	public void setUp() {
		// The backend must be up before the test signs in, so the user it creates can be looked up
		// later in Device.
		TestSupport.backend();
	}

	/**
	 * The first main screen stores the server's switch and the next one starts the service. Visible app:
	 * the location runs and a fix reaches device/android with its geohash; hidden: the location stops.
	 */
	@Test
	public void reportsFixWhileVisible() throws Exception {
		Users.User u = TestSupport.signIn(TestSupport.PHONE);
		Robolectric.setupActivity(MainActivity.class);
		// The first launch only fetches the server's switch into config; waiting for it to read 1
		// ensures the second launch is the one that starts the service.
		TestSupport.waitFor(() -> "1".equals(TestSupport.config().getString("open_location_report", "0")), 10000);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Robolectric records the started service without running it, so its intent is taken here
		// and handed to buildService below.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(UploadMsgService.class.getName(), started.getComponent().getClassName());
		// Marks the app visible before the service starts, so it should request location updates.
		myApp.activityResumed();
		// startCommand(0, 1) passes no flags and start id 1, as for a first start.
		ServiceController<UploadMsgService> service = Robolectric.buildService(UploadMsgService.class, started).create().startCommand(0, 1);
		final ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// A registered listener shows the location request is live before a fix is simulated.
		TestSupport.waitFor(() -> !lm.getLocationUpdateListeners().isEmpty(), 5000);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The extra decimals check the report's formatting: 57.6491100001 is written as 57.649110
		// and 10.4074400009 as 10.407440, six places each.
		fix.setLatitude(57.6491100001);
		fix.setLongitude(10.4074400009);
		lm.simulateLocation(fix);
		TestSupport.waitFor(() -> Device.last.containsKey(u.id), 10000);
		JSONObject report = Device.last.get(u.id);
		assertEquals("57.649110", report.getString("lat"));
		assertEquals("10.407440", report.getString("lng"));
		// Only an 11-character geohash prefix is fixed; the whole hash is the failure message.
		assertTrue(report.getString("geohash"), report.getString("geohash").startsWith("u4pruydqqvj"));
		// The system field carries the device's Android release string.
		assertEquals(Build.VERSION.RELEASE, report.getString("system"));

		// Once the app is hidden the listener must be removed, waited for up to 15 seconds.
		myApp.activityPaused();
		TestSupport.waitFor(() -> lm.getLocationUpdateListeners().isEmpty(), 15000);
		// destroy ends the service so it does not run on into the next test.
		service.destroy();
	}
}
