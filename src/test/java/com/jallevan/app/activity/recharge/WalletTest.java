package com.jallevan.app.activity.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.utils.Fields;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Ledger;
import backend.Users;
import backend.Wallet;

/** Issue 14 (J30, J31): the recharge page and the balance detail show the server's wallet; recharges stay unpaid. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	Users.User user;
	/** The screen under test: destroyed after each test, so that no late reply reaches the next one. */
	ActivityController<?> screen;

	@Before
	public void setUp() {
		TestSupport.backend();
		user = TestSupport.signIn(TestSupport.PHONE);
		// A redemption in the store took 300 of the 5000 coins.
		Ledger.add(user.id, -300, "store", "redeem");
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
	}

	static String text(TextView v) {
		return v.getText().toString();
	}

	/** J30: the balance shown is the server's; a WeChat recharge goes to the stand-in and stays pending. */
	@Test
	public void rechargeStaysPending() throws Exception {
		screen = Robolectric.buildActivity(RechargeMainActivity.class).setup();
		RechargeMainActivity a = (RechargeMainActivity) screen.get();
		TextView balance = a.findViewById(R.id.tv_balance);
		TestSupport.waitFor(() -> text(balance).equals("4700"), 10000);
		assertEquals("4700", text(a.findViewById(R.id.tv_guess_balance)));
		assertEquals("3700", text(a.findViewById(R.id.tv_convertible)));

		a.findViewById(R.id.btn_100).performClick();
		TestSupport.waitFor(() -> Wallet.WX_APPID.equals(Fields.WEICHAT_APP_ID), 10000);
		JSONObject order = Wallet.orders.get(0);
		assertEquals(100, order.getLong("money"));
		assertTrue(order.has("prepayid"));

		// Back from WeChat, which paid nothing: the balance is fetched again and has not moved.
		screen.pause().resume();
		balance.setText("");
		TestSupport.waitFor(() -> text(balance).equals("4700"), 10000);
		assertEquals("unpaid", order.getString("status"));
		assertEquals(4700, Ledger.balance(user.id));
	}

	/** J30: a custom amount of 0 is refused by the page, one that is not whole by the server. */
	@Test
	public void customAmountRejected() {
		screen = Robolectric.buildActivity(RechargeMainActivity.class).setup();
		RechargeMainActivity a = (RechargeMainActivity) screen.get();
		String[][] cases = {{"0", "金额不能为0"}, {"12.5", "充值金额必须是大于0的整数"}};
		for (String[] c : cases) {
			a.findViewById(R.id.btn_diy).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.diy_num)).setText(c[0]);
			dialog.findViewById(R.id.confirm).performClick();
			TestSupport.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()), 10000);
		}
		assertTrue(Wallet.orders.isEmpty());
	}

	/** J30: the wallet page's order above the day's limit: the server's refusal shows and the overlay goes. */
	@Test
	public void orderAboveTheDayLimitRefused() {
		screen = Robolectric.buildActivity(RechargeBalance.class).setup();
		RechargeBalance a = (RechargeBalance) screen.get();
		((EditText) a.findViewById(R.id.edit_count)).setText("6000");
		((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
		a.findViewById(R.id.tv_wechat_pay).performClick();
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals("at most 5000 a day230000", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	/** J31: the ledger, newest first, 20 rows, then more when scrolled to the bottom. */
	@Test
	public void ledgerPages() {
		for (int i = 1; i <= 23; i++) Ledger.add(user.id, i, "guess", "win " + i);
		screen = Robolectric.buildActivity(BalanceDetailActivity.class).setup();
		BalanceDetailActivity a = (BalanceDetailActivity) screen.get();
		RecyclerView list = a.findViewById(R.id.recyclerView);
		TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20, 10000);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_description);
		assertEquals("win 23", text(first));
		list.scrollToPosition(19);
		TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25, 10000);
	}
}
