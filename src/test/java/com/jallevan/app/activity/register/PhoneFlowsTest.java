/*
 * Walks the register, find-password and bind-phone flows screen by screen against the local
 * backend, reading the codes the server drew straight from its static state. The helpers chain the
 * steps in order: askCode enters the phone and waits for the picture-code popup, answer types the
 * drawn picture code, smsStep returns the intent for the SMS code screen, codeStep types the SMS
 * code and opens the password screen, and passwords submits both password fields. Each test then
 * checks the backend's Users and Accounts and the app's saved config.
 */
package com.jallevan.app.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.activity.setting.BindPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import backend.Accounts;
import backend.Captcha;
import backend.Users;

/** J6 register, J7 find password, J8 bind phone: phone and picture code, SMS code, password; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFlowsTest {
	/**
	 * A phone no user has in the backend, so registering with it creates a new user.
	 */
	static final String NEW_PHONE = "13900000001";

	@Before
	public void setUp() {
		// No user is signed in here: register and find password start signed out, and the tests
		// that need a session make their own.
		TestSupport.backend();
	}

	/**
	 * Callers pass null for screens that need no extras.
	 */
	static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The phone step: the picture-code popup, once its picture has come. */
	static View askCode(Activity screen, String phone) {
		((EditText) screen.findViewById(R.id.et_phone_num)).setText(phone);
		screen.findViewById(R.id.next).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The picture comes from the server asynchronously; a BitmapDrawable in ver_img shows that
		// it has loaded, so a code has been drawn.
		TestSupport.waitFor(() -> ((ImageView) popup.findViewById(R.id.ver_img)).getDrawable() instanceof BitmapDrawable, 10000);
		return popup;
	}

	/** Types the code that the server drew (after the prefix) and submits it. */
	static void answer(View popup, String kind, String key, String prefix) {
		// The server keeps the drawn code by kind and key; waiting until it is non-null keeps the
		// test from typing before it exists. A non-empty prefix makes the typed code wrong on
		// purpose.
		TestSupport.waitFor(() -> Captcha.peek(kind, key) != null, 10000);
		((EditText) popup.findViewById(R.id.login_ver)).setText(prefix + Captcha.peek(kind, key));
		popup.findViewById(R.id.d_sub).performClick();
	}

	/** Up to the SMS step: the InputCodeActivity that the phone screen opens. */
	static Intent smsStep(Activity screen, String phone, String kind) {
		// The signed-out flows keep their picture code under the loopback address.
		answer(askCode(screen, phone), kind, "127.0.0.1", "");
		// peek waits without consuming the intent; get then takes it, so the next call sees only
		// later intents.
		TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(InputCodeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, next.getStringExtra("phone_num"));
		return next;
	}

	/** The SMS code typed on InputCodeActivity; returns the password screen. */
	static InputPasswordActivity codeStep(Intent toCode, String code) {
		InputCodeActivity screen = open(InputCodeActivity.class, toCode);
		((EditText) screen.findViewById(R.id.et_code)).setText(code);
		screen.findViewById(R.id.next).performClick();
		// The intent the code screen starts opens the password screen with what the earlier steps
		// gathered.
		return open(InputPasswordActivity.class, shadowOf(screen).getNextStartedActivity());
	}

	static void passwords(InputPasswordActivity screen, String p1, String p2) {
		((EditText) screen.findViewById(R.id.et_pwd_1)).setText(p1);
		((EditText) screen.findViewById(R.id.et_pwd_2)).setText(p2);
		// Both fields are filled before next, so the screen compares the two entries.
		screen.findViewById(R.id.next).performClick();
	}

	@Test
	public void registerLogsTheNewUserIn() {
		RegisterActivity_2 reg = open(RegisterActivity_2.class, null);
		reg.findViewById(R.id.tv_description).performClick();
		assertEquals(PrivacyActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		Intent toCode = smsStep(reg, NEW_PHONE, "register");
		assertEquals("reg", toCode.getStringExtra("from"));
		// peekSms reads the SMS code the server recorded for this kind and phone.
		InputPasswordActivity pwd = codeStep(toCode, Accounts.peekSms("register", NEW_PHONE));
		passwords(pwd, "pass1234", "pass1234");
		// The confirm button turns visible once registration has succeeded; it is clicked only
		// after the checks below.
		TestSupport.waitFor(() -> pwd.findViewById(R.id.comfirm).getVisibility() == View.VISIBLE, 10000);

		Users.User u = Users.byPhone(NEW_PHONE);
		assertEquals("pass1234", u.password);
		// The new user's id saved in config shows the app has logged the user in.
		assertEquals(u.id, TestSupport.config().getString("user_id", ""));
		pwd.findViewById(R.id.comfirm).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(pwd).getNextStartedActivity().getComponent().getClassName());
		assertTrue(TestSupport.config().getBoolean("isLogin", false));
	}

	@Test
	public void registerWithATakenPhoneSendsNoSms() {
		RegisterActivity_2 reg = open(RegisterActivity_2.class, null);
		answer(askCode(reg, TestSupport.PHONE), "register", "127.0.0.1", "");
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("\u624b\u673a\u53f7\u5df2\u88ab\u6ce8\u518c", ShadowToast.getTextOfLatestToast());
		// The popup is closed and no SMS was recorded for the phone already in use.
		assertFalse(reg.popupWindow.isShowing());
		assertNull(Accounts.peekSms("register", TestSupport.PHONE));
	}

	@Test
	public void findPasswordSetsANewOneAndAsksToLogIn() {
		TestSupport.signIn(TestSupport.PHONE);
		// The session id saved at sign-in, checked after the reset to be gone from the server.
		String old = TestSupport.config().getString("id", "");
		Intent toCode = smsStep(open(FindPwdActivity.class, null), TestSupport.PHONE, "forget");
		assertEquals("forget", toCode.getStringExtra("from"));
		InputPasswordActivity pwd = codeStep(toCode, Accounts.peekSms("forget", TestSupport.PHONE));
		passwords(pwd, "newpass99", "newpass99");
		TestSupport.waitFor(pwd::isFinishing, 10000);

		assertEquals(LoginActivity.class.getName(), shadowOf(pwd).getNextStartedActivity().getComponent().getClassName());
		// The reset clears every saved setting, so the user has to log in again.
		assertTrue(TestSupport.config().getAll().isEmpty());
		assertEquals("newpass99", Users.byPhone(TestSupport.PHONE).password);
		assertNull(Users.session(old));
	}

	/** Mismatched passwords, then an expired SMS code: the password stays as it was. */
	@Test
	public void resetRejectsMismatchAndExpiredCode() throws Exception {
		Intent toPwd = smsStep(open(FindPwdActivity.class, null), TestSupport.PHONE, "forget");
		// Reuses the intent from the phone step, with its extras, to open the password screen
		// directly, adding the SMS code as msg_code by hand.
		toPwd.setClass(RuntimeEnvironment.getApplication(), InputPasswordActivity.class);
		toPwd.putExtra("msg_code", Accounts.peekSms("forget", TestSupport.PHONE));

		InputPasswordActivity pwd = open(InputPasswordActivity.class, toPwd);
		passwords(pwd, "newpass99", "newpass98");
		TestSupport.waitFor(pwd::isFinishing, 10000);
		// The two passwords differ, so the screen closes with a refusal and nothing is reset.
		assertEquals("\u4fee\u6539\u5931\u8d25\uff01\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4 ", ShadowToast.getTextOfLatestToast());

		// Reaches the private sms map of Accounts, keyed by kind and phone joined with "|", and
		// overwrites the entry's second element so that the code counts as expired.
		Field f = Accounts.class.getDeclaredField("sms");
		f.setAccessible(true);
		((Map<String, String[]>) f.get(null)).get("forget|" + TestSupport.PHONE)[1] = "0";
		// A fresh password screen from the same intent now submits the expired code.
		InputPasswordActivity again = open(InputPasswordActivity.class, toPwd);
		passwords(again, "newpass99", "newpass99");
		TestSupport.waitFor(again::isFinishing, 10000);
		// No next screen is started and the password is still the original one.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(TestSupport.PASSWORD, Users.byPhone(TestSupport.PHONE).password);
	}

	@Test
	public void bindPhoneAfterAWrongPictureCode() {
		// A user without a phone, given a session whose id and secret are written to config, so
		// the app acts as that user.
		Users.User u = Users.add(null, "guest123", "username", "guest", "gid", "1", "status", "1");
		Users.Session s = Users.newSession(u);
		TestSupport.config().edit()
				.putString("id", s.id).putString("secret", s.secret).commit();
		BindPhone bind = open(BindPhone.class, null);
		View popup = askCode(bind, "13900000002");
		// For bind_phone the code is kept under the user id; the prefix "9" makes the first answer
		// wrong.
		answer(popup, "bind_phone", u.id, "9");
		TextView err = (TextView) popup.findViewById(R.id.ver_err);
		// The error line shows while the popup stays open for a second try.
		TestSupport.waitFor(() -> err.getVisibility() == View.VISIBLE, 10000);
		// The code is read from the server again, so the second answer types whatever it holds
		// now.
		answer(popup, "bind_phone", u.id, "");
		TestSupport.waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null, 10000);
		Intent toCode = shadowOf(bind).getNextStartedActivity();
		assertEquals("bind", toCode.getStringExtra("from"));

		InputPasswordActivity pwd = codeStep(toCode, Accounts.peekSms("bind_phone", "13900000002"));
		passwords(pwd, "bound1234", "bound1234");
		TestSupport.waitFor(() -> pwd.findViewById(R.id.comfirm).getVisibility() == View.VISIBLE, 10000);
		// The bind updates the same User object the test created.
		assertEquals("13900000002", u.phone);
		assertEquals("bound1234", u.password);
	}
}
