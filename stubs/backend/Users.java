package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in backend: the users (phone, password, profile) and their sessions
 * {id, secret}, which login and register issue. Seeded from seed.json "users".
 */
public final class Users {
	public static final class User {
		public final String id;
		public String phone;
		public String password;
		/** username, gid, status, level_name, avatar_small, ...: all strings, as the app reads them. */
		public final JSONObject profile;

		User(String id, JSONObject profile) {
			this.id = id;
			this.profile = profile;
		}

		/** A profile field, or "". */
		public String get(String name) {
			return profile.optString(name, "");
		}

		public void set(String name, String value) {
			try {
				profile.put(name, value);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class Session {
		public final String id;
		public final String secret;
		public final String userId;

		Session(String id, String secret, String userId) {
			this.id = id;
			this.secret = secret;
			this.userId = userId;
		}
	}

	static final Map<String, User> users = new LinkedHashMap<String, User>();
	static final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	static int lastId;

	static synchronized void load(JSONObject seed) throws Exception {
		users.clear();
		sessions.clear();
		lastId = 0;
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = new JSONObject(a.getJSONObject(i).toString());
			User u = new User(o.getString("id"), o);
			u.phone = (String) o.remove("phone");
			u.password = (String) o.remove("password");
			o.remove("id");
			o.remove("balance");
			users.put(u.id, u);
			lastId = Math.max(lastId, Integer.parseInt(u.id));
		}
	}

	public static synchronized User byId(String id) {
		return users.get(id);
	}

	/** The user with this phone, or null. */
	public static synchronized User byPhone(String phone) {
		for (User u : users.values()) {
			if (phone != null && phone.equals(u.phone)) return u;
		}
		return null;
	}

	/** A new user; its profile is given as name/value pairs. */
	public static synchronized User add(String phone, String password, String... profile) {
		User u = new User(String.valueOf(++lastId), Server.obj((Object[]) profile));
		u.phone = phone;
		u.password = password;
		users.put(u.id, u);
		return u;
	}

	/** A fresh session {id, secret} for the user. */
	public static synchronized Session newSession(User u) {
		Session s = new Session(hex(), hex(), u.id);
		sessions.put(s.id, s);
		return s;
	}

	public static synchronized Session session(String id) {
		return sessions.get(id);
	}

	/** The session whose secret reproduces the signature (calls sent without access_token). */
	public static synchronized Session sessionBySignature(String signature, String ts) {
		for (Session s : sessions.values()) {
			if (signature.equalsIgnoreCase(Server.md5(s.secret + Server.APP_SECRET + ts))) return s;
		}
		return null;
	}

	public static synchronized void endSession(Session s) {
		sessions.remove(s.id);
	}

	/** Ends all the user's sessions (e.g. on a password reset). */
	public static synchronized void endSessions(String userId) {
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
			if (it.next().userId.equals(userId)) it.remove();
		}
	}

	static String hex() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
