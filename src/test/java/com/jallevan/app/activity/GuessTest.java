package com.jallevan.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import backend.Guess;
import backend.Ledger;
import backend.Users;

/** Issue 10: the bet slip's orders, their payment and settlement, and the guess history (J17, J18). */
@RunWith(RobolectricTestRunner.class)
public class GuessTest {
	Users.User user;

	@Before
	public void setUp() {
		TestSupport.backend();
		user = TestSupport.signIn(TestSupport.PHONE);
	}

	/** The slip page's address as JingCaiDanActicity builds it for the signed-in user. */
	static String slipUrl() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
		return Tool.getJINGCAIDANUri(sp.getString("id", ""), sp.getString("secret", ""));
	}

	/** A guess action posted as the page's script does: the page's own signed query, then the action's params. */
	static JSONObject page(String pageUrl, String action, String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Fields.appUrl).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write((Uri.parse(pageUrl).getEncodedQuery() + "&module=guess&action=" + action + "&" + params).getBytes("UTF-8"));
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** Picks the options and submits the slip (type 1 singles, 2 parlay) as the slip page does. */
	static JSONObject order(String url, String type, String amount, String... options) throws Exception {
		for (String o : options) assertEquals("0", page(url, "slip_add", "option_id=" + o).getString("code"));
		return page(url, "order_create", "type=" + type + "&amount=" + amount);
	}

	/** Pays the order as the confirmation page does. */
	static JSONObject pay(String url, JSONObject order) throws Exception {
		return page(url, "order_pay", "order_id=" + order.getJSONObject("data").getString("str_order_id"));
	}

	static ListView history(boolean finished) {
		HistoryActivity h = Robolectric.setupActivity(HistoryActivity.class);
		ListView list = (ListView) h.findViewById(R.id.history_list);
		if (finished) {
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
		JSONObject order = order(url, "1", "100", "511", "521");
		assertEquals(5000, Ledger.balance(user.id));
		assertEquals("4800", pay(url, order).getJSONObject("data").getString("str_balance"));
		assertEquals("0", page(url, "slip", "").getJSONObject("data").getString("str_slip_count"));
		ListView list = history(false);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("订单号:" + order.getJSONObject("data").getString("str_order_id"), text(row, R.id.order_id));
		assertEquals("200", text(row, R.id.order_amount));
		assertEquals(2, ((ListView) row.findViewById(R.id.guess_list)).getAdapter().getCount());
	}

	@Test
	public void settlementPaysTheWonRefundsTheCancelledAndFinishesTheOrders() throws Exception {
		String url = slipUrl();
		pay(url, order(url, "1", "100", "511", "522", "611"));
		pay(url, order(url, "2", "100", "521", "612"));
		Guess.settle("51", 1);
		// a single pays as soon as its guess is settled (100 x 1.70); the parlay waits for all its legs
		assertEquals(5000 - 400 + 170, Ledger.balance(user.id));
		Guess.settle("52", 1);
		Guess.settle("61", -1);
		// 522 lost, 611 cancelled (stake back); the parlay's cancelled leg counts 1: 100 x 1.85
		assertEquals(5000 - 400 + 170 + 100 + 185, Ledger.balance(user.id));
		ListView list = history(true);
		assertEquals(2, list.getAdapter().getCount());
		View parlay = list.getAdapter().getView(0, null, list);
		assertEquals("185", text(parlay, R.id.guoguan_amount_win));
		View singles = list.getAdapter().getView(1, null, list);
		assertEquals("270", text(singles, R.id.amount_win));
		ListView options = (ListView) singles.findViewById(R.id.guess_list);
		String[] labels = {"赢", "输", "取消"};
		for (int i = 0; i < 3; i++) assertEquals(labels[i], text(options.getAdapter().getView(i, null, options), R.id.guess_option_status));
	}

	@Test
	public void aSlipThatCostsMoreThanTheBalanceIsRefused() throws Exception {
		Users.User poor = TestSupport.signIn("13800000002");
		String url = slipUrl();
		// singles cost the stake times the options: 2 x 30 > 50
		assertEquals("50302", order(url, "1", "30", "511", "611").getString("code"));
		JSONObject parlay = order(url, "2", "50");
		Ledger.add(poor.id, -1, "test", "spent meanwhile");
		assertEquals("50302", pay(url, parlay).getString("code"));
		assertEquals(49, Ledger.balance(poor.id));
	}
}
