package backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to the stand-in backend: the query string merged with the form body, or the parts of
 * a multipart upload (the app URL-encodes the name and value of each text part), and the signed-in
 * user that the checks found.
 */
public final class Req {
	/** An uploaded file part. */
	public static final class Upload {
		public final String filename;
		public final byte[] bytes;
		Upload(String filename, byte[] bytes) { this.filename = filename; this.bytes = bytes; }
	}

	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, Upload> files = new HashMap<String, Upload>();
	public String module;
	public String action;
	/** Under /page/name/..., the part after the name. */
	public String path = "";
	/** The caller's address. */
	public String remote;
	/** Set by the checks: the session and its user (null on pre-login calls). */
	public Users.Session session;
	public Users.User user;
	/** The reply's msg on success (default "ok"). */
	public String msg;

	/** The parameter, or "" when it is missing. */
	public String str(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	public int num(String name, int def) {
		try {
			return Integer.parseInt(str(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static Req parse(HttpExchange ex) throws Exception {
		Req r = new Req();
		r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
		form(r, ex.getRequestURI().getRawQuery());
		byte[] body = Server.read(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(r, body, "--" + type.substring(type.indexOf("boundary=") + 9).trim());
		} else if (body.length > 0) {
			form(r, new String(body, "UTF-8"));
		}
		r.module = r.str("module");
		r.action = r.str("action");
		return r;
	}

	static void form(Req r, String s) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) r.params.put(Server.decode(kv.substring(0, i)), Server.decode(kv.substring(i + 1)));
		}
	}

	static void multipart(Req r, byte[] body, String boundary) throws Exception {
		String text = new String(body, "ISO-8859-1");
		int at = text.indexOf(boundary);
		while (at >= 0) {
			int start = at + boundary.length();
			if (text.startsWith("--", start)) break;
			int head = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + boundary, head);
			if (head < 0 || next < 0) break;
			String headers = text.substring(start, head);
			String name = attr(headers, "name");
			String filename = attr(headers, "filename");
			if (filename == null) {
				r.params.put(Server.decode(name), Server.decode(new String(body, head + 4, next - head - 4, "UTF-8")));
			} else {
				byte[] bytes = new byte[next - head - 4];
				System.arraycopy(body, head + 4, bytes, 0, bytes.length);
				r.files.put(name, new Upload(Server.decode(filename), bytes));
			}
			at = next + 2;
		}
	}

	static String attr(String headers, String name) {
		int i = headers.indexOf("; " + name + "=\"");
		if (i < 0) return null;
		i += name.length() + 4;
		return headers.substring(i, headers.indexOf('"', i));
	}
}
