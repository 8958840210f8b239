package com.jallevan.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jallevan.app.utils.Fields;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.Server;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.http.FEHttpfileParam;
import sccp.fecore.notify.FEMessageQueue;

/** Issue 4: the app's signed calls reach the stand-in backend and its checks answer with their codes. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	static final String QUEUE = "BackendTest";
	Message reply;
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			reply = Message.obtain(msg);
		}
	};

	@Before
	public void setUp() {
		TestSupport.backend();
		Server.on("test", "whoami", r -> Server.obj("uid", r.user.id, "text", r.str("text"),
				"file", r.files.containsKey("pic") ? r.files.get("pic").filename + ":" + r.files.get("pic").bytes.length : ""));
		Server.open("test", "hello", r -> Server.obj("uid", r.user == null ? "" : r.user.id));
		FEMessageQueue.startMessageQueue(QUEUE);
	}

	@After
	public void tearDown() {
		FEMessageQueue.stopMessageQueue(QUEUE);
	}

	/** Signs the pairs as the screens do, with the secret in prefs "config", and waits for the reply. */
	JSONObject call(String secret, String... kv) {
		SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
		String ts = "" + System.currentTimeMillis();
		String[] all = new String[kv.length + 8];
		System.arraycopy(new String[]{"appid", Fields.appid, "access_token", config.getString("id", ""), "app_ts", ts,
				"app_signature", FEString.stringMD5(secret + Fields.app_secret + ts)}, 0, all, 0, 8);
		System.arraycopy(kv, 0, all, 8, kv.length);
		reply = null;
		FEHttpRequest.PostJson(QUEUE, "call" + ts, handler, Fields.cache_expire_sec_0, Fields.appUrl, all);
		TestSupport.waitFor(() -> reply != null, 10000);
		assertEquals(512, reply.what);
		return ((FEHttpContent) reply.obj).jsonObject;
	}

	String secret() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getString("secret", "");
	}

	@Test
	public void signedCallReachesTheServerAsTheUser() throws Exception {
		String uid = TestSupport.signIn(TestSupport.PHONE).id;
		JSONObject jo = call(secret(), "module", "test", "action", "whoami");
		assertEquals("0", jo.getString("code"));
		assertEquals(uid, jo.getJSONObject("data").getString("uid"));
		assertEquals("-9998", call("wrong", "module", "test", "action", "whoami").getString("code"));
	}

	@Test
	public void unknownActionAndModule() throws Exception {
		TestSupport.signIn(TestSupport.PHONE);
		assertEquals("-999999997", call(secret(), "module", "test", "action", "nope").getString("code"));
		assertEquals("-999999999", call(secret(), "module", "nope", "action", "whoami").getString("code"));
	}

	@Test
	public void preLoginCallsAreSignedWithTheAppSecretAlone() throws Exception {
		assertEquals("0", call("", "module", "test", "action", "hello").getString("code"));
		assertEquals("-9999", call("", "module", "test", "action", "whoami").getString("code"));
	}

	@Test
	public void uploadTextPartsAreDecodedAndFilesKept() throws Exception {
		TestSupport.signIn(TestSupport.PHONE);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a b.jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[]{1, 2, 3, '\r', '\n', '-', '-', 4});
		out.close();
		String ts = "" + System.currentTimeMillis();
		reply = null;
		FEHttpRequest.Upload(QUEUE, "upload", handler, Fields.appUrl, new FEHttpfileParam[]{new FEHttpfileParam("pic", f.getPath())},
				"module", "test", "action", "whoami", "appid", Fields.appid, "access_token",
				RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getString("id", ""),
				"app_ts", ts, "app_signature", FEString.stringMD5(secret() + Fields.app_secret + ts), "text", "\u4f60\u597d & =1");
		TestSupport.waitFor(() -> reply != null, 10000);
		assertEquals(513, reply.what);
		JSONObject data = ((FEHttpContent) reply.obj).jsonObject.getJSONObject("data");
		assertEquals("\u4f60\u597d & =1", data.getString("text"));
		assertEquals("a b.jpg:8", data.getString("file"));
	}
}
