/*
 * Stand-in for the remote social server of com.wiyun.game, which cannot be had here. It listens on
 * the loopback port given at start (0 picks a free one), keeps everything in memory and answers each
 * path that ChallengeApi sends with the JSON its parsers read, computed from what earlier requests
 * stored. Its only seed is the games file (stubs/social-seed.json): the current game with its
 * leaderboards, achievements and challenge definitions, and a few other games of the catalogue;
 * the pictures the seed names ("art?name=N") are the placeholder PNGs of the art folder beside it.
 * A challenge's receiver answers it with the next score he submits, naming his entry (entry_id).
 * Errors are 4xx with a short plain-text body (409 for a taken name). Start it with
 * "java wigame.server.SocialServer PORT [SEED]".
 */
package wigame.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialServer implements HttpHandler {
	static class User {
		String id, name, email = "", mobile = "", password, lastAppId = "";
		byte[] portrait;
		int portraitVersion;
		boolean shareLocation = true, shareStatus = true;
		double lat, lon;
		final Set<String> devices = new HashSet<String>(), friends = new LinkedHashSet<String>(),
				favorites = new LinkedHashSet<String>(), apps = new LinkedHashSet<String>();
	}

	static class Score {
		String id, appId, leaderboardId, userId;
		int score;
		long time;
		double lat, lon;
		byte[] blob;
	}

	static class Item {
		String id, appId, from, to, text;
		long time;
		boolean read;
	}

	static class Challenge {
		String id, appId, from, message;
		JSONObject def;
		int bid, score;
		byte[] blob;
		final List<Entry> entries = new ArrayList<Entry>();
	}

	static class Entry {
		String id, userId;
		int result = -2, score;
	}

	static class Topic {
		String id, appId, title, content, type, userId;
		long time;
		final List<Item> replies = new ArrayList<Item>();
		final Set<String> followers = new HashSet<String>();
	}

	static class Notice {
		String id, userId, type, body;
		JSONObject params;
		long time;
	}

	static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final HttpServer server;
	private final File art;
	private final int startPoints;
	private final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<Score> scores = new ArrayList<Score>();
	private final List<Item> unlocks = new ArrayList<Item>(); // from = user, text = achievement id
	private final List<Item> invitations = new ArrayList<Item>();
	private final List<Item> appMessages = new ArrayList<Item>();
	private final List<Item> messages = new ArrayList<Item>();
	private final List<Challenge> challenges = new ArrayList<Challenge>();
	private final List<Topic> topics = new ArrayList<Topic>();
	private final List<Notice> notices = new ArrayList<Notice>();
	private final List<Item> reports = new ArrayList<Item>();
	private int lastId;
	private Map<String, String> q;
	private byte[] body;

	public SocialServer(int port, File seed) throws IOException, JSONException {
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		startPoints = json.optInt("start_points");
		art = new File(seed.getParentFile(), "art");
		final JSONArray arr = json.getJSONArray("apps");
		for (int i = 0; i < arr.length(); i++) {
			apps.put(arr.getJSONObject(i).getString("app_id"), arr.getJSONObject(i));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		new SocialServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/social-seed.json"));
	}

	/** The address clients use, e.g. as WiGame.serverUrl. */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			synchronized (this) {
				q = new HashMap<String, String>();
				final String query = ex.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					final int eq = pair.indexOf('=');
					if (eq > 0) {
						q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				body = readAll(ex.getRequestBody());
				final Object result = route(ex.getRequestURI().getPath().substring(1));
				if (result instanceof byte[]) {
					type = "image/png";
					out = (byte[]) result;
				} else {
					out = result.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Failure f) {
			status = f.status;
			type = "text/plain; charset=UTF-8";
			out = f.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			type = "text/plain; charset=UTF-8";
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		final OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private Object route(String path) throws JSONException {
		final JSONObject ok = new JSONObject();
		switch (path) {
		// accounts and sessions
		case "users/bound": {
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (User u : users.values()) {
				if (u.devices.contains(s("device_id"))) {
					list.add(userJson(u, null));
				}
			}
			if (list.isEmpty()) {
				int n = users.size() + 1;
				while (byName("Player" + n) != null) {
					n++;
				}
				return ok.put("new", true).put("username", "Player" + n);
			}
			return ok.put("new", false).put("items", new JSONArray(list));
		}
		case "users/create": {
			final User u = new User();
			u.id = "u" + nextId();
			u.name = checkName(s("username"), null);
			u.devices.add(s("device_id"));
			users.put(u.id, u);
			return ok.put("user_id", u.id);
		}
		case "users/unbind":
			user(s("user_id")).devices.remove(s("device_id"));
			sessions.remove(s("session_key"));
			return ok;
		case "users/verify":
			for (User u : users.values()) {
				if (((!s("email").isEmpty() && s("email").equals(u.email)) || (!s("mobile").isEmpty() && s("mobile").equals(u.mobile)))
						&& s("password").equals(u.password)) {
					u.devices.add(s("device_id"));
					return userJson(u, null);
				}
			}
			throw new Failure(403, "Wrong e-mail, mobile number or password.");
		case "session/login": {
			final User u = user(s("user_id"));
			if (!u.devices.contains(s("device_id"))) {
				throw new Failure(403, "This account is not bound to this device.");
			}
			final JSONObject app = currentApp();
			final String key = UUID.randomUUID().toString();
			sessions.put(key, u.id);
			u.lastAppId = app.getString("app_id");
			u.apps.add(u.lastAppId);
			return ok.put("session_key", key).put("user_id", u.id).put("username", u.name).put("point", points(u, null))
					.put("avatar", avatar(u)).put("last_app_id", u.lastAppId).put("last_app_name", app.optString("app_name"))
					.put("bind_email", u.email).put("bind_mobile", u.mobile).put("last_app_platform", app.optString("platform", "android"));
		}
		case "users/get":
			return userJson(user(s("user_id")), sessionUser());
		case "users/settings":
			me().shareLocation = "true".equals(s("share_location"));
			me().shareStatus = "true".equals(s("share_status"));
			return ok;
		case "users/rename":
			me().name = checkName(s("username"), me());
			return ok;
		case "users/portrait":
			if (body.length == 0) {
				throw new Failure(400, "No picture was sent.");
			}
			me().portrait = body;
			me().portraitVersion++;
			return ok;
		case "users/portrait/default":
			me().portrait = null;
			return ok;
		case "users/retrieval": {
			final User me = me();
			if (me.password != null && !me.password.equals(s("old_password"))) {
				throw new Failure(403, "The old password is wrong.");
			}
			for (User u : users.values()) {
				if (u != me && ((!s("email").isEmpty() && s("email").equals(u.email)) || (!s("mobile").isEmpty() && s("mobile").equals(u.mobile)))) {
					throw new Failure(409, "This e-mail or mobile number belongs to another account.");
				}
			}
			me.email = s("email");
			me.mobile = s("mobile");
			me.password = s("new_password");
			return ok;
		}
		case "users/search": {
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (User u : users.values()) {
				if (u.name.toLowerCase().contains(s("username").toLowerCase())) {
					list.add(userJson(u, me()));
				}
			}
			return page(list);
		}
		case "art":
			try {
				return Files.readAllBytes(new File(art, s("name") + ".png").toPath());
			} catch (IOException e) {
				throw new Failure(404, "No picture.");
			}
		case "portrait": {
			final User u = user(s("user_id"));
			if (u.portrait == null) {
				throw new Failure(404, "No picture.");
			}
			return u.portrait;
		}
		case "neighbors": {
			final User me = me();
			me.lat = d("lat");
			me.lon = d("lon");
			final List<User> near = new ArrayList<User>();
			for (User u : users.values()) {
				if (u != me && located(u)) {
					near.add(u);
				}
			}
			Collections.sort(near, new Comparator<User>() {
				public int compare(User a, User b) {
					return Double.compare(distance(a.lat, a.lon, me.lat, me.lon), distance(b.lat, b.lon, me.lat, me.lon));
				}
			});
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (User u : near) {
				list.add(userJson(u, me));
			}
			return page(list);
		}
		// games
		case "config":
			return currentApp();
		case "apps/options": {
			// a game shows the items it has
			final JSONObject app = app(s("app_id"));
			return ok.put("show_leaderboard", app.has("leaderboards")).put("show_achievement", app.has("achievements"))
					.put("show_challenge", app.has("challenges"));
		}
		case "apps/info":
			return app(s("app_id"));
		case "leaderboards":
			return ok.put("items", app(s("app_id")).optJSONArray("leaderboards"));
		case "apps/get":
			return ok.put("items", new JSONArray().put(gameApp(app(s("app_id")), me(), me())));
		case "apps":
			return page(catalog(s("catalog"), me()));
		case "users/apps": {
			final User owner = user(s("user_id"));
			final Set<String> ids = new LinkedHashSet<String>(owner.favorites);
			if (!"true".equals(s("favorites_only"))) {
				ids.addAll(owner.apps);
			}
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (String id : ids) {
				list.add(gameApp(apps.get(id), owner, me()));
			}
			return page(list);
		}
		case "favorites/add":
			me().favorites.add(app(s("favorite_app_id")).getString("app_id"));
			return ok;
		case "favorites/remove":
			me().favorites.remove(app(s("favorite_app_id")).getString("app_id"));
			return ok;
		case "app_messages": {
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Item m : newestFirst(appMessages)) {
				if (m.to.equals(me().id)) {
					final JSONObject app = apps.get(m.appId);
					list.add(fromUser(m.from).put("id", m.id).put("app_id", m.appId).put("app_name", app.optString("app_name"))
							.put("app_icon", app.optString("app_icon")).put("message", m.text).put("sent_time", m.time));
				}
			}
			return page(list);
		}
		case "app_messages/send": {
			final JSONObject app = app(s("app_id"));
			for (User u : usersOf(s("user_ids"))) {
				final Item m = item(appMessages, app.getString("app_id"), me().id, u.id, s("message"));
				notice(u.id, "app_share", me().name + " recommends " + app.optString("app_name") + " to you.",
						fromUser(me().id).put("app_id", m.appId).put("app_name", app.optString("app_name"))
								.put("app_icon", app.optString("app_icon")).put("message", m.text));
			}
			return ok;
		}
		case "app_messages/clear":
			removeMine(appMessages, s("message_id"));
			return ok;
		case "players": {
			final User me = me();
			final String appId = app(s("app_id")).getString("app_id");
			final List<User> players = new ArrayList<User>();
			for (User u : users.values()) {
				if (u.apps.contains(appId) && (!"true".equals(s("friends_only")) || me.friends.contains(u.id))) {
					players.add(u);
				}
			}
			Collections.sort(players, new Comparator<User>() {
				public int compare(User a, User b) {
					return points(b, appId) - points(a, appId);
				}
			});
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (User u : players) {
				list.add(userJson(u, me).put("app_point", points(u, appId)));
			}
			return page(list).put("app_point", points(me, appId));
		}
		// achievements
		case "achievements": {
			final JSONObject app = app(s("app_id"));
			final JSONArray arr = app.optJSONArray("achievements");
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; arr != null && i < arr.length(); i++) {
				final JSONObject a = new JSONObject(arr.getJSONObject(i).toString());
				final Item unlock = unlock(app.getString("app_id"), a.getString("id"), me().id);
				list.add(a.put("completed", unlock != null).put("complete_time", unlock == null ? 0 : unlock.time));
			}
			return page(list);
		}
		case "achievements/accomplishers": {
			final User me = me();
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Item un : unlocks) {
				if (un.appId.equals(app(s("app_id")).getString("app_id")) && un.text.equals(s("achievement_id"))
						&& (!"true".equals(s("friends_only")) || un.from.equals(me.id) || me.friends.contains(un.from))) {
					final User u = users.get(un.from);
					list.add(fromUser(u.id).put("point", points(u, null)).put("status", online(u) ? 1 : 0).put("complete_time", un.time));
				}
			}
			return page(list);
		}
		case "achievements/unlock": {
			final JSONObject app = currentApp();
			final JSONObject a = find(app.optJSONArray("achievements"), s("achievement_id"));
			if (a == null) {
				throw new Failure(404, "No such achievement.");
			}
			if (unlock(app.getString("app_id"), a.getString("id"), me().id) == null) {
				item(unlocks, app.getString("app_id"), me().id, null, a.getString("id"));
				me().apps.add(app.getString("app_id"));
			}
			return ok;
		}
		// scores
		case "scores/submit": {
			final JSONObject app = currentApp();
			if (find(app.optJSONArray("leaderboards"), s("leaderboard_id")) == null) {
				throw new Failure(404, "No such leaderboard.");
			}
			final Score sc = new Score();
			sc.id = "s" + nextId();
			sc.appId = app.getString("app_id");
			sc.leaderboardId = s("leaderboard_id");
			sc.userId = me().id;
			sc.score = i("score");
			sc.time = System.currentTimeMillis();
			sc.lat = d("lat");
			sc.lon = d("lon");
			sc.blob = body.length == 0 ? null : body;
			scores.add(sc);
			me().apps.add(sc.appId);
			// a score of the challenge's leaderboard answers the pending challenge played: more wins
			for (Challenge c : challenges) {
				for (Entry e : c.entries) {
					if (e.id.equals(s("entry_id")) && e.userId.equals(sc.userId) && e.result == -2
							&& c.def.optString("leaderboard_id", sc.leaderboardId).equals(sc.leaderboardId)) {
						e.score = sc.score;
						e.result = Integer.signum(sc.score - c.score);
						notice(c.from, "challenge_completed", me().name + " played your challenge.",
								fromUser(me().id).put("challenge_id", c.id).put("app_id", c.appId));
					}
				}
			}
			return ok;
		}
		case "scores":
		case "scores/friends":
		case "scores/nearby": {
			final User me = me();
			final List<Score> ranking = ranking(app(s("app_id")).getString("app_id"), s("leaderboard_id"), s("period"));
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (int r = 0; r < ranking.size(); r++) {
				final Score sc = ranking.get(r);
				final User u = users.get(sc.userId);
				if (path.equals("scores") || (path.equals("scores/friends") && (u == me || me.friends.contains(u.id)))
						|| (path.equals("scores/nearby") && u.shareLocation && sc.lat != 0 && distance(sc.lat, sc.lon, d("lat"), d("lon")) <= 50)) {
					list.add(scoreJson(sc, r + 1));
				}
			}
			return page(list);
		}
		case "scores/mine": {
			final List<Score> ranking = ranking(app(s("app_id")).getString("app_id"), s("leaderboard_id"), s("period"));
			for (int r = 0; r < ranking.size(); r++) {
				if (ranking.get(r).userId.equals(me().id)) {
					return scoreJson(ranking.get(r), r + 1);
				}
			}
			return ok;
		}
		case "scores/higher": {
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Score sc : ranking(currentApp().getString("app_id"), s("leaderboard_id"), "A")) {
				if (sc.score > i("score") && !sc.userId.equals(me().id)) {
					list.add(userJson(users.get(sc.userId), me()).put("score", sc.score));
				}
			}
			return ok.put("items", new JSONArray(list));
		}
		// friends
		case "friends": {
			final JSONArray arr = new JSONArray();
			for (String id : user(s("user_id")).friends) {
				arr.put(userJson(users.get(id), sessionUser()));
			}
			return ok.put("items", arr);
		}
		case "users/report":
			item(reports, null, me().id, user(s("user_id")).id, "");
			return ok;
		case "friends/delete": {
			final User u = user(s("user_id"));
			me().friends.remove(u.id);
			u.friends.remove(me().id);
			return ok;
		}
		case "friends/sync":
			return ok.put("friends_count", user(s("user_id")).friends.size());
		case "invitations": {
			final User u = user(s("user_id"));
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Item inv : newestFirst(invitations)) {
				if (inv.to.equals(u.id)) {
					list.add(fromUser(inv.from).put("id", inv.id).put("point", points(users.get(inv.from), null))
							.put("message", inv.text).put("sent", inv.time));
				}
			}
			return page(list);
		}
		case "invitations/send": {
			final User me = me();
			final User u = user(s("user_id"));
			if (u == me) {
				throw new Failure(400, "You cannot invite yourself.");
			}
			if (me.friends.contains(u.id)) {
				throw new Failure(409, "You are already friends.");
			}
			for (Item inv : invitations) {
				if (inv.from.equals(me.id) && inv.to.equals(u.id)) {
					throw new Failure(409, "The invitation was already sent.");
				}
			}
			item(invitations, null, me.id, u.id, s("message"));
			notice(u.id, "friends_invite", me.name + " wants to be your friend.", fromUser(me.id).put("message", s("message")));
			return ok;
		}
		case "invitations/accept":
		case "invitations/decline": {
			final User me = me();
			boolean found = false;
			for (Iterator<Item> it = invitations.iterator(); it.hasNext();) {
				final Item inv = it.next();
				if (inv.to.equals(me.id) && (s("invitation_id").isEmpty() || inv.id.equals(s("invitation_id")))) {
					it.remove();
					found = true;
					if (path.equals("invitations/accept")) {
						me.friends.add(inv.from);
						users.get(inv.from).friends.add(me.id);
						notice(inv.from, "friends_accept", me.name + " is now your friend.", fromUser(me.id));
					}
				}
			}
			if (!found && !s("invitation_id").isEmpty()) {
				throw new Failure(404, "No such invitation.");
			}
			return ok;
		}
		// challenges
		case "challenges/definition":
			return definition(s("definition_id"));
		case "challenges/send": {
			final User me = me();
			final JSONObject def = definition(s("definition_id"));
			final List<User> targets = usersOf(s("user_ids"));
			final int bid = i("bid");
			if (targets.isEmpty()) {
				throw new Failure(400, "Choose at least one player.");
			}
			if (bid < def.optInt("min_point") || (def.optInt("max_point") > 0 && bid > def.optInt("max_point"))) {
				throw new Failure(400, "The bid is out of range.");
			}
			if (bid > points(me, null)) {
				throw new Failure(400, "You do not have enough points.");
			}
			final Challenge c = new Challenge();
			c.id = "c" + nextId();
			c.appId = def.getString("app_id");
			c.def = def;
			c.from = me.id;
			c.message = s("message");
			c.bid = bid;
			c.score = i("score");
			c.blob = body.length == 0 ? null : body;
			for (User u : targets) {
				final Entry e = new Entry();
				e.id = "e" + nextId();
				e.userId = u.id;
				c.entries.add(e);
				notice(u.id, "challenge_to_user", me.name + " challenges you.", fromUser(me.id).put("challenge_id", c.id).put("app_id", c.appId));
			}
			challenges.add(c);
			return ok;
		}
		case "challenges/pending": {
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Challenge c : challengesOf(app(s("app_id")).getString("app_id"), "")) {
				for (Entry e : c.entries) {
					if (e.userId.equals(me().id) && e.result == -2) {
						list.add(challengeJson(c).put("definition_id", c.def.getString("id")).put("definition_name", c.def.optString("name"))
								.put("definition_icon", c.def.optString("icon")).put("challenge_id", c.id).put("id", e.id).put("result", e.result));
					}
				}
			}
			return page(list);
		}
		case "challenges/stats": {
			final JSONObject app = app(s("app_id"));
			final JSONArray defs = app.optJSONArray("challenges");
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; defs != null && i < defs.length(); i++) {
				final JSONObject def = defs.getJSONObject(i);
				final int[] counts = new int[4]; // by result + 1: loss, tie, win, reject
				int winPoints = 0, lossPoints = 0;
				for (Challenge c : challengesOf(app.getString("app_id"), def.getString("id"))) {
					for (Entry e : c.entries) {
						int r = e.result == -2 ? -2 : e.userId.equals(me().id) ? e.result : c.from.equals(me().id) && e.result != 2 ? -e.result : -2;
						if (r != -2) {
							counts[r + 1]++;
							winPoints += r == 1 ? c.bid : 0;
							lossPoints += r == -1 ? c.bid : 0;
						}
					}
				}
				list.add(new JSONObject().put("id", def.getString("id")).put("name", def.optString("name")).put("icon", def.optString("icon"))
						.put("win_count", counts[2]).put("loss_count", counts[0]).put("tie_count", counts[1]).put("reject_count", counts[3])
						.put("win_point", winPoints).put("loss_point", lossPoints));
			}
			return page(list);
		}
		case "challenges/withdraw": {
			final Challenge c = challenge(s("challenge_id"));
			if (!c.from.equals(me().id)) {
				throw new Failure(403, "Only the sender can withdraw a challenge.");
			}
			// only the receivers who have not answered are taken off; their results stay
			for (Iterator<Entry> it = c.entries.iterator(); it.hasNext();) {
				if (it.next().result == -2) {
					it.remove();
				}
			}
			if (c.entries.isEmpty()) {
				challenges.remove(c);
			}
			return ok;
		}
		case "challenges/received":
		case "challenges/sent": {
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Challenge c : challengesOf(app(s("app_id")).getString("app_id"), s("definition_id"))) {
				final JSONObject json = challengeJson(c).put("id", c.id).put("name", c.def.optString("name")).put("icon", c.def.optString("icon"));
				if (path.equals("challenges/sent") && c.from.equals(me().id)) {
					final Entry first = c.entries.get(0);
					boolean done = true;
					for (Entry e : c.entries) {
						done &= e.result != -2;
					}
					list.add(json.put("user_count", c.entries.size()).put("username", users.get(first.userId).name)
							.put("avatar", avatar(users.get(first.userId))).put("result", first.result).put("status", done ? 1 : 0));
				}
				for (Entry e : c.entries) {
					if (path.equals("challenges/received") && e.userId.equals(me().id)) {
						list.add(json.put("result", e.result));
					}
				}
			}
			return page(list);
		}
		case "challenges/get": {
			final Challenge c = challenge(s("challenge_id"));
			final JSONArray items = new JSONArray();
			for (Entry e : c.entries) {
				items.put(fromUser(e.userId).put("id", e.id).put("result", e.result).put("score", e.score)
						.put("status", online(users.get(e.userId)) ? 1 : 0));
			}
			return challengeJson(c).put("id", c.id).put("definition_id", c.def.getString("id"))
					.put("definition_name", c.def.optString("name")).put("definition_icon", c.def.optString("icon")).put("items", items);
		}
		case "challenges/reject":
			for (Challenge c : challenges) {
				for (Entry e : c.entries) {
					if (e.id.equals(s("entry_id"))) {
						if (!e.userId.equals(me().id)) {
							throw new Failure(403, "This challenge is not for you.");
						}
						if (e.result != -2) {
							throw new Failure(409, "The challenge is already completed.");
						}
						e.result = 2;
						notice(c.from, "challenge_completed", me().name + " rejected your challenge.",
								fromUser(me().id).put("challenge_id", c.id).put("app_id", c.appId));
						return ok;
					}
				}
			}
			throw new Failure(404, "No such challenge.");
		case "challenges/blob": {
			final Challenge c = challenge(s("challenge_id"));
			if (c.blob == null) {
				throw new Failure(404, "No data.");
			}
			return c.blob;
		}
		// topics
		case "topics": {
			final User me = me();
			final List<Topic> list = new ArrayList<Topic>();
			for (Topic t : topics) {
				if (t.appId.equals(app(s("app_id")).getString("app_id"))) {
					list.add(t);
				}
			}
			Collections.sort(list, new Comparator<Topic>() {
				public int compare(Topic a, Topic b) {
					return Long.compare(lastTime(b), lastTime(a));
				}
			});
			final List<JSONObject> json = new ArrayList<JSONObject>();
			for (Topic t : list) {
				final JSONObject o = fromUser(t.userId).put("id", t.id).put("title", t.title).put("type", t.type)
						.put("create_time", t.time).put("focused", t.followers.contains(me.id));
				if (!t.replies.isEmpty()) {
					final Item last = t.replies.get(t.replies.size() - 1);
					o.put("last_username", users.get(last.from).name).put("last_post_time", last.time);
				}
				json.add(o);
			}
			return page(json);
		}
		case "topics/post": {
			if (s("title").isEmpty()) {
				throw new Failure(400, "The title cannot be empty.");
			}
			final Topic t = new Topic();
			t.id = "t" + nextId();
			t.appId = app(s("app_id")).getString("app_id");
			t.title = s("title");
			t.content = s("content");
			t.type = s("type");
			t.userId = me().id;
			t.time = System.currentTimeMillis();
			topics.add(t);
			return ok;
		}
		case "topics/posts": {
			final Topic t = topic(s("topic_id"));
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Item r : t.replies) {
				list.add(fromUser(r.from).put("id", r.id).put("content", r.text).put("create_time", r.time));
			}
			return page(list).put("topic", fromUser(t.userId).put("id", t.id).put("title", t.title).put("content", t.content)
					.put("create_time", t.time));
		}
		case "topics/reply": {
			final Topic t = topic(s("topic_id"));
			if (s("content").isEmpty()) {
				throw new Failure(400, "The reply cannot be empty.");
			}
			item(t.replies, t.appId, me().id, null, s("content"));
			final Set<String> told = new LinkedHashSet<String>(t.followers);
			told.add(t.userId);
			told.remove(me().id);
			for (String id : told) {
				notice(id, "comment_new_reply", "New reply to " + t.title + ".",
						new JSONObject().put("app_id", t.appId).put("topic_id", t.id).put("topic_title", t.title));
			}
			return ok;
		}
		case "topics/focus":
			topic(s("topic_id")).followers.add(me().id);
			return ok;
		case "topics/unfocus":
			topic(s("topic_id")).followers.remove(me().id);
			return ok;
		// messages and notices
		case "threads": {
			final User me = me();
			final Map<String, JSONObject> threads = new LinkedHashMap<String, JSONObject>();
			for (Item m : newestFirst(messages)) {
				final String other = m.from.equals(me.id) ? m.to : m.to.equals(me.id) ? m.from : null;
				if (other != null) {
					if (!threads.containsKey(other)) {
						threads.put(other, fromUser(other).put("last_sent_time", m.time).put("last_message", m.text).put("unread_message_count", 0));
					}
					if (m.to.equals(me.id) && !m.read) {
						threads.get(other).put("unread_message_count", threads.get(other).getInt("unread_message_count") + 1);
					}
				}
			}
			return page(new ArrayList<JSONObject>(threads.values()));
		}
		case "messages": {
			final User me = me();
			final String other = user(s("user_id")).id;
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (Item m : newestFirst(messages)) {
				if ((m.from.equals(me.id) && m.to.equals(other)) || (m.from.equals(other) && m.to.equals(me.id))) {
					list.add(messageJson(m));
				}
			}
			return page(list);
		}
		case "messages/read":
			for (Item m : messages) {
				if (m.to.equals(me().id) && m.from.equals(s("user_id"))) {
					m.read = true;
				}
			}
			return ok;
		case "messages/send":
			if (s("message").isEmpty()) {
				throw new Failure(400, "The message cannot be empty.");
			}
			notice(user(s("user_id")).id, "messages_received", me().name + " sent you a message.", fromUser(me().id));
			return messageJson(item(messages, null, me().id, user(s("user_id")).id, s("message")));
		case "notices": {
			final List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = notices.size() - 1; i >= 0; i--) {
				final Notice n = notices.get(i);
				if (n.userId.equals(me().id)) {
					list.add(new JSONObject().put("id", n.id).put("type", n.type).put("body", n.body).put("time", n.time).put("params", n.params));
				}
			}
			return page(list);
		}
		case "notices/clear": {
			final Set<String> ids = new HashSet<String>(Arrays.asList(s("notice_ids").split(",")));
			for (Iterator<Notice> it = notices.iterator(); it.hasNext();) {
				final Notice n = it.next();
				if (n.userId.equals(me().id) && ids.contains(n.id)) {
					it.remove();
				}
			}
			return ok;
		}
		default:
			throw new Failure(404, "Unknown request " + path + ".");
		}
	}

	// parameters and lookups

	private String s(String key) {
		final String v = q.get(key);
		return v == null ? "" : v;
	}

	private int i(String key) {
		return s(key).isEmpty() ? 0 : Integer.parseInt(s(key));
	}

	private double d(String key) {
		return s(key).isEmpty() ? 0 : Double.parseDouble(s(key));
	}

	private String nextId() {
		return String.valueOf(++lastId);
	}

	private User sessionUser() {
		return users.get(sessions.get(s("session_key")));
	}

	/** The session's user; without a session key, the first account bound to the device (as SubmitScore submits). */
	private User me() {
		User u = sessionUser();
		for (User d : users.values()) {
			if (u == null && s("session_key").isEmpty() && d.devices.contains(s("device_id"))) {
				u = d;
			}
		}
		if (u == null) {
			throw new Failure(401, "Please log in first.");
		}
		return u;
	}

	private User user(String id) {
		final User u = users.get(id);
		if (u == null) {
			throw new Failure(404, "No such player.");
		}
		return u;
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if (u.name.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	private String checkName(String name, User self) {
		if (name.trim().isEmpty()) {
			throw new Failure(400, "The name cannot be empty.");
		}
		final User other = byName(name);
		if (other != null && other != self) {
			throw new Failure(409, "The name " + name + " is already taken.");
		}
		return name;
	}

	private List<User> usersOf(String csv) {
		final List<User> list = new ArrayList<User>();
		for (String id : csv.split(",")) {
			if (!id.isEmpty()) {
				list.add(user(id));
			}
		}
		return list;
	}

	private JSONObject currentApp() throws JSONException {
		for (JSONObject app : apps.values()) {
			if (app.optString("app_key").equals(s("app_key"))) {
				return app;
			}
		}
		throw new Failure(403, "Unknown app key.");
	}

	/** An empty id means the current game. */
	private JSONObject app(String id) throws JSONException {
		if (id.isEmpty()) {
			return currentApp();
		}
		final JSONObject app = apps.get(id);
		if (app == null) {
			throw new Failure(404, "No such game.");
		}
		return app;
	}

	private static JSONObject find(JSONArray arr, String id) throws JSONException {
		for (int i = 0; arr != null && i < arr.length(); i++) {
			if (arr.getJSONObject(i).optString("id").equals(id)) {
				return arr.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject definition(String id) throws JSONException {
		for (JSONObject app : apps.values()) {
			final JSONObject def = find(app.optJSONArray("challenges"), id);
			if (def != null) {
				return new JSONObject(def.toString()).put("app_id", app.getString("app_id"));
			}
		}
		throw new Failure(404, "No such challenge type.");
	}

	private Challenge challenge(String id) {
		for (Challenge c : challenges) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		throw new Failure(404, "No such challenge.");
	}

	/** The game's challenges of one definition, or of all when defId is empty. */
	private List<Challenge> challengesOf(String appId, String defId) throws JSONException {
		final List<Challenge> list = new ArrayList<Challenge>();
		for (int i = challenges.size() - 1; i >= 0; i--) {
			final Challenge c = challenges.get(i);
			if (c.appId.equals(appId) && (defId.isEmpty() || c.def.getString("id").equals(defId))) {
				list.add(c);
			}
		}
		return list;
	}

	private Topic topic(String id) {
		for (Topic t : topics) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		throw new Failure(404, "No such topic.");
	}

	private Item unlock(String appId, String achievementId, String userId) {
		for (Item un : unlocks) {
			if (un.appId.equals(appId) && un.text.equals(achievementId) && un.from.equals(userId)) {
				return un;
			}
		}
		return null;
	}

	// rules

	/**
	 * Start points plus the points of the unlocked achievements and the bids won less those lost in
	 * challenges, of one game or of all when appId is null.
	 */
	private int points(User u, String appId) {
		int sum = appId == null ? startPoints : 0;
		for (Challenge c : challenges) {
			for (Entry e : c.entries) {
				if ((e.result == 1 || e.result == -1) && (appId == null || c.appId.equals(appId))) {
					sum += e.userId.equals(u.id) ? e.result * c.bid : c.from.equals(u.id) ? -e.result * c.bid : 0;
				}
			}
		}
		for (Item un : unlocks) {
			if (un.from.equals(u.id) && (appId == null || un.appId.equals(appId))) {
				try {
					sum += find(apps.get(un.appId).optJSONArray("achievements"), un.text).optInt("point");
				} catch (JSONException e) {
				}
			}
		}
		return sum;
	}

	private boolean online(User u) {
		return u.shareStatus && sessions.containsValue(u.id);
	}

	private static boolean located(User u) {
		return u.shareLocation && (u.lat != 0 || u.lon != 0);
	}

	/** The start of period "D" (today), "W" (this week) or "M" (this month); 0 for any other. */
	static long periodStart(String period) {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if ("W".equals(period)) {
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		} else if ("M".equals(period)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		} else if (!"D".equals(period)) {
			return 0;
		}
		return c.getTimeInMillis();
	}

	/** Each player's best score of the period, best first; an earlier score wins a tie. */
	private List<Score> ranking(String appId, String leaderboardId, String period) {
		final Map<String, Score> best = new LinkedHashMap<String, Score>();
		for (Score sc : scores) {
			if (sc.appId.equals(appId) && sc.leaderboardId.equals(leaderboardId) && sc.time >= periodStart(period)
					&& (!best.containsKey(sc.userId) || sc.score > best.get(sc.userId).score)) {
				best.put(sc.userId, sc);
			}
		}
		final List<Score> list = new ArrayList<Score>(best.values());
		Collections.sort(list, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return a.score != b.score ? b.score - a.score : Long.compare(a.time, b.time);
			}
		});
		return list;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		final double dLat = Math.toRadians(lat2 - lat1);
		final double dLon = Math.toRadians(lon2 - lon1);
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private List<JSONObject> catalog(String catalog, User me) throws JSONException {
		final List<JSONObject> list = new ArrayList<JSONObject>(apps.values());
		final Map<JSONObject, Integer> weight = new HashMap<JSONObject, Integer>();
		for (JSONObject app : list) {
			int players = 0, marks = 0, friends = 0;
			for (User u : users.values()) {
				players += u.apps.contains(app.getString("app_id")) ? 1 : 0;
				marks += u.favorites.contains(app.getString("app_id")) ? 1 : 0;
				friends += me.friends.contains(u.id) && u.apps.contains(app.getString("app_id")) ? 1 : 0;
			}
			weight.put(app, "popular".equals(catalog) ? players : "recommended".equals(catalog) ? marks : friends);
		}
		if ("friend".equals(catalog) || "popular".equals(catalog) || "recommended".equals(catalog)) {
			for (Iterator<JSONObject> it = list.iterator(); it.hasNext();) {
				if (weight.get(it.next()) == 0) {
					it.remove();
				}
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return weight.get(b) - weight.get(a);
				}
			});
		} else if ("developer".equals(catalog)) {
			final String seller = currentApp().optString("seller");
			for (Iterator<JSONObject> it = list.iterator(); it.hasNext();) {
				if (!it.next().optString("seller").equals(seller)) {
					it.remove();
				}
			}
		} else if ("five".equals(catalog)) {
			Collections.shuffle(list);
			list.subList(Math.min(5, list.size()), list.size()).clear();
		}
		final List<JSONObject> json = new ArrayList<JSONObject>();
		for (JSONObject app : list) {
			json.add(gameApp(app, me, me));
		}
		return json;
	}

	private long lastTime(Topic t) {
		return t.replies.isEmpty() ? t.time : t.replies.get(t.replies.size() - 1).time;
	}

	// stored items

	private Item item(List<Item> list, String appId, String from, String to, String text) {
		final Item it = new Item();
		it.id = "i" + nextId();
		it.appId = appId;
		it.from = from;
		it.to = to;
		it.text = text;
		it.time = System.currentTimeMillis();
		list.add(it);
		return it;
	}

	private static List<Item> newestFirst(List<Item> list) {
		final List<Item> copy = new ArrayList<Item>(list);
		Collections.reverse(copy);
		return copy;
	}

	/** Removes the current user's item of the id, or all of them for an empty id. */
	private void removeMine(List<Item> list, String id) {
		boolean found = false;
		for (Iterator<Item> it = list.iterator(); it.hasNext();) {
			final Item m = it.next();
			if (m.to.equals(me().id) && (id.isEmpty() || m.id.equals(id))) {
				it.remove();
				found = true;
			}
		}
		if (!found && !id.isEmpty()) {
			throw new Failure(404, "No such message.");
		}
	}

	private void notice(String userId, String type, String text, JSONObject params) {
		final Notice n = new Notice();
		n.id = "n" + nextId();
		n.userId = userId;
		n.type = type;
		n.body = text;
		n.params = params;
		n.time = System.currentTimeMillis();
		notices.add(n);
	}

	// JSON of the models

	private String avatar(User u) {
		return u.portrait == null ? "" : "portrait?user_id=" + u.id + "&v=" + u.portraitVersion;
	}

	private JSONObject fromUser(String id) throws JSONException {
		final User u = users.get(id);
		return new JSONObject().put("user_id", u.id).put("username", u.name).put("avatar", avatar(u));
	}

	private JSONObject userJson(User u, User viewer) throws JSONException {
		int pendingFriends = 0, pendingSharing = 0, unread = 0, noticeCount = 0;
		for (Item inv : invitations) {
			pendingFriends += inv.to.equals(u.id) ? 1 : 0;
		}
		for (Item m : appMessages) {
			pendingSharing += m.to.equals(u.id) ? 1 : 0;
		}
		for (Item m : messages) {
			unread += m.to.equals(u.id) && !m.read ? 1 : 0;
		}
		for (Notice n : notices) {
			noticeCount += n.userId.equals(u.id) ? 1 : 0;
		}
		final JSONObject lastApp = apps.get(u.lastAppId);
		final JSONObject json = fromUser(u.id).put("point", points(u, null)).put("share_location", u.shareLocation)
				.put("share_status", u.shareStatus).put("app_count", u.apps.size()).put("friends_count", u.friends.size())
				.put("is_my_friend", viewer != null && viewer.friends.contains(u.id)).put("status", online(u) ? 1 : 0)
				.put("last_app_id", u.lastAppId).put("last_app_name", lastApp == null ? "" : lastApp.optString("app_name"))
				.put("pending_friend_count", pendingFriends).put("pending_sharing_count", pendingSharing)
				.put("unread_message_count", unread).put("notice_count", noticeCount)
				.put("has_usable_password", u.password != null).put("platform", "android");
		return located(u) ? json.put("lat", u.lat).put("lon", u.lon) : json;
	}

	private JSONObject gameApp(JSONObject app, User owner, User viewer) throws JSONException {
		final String id = app.getString("app_id");
		int marks = 0;
		for (User u : users.values()) {
			marks += u.favorites.contains(id) ? 1 : 0;
		}
		return new JSONObject().put("app_id", id).put("app_name", app.optString("app_name")).put("app_icon", app.optString("app_icon"))
				.put("mark_count", marks).put("score", points(owner, id)).put("my_score", viewer.apps.contains(id) ? points(viewer, id) : -1)
				.put("favorite", owner.favorites.contains(id)).put("marked", viewer.favorites.contains(id));
	}

	private JSONObject scoreJson(Score sc, int rank) throws JSONException {
		final User u = users.get(sc.userId);
		final JSONObject json = fromUser(u.id).put("id", sc.id).put("score", sc.score).put("create_time", sc.time)
				.put("rank", rank).put("has_data", sc.blob != null).put("status", online(u) ? 1 : 0);
		return u.shareLocation && sc.lat != 0 ? json.put("lat", sc.lat).put("lon", sc.lon) : json;
	}

	/** The sender's side of a challenge, shared by the challenge lists and the detail. */
	private JSONObject challengeJson(Challenge c) throws JSONException {
		return fromUser(c.from).put("app_id", c.appId).put("message", c.message).put("bid_point", c.bid).put("score", c.score)
				.put("has_blob", c.blob != null).put("blob", c.blob == null ? "" : "challenges/blob?challenge_id=" + c.id)
				.put("type", c.def.optInt("challenge_type"));
	}

	private static JSONObject messageJson(Item m) throws JSONException {
		return new JSONObject().put("id", m.id).put("user_id", m.from).put("body", m.text).put("sent_time", m.time);
	}

	private JSONObject page(List<JSONObject> all) throws JSONException {
		final int offset = Math.min(i("offset"), all.size());
		final int end = s("count").isEmpty() ? all.size() : Math.min(all.size(), offset + i("count"));
		return new JSONObject().put("total_count", all.size()).put("items", new JSONArray(all.subList(offset, end)));
	}
}
