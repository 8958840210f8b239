/*
 * Tests the message centre list and its detail screen for a user signed in before each test, using
 * the backend's UCenter.messages both as the source of rows and as the record of read status. The
 * first test waits for the list's adapter to fill, reads each row's unread dot, and clicks rows,
 * following the started intents into ActivityDetail or NewsCenterDetailActivity. The second test
 * opens a detail screen directly with the id of a message that belongs to another user.
 */
package com.jallevan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.utils.SPFields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.UCenter;

/** J13: the message centre lists the user's messages, unread ones marked, and a message opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsCenterActivityTest {
	SharedPreferences config;

	@Before
	public void setUp() {
		TestSupport.backend();
		TestSupport.signIn(TestSupport.PHONE);
		config = TestSupport.config();
	}

	/**
	 * The detail screen is built from the intent the list started, so that intent's extras, such
	 * as the message id, reach it.
	 */
	NewsCenterDetailActivity detail(Intent intent) {
		return Robolectric.buildActivity(NewsCenterDetailActivity.class, intent).setup().get();
	}

	@Test
	public void listShowsUnreadAndOpensMessages() {
		// UNREAD is set true first, so the assertion after opening the list shows that opening it
		// clears the flag.
		config.edit().putBoolean(SPFields.UNREAD, true).commit();
		NewsCenterActivity news = Robolectric.buildActivity(NewsCenterActivity.class).setup().get();
		assertFalse(config.getBoolean(SPFields.UNREAD, true));
		ListView list = (ListView) news.findViewById(R.id.listView);
		// Rows arrive with the backend's reply, so the test waits until the adapter holds all
		// three.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 10000);
		// These are the expected unread dots by row: the first two visible and the third hidden.
		int[] dots = {View.VISIBLE, View.VISIBLE, View.INVISIBLE};
		for (int i = 0; i < 3; i++) {
			// Passing a null convertView makes the adapter inflate row i fresh, so its dot can be
			// read without the list being drawn.
			assertEquals(dots[i], list.getAdapter().getView(i, null, list).findViewById(R.id.iv_unread).getVisibility());
		}
		// an activity message opens the activity, another opens its detail, which marks it read
		list.performItemClick(null, 1, 1);
		Intent activity = shadowOf(news).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), activity.getComponent().getClassName());
		assertEquals("302", activity.getStringExtra("activity_id"));
		list.performItemClick(null, 0, 0);
		NewsCenterDetailActivity d = detail(shadowOf(news).getNextStartedActivity());
		TestSupport.waitFor(() -> d.findViewById(R.id.ll_show_msg).getVisibility() == View.VISIBLE, 10000);
		assertEquals("Your guess was settled", ((TextView) d.findViewById(R.id.title)).getText().toString());
		assertEquals("2017-05-22", ((TextView) d.findViewById(R.id.add_time)).getText().toString());
		// Opening message 0 in its detail screen set that message's status to "1" in the backend.
		assertEquals("1", UCenter.messages.get(0).optString("status"));
	}

	@Test
	public void anotherUsersMessageIsMissing() {
		// Message 5101 belongs to another user, so the detail request comes back as an error
		// toast.
		NewsCenterDetailActivity d = detail(new Intent().putExtra("message_id", "5101"));
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("no such message170100", ShadowToast.getTextOfLatestToast());
		// The message body stays hidden, and message 3's status stays "0", so the failed open
		// marks nothing as read.
		assertEquals(View.GONE, d.findViewById(R.id.ll_show_msg).getVisibility());
		assertEquals("0", UCenter.messages.get(3).optString("status"));
	}
}
