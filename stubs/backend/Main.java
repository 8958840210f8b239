package backend;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in backend: the main screen's calls. global/data (the header's balance and
 * bet-slip count), task/sign_in (once a day), task/safe_reward (once a day, below a balance) and
 * appVersion/check_android (the app version of seed.json). Seeded from "app_version", "tasks" and
 * "switches" (the app's switches that global/data carries: location report, update row, recharge guide).
 */
final class Main {
	static JSONObject version;
	static JSONObject tasks;
	static JSONObject switches;
	/** User id -> the last day (yyyy-MM-dd) of a sign-in, of a low-balance reward. */
	static final Map<String, String> signedIn = new HashMap<String, String>();
	static final Map<String, String> rewarded = new HashMap<String, String>();

	static {
		Server.onReset(seed -> {
			version = new JSONObject(seed.getJSONObject("app_version").toString());
			tasks = seed.getJSONObject("tasks");
			switches = seed.getJSONObject("switches");
			signedIn.clear();
			rewarded.clear();
		});
		Server.on("global", "data", Main::global);
		Server.on("task", "sign_in", Main::signIn);
		Server.on("task", "safe_reward", Main::safeReward);
		Server.on("appVersion", "check_android", Main::checkAndroid);
	}

	static Object global(Req r) throws Exception {
		JSONObject data = new JSONObject(switches.toString());
		data.put("str_balance", String.valueOf(Ledger.balance(r.user.id)));
		data.put("str_slip_count", String.valueOf(Guess.slip(r.user.id).size()));
		return data;
	}

	static Object signIn(Req r) throws Exception {
		if (today().equals(signedIn.get(r.user.id))) throw new Fail(130101, "already signed in today");
		signedIn.put(r.user.id, today());
		Ledger.add(r.user.id, tasks.getLong("sign_in_reward"), "sign_in", "daily sign-in");
		return null;
	}

	static Object safeReward(Req r) throws Exception {
		if (Ledger.balance(r.user.id) >= tasks.getLong("safe_below")) throw new Fail(130201, "balance not low");
		if (today().equals(rewarded.get(r.user.id))) throw new Fail(130202, "already rewarded today");
		rewarded.put(r.user.id, today());
		Ledger.add(r.user.id, tasks.getLong("safe_reward"), "safe_reward", "low-balance reward");
		return null;
	}

	/** 150102 when the app's version_code is the latest; else the latest version, is_latest 0. */
	static Object checkAndroid(Req r) throws Exception {
		if (r.num("version_code", 0) >= version.getInt("version_code")) throw new Fail(150102, "already the latest version");
		JSONObject v = new JSONObject(version.toString());
		v.put("is_latest", 0);
		return Server.obj("obj_version", v);
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
