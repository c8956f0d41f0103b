/*
 * The calls of the social screens to the server. Each method returns a new, rising request id at
 * once; a worker thread then sends the request to WiGame.serverUrl plus the method's path, with the
 * app key, device id, session key and the method's parameters in the query and any bytes as the
 * body. The ApiResponse carries the method's requestCode, the id as requestId, the HTTP status and
 * the parameters as extras; ResponseParser fills it and EventBus delivers it. When the server
 * cannot be reached the response fails with the connection-problem text as data.
 */
package com.wiyun.game;

import com.wiyun.game.c.StatsPinger;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Every public method is a one-line wrapper over send, which takes a request code, a path relative
 * to WiGame.serverUrl, an optional body and query parameters given as alternating key and value
 * varargs. Some codes are shared: 11 is used by the global, friend and nearby score lists, and 27
 * by deleteFriend and syncFriends. For those, the path and the returned request id are what tell
 * the replies apart. Each request runs on its own thread, so replies may reach EventBus in any
 * order, and callers match them by requestId.
 */
public class ChallengeApi {
	/**
	 * The last id handed out. It starts at 0, so the first request gets id 1, and only
	 * nextRequestId changes it.
	 */
	private static long lastRequestId;

	/**
	 * Synchronized because any thread may send at the same time; without it, two requests could
	 * get the same id and their replies could not be told apart.
	 */
	private static synchronized long nextRequestId() {
		return ++lastRequestId;
	}

	/**
	 * params must alternate key and value. With an odd count, the loop below reads past the end of
	 * the array, the exception is caught, and the response comes back failed.
	 */
	private static long send(final int requestCode, final String path, final byte[] body, final String... params) {
		// The id is taken on the caller's thread before the worker starts, so the caller already
		// holds it when any reply can be enqueued.
		final long requestId = nextRequestId();
		new Thread() {
			@Override
			public void run() {
				final ApiResponse res = new ApiResponse();
				res.requestCode = requestCode;
				res.requestId = requestId;
				// This is the caller's varargs array itself, so a handler can read back its
				// parameters, for example extras[3] as the leaderboard id of listScores.
				res.extras = params;
				// A new client is made for each request and shut down in finally, whether the
				// request succeeds or fails.
				final DefaultHttpClient client = StatsPinger.createHttpClient();
				try {
					final StringBuilder url = new StringBuilder(WiGame.serverUrl).append(path);
					// Starting the query with t set to the request id lets appendParam always
					// prefix with "&". For request 5 to the path "config", the URL begins with
					// serverUrl + "config?t=5".
					url.append('?').append("t").append("=").append(requestId);
					// Null or empty values are dropped by appendParam, so before a session exists
					// the session_key parameter is simply absent.
					appendParam(url, "app_key", WiGame.getAppKey());
					appendParam(url, "device_id", WiGame.getDeviceId());
					appendParam(url, "session_key", WiGame.getSessionKey());
					// Steps two at a time: params[i] is the key and params[i + 1] is its value.
					// For example, ("user_id", "42") appends "&user_id=42".
					for (int i = 0; i < params.length; i += 2) {
						appendParam(url, params[i], params[i + 1]);
					}
					final HttpPost post = new HttpPost(url.toString());
					// Only the portrait upload, score submission and challenge send pass bytes.
					// All other calls post with no entity.
					if (body != null) {
						post.setEntity(new ByteArrayEntity(body));
					}
					final HttpResponse response = client.execute(post);
					// The status is recorded before parsing so it travels with the response. A
					// status such as 404 is not turned into a failure here.
					res.httpStatus = response.getStatusLine().getStatusCode();
					// The body is read as UTF-8 and handed with res to ResponseParser.dispatch.
					ResponseParser.dispatch(EntityUtils.toString(response.getEntity(), "UTF-8"), res);
				} catch (Exception e) {
					// Any exception, from a network error to a parse error or an odd params count,
					// marks the response failed. Then data is set to the connection-problem text,
					// replacing anything the parser had stored.
					res.failed = true;
					res.data = WiGame.getString(R.string.wy_label_connection_problem);
				} finally {
					// Runs before the enqueue, so the connection is released even when the request
					// fails.
					client.getConnectionManager().shutdown();
				}
				// This sits outside the try, so every request that reaches this point yields one
				// response on EventBus, successful or failed.
				EventBus.getInstance().enqueue(res);
			}
		}.start();
		// Returned at once; the result arrives later through EventBus under this id.
		return requestId;
	}

	/**
	 * Skips null and empty values, so optional arguments such as a null email or mobile leave
	 * their key out entirely. Values are URL-encoded as UTF-8, turning "a b" into "a+b", but keys
	 * are appended as given.
	 */
	private static void appendParam(StringBuilder url, String key, String value) throws UnsupportedEncodingException {
		if (value != null && value.length() > 0) {
			url.append("&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
		}
	}

	/**
	 * Booleans become "true" or "false" and doubles become text like "0.0", so these parameters
	 * are never empty and are always sent.
	 */
	private static String str(Object o) {
		return String.valueOf(o);
	}

	// accounts and sessions

	public static long createUser(String username) {
		return send(2, "users/create", null, "username", username);
	}

	public static long unbindUser(String userId) {
		return send(3, "users/unbind", null, "user_id", userId);
	}

	/**
	 * The users bound to this device, or a suggested name when there are none.
	 */
	public static long getBoundUsers() {
		return send(4, "users/bound", null);
	}

	/**
	 * Binds this device to the account of the e-mail or mobile number and encoded password.
	 */
	public static long login(String email, String mobile, String encodedPassword) {
		return send(6, "users/verify", null, "email", email, "mobile", mobile, "password", encodedPassword);
	}

	public static long login(String userId) {
		// Set on the caller's thread before the request is sent, so WiGame already reads true when
		// this method returns.
		WiGame.loggingIn = true;
		return send(7, "session/login", null, "user_id", userId);
	}

	public static long getUser(String userId) {
		return send(15, "users/get", null, "user_id", userId);
	}

	public static long updateSettings(boolean shareLocation, boolean shareStatus) {
		return send(16, "users/settings", null, "share_location", str(shareLocation), "share_status", str(shareStatus));
	}

	public static long updateUsername(String username) {
		return send(18, "users/rename", null, "username", username);
	}

	public static long uploadPortrait(byte[] png) {
		// The PNG bytes are the request body; no parameters are sent beyond the common ones.
		return send(19, "users/portrait", png);
	}

	public static long useDefaultPortrait() {
		return send(20, "users/portrait/default", null);
	}

	public static long setAccountRetrieval(String email, String mobile, String oldPassword, String newPassword) {
		return send(21, "users/retrieval", null, "email", email, "mobile", mobile, "old_password", oldPassword, "new_password", newPassword);
	}

	public static long searchUsers(String username) {
		return send(61, "users/search", null, "username", username);
	}

	/**
	 * The configuration of the current game.
	 */
	static long getConfig() {
		return send(68, "config", null);
	}

	// scores and achievements

	public static long getDisplayOptions(String appId) {
		return send(9, "apps/options", null, "app_id", appId);
	}

	public static long getLeaderboards(String appId) {
		return send(10, "leaderboards", null, "app_id", appId);
	}

	/**
	 * period is "A" (all time), "D", "W" or "M" (this day, week or month).
	 */
	public static long listScores(String appId, String leaderboardId, String period, int offset, int count) {
		// offset and count go as decimal text. For example, offset 20 with count 10 asks for ten
		// entries after the first twenty.
		return send(11, "scores", null, "app_id", appId, "leaderboard_id", leaderboardId, "period", period, "offset", str(offset), "count", str(count));
	}

	public static long listFriendScores(String appId, String leaderboardId, String period, int offset, int count) {
		// Shares code 11 with listScores; only the path and the request id tell the replies apart.
		return send(11, "scores/friends", null, "app_id", appId, "leaderboard_id", leaderboardId, "period", period, "offset", str(offset), "count", str(count));
	}

	public static long listNearbyScores(String appId, String leaderboardId, String period, double lat, double lon, int offset, int count) {
		// Also uses code 11. lat and lon are sent as decimal text between period and the paging
		// parameters.
		return send(11, "scores/nearby", null, "app_id", appId, "leaderboard_id", leaderboardId, "period", period, "lat", str(lat), "lon", str(lon), "offset", str(offset), "count", str(count));
	}

	public static long getMyScore(String appId, String leaderboardId, String period) {
		return send(12, "scores/mine", null, "app_id", appId, "leaderboard_id", leaderboardId, "period", period);
	}

	/**
	 * After WiGame.playChallenge the score is also the player's result of that challenge.
	 */
	public static long submitScore(String leaderboardId, int score, byte[] blob, double lat, double lon) {
		// entry_id comes from WiGame.playedEntryId. When that is null or empty, appendParam omits
		// it, so an ordinary submission carries no entry id. The blob, if any, is the body.
		return send(13, "scores/submit", blob, "leaderboard_id", leaderboardId, "score", str(score), "lat", str(lat), "lon", str(lon), "entry_id", WiGame.playedEntryId);
	}

	public static long getHighScoreUsers(String leaderboardId, int score) {
		return send(23, "scores/higher", null, "leaderboard_id", leaderboardId, "score", str(score));
	}

	public static long fetchAchievements(String appId, int offset, int count) {
		return send(39, "achievements", null, "app_id", appId, "offset", str(offset), "count", str(count));
	}

	public static long getAchievementAccomplishers(String appId, String achievementId, boolean friendsOnly, int offset, int count) {
		return send(40, "achievements/accomplishers", null, "app_id", appId, "achievement_id", achievementId, "friends_only", str(friendsOnly), "offset", str(offset), "count", str(count));
	}

	public static long unlockAchievement(String achievementId) {
		return send(41, "achievements/unlock", null, "achievement_id", achievementId);
	}

	public static long getPlayers(String appId, boolean friendsOnly, int offset, int count) {
		return send(60, "players", null, "app_id", appId, "friends_only", str(friendsOnly), "offset", str(offset), "count", str(count));
	}

	// friends

	public static long getNeighbors(double lat, double lon, int offset, int count) {
		return send(22, "neighbors", null, "lat", str(lat), "lon", str(lon), "offset", str(offset), "count", str(count));
	}

	public static long getFriends(String userId) {
		return send(24, "friends", null, "user_id", userId);
	}

	public static long getFriendInvitations(String userId, int offset, int count) {
		return send(25, "invitations", null, "user_id", userId, "offset", str(offset), "count", str(count));
	}

	public static long sendFriendInvitation(String userId, String message) {
		return send(26, "invitations/send", null, "user_id", userId, "message", message);
	}

	public static long reportUser(String userId) {
		return send(71, "users/report", null, "user_id", userId);
	}

	public static long deleteFriend(String userId) {
		return send(27, "friends/delete", null, "user_id", userId);
	}

	/**
	 * Announces that the friend list of the user changed.
	 */
	public static long syncFriends(String userId) {
		// Shares code 27 with deleteFriend, so a handler has to use the path or the request id to
		// tell the two apart.
		return send(27, "friends/sync", null, "user_id", userId);
	}

	public static long acceptInvitation(String invitationId) {
		return send(28, "invitations/accept", null, "invitation_id", invitationId);
	}

	public static long acceptAllInvitations() {
		// Same path as acceptInvitation, but sent without invitation_id and under its own code 29.
		return send(29, "invitations/accept", null);
	}

	public static long declineInvitation(String invitationId) {
		return send(30, "invitations/decline", null, "invitation_id", invitationId);
	}

	public static long declineAllInvitations() {
		// Same path as declineInvitation, but sent without invitation_id and under its own code
		// 31.
		return send(31, "invitations/decline", null);
	}

	// games

	public static long getUserApps(String userId, boolean favoritesOnly, int offset, int count) {
		return send(32, "users/apps", null, "user_id", userId, "favorites_only", str(favoritesOnly), "offset", str(offset), "count", str(count));
	}

	public static long getAppInfo(String appId) {
		return send(33, "apps/get", null, "app_id", appId);
	}

	public static long getAppMessages(int offset, int count) {
		return send(34, "app_messages", null, "offset", str(offset), "count", str(count));
	}

	public static long inviteFriends(String appId, String message, String userIds) {
		return send(35, "app_messages/send", null, "app_id", appId, "message", message, "user_ids", userIds);
	}

	/**
	 * Clears one game message, or all of them when messageId is null.
	 */
	public static long clearAppMessage(String messageId) {
		// When messageId is null, appendParam drops it, so the request carries no message_id at
		// all.
		return send(36, "app_messages/clear", null, "message_id", messageId);
	}

	public static long addFavoriteApp(String appId, String comment) {
		// The app id is sent under the key favorite_app_id, not app_id. A null comment is left
		// out.
		return send(37, "favorites/add", null, "favorite_app_id", appId, "comment", comment);
	}

	public static long removeFavoriteApp(String appId) {
		return send(38, "favorites/remove", null, "favorite_app_id", appId);
	}

	/**
	 * catalog is featured, friend, popular, recommended, developer or five.
	 */
	public static long getApps(String catalog, int offset, int count) {
		return send(69, "apps", null, "catalog", catalog, "offset", str(offset), "count", str(count));
	}

	public static long requestAppInfo(String appId) {
		return send(70, "apps/info", null, "app_id", appId);
	}

	// challenges

	public static long listPendingChallenges(String appId, int offset, int count) {
		return send(43, "challenges/pending", null, "app_id", appId, "offset", str(offset), "count", str(count));
	}

	public static long listChallengeHistory(String appId, int offset, int count) {
		return send(44, "challenges/stats", null, "app_id", appId, "offset", str(offset), "count", str(count));
	}

	public static long withdrawChallenge(String challengeId) {
		return send(45, "challenges/withdraw", null, "challenge_id", challengeId);
	}

	public static long fetchChallengeHistory(String appId, String definitionId, int offset, int count) {
		return send(46, "challenges/received", null, "app_id", appId, "definition_id", definitionId, "offset", str(offset), "count", str(count));
	}

	public static long fetchMyChallengeHistory(String appId, String definitionId, int offset, int count) {
		return send(47, "challenges/sent", null, "app_id", appId, "definition_id", definitionId, "offset", str(offset), "count", str(count));
	}

	public static long getChallengeDetail(String appId, String challengeId) {
		return send(48, "challenges/get", null, "app_id", appId, "challenge_id", challengeId);
	}

	public static long getChallengeDefinition(String definitionId) {
		return send(49, "challenges/definition", null, "definition_id", definitionId);
	}

	public static long sendChallenge(String definitionId, String message, String userIds, int score, int bid, byte[] blob) {
		// The challenge blob, if any, is the body. score and bid go as decimal text, and a null
		// message is omitted.
		return send(50, "challenges/send", blob, "definition_id", definitionId, "message", message, "user_ids", userIds, "score", str(score), "bid", str(bid));
	}

	public static long rejectChallenge(String entryId) {
		return send(51, "challenges/reject", null, "entry_id", entryId);
	}

	// topics

	public static long getTopics(String appId, int offset, int count) {
		return send(54, "topics", null, "app_id", appId, "offset", str(offset), "count", str(count));
	}

	public static long postTopic(String appId, String title, String content, String type) {
		return send(55, "topics/post", null, "app_id", appId, "title", title, "content", content, "type", type);
	}

	public static long fetchPosts(String appId, String topicId, int offset, int count) {
		return send(56, "topics/posts", null, "app_id", appId, "topic_id", topicId, "offset", str(offset), "count", str(count));
	}

	public static long postReply(String appId, String topicId, String content) {
		return send(57, "topics/reply", null, "app_id", appId, "topic_id", topicId, "content", content);
	}

	public static long focusTopic(String topicId) {
		return send(58, "topics/focus", null, "topic_id", topicId);
	}

	public static long unfocusTopic(String topicId) {
		return send(59, "topics/unfocus", null, "topic_id", topicId);
	}

	// messages and notices

	public static long fetchMessageThreads(int offset, int count) {
		return send(62, "threads", null, "offset", str(offset), "count", str(count));
	}

	public static long getMessages(String userId, int offset, int count) {
		return send(63, "messages", null, "user_id", userId, "offset", str(offset), "count", str(count));
	}

	public static long markMessagesRead(String userId) {
		return send(64, "messages/read", null, "user_id", userId);
	}

	public static long sendMessage(String userId, String message) {
		return send(65, "messages/send", null, "user_id", userId, "message", message);
	}

	public static long getNotices(int offset, int count) {
		return send(66, "notices", null, "offset", str(offset), "count", str(count));
	}

	/**
	 * noticeIds is a comma-separated list.
	 */
	public static long clearNotices(String noticeIds) {
		// The list is sent as one value, so its commas are URL-encoded as %2C.
		return send(67, "notices/clear", null, "notice_ids", noticeIds);
	}
}
