package backend;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Part of the stand-in backend: the device reports of UploadMsgService (device/android), the last one per user. */
public final class Device {
	static final String[] FIELDS = {"lat", "lng", "geohash", "city", "system", "custom_system", "device", "network"};
	public static final Map<String, JSONObject> last = new HashMap<String, JSONObject>();

	static {
		Server.onReset(seed -> last.clear());
		Server.on("device", "android", Device::android);
	}

	static Object android(Req r) throws Exception {
		JSONObject report = new JSONObject();
		for (String f : FIELDS) report.put(f, r.str(f));
		last.put(r.user.id, report);
		return null;
	}
}
