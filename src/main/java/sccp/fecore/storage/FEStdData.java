package sccp.fecore.storage;

import java.util.HashMap;

import android.os.SystemClock;

/**
 * Strings kept in memory under an id and a key, each until its expiry.
 */
public class FEStdData {
	
	static class Entry {
		String value;
		long expireAt;
	}
	
	//<id,<key,entry>>
	static final HashMap<String,HashMap<String,Entry>> data = new HashMap<String,HashMap<String,Entry>>();
	
	/**
	 * null when absent or expired.
	 */
	public static synchronized String getString(String id,String key){
		HashMap<String,Entry> entries = data.get(id);
		Entry entry = entries == null ? null : entries.get(key);
		if(entry == null || SystemClock.elapsedRealtime() >= entry.expireAt){
			return null;
		}
		return entry.value;
	}
	
	/**
	 * The value is kept for expireSec seconds; 0 keeps it for none.
	 */
	public static synchronized void setString(String id,String key,String value,long expireSec){
		HashMap<String,Entry> entries = data.get(id);
		if(entries == null){
			entries = new HashMap<String,Entry>();
			data.put(id,entries);
		}
		Entry entry = new Entry();
		entry.value = value;
		entry.expireAt = SystemClock.elapsedRealtime() + expireSec * 1000;
		entries.put(key,entry);
	}
	
	public static synchronized void cleanById(String id){
		data.remove(id);
	}
}
