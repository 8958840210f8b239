/*
 * Drives SettingActivity and its help popup while a user is signed in and the storage permissions
 * are granted. The first test fills the cache directory and lets MainActivity store the server's
 * switches in "config". It then works the cache, switch, about and update rows. The other tests
 * open the help popup through help() and submit feedback, checking what reached the backend's
 * UCenter.feedback list. Toasts and text are polled wherever a reply arrives off the main thread.
 */
package com.jallevan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.UCenter;
import cn.finalteam.galleryfinal.PickActivity;

/** J12: the settings (cache, switches, about, update check) and the help popup (service phone, feedback). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {
	/**
	 * This is an instance field, so it is read afresh for each test, since JUnit builds a new test
	 * object per test method.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences config;
	SettingActivity settings;

	@Before
	public void setUp() {
		TestSupport.backend();
		TestSupport.signIn(TestSupport.PHONE);
		config = TestSupport.config();
		// Both permissions are granted before any screen is built, so the screens find them
		// already held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void cacheSwitchesAboutAndUpdateCheck() throws Exception {
		// A 4096-byte file in the cache directory makes the cache size shown something other than
		// "0B" before clearing.
		File cached = new File(app.getCacheDir(), "cached.bin");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[4096]);
		}
		// the main screen stores the server's switches; the settings then show the update row
		Robolectric.setupActivity(MainActivity.class);
		// "1" under show_check_upgrade is the switch that makes SettingActivity show tv_update;
		// the default "0" keeps the wait going until MainActivity has stored it.
		TestSupport.waitFor(() -> "1".equals(config.getString("show_check_upgrade", "0")), 10000);
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_update).getVisibility());
		TextView size = (TextView) settings.findViewById(R.id.tv_cache);
		assertNotEquals("0B", size.getText().toString());
		settings.findViewById(R.id.tv_clear_cache).performClick();
		// d_sub on the confirmation dialog starts the clearing, which finishes off the main
		// thread, so the size readout is polled.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.d_sub).performClick();
		TestSupport.waitFor(() -> size.getText().toString().equals("0B"), 10000);
		assertFalse(cached.exists());

		// One click on each switch stores false; each default passed to getBoolean is the opposite
		// of the expected value, so a missing key also fails.
		settings.findViewById(R.id.iv_new_msg).performClick();
		settings.findViewById(R.id.iv_no_rece).performClick();
		assertFalse(config.getBoolean("msgNotify", true));
		assertFalse(config.getBoolean("noRece", true));
		settings.findViewById(R.id.iv_new_msg).performClick();
		assertTrue(config.getBoolean("msgNotify", false));

		settings.findViewById(R.id.tv_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// The reset ensures the wait can only pass on a toast from the update check.
		ShadowToast.reset();
		settings.findViewById(R.id.tv_update).performClick();
		TestSupport.waitFor(() -> "当前已为最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** Opens the help popup from the settings and waits for the service phone. */
	View help() {
		// The settings field is assigned here, so callers get both the screen and the popup.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.tv_help).performClick();
		View v = shadowOf(app).getLatestPopupWindow().getContentView();
		// The service phone text fills in only after the backend's reply, so the popup is returned
		// once it has.
		TestSupport.waitFor(() -> ((TextView) v.findViewById(R.id.kefu_phone)).getText().toString().equals("客服电话:4008000000"), 10000);
		return v;
	}

	@Test
	public void feedbackWithAPhotoReachesTheServer() throws Exception {
		View v = help();
		// the photo slot opens the gallery, where the user picks one image
		v.findViewById(R.id.img_one).performClick();
		// PickActivity is built from the intent the photo slot started.
		PickActivity pick = Robolectric.buildActivity(PickActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		File photo = new File(app.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 64x48 JPEG is written so the picked file decodes as an image.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Answers the picker's own request for a result with the file's Uri, as if the user chose
		// it.
		shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		// The first slot's delete button is visible once the photo fills the slot.
		assertEquals(View.VISIBLE, v.findViewById(R.id.img_del1).getVisibility());

		((EditText) v.findViewById(R.id.kefu_content)).setText("The scores tab is slow");
		((EditText) v.findViewById(R.id.kefu_QQ)).setText("12345");
		v.findViewById(R.id.kefu_submit).performClick();
		TestSupport.waitFor(() -> "反馈成功!感谢您的支持！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		JSONObject sent = UCenter.feedback.get(0);
		assertEquals("The scores tab is slow", sent.getString("content"));
		// The backend got the typed content and exactly one image.
		assertEquals(1, sent.getJSONArray("images").length());
	}

	@Test
	public void feedbackWithoutContentIsNotSent() {
		View v = help();
		((EditText) v.findViewById(R.id.kefu_QQ)).setText("12345");
		v.findViewById(R.id.kefu_submit).performClick();
		// The empty-content toast appears at once, before anything is sent.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// Idling runs any queued work, so a send slipped onto the looper would have reached the
		// backend before the empty check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(UCenter.feedback.isEmpty());
	}
}
