package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in backend: the coin ledger. A user's balance is the sum of their entries;
 * global/data, the store and the wallet all read and write it here. Seeded from each seed user's
 * "balance" as an opening entry.
 */
public final class Ledger {
	public static final class Entry {
		public final String id;
		public final String userId;
		/** Signed: positive in, negative out. */
		public final long amount;
		public final String type;
		public final String note;
		public final long time;

		Entry(String id, String userId, long amount, String type, String note) {
			this.id = id;
			this.userId = userId;
			this.amount = amount;
			this.type = type;
			this.note = note;
			this.time = System.currentTimeMillis();
		}
	}

	static final List<Entry> entries = new ArrayList<Entry>();

	static synchronized void load(JSONObject seed) throws Exception {
		entries.clear();
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = a.getJSONObject(i);
			if (u.optLong("balance") != 0) add(u.getString("id"), u.optLong("balance"), "seed", "opening balance");
		}
	}

	public static synchronized Entry add(String userId, long amount, String type, String note) {
		Entry e = new Entry(String.valueOf(entries.size() + 1), userId, amount, type, note);
		entries.add(e);
		return e;
	}

	public static synchronized long balance(String userId) {
		long sum = 0;
		for (Entry e : entries) {
			if (e.userId.equals(userId)) sum += e.amount;
		}
		return sum;
	}

	/** The user's entries, newest first. */
	public static synchronized List<Entry> of(String userId) {
		List<Entry> l = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (e.userId.equals(userId)) l.add(0, e);
		}
		return l;
	}
}
