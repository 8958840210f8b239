package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend: the coin store (mall/home, mall/get_detail), its redemptions and
 * orders (order/*) and the shipping addresses (address/*). Goods (with their stock), categories and
 * banners come from seed.json "goods", "goods_categories" and "banners"; redemptions are paid in
 * coins through the shared Ledger.
 */
final class Store {
	/** goods_id -> goods: goods_id, category_id, title, image, summary, detail, price, total (stock), sold, goods_type, goods_sub_type, is_hot, on_sale. */
	static final Map<String, JSONObject> goods = new LinkedHashMap<String, JSONObject>();
	static final List<JSONObject> categories = new ArrayList<JSONObject>();
	static JSONArray banners = new JSONArray();
	/** user id -> the user's orders, newest first, as order/get_list sends them. */
	static final Map<String, List<JSONObject>> orders = new HashMap<String, List<JSONObject>>();
	/** user id -> the user's addresses; at most one has is_default "1". */
	static final Map<String, List<JSONObject>> addresses = new HashMap<String, List<JSONObject>>();
	static int lastOrder, lastAddress;

	static {
		Server.onReset(seed -> {
			goods.clear();
			categories.clear();
			orders.clear();
			addresses.clear();
			lastOrder = lastAddress = 0;
			JSONArray a = seed.getJSONArray("goods");
			for (int i = 0; i < a.length(); i++) {
				JSONObject g = new JSONObject(a.getJSONObject(i).toString());
				goods.put(g.getString("goods_id"), g);
			}
			a = seed.getJSONArray("goods_categories");
			for (int i = 0; i < a.length(); i++) categories.add(a.getJSONObject(i));
			banners = new JSONArray();
			a = seed.getJSONArray("banners");
			for (int i = 0; i < a.length(); i++) {
				JSONObject b = new JSONObject(a.getJSONObject(i).toString());
				banners.put(b.put("image", Server.base() + b.getString("image")));
			}
		});
		// Placeholder pictures (goods, banners, game categories): /page/image/<n> shows the number n.
		Server.page("image", r -> Captcha.png(r.path.replaceAll("[^0-9]", "")));
		Server.on("mall", "home", Store::home);
		Server.on("mall", "get_detail", Store::detail);
		Server.on("order", "check_bind", r -> Server.obj("is_bind", r.user.phone == null || r.user.phone.isEmpty() ? "0" : "1"));
		Server.on("order", "virtual_good_pay", r -> redeem(r, "12", r.str("extend_1").equals(r.str("extend_2")), "extend_1", "extend_2"));
		Server.on("order", "game_goods_pay", r -> redeem(r, "34", true, "extend_1"));
		Server.on("order", "common_goods_pay", r -> redeem(r, "5", true, "extend_1", "extend_2"));
		Server.on("order", "real_good_pay", r -> redeem(r, "0", true));
		Server.on("order", "get_list", r -> Server.obj("lst_order", new JSONArray(list(orders, r.user.id))));
		Server.on("address", "get_list", Store::addressList);
		Server.on("address", "add", r -> saveAddress(r, null));
		Server.on("address", "update", r -> saveAddress(r, address(r, 80104)));
		Server.on("address", "delete", Store::deleteAddress);
	}

	static List<JSONObject> list(Map<String, List<JSONObject>> m, String userId) {
		if (!m.containsKey(userId)) m.put(userId, new ArrayList<JSONObject>());
		return m.get(userId);
	}

	/** A goods cell of the store's grid. */
	static JSONObject cell(JSONObject g) throws Exception {
		return Server.obj("goods_category_id", g.getString("category_id"), "goods_id", g.getString("goods_id"),
				"goods_title", g.getString("title"), "goods_price", g.getString("price"),
				"goods_image", Server.base() + g.getString("image"), "is_hot", g.getString("is_hot"));
	}

	/** The banners, and the goods on sale by category; the hot ones also grouped by category. */
	static Object home(Req r) throws Exception {
		JSONArray all = new JSONArray(), hot = new JSONArray();
		for (JSONObject c : categories) {
			JSONArray cells = new JSONArray(), hotCells = new JSONArray();
			for (JSONObject g : goods.values()) {
				if (!g.getString("category_id").equals(c.getString("category_id")) || !g.getString("on_sale").equals("1")) continue;
				cells.put(cell(g));
				if (g.getString("is_hot").equals("1")) hotCells.put(cell(g));
			}
			// Only the categories with goods on sale are listed.
			if (cells.length() > 0) all.put(Server.obj("category_id", c.getString("category_id"), "category_name", c.getString("category_name"), "lst_goods", cells));
			if (hotCells.length() > 0) hot.put(Server.obj("category_id", c.getString("category_id"), "category_name", c.getString("category_name"), "lst_goods", hotCells));
		}
		if (all.length() == 0) throw new Fail(80001, "no goods on sale");
		return Server.obj("lst_banner", banners, "lst_goods_category", all, "lst_hot_goods", hot);
	}

	static Object detail(Req r) throws Exception {
		if (r.str("goods_id").isEmpty()) throw new Fail(80002, "no goods id");
		JSONObject g = goods.get(r.str("goods_id"));
		if (g == null) throw new Fail(80003, "goods not found");
		if (!g.getString("on_sale").equals("1")) throw new Fail(80004, "goods off sale");
		return Server.obj("obj_goods", Server.obj("goods_id", g.getString("goods_id"), "goods_image", Server.base() + g.getString("image"),
				"goods_title", g.getString("title"), "goods_summary", g.getString("summary"), "goods_detail", g.getString("detail"),
				"goods_price", g.getString("price"), "goods_sold", g.getString("sold"), "goods_total", g.getString("total"),
				"goods_type", g.getString("goods_type"), "goods_sub_type", g.getString("goods_sub_type")));
	}

	/**
	 * Redeems goods_number of goods_id, whose sub type must be one of subTypes: the recipient
	 * fields (or, for physical goods, one of the user's addresses) are required; the stock must
	 * cover the number, and the balance left must stay at least Wallet.KEEP. The price times the
	 * number is debited, the stock moves to sold, and the order starts as paid / awaiting shipment.
	 */
	static Object redeem(Req r, String subTypes, boolean fieldsAgree, String... required) throws Exception {
		JSONObject g = goods.get(r.str("goods_id"));
		if (g == null || !g.getString("on_sale").equals("1") || !subTypes.contains(g.getString("goods_sub_type"))) throw new Fail(190101, "goods not found");
		if (!r.str("goods_number").matches("0*[1-9][0-9]{0,5}")) throw new Fail(190100, "bad goods_number");
		if (g.getString("goods_sub_type").equals("4")) required = new String[]{"extend_1", "extend_2", "extend_3"};
		for (String k : required) if (r.str(k).trim().isEmpty()) fieldsAgree = false;
		if (!fieldsAgree) throw new Fail(190200, "recipient fields missing or not matching");
		JSONObject address = subTypes.equals("0") ? address(r, 190400) : null;
		long n = Long.parseLong(r.str("goods_number")), cost = n * g.getLong("price");
		if (g.getLong("total") < n) throw new Fail(190501, "not enough stock");
		if (Ledger.balance(r.user.id) - cost < Wallet.KEEP) throw new Fail(190601, "balance would fall below " + Wallet.KEEP);
		Ledger.add(r.user.id, -cost, "store", "redeem " + g.getString("title"));
		g.put("total", String.valueOf(g.getLong("total") - n)).put("sold", String.valueOf(g.getLong("sold") + n));
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		JSONObject o = Server.obj("order_id", String.valueOf(++lastOrder), "goods_id", g.getString("goods_id"), "goods_number", String.valueOf(n),
				"order_money", String.valueOf(cost), "pay_money", String.valueOf(cost), "order_status", "3", "order_time", now,
				"pay_status", "1", "pay_result", "ok", "pay_time", now, "express_id", "", "express_company", "",
				"goods_type", g.getString("goods_type"), "goods_image", Server.base() + g.getString("image"),
				"goods_price", g.getString("price"), "goods_title", g.getString("title"));
		for (int i = 1; i <= 4; i++) if (!r.str("extend_" + i).isEmpty()) o.put("extend_" + i, r.str("extend_" + i));
		if (address != null) o.put("address", new JSONObject(address.toString()));
		list(orders, r.user.id).add(0, o);
		r.msg = "redeemed";
		return null;
	}

	/** The user's address with the request's address_id, else the failure code. */
	static JSONObject address(Req r, int failCode) throws Exception {
		for (JSONObject a : list(addresses, r.user.id)) {
			if (a.getString("address_id").equals(r.str("address_id"))) return a;
		}
		throw new Fail(failCode, "no such address");
	}

	/** The user's addresses, the default first. */
	static Object addressList(Req r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : list(addresses, r.user.id)) {
			if (a.getString("is_default").equals("1")) out.put(a);
		}
		for (JSONObject a : list(addresses, r.user.id)) {
			if (!a.getString("is_default").equals("1")) out.put(a);
		}
		return Server.obj("lst_address", out);
	}

	/**
	 * Adds an address (a == null) or updates a. A user's first address is the default; one saved
	 * with is_default "1" takes the default from the others.
	 */
	static Object saveAddress(Req r, JSONObject a) throws Exception {
		String name = r.str("receiver_name").trim(), phone = r.str("receiver_phone").trim(),
				addr = r.str("receiver_address").trim(), qq = r.str("receiver_qq").trim();
		if (name.isEmpty()) throw new Fail(80100, "no receiver name");
		if (name.length() < 2) throw new Fail(80111, "receiver name under 2 characters");
		if (phone.isEmpty()) throw new Fail(80101, "no receiver phone");
		if (!phone.matches("1[0-9]{10}")) throw new Fail(80102, "bad phone");
		if (addr.isEmpty()) throw new Fail(80103, "no address");
		if (addr.length() < 10) throw new Fail(80112, "address under 10 characters");
		if (!qq.isEmpty() && !qq.matches("[1-9][0-9]{4,10}")) throw new Fail(80110, "bad QQ");
		List<JSONObject> mine = list(addresses, r.user.id);
		if (a == null) {
			a = Server.obj("address_id", String.valueOf(++lastAddress), "is_default", mine.isEmpty() ? "1" : "0");
			mine.add(a);
		}
		a.put("receiver_name", name).put("receiver_phone", phone).put("receiver_address", addr);
		if (qq.isEmpty()) a.remove("receiver_qq");
		else a.put("receiver_qq", qq);
		if (r.str("is_default").equals("1")) {
			for (JSONObject o : mine) o.put("is_default", o == a ? "1" : "0");
		}
		return null;
	}

	/** Deletes the user's address; when it was the default, the oldest one left takes its place. */
	static Object deleteAddress(Req r) throws Exception {
		List<JSONObject> mine = list(addresses, r.user.id);
		for (Iterator<JSONObject> it = mine.iterator(); it.hasNext(); ) {
			JSONObject a = it.next();
			if (!a.getString("address_id").equals(r.str("address_id"))) continue;
			it.remove();
			if (a.getString("is_default").equals("1") && !mine.isEmpty()) mine.get(0).put("is_default", "1");
			return null;
		}
		throw new Fail(80107, "no such address");
	}
}
