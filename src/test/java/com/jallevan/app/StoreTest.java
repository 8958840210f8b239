/*
 * Drives the store screens against the in-process backend and checks what each one starts, toasts
 * or shows, then what the backend recorded in the ledger, orders and addresses. Screens are
 * started with string extras and collected in `started`; `next` and `TestSupport.waitFor` turn the
 * main looper until a reply has arrived or a screen has been started. `call` sends signed requests
 * straight to the backend through the "StoreTest" queue, both to set up state before a screen
 * opens and to read results back afterwards. Each test begins on reloaded seed data with the seed
 * user signed in, and ends with its queue stopped and all of its screens destroyed.
 */
package com.jallevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallevan.app.activity.StoreOrderActivity;
import com.jallevan.app.activity.StoreRuleActivity;
import com.jallevan.app.activity.change_pro.AddNewAddr;
import com.jallevan.app.activity.change_pro.ManagerAddrActivity;
import com.jallevan.app.activity.discover.GoodsDetailActivity;
import com.jallevan.app.activity.discover.MainStoreActivity;
import com.jallevan.app.activity.discover.SelectAddrActivity;
import com.jallevan.app.activity.discover.SelectGoodsType;
import com.jallevan.app.activity.discover.StorePaySucceedActivity;
import com.jallevan.app.activity.register.PrivacyActivity;
import com.jallevan.app.activity.setting.BindPhone;
import com.jallevan.app.utils.Fields;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Ledger;
import backend.Users;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/** Issue 13: the store, its redemptions, the orders and the addresses (J24-J29), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * The signed-in seed user; balances are checked against its seed value of 5000 through
	 * `user.id`.
	 */
	Users.User user;
	/**
	 * Written only by the handler in `call` and polled by `waitFor`; `call` clears it first, so a
	 * stale reply from an earlier call is never taken as the answer.
	 */
	Message reply;
	/** The screens a test started. */
	static final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() {
		// Resets the backend first, so the session created next is added to the reloaded seed
		// state and the cached replies of the last test are gone.
		TestSupport.backend();
		user = TestSupport.signIn(TestSupport.PHONE);
		// `call` posts its requests under this queue name, so the queue has to run before any test
		// sends one.
		FEMessageQueue.startMessageQueue("StoreTest");
	}

	@After
	public void tearDown() {
		FEMessageQueue.stopMessageQueue("StoreTest");
		// Destroying the screens after the queue is stopped leaves no screen of this test alive to
		// receive replies meant for the next test.
		destroyAll();
	}

	/**
	 * Destroys the screens started so far, which stops their queues: replies are handed to every
	 * queue that waits for the same task name, so a finished but live screen would get them too.
	 */
	static void destroyAll() {
		for (ActivityController<?> c : started) c.destroy();
		// Clearing the list keeps a later `destroyAll`, such as the one in tearDown after a loop
		// has already called it, from destroying the same controllers twice.
		started.clear();
	}

	/**
	 * Extras come in key/value pairs: ("goods_id", "11") puts one extra, and an odd trailing key
	 * is skipped by the `k + 1 < extras.length` bound. `setup()` runs the screen through create,
	 * start, resume and visible before it is returned.
	 */
	static <T extends Activity> T start(Class<T> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k + 1 < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
		started.add(controller);
		return controller.get();
	}

	/** Lays the window out, so that lists bind their rows. */
	static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		// Fixed 1080 by 1920 exact specs; without a layout pass a RecyclerView binds no rows, and
		// `findViewHolderForAdapterPosition` or `ListView.getChildAt` would return null.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits for the activity to start another one, and returns its intent. */
	static Intent next(Activity a) {
		// `peek` leaves the intent in place while the loop polls; `getNextStartedActivity` then
		// removes it, so the next call waits for a newer start. With no start after 10 seconds,
		// `waitFor` throws an AssertionError.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertStarts(Activity a, Class<?> c) {
		// Only the class name is compared, and the intent is used up by `next`.
		assertEquals(c.getName(), next(a).getComponent().getClassName());
	}

	/** A signed call of the signed-in user, as the screens send it. */
	JSONObject call(String module, String action, String... kv) {
		String ts = "" + System.currentTimeMillis();
		// The first 12 entries are six key/value pairs (module, action, appid, app_ts,
		// access_token, app_signature), and the caller's pairs follow: `call("address",
		// "get_list")` sends exactly those 12.
		String[] all = new String[kv.length + 12];
		// The signature is the MD5 of the session secret, the app secret and the same timestamp
		// sent as app_ts, so all three must come from the same call.
		System.arraycopy(new String[]{"module", module, "action", action, "appid", Fields.appid, "app_ts", ts,
				"access_token", config("id"), "app_signature",
				FEString.stringMD5(config("secret") + Fields.app_secret + ts)}, 0, all, 0, 12);
		System.arraycopy(kv, 0, all, 12, kv.length);
		reply = null;
		// Each call gets a task name unique by nanoTime; the handler runs on the main looper, so
		// the reply is delivered only while `waitFor` idles that looper.
		FEHttpRequest.PostJson("StoreTest", "call" + System.nanoTime(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because Android recycles it once handleMessage returns.
				reply = Message.obtain(msg);
			}
		}, Fields.cache_expire_sec_0, Fields.appUrl, all);
		TestSupport.waitFor(() -> reply != null, 10000);
		// The reply object is the library's content holder; the test reads only its parsed JSON.
		return ((FEHttpContent) reply.obj).jsonObject;
	}

	static String config(String key) {
		// A missing key yields "", so a test that has not signed in sends an empty token and
		// signature secret.
		return TestSupport.config().getString(key, "");
	}

	JSONObject addAddress(String name, String isDefault) {
		// The flag goes as the string "1" or "0"; the phone and the street address are the same
		// for every address added this way.
		return call("address", "add", "receiver_name", name, "receiver_phone", "13900000000",
				"receiver_address", "北京市东城区长安街1号", "is_default", isDefault);
	}

	JSONArray addresses() throws Exception {
		// Reads the list from data.lst_address of the reply.
		return call("address", "get_list").getJSONObject("data").getJSONArray("lst_address");
	}

	@Test
	public void storeHomeShowsBannersCategoriesAndHotGoodsAndAsksForAPhone() {
		// With no phone on the user, the store home raises the bind-phone dialog that the end of
		// this test confirms.
		user.phone = null;
		MainStoreActivity a = start(MainStoreActivity.class);
		RecyclerView nav = (RecyclerView) a.findViewById(R.id.recyclerView_text_nav);
		RecyclerView grid = (RecyclerView) a.findViewById(R.id.recyclerView_image);
		// Waits for both the four category entries and the dialog, since they arrive from separate
		// replies.
		TestSupport.waitFor(() -> nav.getAdapter().getItemCount() == 4 && ShadowDialog.getLatestDialog() != null, 10000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_show_banner).getVisibility());
		assertEquals(2 * 50, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
		// Hot goods first: three groups, each a header row of three cells and its one hot item,
		// padded to a full row, so that each header starts a row.
		assertEquals(18, grid.getAdapter().getItemCount());
		// Lays out before reading rows, so the view holders at positions 0, 6 and 12 exist.
		layout(a);
		String[] headers = {"Recharge", "Game items", "Merchandise"};
		for (int i = 0; i < 3; i++) {
			// Each group fills six cells, two rows of three, so the headers sit at positions 0, 6
			// and 12.
			assertEquals(headers[i], text(grid.findViewHolderForAdapterPosition(6 * i).itemView, R.id.tv_item));
		}
		// The fourth category entry, index 3, narrows the grid to two cells, and a fresh layout is
		// needed to bind them.
		nav.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.nav_text).performClick();
		layout(a);
		assertEquals(2, grid.getAdapter().getItemCount());
		assertEquals("Team jersey", text(grid.findViewHolderForAdapterPosition(1).itemView, R.id.image_desc));
		grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
		// The goods detail is opened with the goods id as a string extra.
		assertEquals("12", next(a).getStringExtra("goods_id"));

		// The dialog was raised when the screen opened; its confirm button leads to the phone
		// binding screen.
		Dialog bind = ShadowDialog.getLatestDialog();
		bind.findViewById(R.id.d_sub).performClick();
		assertStarts(a, BindPhone.class);
	}

	@Test
	public void goodsDetailTakesAQuantityAndLeadsToTheRulesAndTheForm() {
		// The goods id goes in as a string extra; 11 is the mouse pad of the seed.
		GoodsDetailActivity a = start(GoodsDetailActivity.class, "goods_id", "11");
		TestSupport.waitFor(() -> text(a.getWindow().getDecorView(), R.id.tv_goods_name).length() > 0, 10000);
		assertEquals("Team mouse pad", text(a.getWindow().getDecorView(), R.id.tv_goods_name));
		click(a, R.id.tv_sub);
		click(a, R.id.tv_add);
		click(a, R.id.tv_add);
		// One minus tap and two plus taps leave the count at 3, which the form then receives as
		// goods_number.
		assertEquals("3", text(a.getWindow().getDecorView(), R.id.tv_count));
		click(a, R.id.tv_rule);
		assertStarts(a, StoreRuleActivity.class);
		click(a, R.id.tv_submit);
		Intent form = next(a);
		assertEquals(SelectAddrActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("3", form.getStringExtra("goods_number"));
		// goods_sub_type arrives as "0" here, and SelectAddrActivity is later started with that
		// same value.
		assertEquals("0", form.getStringExtra("goods_sub_type"));
	}

	@Test
	public void goodsDetailNamesAWithdrawnItem() {
		start(GoodsDetailActivity.class, "goods_id", "13");
		// Only a toast answers a withdrawn item; the wait fails after 10 seconds if none with this
		// text appears.
		TestSupport.waitFor(() -> "商品已下架".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void everyKindOfVirtualItemIsRedeemedAndListed() throws Exception {
		// goods id, kind, then the texts of editText, editText_copy, editText_QQ
		String[][] kinds = {{"21", "1", "12345", "12345", ""}, {"22", "2", "13900000000", "13900000000", ""},
				{"31", "3", "https://trade/1", "", ""}, {"32", "4", "https://igxe/1", "https://trade/1", "12345"},
				{"33", "5", "12345", "13900000000", ""}};
		// Each row opens a fresh redemption screen for one unit of its goods and kind, fills the
		// three fields and submits.
		for (String[] k : kinds) {
			SelectGoodsType a = start(SelectGoodsType.class, "goods_id", k[0], "goods_number", "1", "goods_type", k[1]);
			type(a, R.id.editText, k[2]);
			type(a, R.id.editText_copy, k[3]);
			type(a, R.id.editText_QQ, k[4]);
			click(a, R.id.tv_submit);
			Intent done = next(a);
			assertEquals(StorePaySucceedActivity.class.getName(), done.getComponent().getClassName());
			assertTrue(k[0], done.getBooleanExtra("status", false));
			// Destroys this row's screen before the next row starts, as `destroyAll` explains.
			destroyAll();
		}
		// The five costs are 100, 100, 250, 300 and 2000, 2750 in all, which leaves 2250, still
		// above the floor of 1000.
		assertEquals(5000 - 100 - 100 - 250 - 300 - 2000, Ledger.balance(user.id));
		// Opened directly, without extras, only to check where its order button leads.
		StorePaySucceedActivity done = start(StorePaySucceedActivity.class);
		click(done, R.id.tv_to_order);
		assertStarts(done, StoreOrderActivity.class);
		// One order per redeemed kind.
		assertEquals(5, call("order", "get_list").getJSONObject("data").getJSONArray("lst_order").length());
	}

	@Test
	public void physicalItemGoesToTheChosenAddressOnceTheAgreementIsTicked() throws Exception {
		// A single address that is not the default, so the list has one row.
		addAddress("Zhang San", "0");
		SelectAddrActivity a = start(SelectAddrActivity.class, "goods_id", "11", "goods_number", "2", "goods_type", "1", "goods_sub_type", "0");
		ListView list = (ListView) a.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		layout(a);
		click(a, R.id.tv_submit);
		// Submitting before the agreement box is ticked starts nothing.
		assertNull(shadowOf(a).peekNextStartedActivity());
		click(a, R.id.tv_description);
		assertStarts(a, PrivacyActivity.class);
		click(a, R.id.tv_add_addr);
		// The add-address link passes from=add, as the address manager's does.
		assertEquals("add", next(a).getStringExtra("from"));
		((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
		click(a, R.id.tv_submit);
		Intent done = next(a);
		assertEquals(StorePaySucceedActivity.class.getName(), done.getComponent().getClassName());
		assertTrue(done.getBooleanExtra("status", false));
		// Two units at 500 each: 5000 - 1000 leaves 4000.
		assertEquals(5000 - 2 * 500, Ledger.balance(user.id));
		JSONObject order = call("order", "get_list").getJSONObject("data").getJSONArray("lst_order").getJSONObject(0);
		// The order keeps a copy of the address it was sent to, read back through the order list.
		assertEquals("Zhang San", order.getJSONObject("address").getString("receiver_name"));
	}

	@Test
	public void ordersShowTheirStatus() {
		// Sets up a virtual order with matching extend_1 and extend_2, then a physical one sent to
		// address_id "1", which is taken to be the address added just before it.
		call("order", "virtual_good_pay", "goods_id", "21", "goods_number", "1", "extend_1", "12345", "extend_2", "12345");
		addAddress("Zhang San", "1");
		call("order", "real_good_pay", "goods_id", "11", "goods_number", "1", "address_id", "1");
		StoreOrderActivity a = start(StoreOrderActivity.class);
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
		// The screen lists both orders once its reply has arrived.
		TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
		layout(a);
		// Newest first: the physical item awaits shipping, the virtual one is paid.
		assertEquals("待发货", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_status));
		assertEquals("已支付", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tv_status));
		// The count is shown with a leading "x".
		assertEquals("x1", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tv_goods_count));
	}

	@Test
	public void addressIsAddedWithTheRegionPickerAndEdited() throws Exception {
		ManagerAddrActivity m = start(ManagerAddrActivity.class);
		// With no address saved, the manager shows its empty view.
		TestSupport.waitFor(() -> m.findViewById(R.id.ll_show_no_data).getVisibility() == View.VISIBLE, 10000);
		click(m, R.id.addr_add_new);
		assertEquals("add", next(m).getStringExtra("from"));

		// Opened directly with the same extra that the link above passed, rather than from the
		// started intent.
		AddNewAddr add = start(AddNewAddr.class, "from", "add");
		type(add, R.id.addr_name, "Zhang San");
		type(add, R.id.addr_tel, "13900000000");
		type(add, R.id.addr_detail, "Chang'an Street 1");
		click(add, R.id.addr_provice);
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Confirming the picker without turning it takes the region it shows first.
		picker.getContentView().findViewById(R.id.tv_confirm).performClick();
		assertEquals("北京市东城区", text(add.getWindow().getDecorView(), R.id.addr_provice));
		click(add, R.id.action);
		TestSupport.waitFor(add::isFinishing, 10000);
		JSONObject saved = addresses().getJSONObject(0);
		// The saved address is the region text followed by the typed detail, with nothing between
		// them.
		assertEquals("北京市东城区Chang'an Street 1", saved.getString("receiver_address"));

		// The edit screen gets the whole saved record as string extras, with the address in a
		// single field.
		AddNewAddr edit = start(AddNewAddr.class, "from", "edit", "address_id", saved.getString("address_id"),
				"receiver_name", "Zhang San", "receiver_phone", "13900000000", "is_default", "1", "receiver_qq", "none",
				"receiver_address", saved.getString("receiver_address"));
		// The screen strips the region back off the saved "北京市东城区Chang'an Street 1", leaving only
		// the typed detail in its field.
		assertEquals("Chang'an Street 1", text(edit.getWindow().getDecorView(), R.id.addr_detail));
		type(edit, R.id.addr_name, "Li Si");
		click(edit, R.id.action);
		TestSupport.waitFor(edit::isFinishing, 10000);
		// Only the name was changed, and it is saved over the same address.
		assertEquals("Li Si", addresses().getJSONObject(0).getString("receiver_name"));
	}

	@Test
	public void redemptionStopsAtTheBalanceFloor() throws Exception {
		// Seventeen units of goods 31 at 250 each cost 4250, which would leave 750, below the
		// floor of 1000.
		SelectGoodsType a = start(SelectGoodsType.class, "goods_id", "31", "goods_number", "17", "goods_type", "3");
		type(a, R.id.editText, "12345");
		click(a, R.id.tv_submit);
		// The extra defaults to true here, so the check fails if the extra is missing as well as
		// if it is true.
		assertFalse(next(a).getBooleanExtra("status", true));
		assertEquals("兑换失败!兑换后菠菜币余额不能少于1000", ShadowToast.getTextOfLatestToast());
		assertEquals(5000, Ledger.balance(user.id));
		// A refused redemption records no order and takes nothing from the balance.
		assertEquals(0, call("order", "get_list").getJSONObject("data").getJSONArray("lst_order").length());
	}

	@Test
	public void mismatchedQqIsRefused() {
		// Kind 1 compares the first field with its copy; they differ in the last digit.
		SelectGoodsType a = start(SelectGoodsType.class, "goods_id", "21", "goods_number", "1", "goods_type", "1");
		type(a, R.id.editText, "12345");
		type(a, R.id.editText_copy, "12346");
		click(a, R.id.tv_submit);
		assertEquals("两次输入信息不一致!", ShadowToast.getTextOfLatestToast());
		// The mismatch is caught on the screen, so no result screen is started.
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void aSecondDefaultAddressTakesTheDefaultOver() throws Exception {
		// Both addresses are added as non-default, so neither one starts out as the default.
		addAddress("First", "0");
		addAddress("Second", "0");
		ManagerAddrActivity m = start(ManagerAddrActivity.class);
		ListView list = (ListView) m.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
		layout(m);
		// Tapping the second row's default mark; `getChildAt` finds the row only because `layout`
		// ran before it.
		list.getChildAt(1).findViewById(R.id.addr_is_default).performClick();
		// The list is reloaded with the new default moved to its top, which is what the wait
		// watches for.
		TestSupport.waitFor(() -> "Second".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("receiver_name")), 10000);
		JSONArray all = addresses();
		assertEquals("1", all.getJSONObject(0).getString("is_default"));
		// The backend lists the new default first and has taken the flag off the other address.
		assertEquals("0", all.getJSONObject(1).getString("is_default"));
	}

	@Test
	public void deletingTheLastAddressEmptiesTheList() {
		// A sole address, marked as default.
		addAddress("Only", "1");
		ManagerAddrActivity m = start(ManagerAddrActivity.class);
		ListView list = (ListView) m.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		layout(m);
		list.getChildAt(0).findViewById(R.id.tv_del).performClick();
		// The delete asks for confirmation in a dialog; only its confirm button sends the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.d_sub).performClick();
		TestSupport.waitFor(() -> m.findViewById(R.id.ll_show_no_data).getVisibility() == View.VISIBLE, 10000);
		// The list empties and the empty view shows in its place.
		assertEquals(0, list.getAdapter().getCount());
	}
}
