package com.jallevan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.fragment.FragmentJingCai;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Guess;
import backend.Ledger;
import backend.Users;
import com.tencent.smtt.sdk.WebView;

/** Issue 10: the guessing tab and its links, the match detail, the bet slip and its orders, their payment and settlement, the history (J15-J18). */
@RunWith(RobolectricTestRunner.class)
public class GuessTest {
	/**
	 * The seed user signed in by setUp; balances are read and changed through its id.
	 */
	Users.User user;

	@Before
	public void setUp() {
		TestSupport.backend();
		// Every slip and page URL below is built from the session that this sign-in stores.
		user = TestSupport.signIn(TestSupport.PHONE);
	}

	/** The slip page's address as JingCaiDanActicity builds it for the signed-in user. */
	static String slipUrl() {
		SharedPreferences sp = TestSupport.config();
		// Without a stored session both parts are "", so the URL carries empty credentials.
		return Tool.getJINGCAIDANUri(sp.getString("id", ""), sp.getString("secret", ""));
	}

	/** A guess action posted as the page's script does: the page's own signed query, then the action's params. */
	static JSONObject page(String pageUrl, String action, String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Fields.appUrl).openConnection();
		c.setDoOutput(true);
		// The body is the page's encoded query, then module=guess&action=..., then the params; an
		// empty params string leaves a trailing "&".
		c.getOutputStream().write((Uri.parse(pageUrl).getEncodedQuery() + "&module=guess&action=" + action + "&" + params).getBytes("UTF-8"));
		// The `\A` delimiter reads the whole response as one token.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** The jallevan:// links of a page: its anchors and its script's. */
	static List<String> links(String html) {
		List<String> l = new ArrayList<String>();
		// Each link runs up to the next quote; "&amp;" is turned back into "&" so the query parts
		// separate. Links keep the order they have in the HTML.
		for (Matcher m = Pattern.compile("jallevan://[^'\"]+").matcher(html); m.find(); ) l.add(m.group().replace("&amp;", "&"));
		return l;
	}

	static String link(String html, String host) {
		// Returns the first link with that host, and fails the test if there is none.
		for (String l : links(html)) if (l.startsWith("jallevan://" + host)) return l;
		throw new AssertionError("no link " + host);
	}

	/** The page fires the link: the WebView hands it to the screen's client. */
	static void fire(WebView w, String link) {
		// True means the client took the link itself instead of letting the WebView load it.
		assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(w, link));
	}

	static String name(Intent started) {
		// Keeps the part after the last dot: "com.jallevan.app.activity.HistoryActivity" gives
		// "HistoryActivity".
		return started.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	static String token() {
		// "none" marks a signed-out session, which the login link test checks for.
		return TestSupport.config().getString("id", "none");
	}

	/** Picks the options and submits the slip (type 1 singles, 2 parlay) as the slip page does. */
	static JSONObject order(String url, String type, String amount, String... options) throws Exception {
		// Each option must be accepted with code "0" before the order is created from the slip.
		for (String o : options) assertEquals("0", page(url, "slip_add", "option_id=" + o).getString("code"));
		return page(url, "order_create", "type=" + type + "&amount=" + amount);
	}

	/** Pays the order as the confirmation page does. */
	static JSONObject pay(String url, JSONObject order) throws Exception {
		// Pays by the string order id that the creation reply carried.
		return page(url, "order_pay", "order_id=" + order.getJSONObject("data").getString("str_order_id"));
	}

	static ListView history(boolean finished) {
		HistoryActivity h = Robolectric.setupActivity(HistoryActivity.class);
		ListView list = (ListView) h.findViewById(R.id.history_list);
		if (finished) {
			// For finished orders, it waits until the first list shows its empty view, then taps
			// `end` to switch lists; either way it returns once the list shows at least one row.
			TestSupport.waitFor(() -> h.findViewById(R.id.ll_show_no_data).getVisibility() == View.VISIBLE, 10000);
			h.findViewById(R.id.end).performClick();
		}
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0, 10000);
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aPaidOrderShowsInHistoryAndMovesTheBalance() throws Exception {
		String url = slipUrl();
		// Singles at 100 on two options make an order of 200.
		JSONObject order = order(url, "1", "100", "511", "521");
		assertEquals(5000, Ledger.balance(user.id));
		// Creating the order moved nothing; paying takes the 200, leaving 4800, and the slip is
		// emptied.
		assertEquals("4800", pay(url, order).getJSONObject("data").getString("str_balance"));
		assertEquals("0", page(url, "slip", "").getJSONObject("data").getString("str_slip_count"));
		ListView list = history(false);
		assertEquals(1, list.getAdapter().getCount());
		// Builds the row straight from the adapter, with no layout needed.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("订单号:" + order.getJSONObject("data").getString("str_order_id"), text(row, R.id.order_id));
		assertEquals("200", text(row, R.id.order_amount));
		assertEquals(2, ((ListView) row.findViewById(R.id.guess_list)).getAdapter().getCount());
	}

	@Test
	public void settlementPaysTheWonRefundsTheCancelledAndFinishesTheOrders() throws Exception {
		String url = slipUrl();
		// Three singles at 100 cost 300 and the two-leg parlay costs 100, so 400 is paid out in
		// all.
		pay(url, order(url, "1", "100", "511", "522", "611"));
		pay(url, order(url, "2", "100", "521", "612"));
		Guess.settle("51", 1);
		// a single pays as soon as its guess is settled (100 x 1.70); the parlay waits for all its legs
		assertEquals(5000 - 400 + 170, Ledger.balance(user.id));
		Guess.settle("52", 1);
		Guess.settle("61", -1);
		// 522 lost, 611 cancelled (stake back); the parlay's cancelled leg counts 1: 100 x 1.85
		assertEquals(5000 - 400 + 170 + 100 + 185, Ledger.balance(user.id));
		// Both orders are now finished, so the history reads them from its second list.
		ListView list = history(true);
		assertEquals(2, list.getAdapter().getCount());
		// The parlay, the newer order, comes first.
		View parlay = list.getAdapter().getView(0, null, list);
		assertEquals("185", text(parlay, R.id.guoguan_amount_win));
		View singles = list.getAdapter().getView(1, null, list);
		// The won single paid 170 and the cancelled one gave back 100: 270 in all.
		assertEquals("270", text(singles, R.id.amount_win));
		ListView options = (ListView) singles.findViewById(R.id.guess_list);
		String[] labels = {"赢", "输", "取消"};
		for (int i = 0; i < 3; i++) assertEquals(labels[i], text(options.getAdapter().getView(i, null, options), R.id.guess_option_status));
	}

	@Test
	public void aSlipThatCostsMoreThanTheBalanceIsRefused() throws Exception {
		// This seed user's balance is 50, which leaves 49 after the spend below.
		Users.User poor = TestSupport.signIn("13800000002");
		String url = slipUrl();
		// singles cost the stake times the options: 2 x 30 > 50
		assertEquals("50302", order(url, "1", "30", "511", "611").getString("code"));
		// A parlay costs its stake once, 50, which the balance covers when it is created.
		JSONObject parlay = order(url, "2", "50");
		Ledger.add(poor.id, -1, "test", "spent meanwhile");
		// The 1 spent meanwhile makes payment fail with the same code, and the balance stays at
		// 49.
		assertEquals("50302", pay(url, parlay).getString("code"));
		assertEquals(49, Ledger.balance(poor.id));
	}

	@Test
	public void theGuessingTabLoadsTheHomePageAndFollowsItsLinks() throws Exception {
		// Only created and started, so the guessing fragment, the first one, can be read before
		// the screen resumes.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
		FragmentJingCai f = (FragmentJingCai) c.get().getSupportFragmentManager().getFragments().get(0);
		String url = f.webView.getUrl();
		assertTrue(url, url.startsWith(Fields.pageUrl + "/guess_home?") && url.contains("access_token=" + token()));
		MainActivity main = c.resume().visible().get();
		String html = TestSupport.page(url);
		String[] expected = {"JingCaiXQActivity game_id=5", "NewsDetail article_id=112", "ActivityDetail activity_id=301",
				"WebViewActivity url=" + Fields.pageUrl + "/about", "GoodsDetailActivity goods_id=21",
				"ProvisionalActivity imageUrl=" + Fields.pageUrl + "/image/2", "AddChannel",
				"JingCaiXQActivity game_id=4", "JingCaiXQActivity game_id=5", "JingCaiXQActivity game_id=6"};
		// Skips the page's first link and takes the next ten, one for each expected entry.
		List<String> links = links(html).subList(1, expected.length + 1);
		for (int i = 0; i < expected.length; i++) {
			fire(f.webView, links.get(i));
			Intent next = shadowOf(main).getNextStartedActivity();
			// Splits into at most three parts: "JingCaiXQActivity game_id=5" gives the name, the
			// key and "5", a URL value keeps any '=' it contains, and "AddChannel" stays a single
			// part.
			String[] e = expected[i].split("[ =]", 3);
			assertEquals(links.get(i), e[0], name(next));
			if (e.length > 1) assertEquals(links.get(i), e[2], next.getStringExtra(e[1]));
			// back from the channels the page reloads
			if (e.length == 1) shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
		}
		// Only the one result coming back from the channels has reloaded the page.
		assertEquals(1, shadowOf((android.webkit.WebView) f.webView.getView()).getReloadInvocations());
		// the page puts an option on the slip, then tells the app, which refreshes the header
		page(url, "slip_add", "option_id=411");
		fire(f.webView, "jallevan://addOption");
		TextView count = (TextView) main.findViewById(R.id.iv_jingcaidan_count);
		TestSupport.waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1"), 10000);
		// The login link signs the user out before opening the login screen, so the stored token
		// falls back to "none".
		fire(f.webView, "jallevan://login");
		assertEquals("LoginActivity", name(shadowOf(main).getNextStartedActivity()));
		assertEquals("none", token());
	}

	@Test
	public void theMatchDetailLoadsItsPageAndOpensTheLive() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), JingCaiXQActivity.class).putExtra("game_id", "5");
		// Only created: the test needs the web view's URL and the screen's clicks, not a resumed
		// screen.
		ActivityController<JingCaiXQActivity> c = Robolectric.buildActivity(JingCaiXQActivity.class, in).create();
		WebView w = (WebView) c.get().findViewById(R.id.txWebview);
		String url = w.getUrl();
		assertTrue(url, url.startsWith(Fields.pageUrl + "/game_detail?") && url.contains("game_id=5") && url.contains(token()));
		String html = TestSupport.page(url);
		// The page served for game 5 carries the match title.
		assertTrue(html.contains("<title>India vs Juliet</title>"));
		fire(w, link(html, "openLive"));
		Intent live = shadowOf(c.get()).getNextStartedActivity();
		// The live link opens a screen carrying the live page of the same game as its url extra.
		assertEquals(Fields.pageUrl + "/live?game_id=5", live.getStringExtra("url"));
		c.get().findViewById(R.id.iv_jingcaidan).performClick();
		assertEquals("JingCaiDanActicity", name(shadowOf(c.get()).getNextStartedActivity()));
		// The live screen loads exactly the url it was given.
		OpenLiveActivity o = Robolectric.buildActivity(OpenLiveActivity.class, live).setup().get();
		assertEquals(live.getStringExtra("url"), ((WebView) o.findViewById(R.id.txWebview)).getUrl());
	}

	@Test
	public void theSlipOrdersAndTheConfirmationPaysSharesAndOpensTheHistory() throws Exception {
		JingCaiDanActicity slip = Robolectric.setupActivity(JingCaiDanActicity.class);
		TextView balance = (TextView) slip.findViewById(R.id.tv_bocaibi);
		// The balance in the header comes from a reply, so the test waits for it.
		TestSupport.waitFor(() -> balance.getText().toString().equals("5000"), 10000);
		WebView w = (WebView) slip.findViewById(R.id.txWebview);
		assertTrue(w.getUrl(), w.getUrl().startsWith(Fields.pageUrl + "/slip?") && w.getUrl().contains(token()));
		String id = order(w.getUrl(), "1", "100", "511").getJSONObject("data").getString("str_order_id");
		assertTrue(TestSupport.page(w.getUrl()).contains("jallevan://guess_now?id="));
		// Fires a guess_now link with the id of the order just created; the confirmation screen is
		// then built from the intent it started.
		fire(w, "jallevan://guess_now?id=" + id);
		GuessOrderConfirmActivity confirm = Robolectric.buildActivity(GuessOrderConfirmActivity.class,
				shadowOf(slip).getNextStartedActivity()).setup().get();
		WebView cw = (WebView) confirm.findViewById(R.id.txWebview);
		String url = cw.getUrl();
		assertTrue(url, url.startsWith(Fields.pageUrl + "/order_confirm?") && url.contains("id=" + id) && url.contains(token()));
		// Pays through the confirmation page's own query, leaving 4900.
		assertEquals("0", page(url, "order_pay", "order_id=" + id).getString("code"));
		assertEquals(4900, Ledger.balance(user.id));
		String html = TestSupport.page(url);
		// The success link retitles the screen and finishes the slip screen beneath it.
		fire(cw, link(html, "guess_success"));
		assertEquals("支付成功", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
		assertTrue(slip.isFinishing());
		// The action button then opens the share popup.
		confirm.findViewById(R.id.action).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		fire(cw, link(html, "guess_history"));
		assertEquals("HistoryActivity", name(shadowOf(confirm).getNextStartedActivity()));
		// The history link opens the history and finishes the confirmation screen.
		assertTrue(confirm.isFinishing());
	}

	/** A payment-success link without its share_url still shows the order paid and shares it. */
	@Test
	public void aPaymentLinkWithoutShareUrlStillShares() {
		// Built with only an order id; the link below carries share text but no share_url.
		GuessOrderConfirmActivity confirm = Robolectric.buildActivity(GuessOrderConfirmActivity.class, new Intent().putExtra("id", "1")).setup().get();
		fire((WebView) confirm.findViewById(R.id.txWebview), "jallevan://guess_success?wenan_content=won");
		assertEquals("支付成功", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
		confirm.findViewById(R.id.action).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void aChannelLeftOutLeavesItsGamesOffTheHomePage() throws Exception {
		AddChannel a = Robolectric.setupActivity(AddChannel.class);
		ListView list = (ListView) a.findViewById(R.id.channel_list);
		// All three channels load, and all three start out checked.
		TestSupport.waitFor(() -> list.getCount() == 3 && list.getCheckedItemCount() == 3, 10000);
		// The home page URL reuses the slip URL's signed query with the path swapped.
		String home = slipUrl().replace("/slip?", "/guess_home?");
		assertTrue(TestSupport.page(home).contains("Golf vs Hotel"));
		// Unchecking the first channel is saved through a reply, so the page is fetched again
		// until that channel's game has gone.
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestSupport.waitFor(() -> {
			try {
				return !TestSupport.page(home).contains("Golf vs Hotel");
			} catch (Exception e) {
				// `waitFor` takes a BooleanSupplier, which cannot throw checked exceptions, so a
				// failed fetch is rethrown as an AssertionError.
				throw new AssertionError(e);
			}
		}, 10000);
		// Games of the other channels stay on the page.
		assertTrue(TestSupport.page(home).contains("Kilo vs Lima"));
	}
}
