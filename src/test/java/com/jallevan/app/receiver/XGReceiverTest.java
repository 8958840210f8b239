/*
 * Drives the push receiver through real broadcasts and Robolectric's notification manager. One
 * test checks that opening the main screen for a signed-in user stores a push token. The other
 * pushes messages whose custom content picks the screen that the notification opens. push clears
 * earlier notifications, broadcasts to this package and idles the main looper so the receiver
 * runs, then returns the first notification left.
 */
package com.jallevan.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.HistoryActivity;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.activity.NewsCenterActivity;
import com.jallevan.app.utils.SPFields;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 15 (J32): push: the signed-in user's registration; a pushed message: the unread mark, a notification, the screen its click opens. */
@RunWith(RobolectricTestRunner.class)
public class XGReceiverTest {
	/**
	 * The Robolectric application shared by both tests; broadcasts, preferences and started
	 * activities all go through it.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	Notification push(String customContent) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first makes get(0) below the notification of this push, not one left by an
		// earlier call.
		manager.cancelAll();
		// setPackage limits delivery to this app's receivers; custom_content carries the JSON that
		// decides where a click leads.
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
				.putExtra("title", "title").putExtra("content", "content").putExtra("custom_content", customContent));
		// Broadcasts are dispatched on the main looper, so nothing reaches the receiver until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void mainRegistersTheSignedInUser() {
		TestSupport.backend();
		TestSupport.signIn(TestSupport.PHONE);
		// setup runs the activity to resumed; idling afterwards lets posted registration work
		// finish before the token is read.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A non-null token in the tpush preferences shows that registration ran; its value is not
		// checked.
		assertNotNull(app.getSharedPreferences("tpush", Context.MODE_PRIVATE).getString("token", null));
		// close destroys the activity so it does not outlive the test.
		main.close();
	}

	@Test
	public void messageMarksUnreadAndClickOpensItsScreen() throws Exception {
		// Each case pairs custom content with the expected screen: state 0 leads to the news
		// centre, state 1 to the history screen.
		String[][] cases = {{"{\"id\":\"7\",\"state\":0}", NewsCenterActivity.class.getName()},
				{"{\"id\":\"8\",\"state\":1}", HistoryActivity.class.getName()}};
		for (String[] c : cases) {
			// send fires the notification's PendingIntent as a tap would; idling then lets the
			// started activity be recorded.
			push(c[0]).contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[1], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// After both pushes, the unread flag must be set in the config preferences.
		assertTrue(app.getSharedPreferences(SPFields.SP_NAME_config, Context.MODE_PRIVATE).getBoolean(SPFields.UNREAD, false));
		// Plain text: a notification that opens nothing.
		assertNull(push("not json").contentIntent);
	}
}
