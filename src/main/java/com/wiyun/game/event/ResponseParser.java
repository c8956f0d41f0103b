/*
 * Turns HTTP response bodies into model objects and stores them on an ApiResponse. dispatch is the
 * only entry point. It marks any status of 300 or more as failed, with the raw body as data;
 * otherwise it picks a private parser by requestCode. Every parser goes through parseJson first,
 * so a body that is a bare JSON array is read as the items of a wrapper object. Parsers write
 * data, and for paged lists totalCount or appPoints, into the same response, and single-object
 * parsers set failed when the model parse yields null. Any exception is caught in dispatch, and a
 * failed response with no data or with status 500 ends up carrying the localized server-error
 * text.
 */
package com.wiyun.game.event;

import com.wiyun.game.R;
import com.wiyun.game.WiGame;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.AppInfo;
import com.wiyun.game.model.AppMessage;
import com.wiyun.game.model.ChallengeBroadcast;
import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.ChallengeDetail;
import com.wiyun.game.model.ChallengeParticipant;
import com.wiyun.game.model.ChallengeRequest;
import com.wiyun.game.model.ChallengeStats;
import com.wiyun.game.model.ChallengeSummary;
import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.CompletedChallengeUser;
import com.wiyun.game.model.Config;
import com.wiyun.game.model.Conversation;
import com.wiyun.game.model.DisplayOptions;
import com.wiyun.game.model.GameApp;
import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.model.LeaderboardScore;
import com.wiyun.game.model.Message;
import com.wiyun.game.model.Notification;
import com.wiyun.game.model.Post;
import com.wiyun.game.model.Topic;
import com.wiyun.game.model.User;
import com.wiyun.game.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

  /**
   * Reads the whole object as a detailed challenge definition. A null result marks the response
   * failed and leaves data null, so dispatch later swaps in the server-error text.
   */
  private static void parseBalance(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.data = ChallengeDefinition.fromDetailedJson(
        jobj);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Same single-object pattern as parseBalance, using AppInfo.parse on the whole body; requestCode
   * 70 is routed here.
   */
  private static void parseSession(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    res.data = AppInfo.parse(o);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Config counterpart of parseSession; requestCode 68 is routed here.
   */
  private static void parseConfig(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    res.data = Config.parse(o);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Paged list pattern shared by most parsers below. total_count defaults to 0 when absent, and a
   * missing items array yields an empty list. Entries whose model parse returns null are dropped.
   * An items entry that is not an object makes getJSONObject throw, which aborts the whole parse.
   * An empty list still counts as success here.
   */
  private static void parseNotices(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<Notification> a = new ArrayList<Notification>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        Notification x = Notification.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Message variant of the paged list pattern, used for requestCode 63.
   */
  private static void parseMessages(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<Message> a = new ArrayList<Message>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        Message x = Message.parse(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged Conversation list for requestCode 62, with the same rules as parseNotices.
   */
  private static void parseThreads(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<Conversation> a = new ArrayList<Conversation>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        Conversation x = Conversation.parse(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged User list for requestCode 61; it has the same shape as parseNeighbors.
   */
  private static void parseUserPage(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<User> a = new ArrayList<User>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        User x = User.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Single Message built from the whole body; a null parse marks failure.
   */
  private static void parseMessage(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    res.data = Message.parse(o);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Like parseUserPage, but also reads app_point into appPoints, which becomes 0 when the key is
   * absent.
   */
  private static void parseUserListWithPoints(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    res.appPoints = jobj.optInt("app_point");
    JSONArray jarr = jobj.optJSONArray("items");
    List<User> a = new ArrayList<User>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        User x = User.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * User list without total_count, so totalCount is left untouched; requestCode 23 is routed here.
   */
  private static void parseUsers(String json, ApiResponse res) throws JSONException {
    JSONArray jarr = parseJson(json).optJSONArray("items");
    List<User> a = new ArrayList<User>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        User x = User.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Builds one Post list with the optional topic object first and the items after it. For a topic
   * plus 10 items, data holds 11 posts while totalCount is whatever total_count says.
   */
  private static void parseReplies(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    List<Post> a = new ArrayList<Post>();
    JSONObject jo = jobj.optJSONObject("topic");
    if (jo != null) {
      Post x = Post.parse(jo);
      if (x != null)
        a.add(x);
    }
    res.totalCount = jobj.optInt(
        "total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        Post x = Post.parse(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Yields a single GameApp: the first items entry that parses wins and the loop stops there. data
   * is written only when some entry parses.
   */
  private static void parseApp(String json, ApiResponse res) throws JSONException {
    JSONArray jarr = parseJson(json).optJSONArray("items");
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        GameApp x = GameApp.parse(o);
        if (x != null) {
          res.data = x;
          break;
        }
      }
    }
  }

  /**
   * Paged GameApp list that serves both requestCode 32 and 69.
   */
  private static void parseApps(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<GameApp> a = new ArrayList<GameApp>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        GameApp x = GameApp.parse(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged Topic list for requestCode 54.
   */
  private static void parseTopics(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    List<Topic> a = new ArrayList<Topic>();
    JSONArray jarr = jobj.optJSONArray("items");
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        Topic x = Topic.parse(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Reads DisplayOptions from the whole body for requestCode 9; null marks failure.
   */
  private static void parseSummary(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    res.data = DisplayOptions.fromJson(o);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Same as parseUsers, an items list of users with no total count, for requestCode 24.
   */
  private static void parseFriends(String json, ApiResponse res) throws JSONException {
    JSONArray jarr = parseJson(json).optJSONArray("items");
    List<User> a = new ArrayList<User>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        User x = User.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged User list for requestCode 22, with the same rules as parseNotices.
   */
  private static void parseNeighbors(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<User> a = new ArrayList<User>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        User x = User.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Parses the challenge header from the top-level object, then adds each items entry as a
   * participant through addEntry, in array order. If the header parse returns null, the items are
   * never read and the response is failed.
   */
  private static void parseChallengeGroup(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    ChallengeDetail cd = ChallengeDetail.parse(jobj);
    if (cd != null) {
      JSONArray jarr = jobj.optJSONArray("items");
      if (jarr != null) {
        for (int i = 0, len = jarr.length(); i < len; ++ i) {
          JSONObject o = jarr.getJSONObject(
              i);
          ChallengeParticipant cp = ChallengeParticipant.parseDetailed(
              o);
          if (cp != null) {
            cd.addEntry(cp);
          }
        }
      }
    }
    res.data = cd;
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Paged ChallengeSummary list for requestCode 47.
   */
  private static void parseChallenges(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<ChallengeSummary> a = new ArrayList<ChallengeSummary>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        ChallengeSummary x = ChallengeSummary.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged ChallengeBroadcast list for requestCode 46.
   */
  private static void parseTournaments(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<ChallengeBroadcast> a = new ArrayList<ChallengeBroadcast>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        ChallengeBroadcast x = ChallengeBroadcast.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged ChallengeStats list for requestCode 44.
   */
  private static void parseMatches(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<ChallengeStats> a = new ArrayList<ChallengeStats>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        ChallengeStats x = ChallengeStats.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged ChallengeRequest list for requestCode 43.
   */
  private static void parseRounds(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<ChallengeRequest> a = new ArrayList<ChallengeRequest>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        ChallengeRequest x = ChallengeRequest.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged CompletedChallengeUser list for requestCode 40.
   */
  private static void parseAccomplishers(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<CompletedChallengeUser> a = new ArrayList<CompletedChallengeUser>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        CompletedChallengeUser x = CompletedChallengeUser.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * Paged Achievement list for requestCode 39.
   */
  private static void parseAchievements(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<Achievement> a = new ArrayList<Achievement>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        Achievement x = Achievement.parse(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  /**
   * User from the whole body for requestCode 15, parsed the same way as parseCurrentUser.
   */
  private static void parseUserProfile(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    res.data = User.fromJson(o);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * UserAccount from the whole body for requestCode 7; null marks failure.
   */
  private static void parseProfile(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    res.data = UserAccount.parse(o);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Stores the user_id field as a String in data, for requestCode 2.
   */
  private static void parseUserId(String json, ApiResponse res) throws JSONException {
    res.data = parseJson(json).optString("user_id");
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Current user from the whole body, for requestCode 6.
   */
  private static void parseCurrentUser(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    res.data = User.fromJson(o);
    if (res.data == null)
      res.failed = true;
  }

  /**
   * Two response shapes share requestCodes 1, 4 and 5. When new is true, data is the username
   * string, or empty if absent. Otherwise data is the user list from items. Unlike the plain list
   * parsers, an empty result counts as failure and data becomes the server-error text.
   */
  private static void parseUsernameOrUsers(String json, ApiResponse res) throws JSONException {
    JSONObject o = parseJson(json);
    boolean newUser = o.optBoolean("new");
    if (newUser) {
      res.data = o.optString("username", "");
    } else {
      List<User> a = new ArrayList<User>();
      JSONArray jarr = o.optJSONArray("items");
      if (jarr != null) {
        for (int i = 0, len = jarr.length(); i < len; ++ i) {
          JSONObject jo = jarr.getJSONObject(i);
          User x = User.fromJson(jo);
          if (x != null)
            a.add(x);
        }
      }
      if (a.isEmpty()) {
        res.failed = true;
        res.data = WiGame.getString(R.string.wy_toast_server_error);
      } else {
        res.data = a;
      }
    }
  }

  /**
   * Leaderboards need at least one entry. If items is missing or every entry fails to parse, the
   * response is failed and data is the server-error text. No total count is read.
   */
  private static void parseLeaderboards(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    List<Leaderboard> a = new ArrayList<Leaderboard>();
    JSONArray jarr = jobj.optJSONArray("items");
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        Leaderboard x = Leaderboard.parse(o);
        if (x != null)
          a.add(x);
      }
    }
    if (a.isEmpty()) {
      res.failed = true;
      res.data = WiGame
          .getString(R.string.wy_toast_server_error);
    } else {
      res.data = a;
    }
  }

  /**
   * Single LeaderboardScore for requestCode 12. Unlike the other single-object parsers, a null
   * parse is stored without marking failure.
   */
  private static void parseScore(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    LeaderboardScore ls = LeaderboardScore.parse(jobj);
    res.data = ls;
  }

  /**
   * Paged LeaderboardScore list for requestCode 11, with the same rules as parseNotices.
   */
  private static void parseScores(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    List<LeaderboardScore> a = new ArrayList<LeaderboardScore>();
    JSONArray jarr = jobj.optJSONArray("items");
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        LeaderboardScore ls = LeaderboardScore.parse(o);
        if (ls != null) {
          a.add(ls);
        }
      }
    }
    res.data = a;
  }

  /**
   * Paged AppMessage list for requestCode 34.
   */
  private static void parseInvitations(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<AppMessage> a = new ArrayList<AppMessage>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        AppMessage cd = AppMessage.fromJson(o);
        if (cd != null) {
          a.add(cd);
        }
      }
    }
    res.data = a;
  }

  /**
   * Paged ChatMessage list for requestCode 25.
   */
  private static void parseInvites(String json, ApiResponse res) throws JSONException {
    JSONObject jobj = parseJson(json);
    res.totalCount = jobj.optInt("total_count");
    JSONArray jarr = jobj.optJSONArray("items");
    List<ChatMessage> a = new ArrayList<ChatMessage>();
    if (jarr != null) {
      for (int i = 0, len = jarr.length(); i < len; ++ i) {
        JSONObject o = jarr.getJSONObject(i);
        ChatMessage x = ChatMessage.fromJson(o);
        if (x != null)
          a.add(x);
      }
    }
    res.data = a;
  }

  // A top-level JSON array is wrapped as {"items": [...]}
  private static JSONObject parseJson(String json) throws
      JSONException {
    JSONObject jobj;
    // Only the first character decides. For example, [{"id":1}] becomes {"items":[{"id":1}]}, so
    // list parsers find it under items. Any other text goes straight to JSONObject, which throws
    // JSONException unless it is an object. A null body throws NullPointerException here, which
    // dispatch catches.
    if (json.startsWith("[")) {
      StringBuilder sb = new StringBuilder();
      sb.append("{\"").append("items").append("\":");
      sb.append(json);
      sb.append('}');
      jobj = new JSONObject(sb.toString
          ());
    } else {
      jobj = new JSONObject(json);
    }
    return jobj;
  }

  /**
   * Callers must set httpStatus and requestCode first, since both choose the path. The response is
   * changed in place and nothing is returned.
   */
  public static void dispatch(String body, ApiResponse res) {
    try {
      // Any 3xx, 4xx or 5xx status skips parsing entirely: the raw body becomes data and the
      // response is failed.
      if (res.httpStatus >= 300) {
        res.data = body;
        res.failed = true;
      } else {
        // A code with no case leaves data, failed and totalCount as they were, so such responses
        // pass on without parsing.
        switch (res.requestCode) {
        case 1:
        case 4:
        case 5:
          parseUsernameOrUsers(body, res);
          break;
        case 2:
          parseUserId(body, res);
          break;
        case 6:
          parseCurrentUser(body, res);
          break;
        case 7:
          parseProfile(body, res);
          break;
        case 9:
          parseSummary(body, res);
          break;
        case 10:
          parseLeaderboards(body, res);
          break;
        case 11:
          parseScores(body, res);
          break;
        case 12:
          parseScore(body, res);
          break;
        case 15:
          parseUserProfile(body, res);
          break;
        case 22:
          parseNeighbors(body, res);
          break;
        case 23:
          parseUsers(body, res);
          break;
        case 24:
          parseFriends(body, res);
          break;
        case 25:
          parseInvites(body, res);
          break;
        case 32:
        case 69:
          parseApps(body, res);
          break;
        case 33:
          parseApp(body, res);
          break;
        case 34:
          parseInvitations(body, res);
          break;
        case 39:
          parseAchievements(body, res);
          break;
        case 40:
          parseAccomplishers(body, res);
          break;
        case 43:
          parseRounds(body, res);
          break;
        case 44:
          parseMatches(body, res);
          break;
        case 46:
          parseTournaments(body, res);
          break;
        case 47:
          parseChallenges(body, res);
          break;
        case 48:
          parseChallengeGroup(body, res);
          break;
        case 49:
          parseBalance(body, res);
          break;
        case 54:
          parseTopics(body, res);
          break;
        case 56:
          parseReplies(body, res);
          break;
        case 60:
          parseUserListWithPoints(body, res);
          break;
        case 61:
          parseUserPage(body, res);
          break;
        case 62:
          parseThreads(body, res);
          break;
        case 63:
          parseMessages(body, res);
          break;
        case 65:
          parseMessage(body, res);
          break;
        case 66:
          parseNotices(body, res);
          break;
        case 68:
          parseConfig(body, res);
          break;
        case 70:
          parseSession(body, res);
          break;
        default:
          break;
        }
      }
    } catch (Exception e) {
      // Catching Exception covers JSON errors, a null body and failures inside model parsers.
      // Fields written before the throw, such as totalCount, stay set.
      res.failed = true;
    }
    // For example, status 404 with body x keeps x as data. Status 500 with any body, or a failed
    // parse that left data null, gets the localized server-error string. A failed response whose
    // data a parser already set, such as the error text from parseLeaderboards, is kept.
    if (res.failed
        && (res.data == null || res.httpStatus == 500)) {
      res.data = WiGame.getString(R.string.wy_toast_server_error);
    }
  }
}
