/*
 * Checks the Me tab, hosted alone in a bare FragmentActivity, against the test backend with a
 * signed-in user. One test waits for the profile to load, then clicks each entry and checks which
 * activity starts. The other writes an unknown token id into the config before showing the tab,
 * then expects the stored secret and login flag to be cleared and the login screen to start. The
 * bad-token test writes the id before calling showTab, so the tab's first load already carries it.
 */
package com.jallevan.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.CollectionActivity;
import com.jallevan.app.activity.HistoryActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.NewsCenterActivity;
import com.jallevan.app.activity.SettingActivity;
import com.jallevan.app.activity.StoreOrderActivity;
import com.jallevan.app.activity.change_pro.ChangeProfile;
import com.jallevan.app.activity.recharge.RechargeMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: the Me tab shows the user, opens each entry's screen, and a bad token logs out. */
@RunWith(RobolectricTestRunner.class)
public class FragmentWoTest {
	/**
	 * Created afresh by each showTab call; the started-activity checks read this activity's
	 * shadow, so the clicked views must live inside it.
	 */
	FragmentActivity host;
	/**
	 * The app's config preferences; setUp fetches them after signIn so the tests read and edit the
	 * signed-in values.
	 */
	SharedPreferences config;

	@Before
	public void setUp() {
		TestSupport.backend();
		TestSupport.signIn(TestSupport.PHONE);
		config = TestSupport.config();
	}

	void showTab() {
		// setup() drives the host through create, start and resume, so the fragment added next is
		// laid out at once.
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so its views can be found by id as soon
		// as showTab returns.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentWo()).commitNow();
	}

	@Test
	public void showsTheUserAndOpensEachEntry() {
		showTab();
		TextView account = (TextView) host.findViewById(R.id.tv_profile_lv);
		// The account line fills in only after the profile reply arrives, hence the wait of up to
		// 10 seconds; its text is a fixed prefix followed by the signed-in phone.
		TestSupport.waitFor(() -> account.getText().toString().equals("账号:" + TestSupport.PHONE), 10000);
		assertEquals("player1", ((TextView) host.findViewById(R.id.tv_profile_name)).getText().toString());
		// The level name is checked in the preferences rather than on screen: loading the profile
		// must also store it in config.
		assertEquals("LV1", config.getString("level_name", ""));
		// entries and screens are parallel arrays: the view clicked at index i must start the
		// activity at the same index, so both must change together.
		int[] entries = {R.id.lishi, R.id.dingdan, R.id.chongzhi, R.id.tv_colection, R.id.rl_news_center, R.id.tv_set, R.id.rl_change_img};
		Class<?>[] screens = {HistoryActivity.class, StoreOrderActivity.class, RechargeMainActivity.class, CollectionActivity.class,
				NewsCenterActivity.class, SettingActivity.class, ChangeProfile.class};
		for (int i = 0; i < entries.length; i++) {
			host.findViewById(entries[i]).performClick();
			// getNextStartedActivity consumes each intent, so every assertion sees only the one
			// started by the click just before it.
			assertEquals(screens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		}
		// help and feedback is a popup over the tab
		host.findViewById(R.id.tv_kefu).performClick();
		// This entry starts no activity; instead the latest popup window known to the application
		// must be showing.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void aBadTokenLogsOut() {
		// Replacing the stored token id before the tab shows makes its profile request carry an id
		// the backend does not know.
		config.edit().putString("id", "expired").commit();
		showTab();
		TestSupport.waitFor(() -> !config.contains("secret"), 10000);
		// Besides the secret leaving config, the logout must clear the isLogin flag and open the
		// login screen.
		assertFalse(config.getBoolean("isLogin", false));
		assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
