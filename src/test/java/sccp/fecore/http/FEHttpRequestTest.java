/*
 * Tests FEHttpRequest against a local HttpServer started for each test, whose handler echoes the
 * method, raw query and body as JSON with a running request count. Each call goes through a named
 * message queue started in setUp and stopped in tearDown. Replies come back as Messages on a
 * main-looper Handler made by recorder and are collected with await. The hit count shows whether a
 * reply came from the network or the cache; PostJson replies arrive with what 512 and Upload
 * replies with 513.
 */
package sccp.fecore.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import sccp.fecore.base.Doc;
import sccp.fecore.notify.FEMessageQueue;
import sccp.fecore.notify.FETaskHelper;
import sccp.fecore.storage.FEStdData;

/**
 * Requests through the task threads and the named queue, against a server in the test that
 * answers with what it saw and how many requests it has had.
 */
@RunWith(RobolectricTestRunner.class)
public class FEHttpRequestTest {

    HttpServer server;
    String url;
    /**
     * Counts every request the server handles since setUp; only the handler changes it, and tests
     * read it from the echoed reply.
     */
    int hits;
    /**
     * A name unique to this test instance, so its queue does not collide with another registered
     * in FEMessageQueue.
     */
    final String queue = "test" + hashCode();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url below reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The whole request body is read before replying so it can be echoed.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            int status = 200;
            byte[] reply;
            try {
                // hits is incremented as the reply is built, so the first request reports 1.
                reply = new JSONObject().put("method", exchange.getRequestMethod())
                        .put("query", exchange.getRequestURI().getRawQuery())
                        .put("body", body.toString("UTF-8")).put("hits", ++hits).toString().getBytes("UTF-8");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // /fail still sends the JSON echo, only with status 500.
            if (exchange.getRequestURI().getPath().equals("/fail")) status = 500;
            // /split answers in two writes, the first ending inside a character
            int part = reply.length;
            if (exchange.getRequestURI().getPath().equals("/split")) {
                reply = "{\"text\":\"比分\"}".getBytes(StandardCharsets.UTF_8);
                // The first 9 bytes are the opening up to the quote, so byte 10 is the first of
                // the three bytes of the next character.
                part = 10;
            }
            // The full length is announced up front, so the client reads one fixed-length body
            // that arrives in two pieces.
            exchange.sendResponseHeaders(status, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply, 0, part);
            out.flush();
            try {
                // The 200 ms pause is taken only for a split reply, giving the client time to read
                // the first piece by itself.
                Thread.sleep(part < reply.length ? 200 : 0);
            } catch (InterruptedException e) {
            }
            out.write(reply, part, reply.length - part);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        FEMessageQueue.startMessageQueue(queue);
        // Clears the data stored under the FEHTTP id, so a reply cached by an earlier test cannot
        // answer this one.
        FEStdData.cleanById("FEHTTP");
    }

    @After
    public void tearDown() {
        FEMessageQueue.stopMessageQueue(queue);
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    static Handler recorder(final List<Message> got) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Delivery must happen on the main thread.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
    }

    /** Idles the main looper until a reply arrives, and returns it. */
    static Message await(List<Message> got) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round so
        // messages posted from worker threads are dispatched.
        for (int i = 0; i < 1000 && got.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse("no reply", got.isEmpty());
        // Removes and returns the oldest reply, so consecutive awaits read replies in arrival
        // order.
        return got.remove(0);
    }

    static JSONObject json(Message msg) {
        // jsonObject is null when the body was not parsed as JSON, as in the 500 case.
        return ((FEHttpContent) msg.obj).jsonObject;
    }

    @Test
    public void uploadSendsPartsAndReachesTheHandlerOfItsLatestCall() throws Exception {
        File file = File.createTempFile("avatar", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("image-bytes".getBytes("UTF-8"));
        out.close();
        List<Message> posted = new ArrayList<>();
        List<Message> uploaded = new ArrayList<>();
        // One task name first for a post, then for an upload, as the feedback dialog does.
        FEHttpRequest.PostJson(queue, "feedback", recorder(posted), "0", url, "content", "text");
        // The post must complete before the upload reuses the same task name.
        assertEquals(512, await(posted).what);
        // Same task name with a new handler; the final check that posted stays empty shows the
        // upload reply goes only to this latest handler.
        FEHttpRequest.Upload(queue, "feedback", recorder(uploaded), url,
                new FEHttpfileParam[]{new FEHttpfileParam("avatar", file.getPath())}, "module", "ucenter");
        Message msg = await(uploaded);
        assertEquals(513, msg.what);
        assertEquals(200, ((FEHttpContent) msg.obj).responseCode);
        String body = json(msg).getString("body");
        // The body is the raw multipart text: a form field name, a blank line, its value; then the
        // file part with its filename and contents.
        assertTrue(body, body.contains("name=\"module\"\r\n\r\nucenter\r\n"));
        assertTrue(body, body.contains("name=\"avatar\"; filename=\"" + file.getName() + "\""));
        assertTrue(body, body.contains("image-bytes"));
        assertTrue(posted.isEmpty());
        file.delete();
    }

    @Test
    public void aCachedReplyServesWithinItsExpiryAndRefreshAsksTheNetwork() throws Exception {
        List<Message> got = new ArrayList<>();
        // Expiry 60 with the seconds clock below; this first call must reach the server, so hits
        // is 1.
        FEHttpRequest.GetJson(queue, "goods", recorder(got), "60", url, "module", "mall");
        assertEquals(1, json(await(got)).getInt("hits"));
        FEHttpRequest.GetJson(queue, "goods", recorder(got), "60", url, "module", "mall");
        Message msg = await(got);
        assertTrue(((FEHttpContent) msg.obj).cacheHit);
        // The second call within the 60 seconds is served from cache, so hits stays 1.
        assertEquals(1, json(msg).getInt("hits"));

        // A refresh delivers twice: the cached copy, then a network reply with hits 2.
        FEHttpRequest.PostJsonRefresh(queue, "goods", recorder(got), "60", url, "module", "mall");
        await(got); // the cached copy comes first
        assertEquals(2, json(await(got)).getInt("hits"));

        // Moving Robolectric's clock past the 60 seconds expires the cached copy, so the next
        // GetJson goes to the network.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        FEHttpRequest.GetJson(queue, "goods", recorder(got), "60", url, "module", "mall");
        msg = await(got);
        assertFalse(((FEHttpContent) msg.obj).cacheHit);
        assertEquals(3, json(msg).getInt("hits"));
        // After a short pause and another idle, no second delivery may have appeared for the
        // expired GetJson.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertTrue("one delivery per GetJson", got.isEmpty());
    }

    @Test
    public void aFailedRequestReachesTheHandlerWithoutJson() throws Exception {
        List<Message> got = new ArrayList<>();
        // A server error still reaches the handler, with what 512, no JSON and the 500 status
        // kept.
        FEHttpRequest.PostJson(queue, "fail", recorder(got), "60", url.replace("/api", "/fail"), "a", "1");
        Message msg = await(got);
        assertEquals(512, msg.what);
        assertNull(json(msg));
        assertEquals(500, ((FEHttpContent) msg.obj).responseCode);
    }

    @Test
    public void aCharacterSplitBetweenTwoReadsArrivesWhole() throws Exception {
        List<Message> got = new ArrayList<>();
        // Decoding each read separately would garble the split character, so the text must come
        // back whole.
        FEHttpRequest.PostJsonRefresh(queue, "split", recorder(got), "0", url.replace("/api", "/split"));
        assertEquals("比分", json(await(got)).getString("text"));
    }

    @Test
    public void aTaskAddedAsTheWorkerGoesToWaitRunsAndReportsItsStatus() throws Exception {
        List<Message> got = new ArrayList<>();
        // Registers the handler for task id image with what 512, so a task added straight through
        // FETaskHelper still reports to it.
        FEHttpRequest.listen(queue, "image", recorder(got), 512);
        Doc doc = new Doc();
        doc.set("taskid", "image");
        doc.set("method", "GET");
        doc.set("url", url.replace("/api", "/fail"));
        FETaskHelper helper = new FETaskHelper();
        // The name that the helper gives its first FEHttpImageTask worker thread, used to find its
        // state.
        String worker = "thread_" + FEHttpImageTask.class.getName() + "_0";
        // Holding the helper's lock keeps the worker BLOCKED once its queue check finds nothing;
        // after at most 500 tries of 10 ms the task is added anyway.
        synchronized (helper) {
            helper.init(FEHttpImageTask.class.getName(), 1, null);
            // the worker has found the queue empty and waits for the helper to wait on it
            for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().noneMatch(
                    t -> t.getName().equals(worker) && t.getState() == Thread.State.BLOCKED); i++) {
                Thread.sleep(10);
            }
            helper.addTask(doc);
        }
        // The image task fetches /fail, so a 500 status must reach the listener.
        assertEquals(500, ((FEHttpContent) await(got).obj).responseCode);
    }
}
