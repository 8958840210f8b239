package backend;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Part of the stand-in backend: the accounts (user/*, captcha/*). Picture codes per kind, SMS codes
 * (no SMS can be sent: the server prints each code, and tests read it with peekSms), login with
 * failure counting (a picture code after 3 failures, a cool-down after 6), register, password
 * reset, binding a phone, logout.
 */
public final class Accounts {
	static final int CAPTCHA_AFTER = 3, LOCK_AFTER = 6;
	static final long LOCK_MS = 30 * 60 * 1000, SMS_LIFE_MS = 10 * 60 * 1000;
	static final String LOGIN = "login", REGISTER = "register", FORGET = "forget", BIND = "bind_phone";
	/** The sid that comes with a submitted login picture code (VerificationPNG.LOGIN). */
	static final String LOGIN_SID = "4369";
	/** Per phone: failed logins in a row, and the end of a cool-down. */
	static final Map<String, Integer> fails = new HashMap<String, Integer>();
	static final Map<String, Long> lockedUntil = new HashMap<String, Long>();
	/** Per purpose|phone: {code, sent at ms, user id (bind only)}. */
	static final Map<String, String[]> sms = new HashMap<String, String[]>();
	static final Random random = new Random();
	/** SMS messages sent so far: the number that the app gets as str_code. */
	static int sent;

	static {
		Server.onReset(seed -> {
			fails.clear();
			lockedUntil.clear();
			sms.clear();
			sent = 0;
		});
		// The picture codes before login are keyed by the caller's address; the bind one by its user.
		for (String kind : new String[]{LOGIN, REGISTER, FORGET}) {
			Server.open("captcha", kind, r -> Captcha.issue(r.action, r.remote));
		}
		Server.on("captcha", BIND, r -> Captcha.issue(BIND, r.user.id));
		Server.open("user", "login", Accounts::login);
		Server.open("user", "get_register_sms", Accounts::registerSms);
		Server.open("user", "register", Accounts::register);
		Server.open("user", "get_forget_sms", Accounts::forgetSms);
		Server.open("user", "forget_pwd", Accounts::forget);
		Server.on("user", "get_bind_phone_sms", Accounts::bindSms);
		Server.on("user", "bind_phone", Accounts::bind);
		Server.open("user", "logout", Accounts::logout);
	}

	/** The SMS code last sent for this purpose (register, forget, bind_phone) and phone, or null (for tests). */
	public static synchronized String peekSms(String purpose, String phone) {
		String[] s = sms.get(purpose + "|" + phone);
		return s == null ? null : s[0];
	}

	static Object login(Req r) throws Fail {
		String phone = r.str("phone").trim();
		Users.User u = Users.byPhone(phone);
		Long until = lockedUntil.get(phone);
		if (until != null && until > System.currentTimeMillis()) throw new Fail(10402, "too many failures, try later");
		int failed = fails.containsKey(phone) ? fails.get(phone) : 0;
		if (failed >= CAPTCHA_AFTER) {
			if (!LOGIN_SID.equals(r.str("sid"))) throw new Fail(10500, "picture code required");
			if (Captcha.peek(LOGIN, r.remote) == null) throw new Fail(20100, "no picture code issued");
			captcha(LOGIN, r.remote, r.str("code"), 20000, 20001);
		}
		if (u == null || !u.password.equals(r.str("pwd"))) {
			fails.put(phone, ++failed);
			if (failed >= LOCK_AFTER) {
				fails.remove(phone);
				lockedUntil.put(phone, System.currentTimeMillis() + LOCK_MS);
				throw new Fail(10402, "too many failures, try later");
			}
			throw new Fail(10400, "wrong phone or password");
		}
		if ("0".equals(u.get("status"))) throw new Fail(10302, "account held");
		fails.remove(phone);
		return signedIn(u);
	}

	static Object registerSms(Req r) throws Fail {
		String phone = r.str("phone").trim();
		captcha(REGISTER, r.remote, r.str("code"), 20000, 20001);
		if (Users.byPhone(phone) != null) throw new Fail(10102, "phone already registered");
		return send(REGISTER, phone, "");
	}

	static Object register(Req r) throws Fail {
		String phone = r.str("phone").trim();
		passwords(r);
		if (Users.byPhone(phone) != null) throw new Fail(10102, "phone already registered");
		sms(REGISTER, phone, r.str("code"), "");
		Users.User u = Users.add(phone, r.str("pwd1").trim(), "username", "user" + phone.substring(Math.max(0, phone.length() - 4)),
				"gid", "1", "status", "1", "level_name", "LV1", "avatar_small", "", "sex", "0", "region", "", "birth", "",
				"address", "", "allow_edit_username", "1");
		return signedIn(u);
	}

	static Object forgetSms(Req r) throws Fail {
		String phone = r.str("phone").trim();
		captcha(FORGET, r.remote, r.str("code"), 20000, 20001);
		if (Users.byPhone(phone) == null) throw new Fail(10103, "phone not registered");
		return send(FORGET, phone, "");
	}

	static Object forget(Req r) throws Fail {
		String phone = r.str("phone").trim();
		passwords(r);
		Users.User u = Users.byPhone(phone);
		if (u == null) throw new Fail(10103, "phone not registered");
		sms(FORGET, phone, r.str("code"), "");
		u.password = r.str("pwd1").trim();
		Users.endSessions(u.id);
		fails.remove(phone);
		lockedUntil.remove(phone);
		return null;
	}

	static Object bindSms(Req r) throws Fail {
		String phone = r.str("phone").trim();
		captcha(BIND, r.user.id, r.str("code"), 260090, 260091);
		Users.User other = Users.byPhone(phone);
		if (other != null && other != r.user) throw new Fail(10102, "phone bound to another account");
		return send(BIND, phone, r.user.id);
	}

	static Object bind(Req r) throws Fail {
		String phone = r.str("phone").trim();
		passwords(r);
		Users.User other = Users.byPhone(phone);
		if (other != null && other != r.user) throw new Fail(10102, "phone bound to another account");
		sms(BIND, phone, r.str("code"), r.user.id);
		r.user.phone = phone;
		r.user.password = r.str("pwd1").trim();
		return null;
	}

	/** The session is found by the signature, as the app sends no access_token here. */
	static Object logout(Req r) {
		if (r.session != null) Users.endSession(r.session);
		return null;
	}

	static JSONObject signedIn(Users.User u) {
		Users.Session s = Users.newSession(u);
		return Server.obj("obj_access_token", Server.obj("id", s.id, "secret", s.secret),
				"obj_user", Server.obj("id", u.id, "gid", u.get("gid"), "username", u.get("username"), "status", u.get("status")));
	}

	static void captcha(String kind, String key, String text, int wrong, int expired) throws Fail {
		int c = Captcha.check(kind, key, text);
		if (c == Captcha.WRONG) throw new Fail(wrong, "wrong picture code");
		if (c == Captcha.EXPIRED) throw new Fail(expired, "picture code expired");
	}

	/** Length 8-16 (10201) and the same twice (10202). */
	static void passwords(Req r) throws Fail {
		String p1 = r.str("pwd1").trim(), p2 = r.str("pwd2").trim();
		if (p1.length() < 8 || p1.length() > 16) throw new Fail(10201, "password must be 8-16 characters");
		if (!p1.equals(p2)) throw new Fail(10202, "passwords differ");
	}

	/** Sends a new SMS code: the server prints it; str_code is the message's number, not the code. */
	static synchronized JSONObject send(String purpose, String phone, String userId) {
		String code = String.format("%06d", random.nextInt(1000000));
		sms.put(purpose + "|" + phone, new String[]{code, String.valueOf(System.currentTimeMillis()), userId});
		System.out.println("backend: SMS to " + phone + ": " + purpose + " code " + code);
		return Server.obj("str_code", String.valueOf(++sent));
	}

	/** The SMS code must be the one sent for this purpose, phone (and user), within its life; it serves once. */
	static synchronized void sms(String purpose, String phone, String code, String userId) throws Fail {
		String[] s = sms.get(purpose + "|" + phone);
		if (s == null || !s[0].equals(code.trim()) || !s[2].equals(userId)) throw new Fail(10002, "wrong SMS code");
		if (System.currentTimeMillis() - Long.parseLong(s[1]) > SMS_LIFE_MS) throw new Fail(10002, "SMS code expired");
		sms.remove(purpose + "|" + phone);
	}
}
