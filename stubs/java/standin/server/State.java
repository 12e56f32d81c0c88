// Part of the stand-in server (see StandInServer): its memory. It starts from data.json beside it
// (the app key and consumer key, the first users and their friendships, the game's items, the
// bank's coin packs, the games list, the badges, the profanity words, the reward codes, the coins
// each new user starts with, the agreement, the offers and the users' inboxes: the system messages
// of a user's next login and the offers among the user's updates) and every answer reads and
// changes it. Tests read it
// through StandInServer.state(); the routers hold its lock while they serve a request.
package standin.server;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class State {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The app key of the platform's paths (/1/<appKey>/...). */
    public final String appKey;
    /** The consumer key that platform calls must carry in their OAuth header. */
    public final String consumerKey;
    /** The coins a new user starts with. */
    public final int startingBalance;
    /** The lowest app versionCode the game pages accept (the top page's "d2:///?apk=" flag). */
    public int minApkVersion;
    /** How long a game session lasts. */
    public long gameSessionMillis;
    /** The current agreement {notice_url, start_date}, or null for none; a new one is agreed anew. */
    public JSONObject agreement;
    /** The assets host, e.g. "http://127.0.0.1:8080". */
    public final String assetsHost;

    /** Catalogues: the game's items (sku, display_name, description, value in coins; gacha true for a draw). */
    public final JSONArray items;
    /** The bank's coin packs (sku, price, value). */
    public final JSONArray coinPacks;
    /** The platform's games list, as the games answer gives them. */
    public final JSONArray games;
    /** The avatar badges (id, icon_url on the assets host); badge 1 is every new user's. */
    public final JSONArray badges;
    /** The profanity word list. */
    public final JSONArray ngwords;
    /** The reward codes (code, coins, optional inviter: the id of the user who handed it out). */
    public final JSONArray rewardCodes;
    /** The game's leaderboards (id, name). */
    public final JSONArray leaderboards;
    /** The reward campaigns (id, name, description; starts and ends, yyyy-MM-dd, both days included). */
    public final JSONArray campaigns;
    /** The offers of other games (cpi) by cpi_id. */
    public final Map<String, JSONObject> offers = new HashMap<String, JSONObject>();

    /** Users by id. */
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Platform sessions by OAuth token. */
    public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    /** The game server's request tokens, by token. */
    public final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
    /** Game sessions by session id. */
    public final Map<String, GameSession> gameSessions = new LinkedHashMap<String, GameSession>();
    /** The analytics messages the analytics host kept ({app, appver, sdkver, region, events}), in order. */
    public final List<JSONObject> analyticsMessages = new ArrayList<JSONObject>();
    /** Whether the analytics host takes messages; while false it answers 503 (for a send that fails). */
    public boolean analyticsUp = true;
    /** The install conversions the LifeStreet tracking URL kept ({package, referrer}), in order. */
    public final List<JSONObject> conversions = new ArrayList<JSONObject>();
    /** The C2DM registration id the game server keeps for each user (user id -> registration id). */
    public final Map<String, String> c2dmIds = new HashMap<String, String>();
    /** The store order ids the bank credited coins for. */
    public final Set<String> creditedOrders = new LinkedHashSet<String>();
    /** The bank's debit transactions by id, in the order they were made. */
    public final Map<String, DebitTransaction> debitTransactions = new LinkedHashMap<String, DebitTransaction>();
    /** Scores: leaderboard id -> user id -> value. */
    public final Map<String, Map<String, Double>> scores = new HashMap<String, Map<String, Double>>();
    /** Reward code -> ids of the users who redeemed it, in order. */
    public final Map<String, List<String>> redemptions = new HashMap<String, List<String>>();
    /** The answers to offers {user, cpi_id, action: display, click or dismiss, source}, in order. */
    public final List<JSONObject> cpiAnswers = new ArrayList<JSONObject>();

    public static final class User {
        public final String id;
        public String name;
        public String password;
        public String email;
        public String firstName = "";
        public String lastName = "";
        public String aboutMe = "";
        /** The icon URL of the avatar badge. */
        public String badge;
        public String photoUrl = "";
        /** The photo that the user uploaded (PNG), served at photoUrl; null for none. */
        public byte[] photo;
        public boolean optIn;
        public boolean hasApp = true;
        public int balance;
        /** Ids of the user's friends. */
        public final Set<String> friends = new LinkedHashSet<String>();
        /** System messages {title, text, link_url} for the next session answer. */
        public final List<JSONObject> messages = new ArrayList<JSONObject>();
        /** Updates {key, data} not yet fetched through user_updates. */
        public final List<JSONObject> updates = new ArrayList<JSONObject>();
        /** Item sku -> quantity the user owns in the game. */
        public final Map<String, Integer> items = new LinkedHashMap<String, Integer>();
        /** The user's key/value data of this app (appdata). */
        public final Map<String, String> appdata = new LinkedHashMap<String, String>();
        /** Ids of the users this user has blocked, and of those the user has invited to the app. */
        public final Set<String> blocked = new LinkedHashSet<String>();
        public final Set<String> invited = new LinkedHashSet<String>();
        /** Whether the user receives remote notifications, and those sent to the user {id, sender_id, push}. */
        public boolean notificationsEnabled = true;
        public final List<JSONObject> notifications = new ArrayList<JSONObject>();

        User(String id) {
            this.id = id;
        }
    }

    /** A platform login: its tokens. */
    public static final class Session {
        public final String userId;
        public final String oauthToken = newToken();
        public final String oauthSecret = newToken();
        public final String authToken = newToken();
        public final String oauth2Token = newToken();
        public String deviceToken;

        Session(String userId) {
            this.userId = userId;
        }
    }

    /** A request token of the game server; the user and verifier are set when the user authorizes it. */
    public static final class RequestToken {
        public final String token = newToken();
        public String userId;
        public String verifier;
    }

    /**
     * A debit transaction of the bank: the user spends price * quantity coins on an item. Its state
     * goes new -> authorized (the coins are taken) -> open -> closed, or to canceled.
     */
    public static final class DebitTransaction {
        public final String id = newToken();
        public final String userId;
        public final JSONObject item;
        public final int quantity;
        public final String comment;
        public String state = "new";

        DebitTransaction(String userId, JSONObject item, int quantity, String comment) {
            this.userId = userId;
            this.item = item;
            this.quantity = quantity;
            this.comment = comment;
        }

        public int total() {
            return item.optInt("value") * quantity;
        }
    }

    /** A session of the game server. */
    public static final class GameSession {
        public final String id = newToken();
        public final String userId;
        /** When it was made (System.currentTimeMillis); it ends gameSessionMillis later. */
        public long created = System.currentTimeMillis();
        /** The token that the gacha page's purchase links carry. */
        public String gachaToken;

        GameSession(String userId) {
            this.userId = userId;
        }
    }

    State(String assetsHost) throws IOException, JSONException {
        this.assetsHost = assetsHost;
        JSONObject data = new JSONObject(Answer.resource("/standin/server/data.json"));
        appKey = data.getString("appKey");
        consumerKey = data.getString("consumerKey");
        startingBalance = data.getInt("startingBalance");
        minApkVersion = data.getInt("minApkVersion");
        gameSessionMillis = data.getLong("gameSessionHours") * 60 * 60 * 1000;
        agreement = data.optJSONObject("agreement");
        items = data.getJSONArray("items");
        coinPacks = data.getJSONArray("coinPacks");
        games = data.getJSONArray("games");
        badges = data.getJSONArray("badges");
        ngwords = data.getJSONArray("ngwords");
        rewardCodes = data.getJSONArray("rewardCodes");
        leaderboards = data.getJSONArray("leaderboards");
        campaigns = data.getJSONArray("campaigns");
        JSONArray seeds = data.getJSONArray("users");
        for (int i = 0; i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            User user = new User(seed.getString("id"));
            user.name = seed.getString("gamertag");
            user.password = seed.getString("password");
            user.email = seed.getString("email");
            user.firstName = seed.optString("first_name");
            user.lastName = seed.optString("last_name");
            user.aboutMe = seed.optString("aboutMe");
            user.badge = badgeIcon(seed.optString("badge", "1"));
            user.hasApp = seed.optBoolean("hasApp", true);
            user.balance = seed.optInt("balance", startingBalance);
            users.put(user.id, user);
        }
        JSONArray friendships = data.getJSONArray("friendships");
        for (int i = 0; i < friendships.length(); i++) {
            befriend(friendships.getJSONArray(i).getString(0), friendships.getJSONArray(i).getString(1));
        }
        JSONArray blocks = data.getJSONArray("blocks");
        for (int i = 0; i < blocks.length(); i++) {
            users.get(blocks.getJSONArray(i).getString(0)).blocked.add(blocks.getJSONArray(i).getString(1));
        }
        JSONArray scoreSeeds = data.getJSONArray("scores");
        for (int i = 0; i < scoreSeeds.length(); i++) {
            JSONObject seed = scoreSeeds.getJSONObject(i);
            scoresOf(seed.getString("leaderboard")).put(seed.getString("user"), seed.getDouble("value"));
        }
        for (int i = 0; i < data.getJSONArray("offers").length(); i++) {
            JSONObject offer = data.getJSONArray("offers").getJSONObject(i);
            offers.put(offer.getString("cpi_id"), offer);
        }
        for (int i = 0; i < data.getJSONArray("inbox").length(); i++) {
            JSONObject inbox = data.getJSONArray("inbox").getJSONObject(i);
            User user = users.get(inbox.getString("user"));
            for (int m = 0; m < inbox.getJSONArray("messages").length(); m++) {
                user.messages.add(inbox.getJSONArray("messages").getJSONObject(m));
            }
            for (int o = 0; o < inbox.getJSONArray("offers").length(); o++) {
                user.updates.add(new JSONObject().put("key", "com.ralnevan.cpi.offer")
                    .put("data", offers.get(inbox.getJSONArray("offers").getString(o))));
            }
        }
    }

    /**
     * A new user with the starting coins and the first badge.
     */
    public User addUser(String name, String password, String email) throws JSONException {
        long id = 1000;
        for (String taken : users.keySet()) {
            id = Math.max(id, Long.parseLong(taken));
        }
        User user = new User(String.valueOf(id + 1));
        user.name = name;
        user.password = password;
        user.email = email;
        user.badge = badgeIcon("1");
        user.balance = startingBalance;
        users.put(user.id, user);
        return user;
    }

    /**
     * The icon URL path of the badge of this id.
     */
    public String badgeIcon(String id) throws JSONException {
        for (int i = 0; i < badges.length(); i++) {
            if (badges.getJSONObject(i).getString("id").equals(id)) {
                return badges.getJSONObject(i).getString("icon_url");
            }
        }
        throw new IllegalArgumentException("No badge " + id);
    }

    /**
     * The scores of a leaderboard by user id, made empty on first use.
     */
    public Map<String, Double> scoresOf(String leaderboardId) {
        if (!scores.containsKey(leaderboardId)) {
            scores.put(leaderboardId, new HashMap<String, Double>());
        }
        return scores.get(leaderboardId);
    }

    public void befriend(String userId, String otherId) {
        users.get(userId).friends.add(otherId);
        users.get(otherId).friends.add(userId);
    }

    /**
     * The user of this name, in any letter case; null for none.
     */
    public User userByName(String name) {
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public Session newSession(User user) {
        Session session = new Session(user.id);
        sessions.put(session.oauthToken, session);
        return session;
    }

    public Session sessionByOAuth2Token(String token) {
        for (Session session : sessions.values()) {
            if (session.oauth2Token.equals(token)) {
                return session;
            }
        }
        return null;
    }

    public GameSession newGameSession(String userId) {
        GameSession session = new GameSession(userId);
        gameSessions.put(session.id, session);
        return session;
    }

    /**
     * The game session of this id unless it has ended; null otherwise.
     */
    public GameSession liveGameSession(String id) {
        GameSession session = id == null ? null : gameSessions.get(id);
        return session != null && System.currentTimeMillis() - session.created < gameSessionMillis ? session : null;
    }

    /**
     * The user as the platform answers it; its e-mail and opt-in only to the user.
     */
    public JSONObject userJson(User user, boolean self) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", user.id);
        json.put("displayName", user.name);
        json.put("nickname", user.name);
        json.put("gamertag", user.name);
        json.put("first_name", user.firstName);
        json.put("last_name", user.lastName);
        json.put("aboutMe", user.aboutMe);
        json.put("badge_id", assetsHost + user.badge);
        json.put("photo_url", user.photoUrl);
        json.put("thumbnailUrl", user.photoUrl.length() > 0 ? user.photoUrl : assetsHost + user.badge);
        json.put("hasApp", user.hasApp);
        if (self) {
            json.put("email", user.email);
            json.put("optin", user.optIn);
        }
        return json;
    }

    public DebitTransaction newDebitTransaction(User user, JSONObject item, int quantity, String comment) {
        DebitTransaction transaction = new DebitTransaction(user.id, item, quantity, comment);
        debitTransactions.put(transaction.id, transaction);
        return transaction;
    }

    /**
     * The catalogue item of this sku; null for none.
     */
    public JSONObject item(String sku) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("sku").equals(sku)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A random token, 32 hex digits.
     */
    public static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }
}
