/*
 * Stands in for the app's backend: the dating API that network/request/BaseRequest calls. It keeps
 * every account, device, relation, chat, coin and purchase in memory and answers from that state.
 * JDK HTTP server + Gson only. Start: BackendServer.start() (tests; free loopback port) or
 * main(port) (README). The app's backend address setting points at baseUrl() (no path after it).
 *
 * URL form (BaseRequest): base + /area/name + "/" + query string (the '?' became '/'); POST fields
 * come as multipart form parts (files for saveProfileImage), clientHash and userId ride in the
 * query. Reply {"d":{"content":X}} plus "p" {profileVisitors, matchMeCount, newMessageCount} once a
 * user is known; errors {"e":[codes]} (numbers of ErrorCodes). Every path but registerDevice and
 * getViewSettings needs a clientHash from registerDevice (else 1105 / 1138); all but /auth/* need a
 * known userId (else 3); getTopUsers without a userId (the splash) needs neither. Unknown ids, skus
 * or games give 1003. Booleans answer with an array.
 *
 * /auth/registerDevice   deviceId osClient versionApp locale registerId adid trackerName gps_adid_upper_md5 -> Client
 * /auth/getViewSettings  whitelabelId backendVersion -> ViewSettings
 * /auth/newConnect       loginType + (email password username gender birthday: register; 1014/1010/1015/1013/
 *                        1007-1009/1005/1031/1179) | (ident password: login, wrong ones 1004) | (token: finds or
 *                        creates the account of loginType+token) -> User (own view, "isregistration" when new)
 * /auth/logout           -> []
 * /user/getUser          -> own User          /user/getProfile  foreignUserId -> User or null
 * /user/saveProfile      email username birthday aboutMe gender interests language relationship smoker height
 *                        childs figure alcoholic qualification occupation newPassword password(old, else 1005) -> User
 * /user/saveProfileImage file1..fileN (image parts or kept http URLs) -> ["url", ...] (served at /img/N.jpg)
 * /user/clearCounter     type (profile|like|message) id? -> []
 * /user/rating           rating -> []        /user/resendConfirmMail -> [] (1013 without an e-mail)
 * /user/updateData       timestamp -> {chats, messages, likes, visitors, favs, counters, timestamp}
 * /friendship/setRelation    relations=[{type: like|dislike|profile|block|fav|none, userId, removeRelations}]
 *                            -> [ids matched by this call]; a match is pushed {type: MATCH, userId} to both sides
 * /friendship/setRelationship favorite=[ids] remove -> []
 * /friendship/getRelations   type (like: who liked me | profile: my visitors | fav: my favourites)
 *                            maxTimestamp? limit -> [User] (timestamp = relation time, newest first)
 * /stream/getStream       gender minAge maxAge latitude longitude city country offset limit loadMedia -> [User]
 * /stream/getRadiusStream loadMedia offset limit -> [User] within 100 km of the last stream position
 * /stream/getCityStream   city country loadMedia offset limit -> [User]
 * /stream/getNewestUsers  -> [User]          /stream/getTopUsers callHash withGraphicsId limit offset -> [User]
 * /stream/getHotspots     -> [Hotspot]       /stream/searchLocation search -> [SearchLocation]
 * /stream/getTicker       -> [Ticker]
 * /chat/getChatList       activeChats limit -> [Chat]   /chat/getChatListNew maxTimestamp limit -> [Chat]
 * /chat/sendMessage       messages=[{foreignUserId, message, gif?, clientMessageId, shopItemId, alreadySent?}]
 *                         -> {messages:[{chatId, messageId, timestamp, e}], freeItems, coins}; 1112 per message;
 *                         a gif's message image is its Giphy media URL (the form GifPicker gives)
 * /chat/deleteChat        foreignUserId -> []
 * /shop/getShopItems      -> [ShopItem]      /shop/activateShopItem shopItemId -> {type, end, coinCount} (1112)
 * /shop/getAdInfo         -> AdInfo (the offer of field offer, set by -Dbackend.offer)
 * /shop/getPurchaseInfo   sku? -> PurchaseInfo
 * /shop/getPaymentUrl     type sku -> {url, success}
 * /shop/purchaseCoins     paymentMethod transactionId sku data signature price currency -> {coinCount, amountEur}
 * /shop/purchaseCoinsError (same fields) -> []
 * /game/getGame           game (wheel|slot3|slot5) -> GameData  /game/spin game -> GameWinData (1112)
 *
 * Purchases: a purchase token (transactionId) is credited only if markPaid(token, sku) registered it
 * as paid - a call only tests make (through the billing stand-in), never the app. Any unique string
 * serves as a token (the billing stand-in's: "play:" + sku + ":" + a random UUID). Unregistered or
 * other-sku tokens get 1136; a token already credited gets 1135. Each new account gets 50 coins, one
 * free kiss and one free spin per game, and a like from every seeded account (seed(): main() and
 * start() seed Anna, anna@example.com / secret1).
 */
package backend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

public final class BackendServer {
    static final int USER_INVALID = 3, BAD_ID = 1003, LOGIN_INVALID = 1004, PASSWORD_INVALID = 1005,
            USERNAME_INVALID = 1007, USERNAME_TOO_SHORT = 1008, USERNAME_TOO_LONG = 1009, USERNAME_IN_USE = 1010,
            EMAIL_INVALID = 1013, EMAIL_IN_USE = 1014, EMAIL_FORMAT = 1015, BIRTHDAY_INVALID = 1031,
            BIRTHDAY_TOO_YOUNG = 1179, CLIENTHASH_NOT_SET = 1105, CLIENTHASH_INVALID = 1138,
            NOT_ENOUGH_COINS = 1112, PURCHASE_ALREADY_EXISTS = 1135, PURCHASE_NOT_PAID = 1136;
    static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
    static final int START_COINS = 50;

    /** Purchase tokens registered as paid (token -> sku), shared by every server in this JVM. */
    private static final Map<String, String> PAID = new ConcurrentHashMap<>();

    /** Registers a purchase token as paid for a sku; only tests (via the billing stand-in) call this. */
    public static void markPaid(String token, String sku) {
        PAID.put(token, sku);
    }

    public record City(String name, String country, String countryName, double lat, double lon) {}

    public static final List<City> CITIES = List.of(
            new City("Berlin", "DE", "Germany", 52.5219, 13.4132), new City("Hamburg", "DE", "Germany", 53.5511, 9.9937),
            new City("Munich", "DE", "Germany", 48.1351, 11.5820), new City("Cologne", "DE", "Germany", 50.9375, 6.9603),
            new City("Frankfurt", "DE", "Germany", 50.1109, 8.6821), new City("Vienna", "AT", "Austria", 48.2082, 16.3738),
            new City("Zurich", "CH", "Switzerland", 47.3769, 8.5417), new City("Amsterdam", "NL", "Netherlands", 52.3676, 4.9041),
            new City("Paris", "FR", "France", 48.8566, 2.3522), new City("London", "GB", "United Kingdom", 51.5072, -0.1276),
            new City("Madrid", "ES", "Spain", 40.4168, -3.7038), new City("New York", "US", "United States", 40.7128, -74.0060));

    /** id, type, price, free count a new account gets, activation minutes, parent id (0 = top level). */
    record Item(int id, String type, int price, int free, int mins, int parent) {}

    static final List<Item> ITEMS = List.of(new Item(1, "messages", 10, 0, 0, 0), new Item(2, "kisses", 5, 1, 0, 0),
            new Item(3, "presents", 0, 0, 0, 0), new Item(31, "presents", 20, 0, 0, 3), new Item(32, "presents", 35, 0, 0, 3),
            new Item(4, "gif", 15, 0, 0, 0), new Item(5, "ghost", 50, 0, 60, 0), new Item(6, "icebreaker", 40, 0, 30, 0),
            new Item(7, "booster", 60, 0, 30, 0), new Item(8, "wheel", 20, 1, 0, 0), new Item(9, "slotMachine", 20, 1, 0, 0));

    /** id, sku, coins, price EUR, view_info ("1" = highlighted), only for accounts younger than a day. */
    public record Pack(int id, String sku, int coins, double price, String viewInfo, boolean welcome) {}

    public static final List<Pack> PACKS = List.of(new Pack(1, "coins_100", 100, 1.99, "0", false),
            new Pack(2, "coins_300", 300, 4.99, "1", false), new Pack(3, "coins_700", 700, 9.99, "0", false),
            new Pack(4, "coins_1600", 1600, 19.99, "0", false), new Pack(5, "coins_welcome", 300, 1.99, "0", true));

    /** Wheel and slot fields: reward type (RewardType name) and amount. */
    static final String[][] WHEEL = {{"COINS", "5"}, {"COINS", "10"}, {"FREE_GAME", "1"}, {"COINS", "20"},
            {"COINS", "50"}, {"FREE_GAME", "2"}, {"COINS", "15"}, {"COINS", "100"}};
    static final String[][] SLOT = {{"COINS", "10"}, {"COINS", "25"}, {"FREE_GAME", "1"}, {"COINS", "50"}, {"COINS", "5"}};

    static final class Acc {
        String id, email = "", pwd = "", name, gender = "3", birthday, city = "", country = "";
        double lat, lon;
        boolean hasPos, online, confirmed;
        int coins = START_COINS, rating, mailsSent, purchaseErrors;
        long created, ghost, icebreaker, boosterEnd;
        final Map<Integer, Integer> free = new TreeMap<>();
        JsonObject profile = new JsonObject(), filter;
        List<String> images = new ArrayList<>();
    }

    /** What one account did to another: times (0 = not) and whether the other side has seen it. */
    static final class Rel {
        long like, dislike, visit, block, fav;
        boolean likeSeen, visitSeen;
    }

    static final class Msg {
        long id, ts;
        String from, to, text, image = "", clientId, type, gif = "";
        int itemId;
        boolean read;
    }

    static final class Chat {
        long id;
        String a, b;
        boolean icebreaker;
        final List<Msg> msgs = new ArrayList<>();
        final Map<String, Long> deletedAt = new HashMap<>();
    }

    static final class Fail extends RuntimeException {
        final List<Integer> codes;

        Fail(List<Integer> codes) {
            super(codes.toString(), null, false, false);
            this.codes = codes;
        }
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final Map<String, Acc> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Rel> rels = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> credited = new HashMap<>();
    private final List<String> seeded = new ArrayList<>();
    private long nextId = 1000;
    /** The view settings handed to every device; tests may change them. */
    public final JsonObject viewSettings = JsonParser.parseString("{\"game\":\"wheel\",\"gamePos\":1,\"giphy\":true,"
            + "\"favorites\":true,\"inAppNotification\":true,\"activeChats\":true,\"booster\":true,\"ghost\":true,"
            + "\"icebreaker\":true,\"streamStyle\":1}").getAsJsonObject();
    /** The offer (an Ad key: welcome, 99cent, football, christmas, ... or unknown for none) of accounts younger than a day; tests may change it. */
    public String offer = System.getProperty("backend.offer", "welcome");

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on a free loopback port with the seeded account. */
    public static BackendServer start() throws IOException {
        BackendServer s = new BackendServer(0);
        s.seedDefault();
        return s;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.seedDefault();
        System.out.println("Backend stand-in at " + s.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void seedDefault() {
        seed("anna@example.com", "secret1", "Anna", 1, "1996-04-12", "Berlin");
    }

    /** The rating an account gave the app (tests read it). */
    public synchronized int rating(String userId) {
        return accounts.get(userId).rating;
    }

    /** The confirmation mails sent to an account (tests read them). */
    public synchronized int mailsSent(String userId) {
        return accounts.get(userId).mailsSent;
    }

    /** Adds an account on the other side: it likes every account registered after it. */
    public synchronized String seed(String email, String password, String name, int gender, String birthday, String city) {
        Acc a = newAcc(name);
        a.email = email;
        a.pwd = md5(password);
        a.gender = String.valueOf(gender);
        a.birthday = birthday;
        a.confirmed = true;
        CITIES.stream().filter(c -> c.name.equals(city)).findFirst().ifPresent(c -> place(a, c));
        seeded.add(a.id);
        return a.id;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out = new JsonObject();
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/img/")) {
                synchronized (this) {
                    body = images.get(path.substring(5));
                }
                if (body == null) status = 404;
                type = "image/jpeg";
                send(ex, status, type, body == null ? new byte[0] : body);
                return;
            }
            String[] seg = path.substring(1).split("/", 3);
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (seg.length == 3) query(seg[2], p);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data"))
                multipart(ex.getRequestBody().readAllBytes(), ct.substring(ct.indexOf("boundary=") + 9), p, files);
            String route = seg.length >= 2 ? seg[0] + "/" + seg[1] : path;
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                Acc me = auth(route, p);
                JsonElement content = dispatch(route, p, files, me, host);
                JsonObject d = new JsonObject();
                d.add("content", content);
                out.add("d", d);
                if (me != null) out.add("p", counters(me, new JsonObject()));
            }
        } catch (Fail f) {
            out = new JsonObject();
            out.add("e", new Gson().toJsonTree(f.codes));
        } catch (RuntimeException e) {
            status = 500;
            out = new JsonObject();
            out.add("e", new Gson().toJsonTree(List.of(500)));
        }
        send(ex, status, type, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void query(String q, Map<String, String> p) {
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into text fields and files (a part with a filename). */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""), -1)) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) files.put(name, value);
            else p.put(name, new String(value, StandardCharsets.UTF_8));
        }
    }

    static Fail fail(Integer... codes) {
        return new Fail(List.of(codes));
    }

    private Acc auth(String route, Map<String, String> p) {
        if (route.equals("auth/registerDevice") || route.equals("auth/getViewSettings")) return null;
        // the splash shows the top users before the device or a user is known
        if (route.equals("stream/getTopUsers") && !p.containsKey("userId")) return null;
        String hash = p.get("clientHash");
        if (hash == null) throw fail(CLIENTHASH_NOT_SET);
        if (!devices.containsKey(hash)) throw fail(CLIENTHASH_INVALID);
        if (route.startsWith("auth/")) return null;
        Acc me = accounts.get(p.get("userId"));
        if (me == null) throw fail(USER_INVALID);
        devices.get(hash).put("userId", me.id);
        return me;
    }

    private JsonElement dispatch(String route, Map<String, String> p, Map<String, byte[]> files, Acc me, String host) {
        long now = System.currentTimeMillis();
        switch (route) {
            case "auth/registerDevice": return registerDevice(p);
            case "auth/getViewSettings": return viewSettings.deepCopy();
            case "auth/newConnect": return connect(p, now);
            case "auth/logout": {
                Acc a = accounts.get(p.get("userId"));
                if (a != null) a.online = false;
                return new JsonArray();
            }
            case "user/getUser": return user(me, me);
            case "user/getProfile": {
                Acc o = accounts.get(p.get("foreignUserId"));
                return o == null || blocked(o, me) ? JsonNull.INSTANCE : user(o, me);
            }
            case "user/saveProfile": return saveProfile(me, p);
            case "user/saveProfileImage": {
                List<String> urls = new ArrayList<>();
                for (int i = 1; p.containsKey("file" + i) || files.containsKey("file" + i); i++) {
                    if (files.containsKey("file" + i)) {
                        String name = (nextId++) + ".jpg";
                        images.put(name, files.get("file" + i));
                        urls.add(host + "/img/" + name);
                    } else urls.add(p.get("file" + i));
                }
                me.images = urls;
                return new Gson().toJsonTree(urls);
            }
            case "user/clearCounter": {
                String type = p.getOrDefault("type", ""), id = p.get("id");
                for (Acc o : accounts.values()) {
                    if (id != null && !id.equals(o.id)) continue;
                    Rel r = rels.get(o.id + ">" + me.id);
                    if (r != null && type.equals("profile")) r.visitSeen = true;
                    if (r != null && type.equals("like")) r.likeSeen = true;
                    Chat c = chats.get(chatKey(o.id, me.id));
                    if (c != null && type.equals("message")) c.msgs.forEach(m -> m.read |= m.to.equals(me.id));
                }
                return new JsonArray();
            }
            case "user/rating": me.rating = num(p, "rating"); return new JsonArray();
            case "user/resendConfirmMail":
                if (me.email.isEmpty()) throw fail(EMAIL_INVALID);
                me.mailsSent++;
                return new JsonArray();
            case "user/updateData": return updateData(me, lng(p, "timestamp"), now);
            case "friendship/setRelation": return setRelations(me, p, now);
            case "friendship/setRelationship": {
                for (JsonElement id : JsonParser.parseString(p.getOrDefault("favorite", "[]")).getAsJsonArray())
                    if (accounts.containsKey(id.getAsString()))
                        rel(me.id, id.getAsString()).fav = "true".equals(p.get("remove")) ? 0 : now;
                return new JsonArray();
            }
            case "friendship/getRelations": return relations(me, p);
            case "stream/getStream": return stream(me, p);
            case "stream/getRadiusStream":
                return page(people(me, o -> o.hasPos && km(me, o) <= 100, Comparator.comparingDouble(o -> km(me, o))), me, p);
            case "stream/getCityStream": {
                String city = p.getOrDefault("city", ""), country = p.getOrDefault("country", "");
                return page(people(me, o -> o.city.equalsIgnoreCase(city) && (country.isEmpty() || o.country.equalsIgnoreCase(country)),
                        newest()), me, p);
            }
            case "stream/getNewestUsers": return users(people(me, o -> true, newest()).stream().limit(10).toList(), me);
            case "stream/getTopUsers": {
                Acc viewer = me != null ? me : new Acc();
                return page(people(viewer, o -> true, Comparator.comparingLong((Acc o) -> -likesOf(o)).thenComparing(newest())), viewer, p);
            }
            case "stream/getHotspots": return hotspots(me);
            case "stream/searchLocation": return searchLocation(p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT));
            case "stream/getTicker": return ticker(me, now);
            case "chat/getChatList": case "chat/getChatListNew": return chatList(me, p, now);
            case "chat/sendMessage": return sendMessages(me, p, now);
            case "chat/deleteChat": {
                Chat c = chats.get(chatKey(me.id, p.getOrDefault("foreignUserId", "")));
                if (c != null) c.deletedAt.put(me.id, now);
                return new JsonArray();
            }
            case "shop/getShopItems": return shopItems(0);
            case "shop/activateShopItem": return activate(me, item(num(p, "shopItemId")), now);
            case "shop/getAdInfo": return adInfo(me, now);
            case "shop/getPurchaseInfo": return purchaseInfo(me, p.getOrDefault("sku", ""), now);
            case "shop/getPaymentUrl": {
                // Only Google Play is offered, and it pays inside the app: no method has a payment page.
                JsonObject o = new JsonObject();
                o.addProperty("url", "");
                o.addProperty("success", false);
                return o;
            }
            case "shop/purchaseCoins": return purchase(me, p, now);
            case "shop/purchaseCoinsError": me.purchaseErrors++; return new JsonArray();
            case "game/getGame": return game(me, p.getOrDefault("game", ""));
            case "game/spin": return spin(me, p.getOrDefault("game", ""));
            default: throw fail(BAD_ID);
        }
    }

    static int num(Map<String, String> p, String k) {
        try {
            return Integer.parseInt(p.getOrDefault(k, "0"));
        } catch (NumberFormatException e) {
            throw fail(BAD_ID);
        }
    }

    static long lng(Map<String, String> p, String k) {
        try {
            return Long.parseLong(p.getOrDefault(k, "0"));
        } catch (NumberFormatException e) {
            throw fail(BAD_ID);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement registerDevice(Map<String, String> p) {
        String hash = p.get("clientHash");
        if (hash == null || !devices.containsKey(hash)) hash = UUID.randomUUID().toString().replace("-", "");
        devices.put(hash, new HashMap<>(p));
        JsonObject c = new JsonObject();
        c.addProperty("clientHash", hash);
        c.addProperty("token", p.getOrDefault("registerId", ""));
        c.addProperty("tokenSend", p.containsKey("registerId"));
        c.addProperty("adid", p.getOrDefault("adid", ""));
        c.addProperty("adidSent", p.containsKey("adid"));
        c.addProperty("trackerName", p.getOrDefault("trackerName", ""));
        c.addProperty("gpsAdidSent", p.containsKey("gps_adid_upper_md5"));
        c.addProperty("version", Integer.parseInt("0" + p.getOrDefault("versionApp", "").replaceAll("\\D", "")));
        c.addProperty("language", p.getOrDefault("locale", ""));
        return c;
    }

    private Acc newAcc(String name) {
        Acc a = new Acc();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.created = System.currentTimeMillis();
        for (Item i : ITEMS) if (i.free > 0) a.free.put(i.id, i.free);
        accounts.put(a.id, a);
        for (String s : seeded) rel(s, a.id).like = a.created;
        return a;
    }

    private Acc find(String ident) {
        for (Acc a : accounts.values())
            if (a.email.equalsIgnoreCase(ident) || a.name.equalsIgnoreCase(ident)) return a;
        return null;
    }

    private JsonElement connect(Map<String, String> p, long now) {
        Acc a;
        boolean created = false;
        if (p.containsKey("username") || p.containsKey("email")) {
            List<Integer> errors = new ArrayList<>();
            checkEmail(p.getOrDefault("email", ""), null, errors);
            checkName(p.getOrDefault("username", ""), null, errors);
            if (!p.containsKey("password")) errors.add(PASSWORD_INVALID);
            checkBirthday(p.get("birthday"), errors);
            if (!errors.isEmpty()) throw new Fail(errors);
            a = newAcc(p.get("username"));
            a.email = p.get("email");
            a.pwd = p.get("password");
            a.birthday = p.get("birthday");
            a.gender = p.getOrDefault("gender", "3");
            created = true;
        } else if (p.containsKey("ident")) {
            a = find(p.get("ident"));
            if (a == null || a.pwd.isEmpty() || !a.pwd.equalsIgnoreCase(p.getOrDefault("password", ""))) throw fail(LOGIN_INVALID);
        } else if (p.containsKey("token")) {
            String key = p.getOrDefault("loginType", "") + ":" + p.get("token");
            a = accounts.get(tokens.getOrDefault(key, ""));
            if (a == null) {
                a = newAcc(p.getOrDefault("loginType", "user") + nextId);
                tokens.put(key, a.id);
                created = true;
            }
        } else throw fail(LOGIN_INVALID);
        a.online = true;
        JsonObject u = user(a, a);
        u.addProperty("isregistration", created);
        return u;
    }

    private void checkEmail(String email, Acc self, List<Integer> errors) {
        if (email.isEmpty()) errors.add(EMAIL_INVALID);
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add(EMAIL_FORMAT);
        else if (accounts.values().stream().anyMatch(o -> o != self && o.email.equalsIgnoreCase(email))) errors.add(EMAIL_IN_USE);
    }

    private void checkName(String name, Acc self, List<Integer> errors) {
        if (name.isBlank()) errors.add(USERNAME_INVALID);
        else if (name.length() < 2) errors.add(USERNAME_TOO_SHORT);
        else if (name.length() > 50) errors.add(USERNAME_TOO_LONG);
        else if (accounts.values().stream().anyMatch(o -> o != self && o.name.equalsIgnoreCase(name))) errors.add(USERNAME_IN_USE);
    }

    private static void checkBirthday(String birthday, List<Integer> errors) {
        if (birthday == null) return;
        int age = age(birthday);
        if (age < 0) errors.add(BIRTHDAY_INVALID);
        else if (age < 18) errors.add(BIRTHDAY_TOO_YOUNG);
    }

    /** Age in years of a yyyy-MM-dd birthday; -1 when it does not parse or lies ahead. */
    static int age(String birthday) {
        try {
            LocalDate b = LocalDate.parse(birthday);
            return b.isAfter(LocalDate.now()) ? -1 : Period.between(b, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private JsonElement saveProfile(Acc me, Map<String, String> p) {
        List<Integer> errors = new ArrayList<>();
        if (p.containsKey("email") && !p.get("email").equalsIgnoreCase(me.email)) checkEmail(p.get("email"), me, errors);
        if (p.containsKey("username") && !p.get("username").equals(me.name)) checkName(p.get("username"), me, errors);
        if (p.containsKey("birthday")) checkBirthday(p.get("birthday"), errors);
        if (p.containsKey("newPassword") && !me.pwd.isEmpty() && !me.pwd.equalsIgnoreCase(p.getOrDefault("password", "")))
            errors.add(PASSWORD_INVALID);
        if (!errors.isEmpty()) throw new Fail(errors);
        me.email = p.getOrDefault("email", me.email);
        me.name = p.getOrDefault("username", me.name);
        me.birthday = p.getOrDefault("birthday", me.birthday);
        me.pwd = p.getOrDefault("newPassword", me.pwd);
        JsonObject pr = new JsonObject();
        pr.addProperty("aboutMe", p.getOrDefault("aboutMe", ""));
        for (String k : List.of("gender", "relationship", "smoker", "height", "childs", "figure", "alcoholic", "qualification", "occupation"))
            pr.addProperty(k, num(p, k));
        pr.add("interests", JsonParser.parseString(p.getOrDefault("interests", "[]")));
        pr.add("language", JsonParser.parseString(p.getOrDefault("language", "[]")));
        me.profile = pr;
        return user(me, me);
    }

    /** The user as the viewer sees it; the own account also carries e-mail, coins and free items. */
    private JsonObject user(Acc u, Acc viewer) {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("name", u.name);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.addProperty("country", u.country);
        o.addProperty("city", u.city);
        o.addProperty("distance", u != viewer && u.hasPos && viewer.hasPos ? Math.round(km(u, viewer)) + " km" : "");
        o.add("images", new Gson().toJsonTree(u.images));
        o.add("profile", u.profile.deepCopy());
        o.addProperty("state", state(viewer, u));
        o.addProperty("state_favorited", rel(viewer.id, u.id).fav > 0 ? "FAVORITED" : "NONE");
        o.addProperty("isOnline", u.online);
        o.addProperty("booster", u.boosterEnd > now);
        if (u == viewer) {
            o.addProperty("email", u.email);
            o.addProperty("hasPassword", !u.pwd.isEmpty());
            o.addProperty("coinsCount", u.coins);
            o.add("freeItems", freeItems(u));
            o.addProperty("ghost", u.ghost);
            o.addProperty("icebreaker", u.icebreaker);
            o.addProperty("boosterEnd", u.boosterEnd);
            if (u.filter != null) o.add("filter", u.filter.deepCopy());
        }
        return o;
    }

    private JsonArray users(List<Acc> list, Acc viewer) {
        JsonArray a = new JsonArray();
        list.forEach(u -> a.add(user(u, viewer)));
        return a;
    }

    private static JsonArray freeItems(Acc u) {
        JsonArray a = new JsonArray();
        u.free.forEach((id, n) -> {
            JsonObject f = new JsonObject();
            f.addProperty("id", id);
            f.addProperty("count", n);
            a.add(f);
        });
        return a;
    }

    private JsonObject counters(Acc me, JsonObject o) {
        int visits = 0, likes = 0, msgs = 0;
        for (Acc u : accounts.values()) {
            Rel r = rels.get(u.id + ">" + me.id);
            if (r == null || blocked(u, me)) continue;
            if (r.visit > 0 && !r.visitSeen) visits++;
            if (r.like > 0 && !r.likeSeen) likes++;
        }
        for (Chat c : chats.values())
            for (Msg m : c.msgs) if (m.to.equals(me.id) && !m.read && m.ts > c.deletedAt.getOrDefault(me.id, 0L)) msgs++;
        o.addProperty("profileVisitors", visits);
        o.addProperty("matchMeCount", likes);
        o.addProperty("newMessageCount", msgs);
        return o;
    }

    // ---------------------------------------------------------------- relations

    private Rel rel(String from, String to) {
        return rels.computeIfAbsent(from + ">" + to, k -> new Rel());
    }

    private boolean blocked(Acc a, Acc b) {
        return rel(a.id, b.id).block > 0 || rel(b.id, a.id).block > 0;
    }

    /** RelationState name of u as the viewer sees it. */
    private String state(Acc viewer, Acc u) {
        Rel mine = rel(viewer.id, u.id), theirs = rel(u.id, viewer.id);
        if (mine.like > 0 && theirs.like > 0) return "MATCHED";
        if (mine.block > 0) return "BLOCKED";
        if (theirs.block > 0) return "GET_BLOCKED";
        if (mine.like > 0) return "LIKED";
        if (mine.dislike > 0) return "DISLIKED";
        if (theirs.like > 0) return "GET_LIKED";
        if (mine.visit > 0) return "VISITED";
        return theirs.visit > 0 ? "GET_VISIT" : "NONE";
    }

    private JsonElement setRelations(Acc me, Map<String, String> p, long now) {
        JsonArray matched = new JsonArray();
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("relations", "[]")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Acc other = accounts.get(o.get("userId").getAsString());
            if (other == null || other == me) continue;
            Rel r = rel(me.id, other.id);
            boolean reset = o.has("removeRelations") && o.get("removeRelations").getAsBoolean();
            switch (o.get("type").getAsString()) {
                case "like", "matched" -> {
                    r.like = now;
                    r.likeSeen = false;
                    if (reset) r.dislike = 0;
                    if (rel(other.id, me.id).like > 0) {
                        matched.add(other.id);
                        pushMatch(me, other);
                        pushMatch(other, me);
                    }
                }
                case "dislike" -> {
                    r.dislike = now;
                    if (reset) r.like = 0;
                }
                case "profile" -> {
                    r.visit = now;
                    r.visitSeen = false;
                }
                case "block" -> r.block = now;
                case "fav" -> r.fav = now;
                case "none" -> r.like = r.dislike = r.block = r.fav = 0;
                default -> throw fail(BAD_ID);
            }
        }
        return matched;
    }

    /** Pushes the match to each device signed in as {@code to} (its registerId is the push token). */
    private void pushMatch(Acc to, Acc other) {
        for (Map<String, String> d : devices.values())
            if (to.id.equals(d.get("userId")) && d.containsKey("registerId"))
                FirebaseMessaging.deliver(d.get("registerId"), Map.of("type", "MATCH", "userId", other.id));
    }

    private JsonElement relations(Acc me, Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        long max = lng(p, "maxTimestamp");
        ToLongFunction<Acc> time = switch (type) {
            case "like" -> o -> rel(o.id, me.id).like;
            case "profile" -> o -> rel(o.id, me.id).visit;
            case "fav" -> o -> rel(me.id, o.id).fav;
            default -> throw fail(BAD_ID);
        };
        JsonArray out = new JsonArray();
        accounts.values().stream().filter(o -> o != me && !blocked(o, me) && time.applyAsLong(o) > 0
                        && (max <= 0 || time.applyAsLong(o) < max))
                .sorted(Comparator.comparingLong(o -> -time.applyAsLong(o))).limit(limit(p, 20)).forEach(o -> {
                    JsonObject u = user(o, me);
                    u.addProperty("timestamp", time.applyAsLong(o));
                    out.add(u);
                });
        return out;
    }

    static int limit(Map<String, String> p, int dflt) {
        int l = num(p, "limit");
        return l > 0 ? l : dflt;
    }

    // ---------------------------------------------------------------- people

    private static void place(Acc a, City c) {
        a.city = c.name;
        a.country = c.country;
        a.lat = c.lat;
        a.lon = c.lon;
        a.hasPos = true;
    }

    static double km(Acc a, Acc b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static Comparator<Acc> newest() {
        return Comparator.comparingLong((Acc o) -> -o.created).thenComparing(o -> o.id);
    }

    private long likesOf(Acc u) {
        return accounts.values().stream().filter(o -> rel(o.id, u.id).like > 0).count();
    }

    /** Everyone but the viewer, blocked pairs and invisible (ghost) accounts; boosted accounts first. */
    private List<Acc> people(Acc me, Predicate<Acc> test, Comparator<Acc> order) {
        long now = System.currentTimeMillis();
        return accounts.values().stream().filter(o -> o != me && !blocked(o, me) && o.ghost <= now && test.test(o))
                .sorted(Comparator.comparing((Acc o) -> o.boosterEnd <= now).thenComparing(order)).toList();
    }

    private JsonArray page(List<Acc> list, Acc me, Map<String, String> p) {
        return users(list.stream().skip(Math.max(0, num(p, "offset"))).limit(limit(p, 20)).toList(), me);
    }

    private JsonElement stream(Acc me, Map<String, String> p) {
        JsonObject f = new JsonObject();
        String gender = p.getOrDefault("gender", "3");
        int min = p.containsKey("minAge") ? num(p, "minAge") : 18, max = p.containsKey("maxAge") ? num(p, "maxAge") : 99;
        f.addProperty("gender", gender);
        f.addProperty("minAge", min);
        f.addProperty("maxAge", max);
        if (p.containsKey("latitude") && p.containsKey("longitude")) {
            me.lat = Double.parseDouble(p.get("latitude"));
            me.lon = Double.parseDouble(p.get("longitude"));
            me.hasPos = true;
            if (me.city.isEmpty()) {
                me.city = p.getOrDefault("city", "");
                me.country = p.getOrDefault("country", "");
            }
            f.addProperty("latitude", me.lat);
            f.addProperty("longitude", me.lon);
            f.addProperty("city", p.getOrDefault("city", ""));
            f.addProperty("country", p.getOrDefault("country", ""));
        }
        me.filter = f;
        return page(people(me, o -> (gender.equals("3") || gender.equals(o.gender))
                        && (o.birthday == null || age(o.birthday) >= min && age(o.birthday) <= max),
                Comparator.comparingDouble((Acc o) -> o.hasPos && me.hasPos ? km(me, o) : 1e9).thenComparing(newest())), me, p);
    }

    private JsonElement hotspots(Acc me) {
        JsonArray out = new JsonArray();
        List<Acc> all = people(me, o -> true, newest());
        CITIES.stream().sorted(Comparator.comparingLong((City c) -> -all.stream().filter(o -> o.city.equals(c.name)).count()))
                .forEach(c -> {
                    JsonObject h = new JsonObject();
                    h.addProperty("country", c.country);
                    h.addProperty("name", c.name);
                    h.addProperty("image", "");
                    out.add(h);
                });
        return out;
    }

    private static JsonElement searchLocation(String q) {
        JsonArray out = new JsonArray();
        for (City c : CITIES) {
            if (q.isEmpty() || !(c.name.toLowerCase(Locale.ROOT).startsWith(q) || c.countryName.toLowerCase(Locale.ROOT).startsWith(q)))
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("latitude", c.lat);
            o.addProperty("longitude", c.lon);
            o.addProperty("city", c.name);
            o.addProperty("country", c.country);
            o.addProperty("countryName", c.countryName);
            out.add(o);
        }
        return out;
    }

    /** One ticker per account that joined in the last week, newest first. */
    private JsonElement ticker(Acc me, long now) {
        JsonArray out = new JsonArray();
        for (Acc o : people(me, o -> o.created > now - 7 * DAY, newest()).stream().limit(10).toList()) {
            JsonObject t = new JsonObject();
            t.addProperty("lifetime", 3600);
            t.addProperty("type", "foreignProfile");
            t.addProperty("target", o.id);
            t.addProperty("timestamp", o.created);
            t.addProperty("text", o.name + (o.city.isEmpty() ? "" : " (" + o.city + ")") + " has joined");
            t.addProperty("duration", 8);
            t.addProperty("repeatable", false);
            t.addProperty("imageURL", o.images.isEmpty() ? "" : o.images.get(0));
            t.addProperty("trackingKey", "newUser");
            out.add(t);
        }
        return out;
    }

    // ---------------------------------------------------------------- chats

    static String chatKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private List<Msg> visible(Chat c, Acc me) {
        long from = c.deletedAt.getOrDefault(me.id, 0L);
        return c.msgs.stream().filter(m -> m.ts > from).toList();
    }

    private JsonObject chat(Chat c, Acc me, Acc other) {
        List<Msg> msgs = visible(c, me);
        Msg last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        JsonObject o = new JsonObject();
        o.addProperty("chatId", c.id);
        o.addProperty("activeTo", last == null ? 0 : last.ts + DAY);
        o.add("user", user(other, me));
        o.addProperty("lastMessageTime", last == null ? 0 : last.ts);
        o.addProperty("lastMessageText", last == null ? null : last.text);
        o.addProperty("lastMessageImage", last == null ? null : last.image);
        o.addProperty("isFree", false);
        o.addProperty("icebreaker", c.icebreaker);
        o.addProperty("countNewMessages", msgs.stream().filter(m -> m.to.equals(me.id) && !m.read).count());
        o.addProperty("supportChat", false);
        return o;
    }

    /** My chats with a visible message, newest first: active ones (last message within a day) or before maxTimestamp. */
    private JsonElement chatList(Acc me, Map<String, String> p, long now) {
        boolean active = "true".equals(p.get("activeChats"));
        long max = lng(p, "maxTimestamp");
        JsonArray out = new JsonArray();
        chatsOf(me).stream().map(c -> chat(c, me, partner(c, me)))
                .filter(o -> o.get("lastMessageTime").getAsLong() > 0)
                .filter(o -> active ? o.get("activeTo").getAsLong() >= now : max <= 0 || o.get("lastMessageTime").getAsLong() < max)
                .sorted(Comparator.comparingLong(o -> -o.get("lastMessageTime").getAsLong())).limit(limit(p, 20)).forEach(out::add);
        return out;
    }

    private List<Chat> chatsOf(Acc me) {
        return chats.values().stream().filter(c -> (c.a.equals(me.id) || c.b.equals(me.id)) && !blocked(partner(c, me), me)).toList();
    }

    private Acc partner(Chat c, Acc me) {
        return accounts.get(c.a.equals(me.id) ? c.b : c.a);
    }

    private JsonObject message(Msg m, Acc me) {
        JsonObject o = new JsonObject();
        o.addProperty("messageId", m.id);
        if (m.from.equals(me.id)) o.addProperty("clientMessageId", m.clientId);
        o.addProperty("shopItemId", m.itemId);
        o.addProperty("message", m.text);
        o.addProperty("image", m.image);
        o.addProperty("timestamp", m.ts);
        o.addProperty("unread", !m.read);
        o.addProperty("type", m.type);
        o.addProperty("userId", m.from);
        o.addProperty("foreignUserId", m.from.equals(me.id) ? m.to : m.from);
        o.addProperty("giphyId", m.gif);
        return o;
    }

    /** Uses a free item if the account has one left, else the price in coins; false when neither suffices. */
    static boolean charge(Acc a, Item it) {
        int free = a.free.getOrDefault(it.id, 0);
        if (free > 0) {
            a.free.put(it.id, free - 1);
            return true;
        }
        if (a.coins < it.price) return false;
        a.coins -= it.price;
        return true;
    }

    static Item item(int id) {
        return ITEMS.stream().filter(i -> i.id == id).findFirst().orElseThrow(() -> fail(BAD_ID));
    }

    private JsonElement sendMessages(Acc me, Map<String, String> p, long now) {
        JsonArray results = new JsonArray();
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("messages", "[]")).getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject(), r = new JsonObject();
            results.add(r);
            Acc to = accounts.get(in.has("foreignUserId") ? in.get("foreignUserId").getAsString() : "");
            String clientId = in.has("clientMessageId") ? in.get("clientMessageId").getAsString() : "";
            int itemId = in.has("shopItemId") ? in.get("shopItemId").getAsInt() : 0;
            Item it = ITEMS.stream().filter(i -> i.id == (itemId == 0 ? 1 : itemId) && i.price > 0).findFirst().orElse(null);
            if (to == null || to == me || blocked(to, me) || it == null) {
                r.add("e", new Gson().toJsonTree(List.of(BAD_ID)));
                continue;
            }
            Chat c = chats.get(chatKey(me.id, to.id));
            Msg m = c == null ? null : c.msgs.stream().filter(x -> x.from.equals(me.id) && x.clientId.equals(clientId)
                    && !clientId.isEmpty()).findFirst().orElse(null);
            if (m == null) {
                if (!charge(me, it)) {
                    r.add("e", new Gson().toJsonTree(List.of(NOT_ENOUGH_COINS)));
                    continue;
                }
                if (c == null) {
                    c = new Chat();
                    c.id = nextId++;
                    c.a = me.id;
                    c.b = to.id;
                    c.icebreaker = me.icebreaker > now;
                    chats.put(chatKey(me.id, to.id), c);
                }
                m = new Msg();
                m.id = nextId++;
                m.ts = now;
                m.from = me.id;
                m.to = to.id;
                m.clientId = clientId;
                m.itemId = it.id;
                m.type = it.type;
                m.text = in.has("message") && !in.get("message").isJsonNull() ? in.get("message").getAsString() : "";
                if (in.has("gif")) m.image = "https://media.giphy.com/media/" + (m.gif = in.getAsJsonObject("gif").get("id").getAsString()) + "/giphy.gif";
                c.msgs.add(m);
            }
            r.addProperty("chatId", c.id);
            r.addProperty("messageId", m.id);
            r.addProperty("timestamp", m.ts);
        }
        JsonObject out = new JsonObject();
        out.add("messages", results);
        out.add("freeItems", freeItems(me));
        out.addProperty("coins", me.coins);
        return out;
    }

    private JsonElement updateData(Acc me, long since, long now) {
        JsonObject o = new JsonObject();
        JsonArray chatList = new JsonArray(), messages = new JsonArray();
        for (Chat c : chatsOf(me)) {
            List<Msg> fresh = visible(c, me).stream().filter(m -> m.ts >= since).toList();
            if (fresh.isEmpty()) continue;
            chatList.add(chat(c, me, partner(c, me)));
            fresh.stream().filter(m -> m.to.equals(me.id)).forEach(m -> messages.add(message(m, me)));
        }
        o.add("chats", chatList);
        o.add("messages", messages);
        o.add("likes", users(accounts.values().stream().filter(u -> u != me && !blocked(u, me) && rel(u.id, me.id).like >= since
                && rel(u.id, me.id).like > 0).toList(), me));
        o.add("visitors", users(accounts.values().stream().filter(u -> u != me && !blocked(u, me) && rel(u.id, me.id).visit >= since
                && rel(u.id, me.id).visit > 0).toList(), me));
        o.add("favs", users(accounts.values().stream().filter(u -> rel(me.id, u.id).fav >= since && rel(me.id, u.id).fav > 0).toList(), me));
        counters(me, o);
        o.addProperty("timestamp", now);
        return o;
    }

    // ---------------------------------------------------------------- shop, purchases, games

    private static JsonArray shopItems(int parent) {
        JsonArray out = new JsonArray();
        for (Item i : ITEMS) {
            if (i.parent != parent) continue;
            JsonObject o = shopItem(i);
            if (parent != 0) o.remove("type");
            if (parent == 0 && ITEMS.stream().anyMatch(c -> c.parent == i.id)) o.add("items", shopItems(i.id));
            out.add(o);
        }
        return out;
    }

    private static JsonObject shopItem(Item i) {
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.addProperty("type", i.type);
        o.addProperty("img", "");
        o.addProperty("freeItems", i.free);
        o.addProperty("price", i.price);
        o.addProperty("activatedMins", i.mins);
        return o;
    }

    private JsonElement activate(Acc me, Item it, long now) {
        if (it.mins <= 0) throw fail(BAD_ID);
        if (!charge(me, it)) throw fail(NOT_ENOUGH_COINS);
        long end = 0;
        switch (it.type) {
            case "ghost" -> end = me.ghost = Math.max(now, me.ghost) + it.mins * MINUTE;
            case "icebreaker" -> end = me.icebreaker = Math.max(now, me.icebreaker) + it.mins * MINUTE;
            case "booster" -> end = me.boosterEnd = Math.max(now, me.boosterEnd) + it.mins * MINUTE;
            default -> { }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", it.type);
        o.addProperty("end", end);
        o.addProperty("coinCount", me.coins);
        return o;
    }

    /**
     * Accounts younger than a day get the offer with the welcome pack, its percent that pack's coins over the default
     * (first) pack's; "unknown" is no offer. Everyone sees the e-mail state.
     */
    private JsonElement adInfo(Acc me, long now) {
        boolean young = now - me.created < DAY && !offer.equals("unknown");
        Pack welcome = PACKS.stream().filter(Pack::welcome).findFirst().orElseThrow(), base = PACKS.get(0);
        JsonObject o = new JsonObject();
        o.addProperty("iscoinbonusstatus", young ? offer : "unknown");
        o.addProperty("bonusSecsLeft", young ? (me.created + DAY - now) / 1000 : 0);
        o.addProperty("bonusPercent", young ? (welcome.coins - base.coins) * 100 / base.coins : 0);
        if (young && offer.equals("football")) o.add("footballResult", match(me));
        o.addProperty("isDoi", me.confirmed);
        o.addProperty("hasEmail", !me.email.isEmpty());
        o.add("skus", new Gson().toJsonTree(young ? List.of(welcome.sku) : List.of()));
        o.addProperty("registeredTime", (now - me.created) / 1000);
        return o;
    }

    /** The football offer's tip: the account's country against another known one, random goals. */
    private JsonObject match(Acc me) {
        List<String> others = CITIES.stream().map(City::country).filter(c -> !c.equals(me.country)).distinct().toList();
        JsonObject m = new JsonObject();
        m.addProperty("userCountry", me.country);
        m.add("home", new Gson().toJsonTree(Map.of("country", me.country, "goals", random.nextInt(5))));
        m.add("away", new Gson().toJsonTree(Map.of("country", others.get(random.nextInt(others.size())), "goals", random.nextInt(5))));
        return m;
    }

    private static Pack pack(Acc me, String sku, long now) {
        return PACKS.stream().filter(k -> k.sku.equals(sku) && (!k.welcome || now - me.created < DAY)).findFirst().orElse(null);
    }

    private JsonElement purchaseInfo(Acc me, String sku, long now) {
        JsonObject o = new JsonObject();
        JsonArray methods = new JsonArray(), packs = new JsonArray();
        JsonObject google = new JsonObject();
        google.addProperty("type", "google");
        google.addProperty("name", "Google Play");
        methods.add(google);
        Pack asked = pack(me, sku, now);
        for (Pack k : PACKS) {
            if (k.welcome && k != asked) continue;
            JsonObject j = new JsonObject();
            j.addProperty("id", k.id);
            j.addProperty("sku", k.sku);
            j.addProperty("numCoins", k.coins);
            j.addProperty("defaultCoins", k.welcome ? 100 : k.coins);
            j.addProperty("price", k.price);
            j.addProperty("view_info", k.viewInfo);
            j.addProperty("currency", "EUR");
            packs.add(j);
        }
        o.add("allowedmethods", methods);
        o.add("paymentPackages", packs);
        return o;
    }

    private JsonElement purchase(Acc me, Map<String, String> p, long now) {
        String token = p.getOrDefault("transactionId", ""), sku = p.getOrDefault("sku", "");
        Pack k = pack(me, sku, now);
        if (k == null) throw fail(BAD_ID);
        if (credited.containsKey(token)) throw fail(PURCHASE_ALREADY_EXISTS);
        if (!sku.equals(PAID.get(token))) throw fail(PURCHASE_NOT_PAID);
        credited.put(token, me.id);
        me.coins += k.coins;
        JsonObject o = new JsonObject();
        o.addProperty("coinCount", me.coins);
        o.addProperty("amountEur", k.price);
        return o;
    }

    private static String[][] fields(String game) {
        return switch (game) {
            case "wheel" -> WHEEL;
            case "slot3", "slot5" -> SLOT;
            default -> throw fail(BAD_ID);
        };
    }

    private JsonElement game(Acc me, String game) {
        JsonObject o = new JsonObject();
        JsonArray fields = new JsonArray();
        for (String[] f : fields(game)) {
            JsonObject j = new JsonObject();
            j.addProperty("type", f[0]);
            j.addProperty("amount", Integer.parseInt(f[1]));
            fields.add(j);
        }
        o.add("shopItem", shopItem(item(game.equals("wheel") ? 8 : 9)));
        o.add("fields", fields);
        o.addProperty("game", game);
        return o;
    }

    /** Charges one spin, then wins a random field: coins, or free spins of this game. Slots show the field index. */
    private JsonElement spin(Acc me, String game) {
        String[][] fields = fields(game);
        Item it = item(game.equals("wheel") ? 8 : 9);
        if (!charge(me, it)) throw fail(NOT_ENOUGH_COINS);
        JsonObject o = new JsonObject();
        o.addProperty("coinsCountBeforeWin", me.coins);
        o.addProperty("freeItemsBeforeWin", me.free.getOrDefault(it.id, 0));
        int won = random.nextInt(fields.length), amount = Integer.parseInt(fields[won][1]);
        if (fields[won][0].equals("COINS")) me.coins += amount;
        else me.free.merge(it.id, amount, Integer::sum);
        o.addProperty("type", fields[won][0]);
        o.addProperty("amount", amount);
        o.addProperty("coinsCount", me.coins);
        o.addProperty("freeItems", me.free.getOrDefault(it.id, 0));
        o.add("slots", new Gson().toJsonTree(Collections.nCopies(game.equals("slot5") ? 5 : game.equals("slot3") ? 3 : 0, won)));
        return o;
    }
}
