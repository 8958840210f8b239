/*
 * Each check posts a signed call through FEHttpRequest on its own queue and waits for the
 * main-looper handler to store the reply. It then reads the code field of the parsed JSON. The
 * queue has to be started before the first call, because a queue that is not started delivers
 * nothing and the wait would run out.
 */
package com.jallevan.app;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jallevan.app.utils.Fields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/** Issue 4: the app's signed calls reach the backend, and its checks answer with their codes. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	Message reply;
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because it is recycled once handleMessage returns. A non-null
			// reply is what the wait polls for.
			reply = Message.obtain(msg);
		}
	};

	/** Sends module/action signed with this secret, as the screens sign, and returns the reply's code. */
	String code(String secret, String module, String action) throws Exception {
		String ts = "" + System.currentTimeMillis();
		reply = null;
		// The timestamp in the task name gives each call its own task id and reply target. The
		// signature is MD5 of secret, app secret and timestamp, the same way ShareUtils signs.
		FEHttpRequest.PostJson("BackendTest", "call" + ts, handler, Fields.cache_expire_sec_0, Fields.appUrl,
				"module", module, "action", action, "appid", Fields.appid, "access_token", TestSupport.config().getString("id", ""),
				"app_ts", ts, "app_signature", FEString.stringMD5(secret + Fields.app_secret + ts));
		TestSupport.waitFor(() -> reply != null, 10000);
		return ((FEHttpContent) reply.obj).jsonObject.getString("code");
	}

	@Test
	public void signedCallsAndTheSharedCodes() throws Exception {
		TestSupport.backend();
		FEMessageQueue.startMessageQueue("BackendTest");
		TestSupport.signIn(TestSupport.PHONE);
		String secret = TestSupport.config().getString("secret", "");
		assertEquals("0", code(secret, "global", "data"));
		assertEquals("-9998", code("wrong", "global", "data"));
		assertEquals("-999999997", code(secret, "global", "nope"));
		assertEquals("-999999999", code(secret, "nope", "data"));
	}
}
