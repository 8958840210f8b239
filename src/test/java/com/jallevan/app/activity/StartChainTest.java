/*
 * Runs the start chain and MainActivity under Robolectric: both splash classes, the guide pager,
 * the ad screen, then the main screen's balance header, daily rewards, update offer and tabs.
 * Every screen is built through show(), which records its controller so tearDown can close it, and
 * next() follows the intent a screen started into the next screen. Time moves only by hand: idle()
 * and frames() run the main looper's clock, until() waits in wall time with the looper still, and
 * holding the Server class lock keeps the backend silent. Results are read from "config",
 * SPField's file, the backend's Ledger and the started intents.
 */
package com.jallevan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.recharge.RechargeMainActivity;
import com.jallevan.app.lab.ADActivity;
import com.jallevan.app.utils.SPField;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import backend.Ledger;
import backend.Server;
import backend.Users;

/** Issue 7: the start chain (splash, guide, ad) and the main screen's header, daily tasks, update and tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
	Application app;
	SharedPreferences config;
	/**
	 * The day of the month when the test object is built; the once-a-day marks the app stores are
	 * compared with it.
	 */
	final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

	@Before
	public void setUp() {
		TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
		config = TestSupport.config();
	}

	/** Every screen of the test is closed after it, so that no old screen's queue hears the next test's replies. */
	@After
	public void tearDown() {
		// Closing takes each activity through pause, stop and destroy.
		for (ActivityController<?> c : shown) c.close();
	}

	/**
	 * Holds the controllers of all screens built through show(), in order.
	 */
	final List<ActivityController<?>> shown = new ArrayList<>();

	<T extends Activity> T show(Class<T> type, Intent intent) {
		// A null intent launches the screen as from the start.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		shown.add(c);
		return c.get();
	}

	/** The activity that from started, built and shown. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		// The start can come from a reply or a delayed message, so the test polls with peek, which
		// leaves the intent queued for the get that follows.
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the screen that started was a different one.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return show(type, intent);
	}

	static void idle(int seconds) {
		// idleFor moves the main looper's clock by the given span and runs every task that falls
		// due within it, such as the splash countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A splash that downloads its ad image (the backend stands in for its host), caches it, shows it and counts down. */
	SplashActivity splash() throws Exception {
		return splash(SplashActivity.class);
	}

	<T extends Activity> T splash(Class<T> type) throws Exception {
		T splash = show(type, null);
		// The countdown shows and AD.jpg exists in the external cache only after the ad image was
		// downloaded and saved.
		TestSupport.waitFor(() -> splash.findViewById(R.id.time).getVisibility() == View.VISIBLE
				&& new File(app.getExternalCacheDir(), "AD.jpg").exists(), 10000);
		return splash;
	}

	static final List<Class<? extends Activity>> SPLASHES = Arrays.asList(SplashActivity.class, SplashActivity2.class);

	static Handler handler(Activity splash) {
		// The two splash classes share no type, so each is cast to read its own handler field.
		return splash instanceof SplashActivity ? ((SplashActivity) splash).handler : ((SplashActivity2) splash).handler;
	}

	MainActivity main() {
		MainActivity main = show(MainActivity.class, null);
		// One second of looper time lets the work that MainActivity posts on start run before the
		// test looks.
		idle(1);
		return main;
	}

	String balance(Activity main) {
		return ((TextView) main.findViewById(R.id.tv_bocaibi)).getText().toString();
	}

	@Test
	public void firstRunPassesThroughTheGuideIntoMain() throws Exception {
		SplashActivity splash = splash();
		// Five seconds of looper time runs out the countdown, so the splash starts its next
		// screen.
		idle(5);
		PagerActivity guide = next(splash, PagerActivity.class);
		// After the guide is shown, firstIn is stored false, so a later start skips the guide.
		assertFalse(new SPField(app, SPField.FileName).getBoolFiled(SPField.firstIn));
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		// Jumps to the third page without animation; idling lets the pager lay out its children.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Each child is searched because child order need not match page order; only the visible
		// join button is clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View join = pager.getChildAt(i).findViewById(R.id.join);
			if (join.getVisibility() == View.VISIBLE) join.performClick();
		}
		assertTrue(guide.isFinishing());
		next(guide, MainActivity.class);
	}

	@Test
	public void laterRunGoesStraightIn() throws Exception {
		// Marks the guide as seen, so the splash goes straight to MainActivity.
		new SPField(app, SPField.FileName).setFirstIn(SPField.firstIn, false);
		SplashActivity splash = splash();
		idle(5);
		next(splash, MainActivity.class);
	}

	@Test
	public void adClickShowsTheUrlAndBackGoesOnIntoTheApp() throws Exception {
		new SPField(app, SPField.FileName).setFirstIn(SPField.firstIn, false);
		SplashActivity splash = splash();
		splash.findViewById(R.id.imageView).performClick();
		ADActivity ad = next(splash, ADActivity.class);
		// The WebView is the first child of ad_root.
		WebView web = (WebView) ((android.view.ViewGroup) ad.findViewById(R.id.ad_root)).getChildAt(0);
		assertEquals(ad.getIntent().getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		// two links on, one back press (its down and its up) goes back one page; Robolectric's web
		// view does not hand keys to its key listener as a device's does, so the test does
		for (String page : new String[]{shadowOf(web).getLastLoadedUrl(), "/page/a", "/page/b"}) shadowOf(web).pushEntryToHistory(page);
		// The key listener sits in View's private mListenerInfo, so it is read by reflection to be
		// called directly.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		// One press, sent as a down and an up, moves back from /page/b to /page/a, not further.
		assertEquals("/page/a", web.getUrl());
		// The splash keeps counting behind the ad, and five seconds later it has finished.
		idle(5);
		assertTrue(splash.isFinishing());
		ad.onBackPressed();
		// Backing out of the ad starts MainActivity, since the splash is gone by then.
		next(ad, MainActivity.class);
	}

	/** Waits without running the main looper (the clock stays) until c holds. */
	static void until(java.util.function.BooleanSupplier c) throws InterruptedException {
		// Tries up to 1000 times at 10 ms, about ten seconds, and returns quietly if c never
		// holds, leaving the failure to the caller's next assertion.
		for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) Thread.sleep(10);
	}

	/** With the Choreographer paused (animations move only with the clock), runs ms in frames of 50 ms. */
	static void frames(int ms) {
		// Steps the clock in 50 ms slices, for example 60 steps for 3000, so each frame of a
		// paused Choreographer runs in turn.
		for (int t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** An ad tapped after the 3 s timeout: the countdown closes the splash and opens nothing over the ad. */
	@Test
	public void adTappedAfterTheTimeoutStaysOnTop() throws Exception {
		// This first splash downloads and caches the ad, so the splashes in the loop can show it
		// at once.
		splash(); // caches the ad
		ShadowChoreographer.setPaused(true);
		for (Class<? extends Activity> type : SPLASHES) {
			// Clears earlier starts, so next() sees only this splash's intent.
			shadowOf(app).clearNextStartedActivities();
			Activity splash = show(type, null); // the cached ad shows at once and counts down
			// 3000 ms of frames makes the timeout due before the tap.
			frames(3000);
			// The two splash classes use different ids for the ad image.
			splash.findViewById(splash instanceof SplashActivity ? R.id.imageView : R.id.image).performClick();
			next(splash, ADActivity.class);
			frames(2000);
			assertTrue(splash.isFinishing());
			// Two seconds on, the splash has finished without starting anything over the ad.
			assertNull(shadowOf(splash).getNextStartedActivity());
		}
	}

	/**
	 * The ad's download is held by the backend until the 3 s timeout is due, and its late picture
	 * queued behind it: the splash moves on once, and not at all once the user went back.
	 */
	@Test
	public void aSlowAdMovesOnOnceAndNotAfterBack() throws Exception {
		new SPField(app, SPField.FileName).setFirstIn(SPField.firstIn, false);
		// External storage is reported mounted, so the late download can write AD.jpg to the
		// external cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowChoreographer.setPaused(true);
		File ad = new File(app.getExternalCacheDir(), "AD.jpg");
		for (Class<? extends Activity> type : SPLASHES) {
			for (boolean back : new boolean[]{false, true}) {
				// Deleting the cached ad forces a download in every round.
				ad.delete();
				Activity splash;
				synchronized (Server.class) { // the backend answers nothing meanwhile
					splash = show(type, null);
					// Waits in wall time until the splash's handler has a message with what 3
					// queued, without running the looper.
					until(() -> handler(splash).hasMessages(3));
					// In the second round, back is pressed before the timeout falls due.
					if (back) splash.onBackPressed();
					// Advancing the clock by three seconds makes the timeout due while the backend
					// is still held.
					ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
				}
				// After the lock is released, waits until the handler has a message with what 1
				// queued, then runs one second of looper time.
				until(() -> handler(splash).hasMessages(1));
				idle(1);
				if (!back) assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
				// A second get returns null, so the splash started at most one screen, and none
				// after back.
				assertNull(shadowOf(splash).getNextStartedActivity());
				// The round ends only once the late download has written AD.jpg, so that download
				// cannot spill into the next round after the delete.
				until(ad::exists);
			}
		}
	}

	@Test
	public void withoutSessionMainOpensLogin() {
		MainActivity main = main();
		// With no session stored, MainActivity starts LoginActivity and finishes itself.
		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void headerShowsTheServerBalanceAndSignInCreditsOnceADay() {
		Users.User u = TestSupport.signIn(TestSupport.PHONE);
		MainActivity main = main();
		TestSupport.waitFor(() -> "5010".equals(balance(main)), 10000);
		// The header must show the same figure the backend's Ledger holds for the signed-in user.
		assertEquals(String.valueOf(Ledger.balance(u.id)), balance(main));
		// date_first_in holds today's day of the month once the day's sign-in is credited.
		assertEquals(today, config.getInt("date_first_in", 0));
		// Another start the same day, its mark lost: the server credits nothing and the app will ask again.
		config.edit().putInt("date_first_in", 0).commit();
		main();
		// After the second start the mark stays 0 and the balance is unchanged, so the server
		// credited nothing twice.
		TestSupport.waitFor(() -> config.getInt("date_first_in", -1) == 0, 10000);
		assertEquals(5010, Ledger.balance(u.id));
	}

	@Test
	public void lowBalanceRewardShowsItsDialogOnce() {
		// This user's balance is low enough that opening main shows the reward dialog.
		Users.User u = TestSupport.signIn("13800000002");
		MainActivity main = show(MainActivity.class, null);
		TestSupport.waitFor(() -> "150".equals(balance(main)), 10000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// date_day_redPackage holds today's day, marking the dialog as shown for today.
		assertEquals(today, config.getInt("date_day_redPackage", 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.d_sub).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The day's sign-in (+10) lands first, so no earlier balance reply can arrive after the last one.
		idle(1);
		TestSupport.waitFor(() -> Ledger.balance(u.id) == 160, 10000);
		// checkGlobal asks for the balance again; the header reaches 160 and no dialog is showing
		// afterwards.
		main.checkGlobal();
		TestSupport.waitFor(() -> "160".equals(balance(main)), 10000);
		assertEquals(160, Ledger.balance(u.id));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newerVersionOffersTheUpdateAndItsDownloadInstalls() throws Exception {
		// Reads backend.Main's private static version object by reflection and raises its code to
		// 99, above the app's own, with a download URL on the backend.
		JSONObject v = (JSONObject) field("backend.Main", "version");
		v.put("version_code", "99").put("version_name", "9.9").put("download_url", Server.base() + "/page/app.apk");
		TestSupport.signIn(TestSupport.PHONE);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Installs the downloads provider package in the shadow package manager, so that package
		// is present when the app uses DownloadManager.
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app.getPackageManager()).installPackage(downloads);
		main();
		TestSupport.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null, 10000);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(((TextView) popup.getContentView().findViewById(R.id.version_msg)).getText().toString().contains("9.9"));
		// Accepting the offer queues a download whose id the app saves under "preferences" in
		// "downloadComplete".
		popup.getContentView().findViewById(R.id.d_sub).performClick();
		long id = app.getSharedPreferences("downloadComplete", 0).getLong("preferences", 0);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals(Server.base() + "/page/app.apk", shadowOf(request).getUri().toString());
		// Marks the request successful and broadcasts completion with its id; idling delivers the
		// broadcast, and the app answers with an install intent carrying the APK MIME type.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	static Object field(String cls, String name) throws Exception {
		// getDeclaredField also finds private fields, and get(null) reads a static field.
		java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void tabsSwitchBalanceOpensRechargeAndBackTwiceExits() {
		TestSupport.signIn(TestSupport.PHONE);
		config.edit().putBoolean("isFirstIn", false).commit();
		MainActivity main = main();
		TextView title = (TextView) main.findViewById(R.id.title);
		// Each row pairs a tab's id with the title it must set; every click must set that title
		// and leave the tab selected.
		int[][] tabs = {{R.id.fl_bifen, R.string.bifen}, {R.id.fl_faxian, R.string.faxian}, {R.id.fl_wo, R.string.profile},
				{R.id.fl_jingcai, R.string.jingcai}};
		for (int[] tab : tabs) {
			main.findViewById(tab[0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(main.getString(tab[1]), title.getText().toString());
			assertTrue(main.findViewById(tab[0]).isSelected());
		}
		// After all four tabs have been visited, the fragment manager holds four fragments, one
		// per tab.
		assertEquals(4, main.getSupportFragmentManager().getFragments().size());
		// Tapping the balance opens the recharge screen.
		main.findViewById(R.id.tv_bocaibi).performClick();
		assertNotNull(next(main, RechargeMainActivity.class));
		idle(3);
		main.onBackPressed();
		// The first back press leaves main open; the second, with no looper time run between them,
		// finishes it.
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
