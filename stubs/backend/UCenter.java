package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend: the user centre. ucenter/* (the profile, the name that may be
 * changed once, the avatar upload served at /page/avatar, feedback, the service phone),
 * message/* (each user's inbox; reading a message marks it read) and favorite/* (articles and
 * activities of Discover, by type "1" or "2" and id). Seeded from "ucenter" and "messages".
 */
public final class UCenter {
	static String feedbackPhone;
	/** Every message, newest first: id, uid, title, content, type, function_type, data, status ("0" unread, "1" read), add_time. */
	public static final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** Feedback received: uid, content, contact, images (their file names). */
	public static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	/** Favourites, newest first: id, uid, article_type, article_id, add_time. */
	public static final List<JSONObject> favorites = new ArrayList<JSONObject>();
	/** User id -> the uploaded avatar. */
	static final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
	static int lastFavorite;

	static {
		Server.onReset(seed -> {
			JSONObject c = seed.getJSONObject("ucenter");
			feedbackPhone = c.getString("feedback_phone");
			messages.clear();
			JSONArray a = seed.getJSONArray("messages");
			for (int i = 0; i < a.length(); i++) messages.add(new JSONObject(a.getJSONObject(i).toString()));
			feedback.clear();
			favorites.clear();
			avatars.clear();
			lastFavorite = 0;
		});
		Server.on("ucenter", "get_info", UCenter::info);
		Server.on("ucenter", "get_user_data", UCenter::userData);
		Server.on("ucenter", "edit_user_data", UCenter::editUserData);
		Server.on("ucenter", "upload_avatar", UCenter::uploadAvatar);
		Server.on("ucenter", "feedback", UCenter::feedback);
		Server.open("ucenter", "get_feedback_phone", r -> {
			if (feedbackPhone.isEmpty()) throw new Fail(101000, "no service phone");
			return Server.obj("str_feedback_phone", feedbackPhone);
		});
		Server.anyAppid("ucenter", "get_feedback_phone");
		Server.page("avatar", r -> avatars.get(r.str("uid")));
		Server.on("message", "list", UCenter::messageList);
		Server.on("message", "detail", UCenter::messageDetail);
		Server.on("favorite", "add", UCenter::addFavorite);
		Server.on("favorite", "list", UCenter::favoriteList);
	}

	static Object info(Req r) {
		Users.User u = r.user;
		return Server.obj("obj_ucenter", Server.obj("uid", u.id, "username", u.get("username"),
				"account", u.phone == null ? "" : u.phone, "avatar_small", u.get("avatar_small"), "level_name", u.get("level_name")));
	}

	static Object userData(Req r) throws Exception {
		JSONObject o = Server.obj("uid", r.user.id);
		for (String k : new String[]{"username", "avatar_small", "sex", "region", "birth", "address", "allow_edit_username"}) {
			o.put(k, r.user.get(k));
		}
		return Server.obj("obj_user_data", o);
	}

	/** The name: 4 to 16 characters, and changed once only. */
	static Object editUserData(Req r) throws Fail {
		String name = r.str("username").trim();
		if (name.isEmpty()) throw new Fail(100500, "username is empty");
		if (name.length() < 4 || name.length() > 16) throw new Fail(100000, "the name has 4 to 16 characters");
		if (!"1".equals(r.user.get("allow_edit_username"))) throw new Fail(100001, "the name was changed already");
		r.user.set("username", name);
		r.user.set("allow_edit_username", "0");
		return null;
	}

	static Object uploadAvatar(Req r) throws Fail {
		Req.Upload f = r.files.get("avatar");
		if (f == null || f.bytes.length == 0) throw new Fail(100500, "no avatar file");
		if (!isImage(f.bytes)) throw new Fail(100403, "not an image file");
		avatars.put(r.user.id, f.bytes);
		// A new address each time, so that the app's image cache shows the new picture.
		r.user.set("avatar_small", Server.base() + "/page/avatar?uid=" + r.user.id + "&v=" + System.currentTimeMillis());
		return null;
	}

	/** Text and contact are required; images image_1..image_5 are JPEG, PNG or GIF files of at most 2 MB. */
	static Object feedback(Req r) throws Fail {
		if (r.str("content").trim().isEmpty() || r.str("contact").trim().isEmpty()) throw new Fail(100500, "content and contact are required");
		JSONArray images = new JSONArray();
		for (int i = 1; i <= 5; i++) {
			Req.Upload f = r.files.get("image_" + i);
			if (f == null) continue;
			if (!f.filename.toLowerCase().matches(".*\\.(jpe?g|png|gif)")) throw new Fail(100406, "file type not allowed");
			if (f.bytes.length == 0 || f.bytes.length > 2 * 1024 * 1024) throw new Fail(100405, "file size not allowed");
			if (!isImage(f.bytes)) throw new Fail(100403, "not an image file");
			images.put(f.filename);
		}
		feedback.add(Server.obj("uid", r.user.id, "content", r.str("content"), "contact", r.str("contact"), "images", images));
		return null;
	}

	static boolean isImage(byte[] b) {
		return !Server.imageType(b).equals("application/octet-stream") || (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F');
	}

	/** Page `page` (from 1) of `page_size` of the user's messages, newest first. */
	static Object messageList(Req r) {
		int size = Math.max(1, r.num("page_size", 10));
		int skip = Math.max(0, r.num("page", 1) - 1) * size;
		JSONArray rows = new JSONArray();
		for (JSONObject m : messages) {
			if (!m.optString("uid").equals(r.user.id) || skip-- > 0) continue;
			if (rows.length() == size) break;
			rows.put(m);
		}
		return Server.obj("lst_message", rows);
	}

	static Object messageDetail(Req r) throws Exception {
		for (JSONObject m : messages) {
			if (m.optString("id").equals(r.str("message_id")) && m.optString("uid").equals(r.user.id)) {
				m.put("status", "1");
				return Server.obj("obj_message", m);
			}
		}
		throw new Fail(170100, "no such message");
	}

	/** article_type "1" is an article, "2" an activity; each may be added once. */
	static Object addFavorite(Req r) throws Fail {
		String id = r.str("article_id"), type = r.str("article_type");
		if (id.isEmpty()) throw new Fail(90100, "no article id");
		if (type.isEmpty()) throw new Fail(90200, "no article type");
		if (!type.equals("1") && !type.equals("2")) throw new Fail(90201, "no such article type");
		if (original(type, id) == null) throw new Fail(90300, "no such article");
		for (JSONObject f : favorites) {
			if (f.optString("uid").equals(r.user.id) && f.optString("article_type").equals(type) && f.optString("article_id").equals(id)) {
				throw new Fail(90600, "already in the favourites");
			}
		}
		favorites.add(0, Server.obj("id", String.valueOf(++lastFavorite), "uid", r.user.id, "article_type", type,
				"article_id", id, "add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		return null;
	}

	/** The user's favourites, newest first, with the title and image of the original. */
	static Object favoriteList(Req r) {
		JSONArray rows = new JSONArray();
		for (JSONObject f : favorites) {
			JSONObject o = original(f.optString("article_type"), f.optString("article_id"));
			if (!f.optString("uid").equals(r.user.id) || o == null) continue;
			rows.put(Server.obj("id", f.optString("id"), "article_type", f.optString("article_type"),
					"article_id", f.optString("article_id"), "title", o.optString("title"),
					"image", o.optString("image"), "add_time", f.optString("add_time")));
		}
		return Server.obj("lst_favorite", rows);
	}

	static JSONObject original(String type, String id) {
		return Discover.find(type.equals("1") ? Discover.articles : Discover.activities, id);
	}
}
