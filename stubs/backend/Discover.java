package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in backend: the discover tab's news and activities (article/*, activity/*), the
 * pages of their bodies (/page/article, /page/activity), the campaign page that a banner opens
 * (/page/campaign) and the about page (/page/about). Articles and activities are kept in seed order
 * (newest first); other areas (favourites) find them by id through {@link #find}.
 */
public final class Discover {
	public static final List<JSONObject> articles = new ArrayList<JSONObject>();
	public static final List<JSONObject> activities = new ArrayList<JSONObject>();
	static JSONObject about;

	static {
		Server.onReset(seed -> {
			load(articles, seed.getJSONArray("articles"));
			load(activities, seed.getJSONArray("activities"));
			about = seed.getJSONObject("about");
		});
		Server.on("article", "get_list", r -> list(r, articles, "lst_article"));
		Server.on("article", "short_detail", r -> detail(r, articles, "article", "obj_article_detail"));
		Server.on("activity", "get_list", r -> list(r, activities, "lst_activity"));
		Server.on("activity", "short_detail", r -> detail(r, activities, "activity", "obj_activity_detail"));
		Server.page("article", r -> body(r, articles, "article"));
		Server.page("activity", r -> body(r, activities, "activity"));
		Server.page("campaign", Discover::campaign);
		Server.page("about", r -> page(about.getString("title"), about.getString("body"), null));
	}

	static void load(List<JSONObject> to, JSONArray from) throws Exception {
		to.clear();
		for (int i = 0; i < from.length(); i++) to.add(from.getJSONObject(i));
	}

	/** The item with this id, or null. */
	public static JSONObject find(List<JSONObject> items, String id) {
		for (JSONObject o : items) if (o.optString("id").equals(id)) return o;
		return null;
	}

	/** Page `page` (from 1) of `pagesize` rows; the app asks for page 1 with a growing size. */
	static Object list(Req r, List<JSONObject> items, String name) throws Exception {
		int size = Math.max(1, r.num("pagesize", 10));
		int from = Math.max(0, r.num("page", 1) - 1) * size;
		JSONArray rows = new JSONArray();
		for (int i = from; i < items.size() && i < from + size; i++) {
			JSONObject o = items.get(i);
			rows.put(Server.obj("id", o.getString("id"), "author_id", o.getString("author_id"),
					"author_name", o.getString("author_name"), "title", o.getString("title"),
					"image", o.getString("image"), "add_time", o.getString("add_time")));
		}
		return Server.obj(name, rows, "str_total", String.valueOf(items.size()));
	}

	static Object detail(Req r, List<JSONObject> items, String kind, String name) throws Exception {
		String id = r.str(kind + "_id");
		JSONObject o = find(items, id);
		if (o == null) throw new Fail(60101, id.isEmpty() ? kind + "_id is empty" : "no such " + kind);
		JSONObject d = Server.obj("id", id, "title", o.getString("title"), "author_name", o.getString("author_name"),
				"add_time", o.getString("add_time"), "image", o.getString("image"),
				"share_url", Server.base() + "/page/" + kind + "?" + kind + "_id=" + id);
		// Without an avatar the field is left out, so the app keeps its placeholder.
		if (!o.optString("author_avatar").isEmpty()) d.put("author_avatar", o.getString("author_avatar"));
		return Server.obj(name, d);
	}

	static Object body(Req r, List<JSONObject> items, String kind) throws Exception {
		JSONObject o = find(items, r.str(kind + "_id"));
		if (o == null) return page("Not found", "This " + kind + " does not exist.", r);
		return page(o.getString("title"), "<p>" + o.getString("author_name") + " &middot; " + o.getString("add_time")
				+ "</p>" + o.getString("body"), r);
	}

	/** The campaign of a banner: url = /page/campaign?activity_id=..&image=.., to which the app adds &uid=. */
	static Object campaign(Req r) throws Exception {
		JSONObject o = find(activities, r.str("activity_id"));
		String uid = esc(r.str("uid"));
		String img = r.str("image").isEmpty() ? "" : "<img style='width:100%' src='" + esc(r.str("image")) + "'>";
		String who = uid.isEmpty() ? "<a href='jallevan://login'>Sign in</a> to take part."
				: "Your user id: <b id='uid'>" + uid + "</b>";
		return page(o == null ? "Campaign" : o.getString("title"), img + (o == null ? "" : o.getString("body"))
				+ "<p>" + who + "</p>", null);
	}

	/** A plain page; with a request, it ends with the signed-in user or a sign-in link. */
	static String page(String title, String body, Req r) {
		String foot = r == null ? "" : r.user != null ? "<p>Signed in as " + esc(r.user.get("username")) + "</p>"
				: "<p><a href='jallevan://login'>Sign in</a></p>";
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
				+ "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + foot + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
