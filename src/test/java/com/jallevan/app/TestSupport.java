package com.jallevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Server;
import backend.Users;
import sccp.fecore.http.FEHttpRequestTask;
import sccp.fecore.notify.Queues;
import sccp.fecore.storage.FEStdData;

/** Shared by the tests: the backend, a signed-in seed user, and waiting for replies. */
public final class TestSupport {
	/** The seed user with a balance of 5000 (stubs/backend/seed.json). */
	public static final String PHONE = "13800000001";
	public static final String PASSWORD = "abc12345";

	/**
	 * Starts the backend (once), reloads its state from the seed, drops the app's cached replies and
	 * stops the message queues of screens left by an earlier test. The image loader is set up as the
	 * splash does it, for the screens that a test opens past the splash.
	 */
	public static void backend() {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
		}
		Server.start();
		Server.reset();
		FEStdData.cleanById(FEHttpRequestTask.StdDataId);
		Queues.stopAll();
	}

	/** Signs in the seed user with this phone: a new session, stored in prefs "config" as Tool.login does. */
	public static Users.User signIn(String phone) {
		Users.User u = Users.byPhone(phone);
		Users.Session s = Users.newSession(u);
		config().edit()
				.putString("id", s.id).putString("secret", s.secret).putString("user_id", u.id)
				.putString("gid", u.get("gid")).putString("username", u.get("username"))
				.putString("status", u.get("status")).putBoolean("isLogin", true).commit();
		return u;
	}

	/** The app's prefs "config", where the session lies. */
	public static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of a page the backend serves, as a web view would load it. */
	public static String page(String url) throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}
}
