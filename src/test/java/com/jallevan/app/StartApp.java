package com.jallevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.Server;

/**
 * The start command (README "Start"; left out of the normal test run): starts the backend replacement,
 * launches the manifest's launcher activity and follows the start chain: splash with its ad, the first-run guide,
 * the main screen, the login screen it sends a visitor to, and after signing in there the main screen
 * with each of its tabs. Each screen shown is saved as target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	final Application app = RuntimeEnvironment.getApplication();
	int count;

	@Test
	public void start() throws Exception {
		Server.start();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// the ad picture arrives from the backend, which stands in for its host; then it fades in and counts
		// down, on the app's clock alone while the splash is saved midway
		ShadowChoreographer.setPaused(true);
		Activity splash = show(launch);
		TestSupport.waitFor(() -> splash.findViewById(com.jallevan.app.R.id.time).getVisibility() == View.VISIBLE, 10000);
		settle(1000);
		save(splash, "splash");
		ShadowChoreographer.setPaused(false);
		Activity guide = show(next(splash));
		ViewPager pager = (ViewPager) guide.findViewById(com.jallevan.app.R.id.viewPager);
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i, false);
			save(guide, "guide" + (i + 1));
		}
		for (int i = 0; i < pager.getChildCount(); i++) {
			View join = pager.getChildAt(i).findViewById(com.jallevan.app.R.id.join);
			if (join.getVisibility() == View.VISIBLE) join.performClick();
		}
		Activity main = show(next(guide));
		save(main, "main");
		Activity login = show(next(main));
		save(login, "login");
		((EditText) login.findViewById(com.jallevan.app.R.id.login_phone)).setText(TestSupport.PHONE);
		((EditText) login.findViewById(com.jallevan.app.R.id.login_pws)).setText(TestSupport.PASSWORD);
		login.findViewById(com.jallevan.app.R.id.login_btn).performClick();
		main = show(next(login));
		settle(3000);
		int[] tabs = {com.jallevan.app.R.id.fl_jingcai, com.jallevan.app.R.id.fl_bifen, com.jallevan.app.R.id.fl_faxian,
				com.jallevan.app.R.id.fl_wo};
		String[] names = {"main-signed-in", "tab-scores", "tab-discover", "tab-me"};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			settle(3000);
			save(main, names[i]);
		}
	}

	Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		shown.put(c.get(), c);
		return c.get();
	}

	final Map<Activity, ActivityController<? extends Activity>> shown = new HashMap<>();

	/** The intent of the next screen that from starts, while the app's clock and replies run on; from ends if it finished. */
	Intent next(Activity from) throws Exception {
		for (int i = 0; i < 300 && shadowOf(from).peekNextStartedActivity() == null; i++) settle(100);
		if (from.isFinishing()) shown.get(from).close();
		return shadowOf(from).getNextStartedActivity();
	}

	/** Lets ms pass on the app's clock and in replies from the backend. */
	static void settle(int ms) throws Exception {
		for (int i = 0; i < ms / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	void save(Activity a, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screens", String.format("%02d-%s.png", ++count, name));
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + f);
	}
}
