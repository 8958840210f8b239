package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Part of the stand-in backend: the wallet over the shared Ledger (wallet/get_my_money,
 * wallet/list_detail) and the recharge orders (payment/submit_order, payment/pay). The WeChat pay
 * it hands the app's orders to is a billing stand-in: it gives prepay data and never reports a
 * payment, so every recharge order stays unpaid and no coins are added.
 */
public final class Wallet {
	/** Coins that stay in the wallet: only what lies above is convertible (the store's 190601 rule). */
	static final long KEEP = 1000;
	static final long MAX_MONEY = 10000000, DAILY_MONEY = 5000;
	/** The merchant account of the pay stand-in: app id and partner id. */
	public static final String WX_APPID = "wxjallevanpay", WX_PARTNER = "1900000001";
	/** Recharge orders, oldest first: order_id, user_id, money, day, status ("unpaid" or "paid"), prepayid. */
	public static final List<JSONObject> orders = new ArrayList<JSONObject>();

	static {
		Server.onReset(seed -> orders.clear());
		Server.on("wallet", "get_my_money", Wallet::money);
		Server.on("wallet", "list_detail", Wallet::detail);
		Server.on("payment", "submit_order", Wallet::submit);
		Server.on("payment", "pay", Wallet::pay);
	}

	static Object money(Req r) {
		long balance = Ledger.balance(r.user.id);
		return Server.obj("obj_wallet", Server.obj("balance", String.valueOf(balance),
				"convertible", String.valueOf(Math.max(0, balance - KEEP))));
	}

	/** The first page_size entries of the user's ledger, newest first. */
	static Object detail(Req r) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm:ss");
		JSONArray list = new JSONArray();
		for (Ledger.Entry e : Ledger.of(r.user.id)) {
			if (list.length() >= r.num("page_size", 20)) break;
			Date d = new Date(e.time);
			list.put(Server.obj("id", e.id, "amount", String.valueOf(e.amount), "type", e.type, "action", e.type,
					"action_day", day.format(d), "action_time", time.format(d), "note", e.note));
		}
		return Server.obj("lst_wallet_detail", list);
	}

	/** A pending recharge order for money yuan: a whole number, at most 5000 paid a day. */
	static Object submit(Req r) throws Exception {
		String money = r.str("money");
		if (money.isEmpty()) throw new Fail(160100, "missing money");
		if (!money.matches("0*[1-9][0-9]*")) throw new Fail(160101, "money must be a whole number above 0");
		if (new BigInteger(money).compareTo(BigInteger.valueOf(MAX_MONEY)) > 0) throw new Fail(160102, "money above 10000000");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		long paid = Long.parseLong(money);
		for (JSONObject o : orders) {
			if (o.getString("user_id").equals(r.user.id) && o.getString("day").equals(today) && o.getString("status").equals("paid")) {
				paid += o.getLong("money");
			}
		}
		if (paid > DAILY_MONEY) throw new Fail(230000, "at most 5000 a day");
		String id = "R" + (orders.size() + 1);
		orders.add(Server.obj("order_id", id, "user_id", r.user.id, "money", Long.parseLong(money), "day", today, "status", "unpaid"));
		return Server.obj("str_order_id", id);
	}

	/** The prepay data of the user's unpaid order for the pay stand-in, with a digest of them as the sign. */
	static Object pay(Req r) throws Exception {
		JSONObject order = order(r.str("oid"));
		if (order == null || !order.getString("user_id").equals(r.user.id)) throw new Fail(160201, "no such order");
		if (!order.getString("status").equals("unpaid")) throw new Fail(160202, "order no longer payable");
		String prepayid = "wx" + UUID.randomUUID().toString().replace("-", "");
		String nonce = UUID.randomUUID().toString().replace("-", "");
		long ts = System.currentTimeMillis() / 1000;
		order.put("prepayid", prepayid);
		String sign = Server.md5(WX_APPID + WX_PARTNER + prepayid + nonce + ts);
		return Server.obj("obj_payment_data", Server.obj("appid", WX_APPID, "partnerid", WX_PARTNER, "prepayid", prepayid,
				"package", "Sign=WXPay", "noncestr", nonce, "timestamp", (int) ts, "sign", sign));
	}

	static JSONObject order(String id) throws Exception {
		for (JSONObject o : orders) if (o.getString("order_id").equals(id)) return o;
		return null;
	}
}
