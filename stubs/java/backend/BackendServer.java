// Stand-in for the app's backend (the real service cannot be reached): a small working server on
// the JDK's HttpServer, bound to 127.0.0.1, that answers every endpoint utils.ApiUrls names on
// the same paths. Its state lives in memory, seeded from the classpath resource
// /backend/seed.json; every reply is {"code","msg","data"} computed from the request and that
// state. "{host}" in stored links becomes the host the request was sent to.
package backend;

import backend.Seed.Account;
import backend.Seed.GoldRecord;
import backend.Seed.Order;
import backend.Seed.Picture;
import backend.Seed.Question;
import backend.Seed.Session;
import backend.Seed.Shop;
import backend.Seed.Survey;
import backend.Seed.Task;
import backend.Seed.Update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {

    /** One key pair per JVM, so a public key the app has cached still fits a later server. */
    private static final KeyPair KEYS = rsaKeys();
    private static final String[] STATUSES = {"applying", "loanSucc", "overdue", "refuse", "material"};
    // Seven-segment masks for the captcha digits, and each segment's rectangle in a digit cell.
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int[][] SEGMENTS = {{2, 0, 12, 3}, {13, 2, 3, 12}, {13, 14, 3, 12},
            {2, 25, 12, 3}, {0, 14, 3, 12}, {0, 2, 3, 12}, {2, 12, 12, 3}};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Seed seed;
    private HttpServer server;

    private final Map<String, Session> sessions = new HashMap<>();      // by st
    private final Map<String, Account> autoLogins = new HashMap<>();    // by the token in "add"
    private final Map<String, String> captchas = new HashMap<>();       // imgssid -> code
    private final Map<String, String> smsCodes = new HashMap<>();       // phone -> code
    private final Map<String, byte[]> files = new HashMap<>();          // uploaded key -> bytes
    private final Map<String, List<Picture>> pictures = new HashMap<>(); // orderInfoId -> set
    private final List<Survey> surveys = new ArrayList<>();
    private final List<String> funcs = new ArrayList<>();               // FUNC_LOG_URL reports
    private String lastCaptcha;
    private int nextId = 1;

    private BackendServer() {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        for (Map.Entry<String, List<String>> e : seed.orderPictures.entrySet()) {
            List<Picture> set = new ArrayList<>();
            for (String url : e.getValue()) {
                set.add(new Picture(nextId++, url));
            }
            pictures.put(e.getKey(), set);
        }
        addRoutes();
    }

    /** Starts a server on 127.0.0.1:port; port 0 takes a free port (see port()). */
    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's HOST_URL preference. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code FIND_NAME_SEND_CODE sent to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Replaces the package at the download address (a new build published after a check). */
    public synchronized void publishPackage(String content) {
        seed.update.content = content;
    }

    /** The code drawn on the last captcha image checkAccountUrl handed out, or null. */
    public synchronized String captchaCode() {
        return lastCaptcha;
    }

    /** The "func" codes FUNC_LOG_URL has received, oldest first. */
    public synchronized List<String> funcs() {
        return new ArrayList<>(funcs);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Request q = new Request(ex);
            synchronized (this) {
                Route route = routes.get(path);
                if (path.startsWith("files/") && files.containsKey(path.substring(6))) {
                    body = files.get(path.substring(6));
                    type = "image/png";
                } else if (path.startsWith("img/")) {
                    body = png(solid(path.hashCode()));
                    type = "image/png";
                } else if (path.equals("download/" + seed.update.fileName)) {
                    body = seed.update.content.getBytes(StandardCharsets.UTF_8);
                    type = "application/vnd.android.package-archive";
                } else if (path.startsWith("h5/") || path.equals("api/shops") && q.get("sign") == null) {
                    body = page(path).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else if (route != null) {
                    Session s = session(q);
                    Object reply = route.open || s != null ? route.api.call(q, s)
                            : q.get("strSt") == null || q.get("strSt").isEmpty() ? fail(502, "请先登录")
                            : fail(5001, "登录状态已失效，请重新验证");
                    body = gson.toJson(reply).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** One endpoint; s is the caller's open session, or null. */
    interface Api {
        Object call(Request q, Session s) throws Exception;
    }

    static class Route {
        final boolean open;
        final Api api;

        Route(boolean open, Api api) {
            this.open = open;
            this.api = api;
        }
    }

    /** An endpoint that answers without a session. */
    private void open(String path, Api api) {
        routes.put(path, new Route(true, api));
    }

    /** An endpoint that needs the intUcid/strSt of an open session: none answers 502,
     * one that is not open 5001. */
    private void signedIn(String path, Api api) {
        routes.put(path, new Route(false, api));
    }

    private void addRoutes() {
        open("api/public-key", (q, s) -> ok(map("key",
                Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()))));
        open("api/login", (q, s) -> login(q));
        open("api/account/check", (q, s) -> checkAccount(q.get("strUcname")));
        open("api/login/question", (q, s) -> verifyQuestion(q));
        open("api/password/modify", (q, s) -> modifyPassword(q, s));
        open("api/login/auto", (q, s) -> autoLogin(q));
        open("api/logout", (q, s) -> logout(q));
        open("api/username/send-code", (q, s) -> sendCode(q.get("phone")));
        open("api/username/find", (q, s) -> findUserNames(q));
        open("api/banner/dialog", (q, s) -> ok(seed.dialogBanner));
        open("api/update/check", (q, s) -> checkUpdate(q));
        open("api/app-config", (q, s) -> ok(map("urls", seed.appConfig)));
        open("api/func-log", (q, s) -> {
            if (q.get("func") == null) {
                return fail(400, "缺少参数func");
            }
            funcs.add(q.get("func"));
            return ok(null);
        });

        signedIn("api/home", (q, s) -> ok(home(s.account, shop(q.get("shopCode")))));
        signedIn("api/home/order-summary", (q, s) ->
                ok(periods(shop(q.get("shopCode")).code, q.num("productId", 1))));
        signedIn("api/home/xmt-summary", (q, s) -> ok(xmtSummary(q.num("period", 1))));
        signedIn("api/shops", (q, s) -> shops(q));
        signedIn("api/user/info", (q, s) -> userInfo(s));
        signedIn("api/msg/count", (q, s) -> ok(map("msgCount", seed.messages.size(), "timeline",
                seed.messages.stream().mapToLong(m -> m.time).max().orElse(0))));
        signedIn("api/wallet/unbind", (q, s) -> unbind(s.account));
        signedIn("api/gold/info", (q, s) -> goldInfo(q));
        signedIn("api/gold/list", (q, s) -> goldList(q));
        signedIn("api/survey/detail", (q, s) -> surveyDetail(q, s.account));
        signedIn("api/survey/sign-in", (q, s) -> signInSurvey(q, s.account));
        signedIn("api/survey/submit", (q, s) -> submitSurvey(q, s.account));
        signedIn("api/task/info", (q, s) -> taskInfo(q.get("taskId")));
        signedIn("api/task/result", (q, s) -> taskResult(q));
        signedIn("api/file/upload", (q, s) -> uploadDataUrl(q.get("file")));
        signedIn("api/order/pictures", (q, s) -> ok(map("list",
                pictures.getOrDefault(q.get("orderInfoId"), Collections.<Picture>emptyList()))));
        signedIn("api/order/pictures/upload", (q, s) -> uploadFiles(q.files.get("file[]")));
        signedIn("api/order/pictures/save", (q, s) -> savePictures(q.get("orderInfoId"), q.get("pic")));
        signedIn("api/qr/submit", (q, s) -> scanQr(q.get("qrInfo")));
    }

    // ---- Sign-in ----

    private Object login(Request q) {
        String name = plain(q.get("strUcname"));
        String password = plain(q.get("strPwd"));
        Account a = account(name);
        if (a == null) {
            return fail(130, "用户名或密码错误");
        }
        if (a.captcha && !checkCaptcha(q.get("strImgSsid"), q.get("strImgCode"))) {
            return fail(131, "请输入正确的验证码");
        }
        if (!a.password.equals(password)) {
            return fail(132, "用户名或密码错误");
        }
        if (a.loginCode != 0) {
            return fail(a.loginCode, "账号暂不可用");
        }
        if (a.mustChangePassword) {
            return fail(134, "请先修改密码");
        }
        Session s = openSession(a, a.question == null, null);
        if (a.question == null) {
            return ok(loginData(s));
        }
        Map<String, Object> data = loginData(s);
        data.put("questions", Collections.singletonList(map("qid", a.question.qid, "content", a.question.content)));
        return fail(191, "请回答安全问题", data);
    }

    private boolean checkCaptcha(String ssid, String code) {
        String expected = ssid == null ? null : captchas.remove(ssid);
        return expected != null && expected.equalsIgnoreCase(code);
    }

    private Object checkAccount(String name) throws IOException {
        Account a = account(name);
        if (a == null) {
            return fail(5003, "此账号不存在");
        }
        if (!a.captcha) {
            return ok(null);
        }
        StringBuilder code = new StringBuilder();
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 4; i++) {
            int digit = random.nextInt(10);
            code.append(digit);
            for (int seg = 0; seg < 7; seg++) {
                if ((DIGITS[digit] >> seg & 1) == 1) {
                    int[] r = SEGMENTS[seg];
                    g.fillRect(8 + i * 22 + r[0], 6 + r[1], r[2], r[3]);
                }
            }
        }
        String ssid = token();
        lastCaptcha = code.toString();
        captchas.put(ssid, lastCaptcha);
        return fail(137, "请输入验证码", map("imgssid", ssid, "imgdata", Base64.getEncoder().encodeToString(png(img))));
    }

    private Object verifyQuestion(Request q) {
        Session s = sessions.get(q.get("strSt"));
        if (s == null || s.active || !s.account.ucid.equals(q.get("intUcid"))) {
            return fail(190, "验证已过期，请重新登录");
        }
        Question question = s.account.question;
        if (!question.qid.equals(q.get("intQid")) || !question.answer.equals(q.get("strAnswer"))) {
            return fail(192, "答案不正确");
        }
        s.active = true;
        autoLogins.put(s.token, s.account);
        return ok(loginData(s));
    }

    private Object modifyPassword(Request q, Session session) {
        Account a = account(plain(q.get("strOldUcname")));
        String old = plain(q.get("strOldPasswd"));
        String fresh = plain(q.get("strNewPasswd"));
        if ("1".equals(q.get("type")) && (session == null || session.account != a)) {
            return fail(5001, "登录状态已失效，请重新验证");
        }
        if (a == null || !a.password.equals(old)) {
            return fail(132, "原密码不正确");
        }
        if (fresh == null || fresh.length() < 6 || fresh.equals(old)) {
            return fail(136, "新密码至少6位，且不能与原密码相同");
        }
        a.password = fresh;
        a.mustChangePassword = false;
        // The saved "add" of this account no longer signs in.
        autoLogins.values().removeIf(x -> x == a);
        return ok(null);
    }

    private Object autoLogin(Request q) {
        JsonArray add = JsonParser.parseString(q.get("add")).getAsJsonArray();
        String token = add.get(1).getAsString();
        Account a = autoLogins.get(token);
        if (a == null || !a.name.equals(add.get(0).getAsString())) {
            return fail(502, "自动登录失败，请重新登录");
        }
        return ok(loginData(openSession(a, true, token)));
    }

    private Object logout(Request q) {
        Session s = sessions.remove(q.get("strSt"));
        if (s != null) {
            autoLogins.remove(s.token);
        }
        return ok(null);
    }

    private Object sendCode(String phone) {
        if (phone == null || !phone.matches("1[34578]\\d{9}")) {
            return fail(400, "手机号格式不正确");
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok(null);
    }

    private Object findUserNames(Request q) {
        String phone = q.get("phone");
        if (phone == null || !String.valueOf(smsCodes.get(phone)).equals(q.get("code"))) {
            return fail(400, "验证码不正确");
        }
        List<Object> names = seed.accounts.stream().filter(a -> phone.equals(a.phone))
                .map(a -> map("ucname", a.name, "role", a.roleName)).collect(Collectors.toList());
        return ok(map("list", page(names, q.num("pn", 1), q.num("ps", 10))));
    }

    private Session openSession(Account a, boolean active, String token) {
        Session s = new Session();
        s.account = a;
        s.st = token();
        s.authorization = token();
        s.token = token == null ? token() : token;
        s.active = active;
        sessions.put(s.st, s);
        if (active) {
            autoLogins.put(s.token, a);
        }
        return s;
    }

    private Session session(Request q) {
        Session s = sessions.get(q.get("strSt"));
        return s != null && s.active && s.account.ucid.equals(q.get("intUcid")) ? s : null;
    }

    private Map<String, Object> loginData(Session s) {
        Account a = s.account;
        return map("st", s.st, "ucid", a.ucid, "isXmt", a.xmt, "mshop_authorization", s.authorization,
                "add", Arrays.asList(a.name, s.token), "ucname", a.name, "memo", a.displayName,
                "passportId", a.authStatus, "passportName", a.wallet);
    }

    // ---- Home, me and gold ----

    private Map<String, Object> home(Account a, Shop shop) {
        Map<String, Object> d = map("userName", a.displayName, "userRole", a.role,
                "shopInfo", map("shopCode", shop.code, "shopName", shop.name, "totalCount", seed.shops.size()),
                "notice", seed.home.get("notice"), "banner", seed.home.get("banner"),
                "function", seed.home.get("function"), "productList", seed.home.get("products"));
        for (JsonElement p : seed.home.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("isShow").getAsInt() == 1) {
                d.put("defaultProduct", p.getAsJsonObject().get("name").getAsString());
                if (!a.xmt) {
                    Map<String, Object> summary = periods(shop.code, p.getAsJsonObject().get("type").getAsInt());
                    summary.putAll(counts(orders(shop.code, 0, 30)));
                    d.put("orderSummary", summary);
                }
            }
        }
        if (a.xmt) {
            d.put("xmtTools", a.noXmtTools ? null : seed.home.get("xmtTools"));
            d.putAll(xmtSummary(1));
        }
        if (shop.home != null) {
            shop.home.entrySet().forEach(e -> d.put(e.getKey(), e.getValue()));
        }
        return d;
    }

    /** Orders of one shop (null: all) and product (0: all) placed within the last days. */
    private List<Order> orders(String shop, int product, int days) {
        return seed.orders.stream().filter(o -> (shop == null || shop.equals(o.shop))
                && (product == 0 || product == o.product) && o.daysAgo < days).collect(Collectors.toList());
    }

    private Map<String, Object> periods(String shop, int product) {
        Map<String, Object> d = map();
        int[] days = {1, 7, 30};
        String[] names = {"day", "week", "month"};
        for (int i = 0; i < 3; i++) {
            Map<String, Object> period = map();
            for (String status : STATUSES) {
                long n = orders(shop, product, days[i]).stream().filter(o -> o.status.equals(status)).count();
                period.put(status, map("count", String.valueOf(n), "linkType", 1,
                        "linkUrl", "{host}h5/orders?status=" + status + "&days=" + days[i]));
            }
            d.put(names[i], period);
        }
        return d;
    }

    private Map<String, Object> counts(List<Order> orders) {
        Map<String, Integer> n = new HashMap<>();
        for (Order o : orders) {
            n.merge(o.status, 1, Integer::sum);
        }
        return map("crediting", n.getOrDefault("applying", 0) + n.getOrDefault("material", 0),
                "credit", n.getOrDefault("loanSucc", 0) + n.getOrDefault("overdue", 0),
                "loan", n.getOrDefault("loanSucc", 0), "overdue", n.getOrDefault("overdue", 0));
    }

    private Map<String, Object> xmtSummary(int period) {
        List<Order> orders = orders(null, 0, period);
        return map("loanAmount", orders.stream().filter(o -> o.status.equals("loanSucc")).mapToInt(o -> o.amount).sum(),
                "orderSummary", counts(orders));
    }

    /** The shop with this code, or the first shop. */
    private Shop shop(String code) {
        return seed.shops.stream().filter(s -> s.code.equals(code)).findFirst().orElse(seed.shops.get(0));
    }

    private Object shops(Request q) {
        String query = q.get("query") == null ? "" : q.get("query");
        List<Object> found = seed.shops.stream()
                .filter(s -> s.name.contains(query) || s.addr.contains(query) || s.code.contains(query))
                .map(s -> map("shopCode", s.code, "shopName", s.name, "shopAddr", s.addr))
                .collect(Collectors.toList());
        int page = q.num("page", 1);
        int size = q.num("pageSize", 20);
        return ok(map("list", page(found, page, size), "pagination", pagination(found.size(), page, size, null)));
    }

    private Object userInfo(Session s) {
        Account a = s.account;
        Map<String, Object> d = map("avatar", "{host}img/avatar-" + a.ucid + ".png", "displayName", a.displayName,
                "account", a.name, "inviteCode", a.inviteCode, "wallet", a.wallet, "authStatus", a.authStatus);
        // An account without a bound wallet is invited to bind one, once per session.
        if ("0".equals(a.authStatus) && !s.dialogShown) {
            s.dialogShown = true;
            d.put("dialog", seed.userDialog);
        }
        return ok(d);
    }

    private Object unbind(Account a) {
        if ("0".equals(a.authStatus)) {
            return fail(400, "尚未绑定钱包");
        }
        a.authStatus = "0";
        a.wallet = "";
        return ok(null);
    }

    /** Gold belongs to the shop (shopCode, else the first shop); a shop without records has none. */
    private Object goldInfo(Request q) {
        int gold = 0;
        int preGold = 0;
        String shop = shop(q.get("shopCode")).code;
        for (GoldRecord r : seed.goldRecords) {
            if (!shop.equals(r.shop)) {
                continue;
            }
            gold += r.invalid == 0 ? Integer.parseInt(r.gold.replace("+", "")) : 0;
            preGold += r.invalid == 1 ? Integer.parseInt(r.gold.replace("+", "")) : 0;
        }
        return ok(map("gold", gold, "preGold", preGold, "canDoExchange", shop(shop).exchange));
    }

    /** The shop's records of one type, newest first; the first page fixes the timeline later pages
     * keep to. */
    private Object goldList(Request q) throws ParseException {
        int type = q.num("type", 0);
        String timeline = q.get("timeline");
        // The first page sends "0" (or nothing, after a refresh): the records up to now.
        if (timeline == null || timeline.isEmpty() || timeline.equals("0")) {
            timeline = String.valueOf(System.currentTimeMillis() / 1000);
        }
        String shop = shop(q.get("shopCode")).code;
        List<GoldRecord> found = new ArrayList<>();
        for (GoldRecord r : seed.goldRecords) {
            if (shop.equals(r.shop) && (type == 0 || type == 1 && r.invalid == 1 || type == 2 && r.invalid == 2 || type == 3 && r.exchanged)
                    && seconds(r.time) <= Long.parseLong(timeline)) {
                found.add(r);
            }
        }
        int page = q.num("page", 1);
        int size = q.num("pageSize", 20);
        return ok(map("list", page(found, page, size), "pagination", pagination(found.size(), page, size, timeline)));
    }

    // ---- Patrol sign-in and tasks ----

    private Object surveyDetail(Request q, Account a) {
        Survey latest = null;
        for (Survey v : surveys) {
            if (v.ucid.equals(a.ucid) && (q.get("survey_id") == null || q.get("survey_id").equals("" + v.survey_id))) {
                latest = v;
            }
        }
        if (latest == null && q.get("survey_id") != null) {
            return fail(400, "巡店记录不存在");
        }
        return ok(latest == null ? map() : latest);
    }

    private Object signInSurvey(Request q, Account a) {
        String shopId = q.get("shop_id");
        Shop shop = shop(shopId);
        if (!shop.code.equals(shopId)) {
            return fail(400, "请先选择门店");
        }
        Survey v = new Survey();
        v.survey_id = nextId++;
        v.ucid = a.ucid;
        v.time = new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(q.get("time"))));
        v.shop_id = shop.code;
        v.shop_name = shop.name;
        v.industry_type = shop.industry;
        v.address = q.get("address");
        v.longitude = q.get("longitude");
        v.latitude = q.get("latitude");
        surveys.add(v);
        return ok(map("survey_id", v.survey_id));
    }

    private Object submitSurvey(Request q, Account a) {
        for (Survey v : surveys) {
            if (v.ucid.equals(a.ucid) && ("" + v.survey_id).equals(q.get("survey_id"))) {
                v.status = 1;
                return ok(null);
            }
        }
        return fail(400, "巡店记录不存在");
    }

    /** The task with this id; no id means the first task. */
    private Task task(String taskId) {
        for (Task t : seed.tasks) {
            if (taskId == null || t.id.equals(taskId)) {
                return t;
            }
        }
        return null;
    }

    private Object taskInfo(String taskId) {
        Task t = task(taskId);
        return t != null ? ok(t) : fail(400, "任务不存在");
    }

    private Object taskResult(Request q) {
        Task t = q.get("taskId") == null ? null : task(q.get("taskId"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (t == null) {
            return fail(400, "任务不存在");
        }
        switch (q.num("resultType", 0)) {
            case 1:
                if (q.get("photoUrl") == null || q.get("photoUrl").isEmpty()) {
                    return fail(400, "请先上传门店照片");
                }
                t.signStatus = 1;
                t.signinTime = now;
                t.photoUrl = q.get("photoUrl");
                return ok(null);
            case 3:
                if (t.signStatus != 1) {
                    return fail(400, "请先签到");
                }
                t.signStatus = 2;
                t.signoutTime = now;
                return ok(null);
            case 4:
                t.taskStatus = "2";
                return ok(null);
            default:
                return fail(400, "未知的提交类型");
        }
    }

    // ---- Files, pictures and QR codes ----

    private Object uploadDataUrl(String file) {
        JsonObject f = JsonParser.parseString(file).getAsJsonObject();
        String url = f.get("url").getAsString();
        byte[] data = Base64.getMimeDecoder().decode(url.substring(url.indexOf(',') + 1));
        String key = store(data);
        return ok(map("name", f.get("name").getAsString(), "size", data.length, "url", "{host}files/" + key));
    }

    private Object uploadFiles(List<byte[]> parts) {
        if (parts == null || parts.stream().anyMatch(p -> p.length == 0)) {
            return fail(3029, "图片为空，请重新选择后上传");
        }
        return ok(map("key", parts.stream().map(this::store).collect(Collectors.toList())));
    }

    private String store(byte[] data) {
        String key = "f" + nextId++ + ".png";
        files.put(key, data);
        return key;
    }

    /** pic holds the kept pictures as {id, url} and the new uploads as {key}; they become the set. */
    private Object savePictures(String orderInfoId, String pic) {
        List<Picture> old = pictures.getOrDefault(orderInfoId, Collections.<Picture>emptyList());
        List<Picture> set = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(pic).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("key") && files.containsKey(o.get("key").getAsString())) {
                set.add(new Picture(nextId++, "{host}files/" + o.get("key").getAsString()));
            } else if (o.has("id") && old.stream().anyMatch(p -> o.get("id").getAsString().equals("" + p.id))) {
                set.add(old.stream().filter(p -> o.get("id").getAsString().equals("" + p.id)).findFirst().get());
            } else {
                return fail(3029, "图片已失效，请重新上传");
            }
        }
        pictures.put(orderInfoId, set);
        return ok(null);
    }

    private Object scanQr(String qrInfo) {
        if (qrInfo == null || qrInfo.isEmpty()) {
            return fail(400, "二维码内容为空");
        }
        String url = seed.qrCodes.get(qrInfo);
        return ok(url != null ? map("type", 1, "url", url, "msg", "") : map("type", 2, "msg", "二维码内容：" + qrInfo));
    }

    // ---- Update ----

    private Object checkUpdate(Request q) throws Exception {
        String key = rsa(q.get("key"));
        String iv = rsa(q.get("iv"));
        if (key == null || iv == null) {
            return fail(400, "参数错误");
        }
        Update u = seed.update;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(u.content.getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // Hex without leading zeros, as the app's Md5Utils writes it.
        byte[] sign = aes.doFinal(new BigInteger(1, md5).toString(16).getBytes(StandardCharsets.UTF_8));
        // Versions below minVersion must update.
        return ok(map("isRequire", older(q.get("version"), u.version) ? 1 : 0,
                "isForce", older(q.get("version"), u.minVersion) ? 1 : u.isForce,
                "version", u.version, "description", u.description,
                "downloadURL", "{host}download/" + u.fileName, "packageSign", Base64.getEncoder().encodeToString(sign)));
    }

    private static boolean older(String version, String than) {
        String[] a = String.valueOf(version).split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    // ---- Helpers ----

    private static KeyPair rsaKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RSA/ECB/PKCS1Padding decryption of the app's Base64 text (RsaUtils), or null. */
    private static String rsa(String base64) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A sign-in field: RSA of "value\tseconds"; the value, or null. */
    private static String plain(String base64) {
        String text = rsa(base64);
        return text == null ? null : text.substring(0, text.contains("\t") ? text.lastIndexOf('\t') : text.length());
    }

    private Account account(String name) {
        return seed.accounts.stream().filter(a -> a.name.equals(name)).findFirst().orElse(null);
    }

    private String token() {
        return new BigInteger(96, random).toString(16);
    }

    private static long seconds(String time) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() / 1000;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), Math.max(0, (page - 1) * size));
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(0, size))));
    }

    private static Map<String, Object> pagination(int total, int page, int size, String timeline) {
        return map("page", page, "pageSize", size, "total", total,
                "pageCount", size > 0 ? (total + size - 1) / size : 0, "timeline", timeline);
    }

    private static BufferedImage solid(int rgb) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb | 0x404040));
        g.fillRect(0, 0, 64, 64);
        return img;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A web page the app opens (titled from seed.json's pages); the shop page links each shop. */
    private String page(String path) {
        String title = seed.pages.getOrDefault(path, path);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        if (path.equals("api/shops")) {
            for (Shop s : seed.shops) {
                html.append("<p><a href=\"{host}h5/shop?code=").append(s.code).append("\">").append(s.name)
                        .append("</a> ").append(s.addr).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private static Map<String, Object> ok(Object data) {
        return map("code", 0, "msg", "success", "data", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return map("code", code, "msg", msg);
    }

    private static Map<String, Object> fail(int code, String msg, Object data) {
        return map("code", code, "msg", msg, "data", data);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
