/*
 * Drives LoginActivity under Robolectric, typing into the phone and password fields and clicking
 * buttons as a user would, against the backend that TestSupport.backend() prepares before each
 * test. The helpers type, login, waitForReply and submitCaptcha all act on the shared activity
 * field, and they poll with TestSupport.waitFor because replies arrive off the main thread. Tests
 * then read the "config" preferences, toasts, popups and the next started intent. The last test
 * drives SettingActivity's logout instead, with MainActivity.main set so that logout has a screen
 * to finish.
 */
package com.jallevan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import backend.Captcha;
import backend.Server;
import backend.Users;

/** J4 and J5: login by phone and password, its rules and popups, and the third-party buttons. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The controller is kept, not only the activity, so a test can move the screen through pause
	 * and resume.
	 */
	ActivityController<LoginActivity> controller;
	LoginActivity activity;

	@Before
	public void setUp() {
		// The backend is prepared before the activity is built, so the new screen starts against
		// this test's backend state.
		TestSupport.backend();
		// setup() carries the activity through create, start and resume, so its views are laid out
		// and clicks reach their listeners.
		controller = Robolectric.buildActivity(LoginActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Fills both fields without clicking anything, because some tests submit through the captcha
	 * popup's button instead of the login button.
	 */
	void type(String phone, String pwd) {
		((EditText) activity.findViewById(R.id.login_phone)).setText(phone);
		((EditText) activity.findViewById(R.id.login_pws)).setText(pwd);
	}

	/** Clicks login and waits for the reply (the logging-in popup goes). */
	void login(String phone, String pwd) {
		type(phone, pwd);
		// The popup must be up right after the click: it appears only once the field checks pass
		// and the request goes out, which fieldChecksSendNothing relies on in reverse.
		activity.findViewById(R.id.login_btn).performClick();
		assertTrue(activity.loginPopup.isShowing());
		waitForReply();
	}

	/** The logging-in popup goes with the reply, or stays up while the screen closes after a login. */
	void waitForReply() {
		TestSupport.waitFor(() -> !activity.loginPopup.isShowing() || activity.isFinishing(), 10000);
	}

	/** The captcha popup's picture, once it has arrived. */
	void waitForPicture() {
		TestSupport.waitFor(() -> activity.ver_img.getDrawable() instanceof BitmapDrawable, 10000);
	}

	void submitCaptcha(String text) {
		activity.ver_et.setText(text);
		// The old popup is already closed after the earlier login(), so keeping it would let
		// waitForReply pass at once; dropping it relies on the submit assigning a fresh logging-in
		// popup, and waitForReply then waits for that one.
		activity.loginPopup = null;
		// d_sub is the captcha popup's submit button; it sends the picture code together with
		// whatever phone and password the fields hold.
		activity.popupWindow.getContentView().findViewById(R.id.d_sub).performClick();
		waitForReply();
	}

	@Test
	public void loginStoresTheSessionAndOpensMain() {
		login(TestSupport.PHONE, TestSupport.PASSWORD);
		// getNextStartedActivity removes the intent it returns, so later calls see only starts
		// made after this one.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		SharedPreferences sp = TestSupport.config();
		assertTrue(sp.getBoolean("isLogin", false));
		assertEquals("1001", sp.getString("user_id", ""));
		assertEquals("player1", sp.getString("username", ""));
		// The stored id and secret must match the session the backend keeps for that id, so the
		// saved login is one the server knows.
		Users.Session s = Users.session(sp.getString("id", ""));
		assertEquals(s.secret, sp.getString("secret", ""));
		// a stored login skips the screen
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The second screen finds isLogin already true and finishes during setup, before any
		// input.
		assertTrue(again.isFinishing());
	}

	@Test
	public void fieldChecksSendNothing() {
		// Each row holds a phone, a password and the toast expected for them: an empty phone, an
		// empty password, a five-character password, and an eleven-digit number starting with 128.
		String[][] cases = {{"", "abc12345", "\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a"},
				{TestSupport.PHONE, "", "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"},
				{TestSupport.PHONE, "abc12", "\u5bc6\u7801\u5fc5\u987b\u4e3a6-16\u4e2a\u5b57\u6bcd\u6216\u6570\u5b57\u5b57\u7b26\u7ec4\u5408"},
				{"12800000001", "abc12345", "\u624b\u673a\u683c\u5f0f\u4e0d\u6b63\u786e"}};
		for (String[] c : cases) {
			type(c[0], c[1]);
			activity.findViewById(R.id.login_btn).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// loginPopup stays null for every row, so no request was sent; it only gets created
			// once the checks pass.
			assertNull(activity.loginPopup);
		}
	}

	/** Wrong passwords, then the captcha popup: a wrong picture code, an expired one, the right one. */
	@Test
	public void captchaAfterRepeatedWrongPasswords() throws Exception {
		// The first three wrong passwords each get the plain error toast, and no captcha popup is
		// created yet.
		for (int n = 0; n < 3; n++) {
			login(TestSupport.PHONE, "wrong123");
			assertEquals("\u624b\u673a\u53f7\u6216\u5bc6\u7801\u9519\u8bef", ShadowToast.getTextOfLatestToast());
			assertNull(activity.popupWindow);
		}
		login(TestSupport.PHONE, "wrong123"); // the server now asks for a picture code (10500)
		assertTrue(activity.popupWindow.isShowing());
		waitForPicture();

		// Prefixing "x" to the code the backend holds for the "login" key and this address makes
		// the submitted code certainly wrong.
		submitCaptcha("x" + Captcha.peek("login", "127.0.0.1"));
		assertEquals("\u56fe\u7247\u9a8c\u8bc1\u7801\u9519\u8bef", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.err.getVisibility());

		// After a failed submit, the test waits until the backend again holds a code for this key
		// before reading it.
		TestSupport.waitFor(() -> Captcha.peek("login", "127.0.0.1") != null, 10000);
		// The private static codes map is reached by reflection; setting the entry's second slot
		// to "0" turns the current code into the expired case this test's Javadoc names.
		Field f = Captcha.class.getDeclaredField("codes");
		f.setAccessible(true);
		((Map<String, String[]>) f.get(null)).get("login|127.0.0.1")[1] = "0";
		submitCaptcha(Captcha.peek("login", "127.0.0.1"));
		assertEquals("\u56fe\u7247\u9a8c\u8bc1\u7801\u5df2\u8fc7\u671f", ShadowToast.getTextOfLatestToast());

		TestSupport.waitFor(() -> Captcha.peek("login", "127.0.0.1") != null, 10000);
		// The right password goes back into the fields, since submitCaptcha sends whatever they
		// hold with the code.
		type(TestSupport.PHONE, TestSupport.PASSWORD);
		submitCaptcha(Captcha.peek("login", "127.0.0.1"));
		// With the right code and password, the login completes and MainActivity is started.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A picture code sent while the server keeps silent: the timeout closes the logging-in popup. */
	@Test
	public void captchaSubmitTimesOut() {
		type(TestSupport.PHONE, TestSupport.PASSWORD);
		// Calling initPopup directly puts up the captcha popup without the wrong-password rounds.
		activity.initPopup(activity, activity.loginlayout);
		activity.ver_et.setText("1234");
		// While this lock is held, the popup can close only through the activity's own timeout;
		// the lock is released once waitForReply returns.
		synchronized (Server.class) { // the server answers nothing meanwhile
			activity.popupWindow.getContentView().findViewById(R.id.d_sub).performClick();
			waitForReply();
		}
		assertEquals("\u767b\u5f55\u8d85\u65f6", ShadowToast.getTextOfLatestToast());
	}

	/** A held account gets the cool-down popup, which dials customer service. */
	@Test
	public void coolDownPopupDials() {
		// Setting the user's status to "0" before logging in gives the held-account reply that
		// opens the cool-down popup.
		Users.byPhone(TestSupport.PHONE).set("status", "0");
		login(TestSupport.PHONE, TestSupport.PASSWORD);
		assertTrue(activity.coolPopup.isShowing());
		// c_sub starts an ACTION_DIAL intent for the number in R.string.phoneNum.
		activity.coolPopup.getContentView().findViewById(R.id.c_sub).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + activity.getString(R.string.phoneNum), dial.getDataString());
		activity.coolPopup.getContentView().findViewById(R.id.c_cancel).performClick();
		assertFalse(activity.coolPopup.isShowing());
		// After cancelling, isLogin is still false, so a held account stores no session.
		assertFalse(TestSupport.config().getBoolean("isLogin", false));
	}

	/** J5: the stand-ins complete no sign-in; the app stays on the login screen, unlocked. */
	@Test
	public void thirdPartyLoginComesBackCancelled() {
		for (int id : new int[]{R.id.login_qq, R.id.login_sina}) {
			// The reset makes each assertion see only the toast from this button.
			ShadowToast.reset();
			activity.findViewById(id).performClick();
			// The cancelled toast is posted to the main looper, so idling runs it before it is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("\u53d6\u6d88\u6388\u6743", ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();

		activity.findViewById(R.id.login_wechat).performClick();
		// The loading popup is found as the application's latest popup window rather than through
		// an activity field.
		PopupWindow loading = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(loading.isShowing());
		activity.findViewById(R.id.login_qq).performClick(); // locked while WeChat is asked
		shadowOf(Looper.getMainLooper()).idle();
		// A null toast shows the login_qq click did nothing while the login_wechat request was
		// pending.
		assertNull(ShadowToast.getTextOfLatestToast());
		// Pausing and resuming, with no result coming back, closes the loading popup and leaves
		// the login screen open.
		controller.pause().resume();
		assertFalse(loading.isShowing());
		assertFalse(activity.isFinishing());
	}

	/** J9: logout from the settings ends the session, clears "config", unregisters push and opens login. */
	@Test
	public void logoutEndsTheSession() {
		// signIn stores a session in "config"; its id is read now because logout clears the
		// preferences.
		TestSupport.signIn(TestSupport.PHONE);
		SharedPreferences sp = TestSupport.config();
		String id = sp.getString("id", "");
		// Registers push for user 1001, so logout has a registration to undo before the "tpush"
		// preferences are checked.
		XGPushManager.registerPush(activity, "1001", new XGIOperateCallback() {
			public void onSuccess(Object data, int flag) {}
			public void onFail(Object data, int errCode, String msg) {}
		});
		// MainActivity.main is the static screen that logout finishes; a plain Activity is enough
		// for the isFinishing check at the end.
		MainActivity.main = Robolectric.buildActivity(Activity.class).setup().get();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The first tv_logout opens a confirmation popup, and the tv_logout inside that popup
		// confirms.
		settings.findViewById(R.id.tv_logout).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_logout).performClick();
		// Waits until the backend no longer knows the session id read before logout.
		TestSupport.waitFor(() -> Users.session(id) == null, 10000);
		// sp is the same "config" file, and it must be completely empty afterwards, not just
		// logged out.
		assertTrue(sp.getAll().isEmpty());
		assertTrue(activity.getSharedPreferences("tpush", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MainActivity.main.isFinishing());
	}
}
