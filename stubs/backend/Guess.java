package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in backend: guessing (module guess). Game categories, games with their guesses
 * (options with odds, and a result once settled), each user's bet slip and channels, guess orders
 * (singles or a parlay) paid and paid out through the shared Ledger, the results of a day for the
 * scores tab, and the plain pages that the app's WebViews load: the guessing home, a match, the bet
 * slip, an order's confirmation, its share page and a live page. Seeded from seed.json "guess";
 * a game's "day" is an offset from today. {@link #settle} gives a guess its result.
 */
public final class Guess {
	static final class Game {
		String id, category, title, day, time, round;
		final List<Bet> guesses = new ArrayList<Bet>();
	}

	/** A guess of a game; the first of a game is its main guess. */
	static final class Bet {
		String id, title;
		Game game;
		final List<Option> options = new ArrayList<Option>();
		/** null while open; else the winning option's number (from 1), 0 for none, -1 for cancelled. */
		Integer result;
	}

	static final class Option {
		String id, title, odds;
		Bet guess;
		int number;
	}

	static final class Order {
		String id, userId, type, payTime;
		/** Singles: the stake of each option; parlay: the one stake. */
		long amount, credited;
		final List<Option> options = new ArrayList<Option>();
		final List<String> odds = new ArrayList<String>();
	}

	static final List<JSONObject> categories = new ArrayList<JSONObject>();
	static final Map<String, Game> games = new LinkedHashMap<String, Game>();
	static final Map<String, Bet> guesses = new HashMap<String, Bet>();
	static final Map<String, Option> options = new HashMap<String, Option>();
	/** user id -> the options on the slip, at most one per guess. */
	static final Map<String, List<Option>> slips = new HashMap<String, List<Option>>();
	/** user id -> the category ids the home page shows; absent: all. */
	static final Map<String, Set<String>> channels = new HashMap<String, Set<String>>();
	static final List<Order> orders = new ArrayList<Order>();
	static JSONArray banners;

	static {
		Server.onReset(seed -> {
			JSONObject g = seed.getJSONObject("guess");
			categories.clear();
			games.clear();
			guesses.clear();
			options.clear();
			slips.clear();
			channels.clear();
			orders.clear();
			banners = g.getJSONArray("banners");
			Discover.load(categories, g.getJSONArray("categories"));
			JSONArray a = g.getJSONArray("games");
			for (int i = 0; i < a.length(); i++) game(a.getJSONObject(i));
		});
		Server.on("guess", "category_list", Guess::categoryList);
		Server.on("guess", "channel_set", Guess::channelSet);
		Server.on("guess", "result_list", Guess::results);
		Server.on("guess", "slip", r -> slipIds(r.user.id));
		Server.on("guess", "slip_add", Guess::slipAdd);
		Server.on("guess", "slip_delete", r -> {
			slip(r.user.id).remove(option(r));
			return slipIds(r.user.id);
		});
		Server.on("guess", "order_create", Guess::orderCreate);
		Server.on("guess", "order_pay", Guess::orderPay);
		Server.on("guess", "history", Guess::history);
		Server.page("guess_home", Guess::home);
		Server.page("game_detail", Guess::detail);
		Server.page("slip", Guess::slipPage);
		Server.page("order_confirm", Guess::confirm);
		Server.page("order_share", r -> Discover.page("Guess order " + r.path, summary(order(r.path)), null));
		Server.page("live", r -> {
			Game g = games.get(r.str("game_id"));
			return Discover.page(g == null ? "Live" : g.title + " live", "<p>The live stream of the match plays here.</p>", null);
		});
	}

	static void game(JSONObject o) throws Exception {
		Game g = new Game();
		g.id = o.getString("id");
		g.category = o.getString("category");
		g.title = o.getString("title");
		g.day = day(o.getInt("day"));
		g.time = o.getString("time");
		g.round = o.getString("round");
		games.put(g.id, g);
		JSONArray a = o.getJSONArray("guesses");
		for (int i = 0; i < a.length(); i++) {
			JSONObject q = a.getJSONObject(i);
			Bet b = new Bet();
			b.id = q.getString("id");
			b.title = q.getString("title");
			b.game = g;
			b.result = q.has("result") ? q.getInt("result") : null;
			g.guesses.add(b);
			guesses.put(b.id, b);
			JSONArray p = q.getJSONArray("options");
			for (int k = 0; k < p.length(); k++) {
				Option op = new Option();
				op.id = p.getJSONObject(k).getString("id");
				op.title = p.getJSONObject(k).getString("title");
				op.odds = p.getJSONObject(k).getString("odds");
				op.guess = b;
				op.number = k + 1;
				b.options.add(op);
				options.put(op.id, op);
			}
		}
	}

	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static List<Option> slip(String userId) {
		if (!slips.containsKey(userId)) slips.put(userId, new ArrayList<Option>());
		return slips.get(userId);
	}

	static Option option(Req r) throws Fail {
		Option o = options.get(r.str("option_id"));
		if (o == null) throw new Fail(50100, "option not found");
		return o;
	}

	static boolean shown(String userId, String category) {
		return userId == null || !channels.containsKey(userId) || channels.get(userId).contains(category);
	}

	static Object categoryList(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject c : categories) {
			a.put(Server.obj("game_category_id", c.getString("id"), "game_category_name", c.getString("name"),
					"game_category_logo", Server.base() + "/page/image/" + c.getString("id"),
					"is_channel", shown(r.user.id, c.getString("id")) ? "1" : "0"));
		}
		return Server.obj("lst_game_category", a);
	}

	/** channel_ids: the comma-separated category ids that the home page is to show. */
	static Object channelSet(Req r) {
		Set<String> s = new HashSet<String>();
		for (String id : r.str("channel_ids").split(",")) if (!id.trim().isEmpty()) s.add(id.trim());
		channels.put(r.user.id, s);
		return null;
	}

	/** A guess as the scores tab reads it; an open one has win_option -2. */
	static JSONObject guessJson(Bet b) throws Exception {
		JSONObject o = Server.obj("guess_id", b.id, "title", b.title, "option_count", String.valueOf(b.options.size()),
				"win_option", String.valueOf(b.result == null ? -2 : b.result));
		for (Option op : b.options) o.put("option_title_" + op.number, op.title).put("option_id_" + op.number, op.id);
		return o;
	}

	/**
	 * The games of date (and of game_category_id, if given) that have a result: 50501 for a bad
	 * date, 50502 for a day after today, 50500 when that day's games have none yet; a day without
	 * games has an empty list.
	 */
	static Object results(Req r) throws Exception {
		String date = r.str("date"), category = r.str("game_category_id");
		if (!date.matches("\\d{4}-\\d\\d-\\d\\d")) throw new Fail(50501, "bad date");
		if (date.compareTo(day(0)) > 0) throw new Fail(50502, "date after today");
		JSONArray list = new JSONArray();
		boolean any = false;
		for (Game g : games.values()) {
			if (!g.day.equals(date) || !category.isEmpty() && !category.equals(g.category)) continue;
			any = true;
			JSONArray children = new JSONArray();
			boolean settled = false;
			for (Bet b : g.guesses) {
				settled |= b.result != null;
				if (b != g.guesses.get(0)) children.put(guessJson(b));
			}
			if (settled) {
				list.put(Server.obj("game_id", g.id, "title", g.title, "start_day", g.day, "start_time", g.time,
						"round", g.round, "category_logo", Server.base() + "/page/image/" + g.category,
						"obj_main_guess", guessJson(g.guesses.get(0)), "lst_child_guess", children));
			}
		}
		if (any && list.length() == 0) throw new Fail(50500, "no results announced on this day");
		return Server.obj("lst_guess", list);
	}

	static JSONObject slipIds(String userId) {
		JSONArray a = new JSONArray();
		for (Option o : slip(userId)) a.put(o.id);
		return Server.obj("lst_option_id", a, "str_slip_count", String.valueOf(a.length()));
	}

	/** Puts the option on the slip, in place of another option of its guess; the guess must be open. */
	static Object slipAdd(Req r) throws Exception {
		Option o = option(r);
		if (o.guess.result != null) throw new Fail(50101, "guess closed");
		List<Option> slip = slip(r.user.id);
		for (int i = slip.size() - 1; i >= 0; i--) if (slip.get(i).guess == o.guess) slip.remove(i);
		slip.add(o);
		return slipIds(r.user.id);
	}

	static long cost(Order o) {
		return o.type.equals("1") ? o.amount * o.options.size() : o.amount;
	}

	static void affordable(Order o) throws Fail {
		for (Option op : o.options) if (op.guess.result != null) throw new Fail(50101, "guess closed: " + op.guess.title);
		if (cost(o) > Ledger.balance(o.userId)) throw new Fail(50302, "balance too low");
	}

	/** An unpaid order of the whole slip: type "1" singles (amount per option) or "2" a parlay (one amount, 2+ options). */
	static Object orderCreate(Req r) throws Exception {
		Order o = new Order();
		o.userId = r.user.id;
		o.type = r.str("type");
		o.options.addAll(slip(r.user.id));
		if (o.options.isEmpty()) throw new Fail(50200, "the slip is empty");
		if (!r.str("amount").matches("0*[1-9][0-9]{0,8}")) throw new Fail(50201, "bad amount");
		if (!o.type.equals("1") && !(o.type.equals("2") && o.options.size() > 1)) throw new Fail(50202, "bad type");
		o.amount = Long.parseLong(r.str("amount"));
		affordable(o);
		for (Option op : o.options) o.odds.add(op.odds);
		o.id = String.valueOf(orders.size() + 1);
		orders.add(o);
		return Server.obj("str_order_id", o.id);
	}

	static Order order(String id) {
		for (Order o : orders) if (o.id.equals(id)) return o;
		return null;
	}

	/** Pays the user's unpaid order: the balance must cover it; it is debited and the options leave the slip. */
	static Object orderPay(Req r) throws Exception {
		Order o = order(r.str("order_id"));
		if (o == null || !o.userId.equals(r.user.id)) throw new Fail(50300, "order not found");
		if (o.payTime != null) throw new Fail(50301, "order already paid");
		affordable(o);
		Ledger.add(o.userId, -cost(o), "guess", "guess order " + o.id);
		o.payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		slip(o.userId).removeAll(o.options);
		return Server.obj("str_balance", String.valueOf(Ledger.balance(o.userId)),
				"str_share_url", Server.base() + "/page/order_share/" + o.id);
	}

	/** "30" open, "50" cancelled, "60" won, "70" lost. */
	static String status(Option o) {
		Integer w = o.guess.result;
		return w == null ? "30" : w == -1 ? "50" : w == o.number ? "60" : "70";
	}

	static long times(long amount, double odds) {
		return (long) Math.floor(amount * odds + 1e-9);
	}

	/** A single's payout (or its potential one while open): stake x odds, the stake if cancelled, 0 if lost. */
	static long win(Order o, int i) {
		String s = status(o.options.get(i));
		return s.equals("50") ? o.amount : s.equals("70") ? 0 : times(o.amount, Double.parseDouble(o.odds.get(i)));
	}

	/** A parlay's payout (or potential one): stake x the odds of its legs, a cancelled leg counting 1; 0 if one lost. */
	static long parlayWin(Order o) {
		double odds = 1;
		for (int i = 0; i < o.options.size(); i++) {
			String s = status(o.options.get(i));
			if (s.equals("70")) return 0;
			if (!s.equals("50")) odds *= Double.parseDouble(o.odds.get(i));
		}
		return times(o.amount, odds);
	}

	static boolean finished(Order o) {
		for (Option op : o.options) if (status(op).equals("30")) return false;
		return true;
	}

	/** What the order has earned so far: each settled single; a parlay once all its legs are settled. */
	static long earned(Order o) {
		long sum = 0;
		if (o.type.equals("2")) return finished(o) ? parlayWin(o) : 0;
		for (int i = 0; i < o.options.size(); i++) if (!status(o.options.get(i)).equals("30")) sum += win(o, i);
		return sum;
	}

	/** Gives the guess its result (option number, 0 none, -1 cancelled) and credits what paid orders earn by it. */
	public static void settle(String guessId, int result) {
		synchronized (Server.class) {
			guesses.get(guessId).result = result;
			for (Order o : orders) {
				long now = o.payTime == null ? o.credited : earned(o);
				if (now > o.credited) Ledger.add(o.userId, now - o.credited, "guess_win", "guess order " + o.id + " won");
				o.credited = now;
			}
		}
	}

	/** The user's paid orders, newest first, status "1" running or "2" finished; the first page_size of them. */
	static Object history(Req r) throws Exception {
		JSONArray list = new JSONArray();
		int size = r.num("page_size", 6);
		for (int n = orders.size() - 1; n >= 0 && list.length() < size; n--) {
			Order o = orders.get(n);
			if (!o.userId.equals(r.user.id) || o.payTime == null || finished(o) != r.str("status").equals("2")) continue;
			double total = 1;
			JSONArray legs = new JSONArray();
			for (int i = 0; i < o.options.size(); i++) {
				Option op = o.options.get(i);
				total *= Double.parseDouble(o.odds.get(i));
				legs.put(Server.obj("guess_title", op.guess.game.title + " " + op.guess.title, "guess_option_title", op.title,
						"guess_option_odds", o.odds.get(i), "start_time", op.guess.game.day + " " + op.guess.game.time,
						"status", status(op), "amount", String.valueOf(o.amount), "win", String.valueOf(win(o, i))));
			}
			list.put(Server.obj("order_id", o.id, "type", o.type, "pay_time", o.payTime, "amount", String.valueOf(cost(o)),
					"amount_win", String.valueOf(o.credited), "win", String.valueOf(parlayWin(o)),
					"total_guess_odds", String.format("%.2f", total), "lst_option", legs));
		}
		return Server.obj("lst_slip_order", list, "str_share_url", Server.base() + "/page/guess_home");
	}

	// ---- pages ----

	/** The page script: api() posts a guess action with the page's own signed query; a bad session goes to login. */
	static final String SCRIPT = "<style>.opt{margin:2px;padding:6px}.on{background:#f33;color:#fff}</style><script>"
			+ "function api(a,p,done){var x=new XMLHttpRequest();x.open('POST','/api');"
			+ "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
			+ "x.onload=function(){var o=JSON.parse(x.responseText);"
			+ "if(['-100','-9998','-9999','10000'].indexOf(o.code)>=0)location.href='jallevan://login';else done(o);};"
			+ "x.send(location.search.substring(1)+'&module=guess&action='+a+'&'+p);}"
			+ "function mark(ids){var b=document.getElementsByClassName('opt');"
			+ "for(var i=0;i<b.length;i++)b[i].className='opt'+(ids.indexOf(b[i].id.substring(1))>=0?' on':'');}"
			+ "function sync(){api('slip','',function(o){if(o.code=='0')mark(o.data.lst_option_id);});}"
			+ "function pick(el){var on=el.className.indexOf('on')>=0;"
			+ "api(on?'slip_delete':'slip_add','option_id='+el.id.substring(1),function(o){if(o.code!='0'){alert(o.msg);return;}"
			+ "mark(o.data.lst_option_id);location.href='jallevan://'+(on?'deleteOption':'addOption');});}"
			+ "var action={changeGuessOptionStatus:sync,deleteGuessOption:sync};"
			+ "function scrollToTop(){window.scrollTo(0,0);}</script>";

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** A guess with its options: buttons while open, else the result. */
	static String guessHtml(Bet b, Req r) {
		StringBuilder sb = new StringBuilder("<p>" + Discover.esc(b.title) + "<br>");
		for (Option o : b.options) {
			String text = Discover.esc(o.title) + " &times; " + o.odds;
			if (b.result == null) {
				boolean on = r.user != null && slip(r.user.id).contains(o);
				sb.append("<button class='opt" + (on ? " on" : "") + "' id='o" + o.id + "' onclick='pick(this)'>" + text + "</button>");
			} else {
				sb.append("<span class='opt'>" + text + (b.result == o.number ? " (won)" : "") + "</span>");
			}
		}
		if (b.result != null && b.result < 1) sb.append(b.result == 0 ? " none correct" : " cancelled");
		return sb.append("</p>").toString();
	}

	/** The home: banners, the user's channels with their link, and the open games of those channels. */
	static Object home(Req r) throws Exception {
		StringBuilder sb = new StringBuilder(SCRIPT);
		for (int i = 0; i < banners.length(); i++) {
			JSONObject b = banners.getJSONObject(i);
			StringBuilder link = new StringBuilder("jallevan://" + b.getString("to") + "?");
			JSONObject p = b.getJSONObject("params");
			for (java.util.Iterator<String> it = p.keys(); it.hasNext(); ) {
				String k = it.next();
				link.append(k).append('=').append(enc(p.getString(k).replace("{base}", Server.base()))).append('&');
			}
			sb.append("<p><a href='" + Discover.esc(link.toString()) + "'>" + Discover.esc(b.getString("title")) + "</a></p>");
		}
		sb.append("<p>");
		String user = r.user == null ? null : r.user.id;
		for (JSONObject c : categories) if (shown(user, c.getString("id"))) sb.append(Discover.esc(c.getString("name")) + " | ");
		sb.append("<a href='jallevan://addChannel'>Channels</a></p>");
		for (Game g : games.values()) {
			if (g.day.compareTo(day(0)) < 0 || g.guesses.get(0).result != null || !shown(user, g.category)) continue;
			sb.append("<hr><a href='jallevan://gameDetail?game_id=" + g.id + "'>" + Discover.esc(g.title) + "</a> "
					+ g.day + " " + g.time + " BO " + g.round + guessHtml(g.guesses.get(0), r));
		}
		return Discover.page("Guessing", sb.toString(), r);
	}

	static Object detail(Req r) throws Exception {
		Game g = games.get(r.str("game_id"));
		if (g == null) return Discover.page("Not found", "This match does not exist.", r);
		StringBuilder sb = new StringBuilder(SCRIPT + "<p>" + g.day + " " + g.time + " BO " + g.round
				+ " <a href='jallevan://openLive?url=" + enc(Server.base() + "/page/live?game_id=" + g.id) + "'>Live</a></p>");
		for (Bet b : g.guesses) sb.append(guessHtml(b, r));
		return Discover.page(g.title, sb.toString(), r);
	}

	/** The slip: its options (each removable), singles or parlay, a stake, and the order button. */
	static Object slipPage(Req r) throws Exception {
		if (r.user == null) return Discover.page("Bet slip", "", r);
		List<Option> slip = slip(r.user.id);
		StringBuilder sb = new StringBuilder(SCRIPT);
		for (Option o : slip) {
			sb.append("<p>" + Discover.esc(o.guess.game.title + " " + o.guess.title + ": " + o.title) + " &times; " + o.odds
					+ " <button onclick=\"api('slip_delete','option_id=" + o.id + "',function(){location.reload();})\">Remove</button></p>");
		}
		if (slip.isEmpty()) return Discover.page("Bet slip", sb + "<p>The slip is empty.</p>", r);
		sb.append("<p><label><input type='radio' name='t' id='t1' checked>Singles (stake each)</label>"
				+ (slip.size() > 1 ? "<label><input type='radio' name='t' id='t2'>Parlay</label>" : "")
				+ "</p><p>Stake <input id='amount' type='number' value='100'></p>"
				+ "<button onclick=\"api('order_create','type='+(document.getElementById('t1').checked?1:2)+'&amount='"
				+ "+document.getElementById('amount').value,function(o){if(o.code=='0')location.href='jallevan://guess_now?id='"
				+ "+o.data.str_order_id;else alert(o.msg);})\">Guess now</button>");
		return Discover.page("Bet slip", sb.toString(), r);
	}

	/** An order's options, odds, stake and (potential) payout. */
	static String summary(Order o) {
		if (o == null) return "<p>This order does not exist.</p>";
		StringBuilder sb = new StringBuilder("<p>" + (o.type.equals("1") ? "Singles" : "Parlay") + ", stake " + o.amount + "</p>");
		for (int i = 0; i < o.options.size(); i++) {
			Option op = o.options.get(i);
			sb.append("<p>" + Discover.esc(op.guess.game.title + " " + op.guess.title + ": " + op.title) + " &times; " + o.odds.get(i) + "</p>");
		}
		long win = 0;
		for (int i = 0; i < o.options.size(); i++) win += win(o, i);
		return sb + "<p>Cost " + cost(o) + ", payout up to " + (o.type.equals("1") ? win : parlayWin(o)) + "</p>";
	}

	/** The confirmation: the summary and balance, a pay button; once paid, share, history and back. */
	static Object confirm(Req r) throws Exception {
		Order o = order(r.str("id"));
		if (r.user == null || o == null || !o.userId.equals(r.user.id)) return Discover.page("Order", summary(null), r);
		String share = "share_url=" + enc(enc(Server.base() + "/page/order_share/" + o.id)) + "&wenan_content=" + enc("Guess order " + o.id);
		return Discover.page("Order " + o.id, SCRIPT + summary(o) + "<p>Balance <span id='balance'>" + Ledger.balance(o.userId) + "</span></p>"
				+ "<button id='pay' style='display:" + (o.payTime == null ? "block" : "none") + "' onclick=\"api('order_pay','order_id=" + o.id
				+ "',function(p){if(p.code!='0'){alert(p.msg);return;}document.getElementById('balance').innerHTML=p.data.str_balance;"
				+ "document.getElementById('pay').style.display='none';document.getElementById('paid').style.display='block';"
				+ "location.href='jallevan://guess_success?" + share + "';})\">Pay</button><div id='paid' style='display:"
				+ (o.payTime == null ? "none" : "block") + "'><p>Paid.</p><a href='jallevan://guess_share_wx?" + share + "'>Share</a> "
				+ "<a href='jallevan://guess_history'>History</a> <a href='jallevan://back'>Back</a></div>"
				+ (o.payTime == null ? "" : "<script>location.href='jallevan://getBalance';</script>"), r);
	}
}
