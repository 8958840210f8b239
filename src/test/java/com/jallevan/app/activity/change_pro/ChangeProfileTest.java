package com.jallevan.app.activity.change_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.utils.PictureUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import backend.Users;

/** J11: the profile, the name that may be changed once, and a new avatar from the camera. */
@RunWith(RobolectricTestRunner.class)
public class ChangeProfileTest {
	Users.User user;
	ActivityController<ChangeProfile> controller;
	ChangeProfile profile;

	@Before
	public void setUp() {
		TestSupport.backend();
		user = TestSupport.signIn(TestSupport.PHONE);
		controller = Robolectric.buildActivity(ChangeProfile.class).setup();
		profile = controller.get();
		TestSupport.waitFor(() -> nickname().equals("player1"), 10000);
	}

	String nickname() {
		return ((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString();
	}

	/** Opens the name editor from the profile and saves the name. */
	EditNameActivity saveName(String name) {
		profile.findViewById(R.id.rl_nickname).performClick();
		EditNameActivity edit = Robolectric.buildActivity(EditNameActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.et_new_name)).setText(name);
		ShadowToast.reset();
		edit.findViewById(R.id.tv_save).performClick();
		TestSupport.waitFor(() -> edit.isFinishing() || ShadowToast.getLatestToast() != null, 10000);
		return edit;
	}

	/** A name too short is refused; one is saved and shown; a second change is refused. */
	@Test
	public void theNameIsChangedOnce() {
		saveName("abc");
		assertEquals("昵称长度应在4-16个字符之间", ShadowToast.getTextOfLatestToast());
		assertTrue(saveName("newname").isFinishing());
		assertEquals("newname", user.get("username"));
		// back on the profile, it reads the profile again
		controller.pause().resume();
		TestSupport.waitFor(() -> nickname().equals("newname"), 10000);
		saveName("another");
		assertEquals("修改失败！您已修改过昵称", ShadowToast.getTextOfLatestToast());
		assertEquals("newname", user.get("username"));
	}

	/** Opens the camera from the profile; it writes a 400x300 photo to the file it was given. */
	void shootPhoto() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		profile.findViewById(R.id.rl_change_img).performClick();
		PopupWindow choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		choice.getContentView().findViewById(R.id.tv_open_camera).performClick();
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (FileOutputStream out = new FileOutputStream(PictureUtil.getAccountImg())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void aPhotoIsCroppedUploadedAndServed() throws Exception {
		shootPhoto();
		TestSupport.waitFor(() -> !user.get("avatar_small").isEmpty(), 10000);
		assertTrue(TestSupport.config().getBoolean("accountImgChange", false));
		try (InputStream in = new URL(user.get("avatar_small")).openStream()) {
			Bitmap served = BitmapFactory.decodeStream(in);
			assertEquals(300, served.getWidth());
			assertEquals(300, served.getHeight());
		}
	}

	/** The session ended elsewhere (a password reset): the upload is refused and says so. */
	@Test
	public void aRefusedUploadSaysSo() throws Exception {
		Users.endSessions(user.id);
		shootPhoto();
		TestSupport.waitFor(() -> ShadowToast.showedToast("头像上传失败"), 10000);
		assertEquals("", user.get("avatar_small"));
	}
}
