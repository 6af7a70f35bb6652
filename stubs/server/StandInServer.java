// Stand-in for the app's servers (account, service and media APIs) - not the real service.
// One small HTTP server on 127.0.0.1 serving the endpoints the app calls, with its state in
// memory, seeded from stubs/server/data.json. Pins and reset passwords go to the console in place
// of SMS/e-mail.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** One endpoint: form params in, JSON reply out. */
    public interface Handler {
        JSONObject handle(Map<String, String> params) throws Exception;
    }

    private static final String[] USER_FIELDS =
            {"id", "name", "level", "credit", "email", "mobile", "gender", "birthyear"};
    private static final String MOBILE = "09\\d{9}", EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final HttpServer http;
    /** The data file's lists (users, messages, applications, vouchers and the media API's), plus the
     *  runtime state: tokens, delivered, opens, link_opens, survey_results, competition_results, and
     *  what the media endpoints record (orders, purchases, favorites, reviews, person_likes). */
    final JSONObject db;
    /** The data file's folder, which also holds image.png. */
    private final String dataDir;
    /** Keyed "api/endpoint", e.g. "account/login.php"; media endpoints are added with on(). */
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, String> pendingPins = new HashMap<>();
    private final Map<String, String> lastPins = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInServer(int port, String dataPath) throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        dataDir = String.valueOf(Paths.get(dataPath).toAbsolutePath().getParent());
        for (String key : new String[]{"tokens", "delivered"}) db.put(key, new JSONObject());
        for (String key : new String[]{"opens", "link_opens", "survey_results", "competition_results"})
            db.put(key, new JSONArray());

        on("account/register.php", this::register);
        on("account/login.php", this::login);
        on("account/getprofile.php", this::getProfile);
        on("account/changepass.php", this::changePass);
        on("account/forgotpass.php", this::forgotPass);
        on("account/editprofile.php", this::editProfile);
        on("account/logout.php", this::logout);
        on("account/requestotp.php", this::requestOtp);
        on("account/submitotp.php", this::submitOtp);
        on("service/message/get", this::messages);
        on("service/message/message-open", p -> messageReport(p, "opens"));
        on("service/message/link-open", p -> messageReport(p, "link_opens"));
        on("service/result/survey", this::surveyResult);
        on("service/result/competition", this::competitionResult);
        on("service/application/latest", this::latestApplication);
        on("service/voucher/check", this::voucher);
        // the media API, one class per part of the app
        MarketEndpoints.register(this);
        ProfileEndpoints.register(this);
        ProductEndpoints.register(this);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static StandInServer start(int port) {
        return start(port, "stubs/server/data.json");
    }

    public static StandInServer start(int port, String dataPath) {
        try {
            return new StandInServer(port, dataPath);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("Stand-in server at http://127.0.0.1:" + server.port() + "/");
        for (String api : new String[]{"account", "service", "media"}) System.out.println("  " + server.url(api));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. url("account") is "http://127.0.0.1:PORT/account/%s". */
    public String url(String api) {
        return "http://127.0.0.1:" + port() + "/" + api + "/%s";
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds or replaces the handler of one "api/endpoint" key. */
    public synchronized void on(String key, Handler handler) {
        handlers.put(key, handler);
    }

    /** The last pin issued for this mobile or e-mail (what the console shows), or null. */
    public synchronized String pin(String mobileOrEmail) {
        return lastPins.get(mobileOrEmail.trim().toLowerCase());
    }

    /** Params of every request received at key (e.g. "service/message/link-open"), oldest first. */
    public synchronized List<Map<String, String>> received(String key) {
        return new ArrayList<>(received.getOrDefault(key, Collections.emptyList()));
    }

    /** A copy of the stored user (password included), or null. */
    public synchronized JSONObject user(String id) {
        JSONObject u = findUser("id", id);
        try {
            return u == null ? null : new JSONObject(u.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of all stored state (see db). */
    public synchronized JSONObject state() {
        try {
            return new JSONObject(db.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        if (key.startsWith("img/")) { // every image the data names is one placeholder picture
            byte[] image = Files.readAllBytes(Paths.get(dataDir, "image.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
            return;
        }
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int code = 200;
        String body;
        synchronized (this) {
            received.computeIfAbsent(key, k -> new ArrayList<>()).add(Collections.unmodifiableMap(params));
            Handler handler = handlers.get(key);
            try {
                if (handler == null) {
                    code = 404;
                    body = fail(null).toString();
                } else if (!exchange.getRequestMethod().equals("POST")) {
                    code = 405;
                    body = fail(null).toString();
                } else {
                    body = handler.handle(params).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                body = "{\"status\":false}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", true);
    }

    static JSONObject fail(String msg) throws JSONException {
        JSONObject reply = new JSONObject().put("status", false);
        return msg == null ? reply : reply.put("msg", msg);
    }

    static String param(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value.trim();
    }

    // ---- users, pins and tokens ----

    JSONObject findUser(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        JSONArray users = db.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (value.equalsIgnoreCase(u.optString(field))) return u;
        }
        return null;
    }

    /** The mobile (09 and nine digits) or else the e-mail of the params, lower-cased; null if neither is valid. */
    private static String who(Map<String, String> p) {
        String mobile = param(p, "mobile"), email = param(p, "email").toLowerCase();
        if (mobile.matches(MOBILE)) return mobile;
        if (email.matches(EMAIL)) return email;
        return null;
    }

    private static String whoField(String who) {
        return who.contains("@") ? "email" : "mobile";
    }

    static JSONObject publicUser(JSONObject u) throws JSONException {
        JSONObject view = new JSONObject();
        for (String field : USER_FIELDS) view.put(field, u.opt(field));
        return view;
    }

    private JSONObject newUser() throws JSONException {
        JSONArray users = db.getJSONArray("users");
        int id = 0;
        for (int i = 0; i < users.length(); i++) id = Math.max(id, users.getJSONObject(i).optInt("id"));
        JSONObject u = new JSONObject().put("id", String.valueOf(id + 1)).put("name", "").put("mobile", "")
                .put("email", "").put("password", "").put("credit", 0).put("gender", "0")
                .put("birthyear", 1370).put("level", 0);
        users.put(u);
        return u;
    }

    private String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    private String issueToken(JSONObject u) throws JSONException {
        String token = new BigInteger(128, random).toString(16);
        db.getJSONObject("tokens").put(token, u.getString("id"));
        return token;
    }

    /** The user whose token and id ("token", "user") the params carry, or null. */
    JSONObject authUser(Map<String, String> p) {
        String userId = db.optJSONObject("tokens").optString(param(p, "token"), null);
        return userId != null && userId.equals(param(p, "user")) ? findUser("id", userId) : null;
    }

    static JSONObject needLogin(Map<String, String> p) throws JSONException {
        // A guest (token "0") is sent to login silently; an expired session is told why.
        String token = param(p, "token");
        return fail(token.isEmpty() || token.equals("0") ? null : "لطفاً دوباره وارد حساب خود شوید")
                .put("needlogin", true);
    }

    // ---- account API ----

    private JSONObject requestOtp(Map<String, String> p) throws Exception {
        String who = who(p);
        if (who == null) return fail("شماره موبایل یا ایمیل معتبر نیست");
        String pin = digits(4);
        pendingPins.put(who, pin);
        lastPins.put(who, pin);
        System.out.println("PIN " + who + " " + pin);
        return ok();
    }

    private JSONObject submitOtp(Map<String, String> p) throws Exception {
        String who = who(p);
        String pin = who == null ? null : pendingPins.get(who);
        if (pin == null || !pin.equals(param(p, "pincode"))) return fail("کد واردشده درست نیست");
        pendingPins.remove(who);
        JSONObject u = findUser(whoField(who), who);
        if (u == null) u = newUser().put(whoField(who), who);
        return ok().put("token", issueToken(u)).put("user", publicUser(u));
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String who = who(p);
        JSONObject u = who == null ? null : findUser(whoField(who), who);
        String password = param(p, "password");
        if (u == null || password.isEmpty() || !password.equals(u.optString("password")))
            return fail("نام کاربری یا رمز عبور درست نیست");
        return ok().put("token", issueToken(u)).put("user", publicUser(u));
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String mobile = param(p, "mobile"), email = param(p, "email").toLowerCase(), password = param(p, "password");
        String gender = param(p, "gender"), birthYear = param(p, "birthyear");
        if ((mobile + email).isEmpty() || !(mobile.isEmpty() || mobile.matches(MOBILE))
                || !(email.isEmpty() || email.matches(EMAIL)))
            return fail("شماره موبایل یا ایمیل معتبر نیست");
        if (findUser("mobile", mobile) != null || findUser("email", email) != null)
            return fail("این شماره یا ایمیل پیش‌تر ثبت شده است");
        if (password.length() < 4) return fail("رمز عبور دست‌کم چهار نویسه باشد");
        newUser().put("name", param(p, "name")).put("mobile", mobile).put("email", email).put("password", password)
                .put("gender", gender.matches("[12]") ? gender : "0")
                .put("birthyear", birthYear.matches("\\d{4}") ? Integer.parseInt(birthYear) : 1370);
        return ok().put("msg", "ثبت‌نام انجام شد؛ وارد شوید");
    }

    private JSONObject forgotPass(Map<String, String> p) throws Exception {
        String who = who(p);
        JSONObject u = who == null ? null : findUser(whoField(who), who);
        if (u == null) return fail("کاربری با این مشخصات پیدا نشد");
        String password = digits(6);
        u.put("password", password);
        System.out.println("PASSWORD " + who + " " + password);
        return ok().put("msg", "رمز عبور تازه برای شما فرستاده شد");
    }

    private JSONObject getProfile(Map<String, String> p) throws Exception {
        JSONObject u = authUser(p);
        return u == null ? needLogin(p) : ok().put("user", publicUser(u));
    }

    private JSONObject editProfile(Map<String, String> p) throws Exception {
        JSONObject u = authUser(p);
        if (u == null) return needLogin(p);
        String name = param(p, "name"), gender = param(p, "gender"), birthYear = param(p, "birthyear");
        if (name.isEmpty()) return fail("نام را وارد کنید");
        if (!gender.matches("[12]") || !birthYear.matches("\\d{4}")) return fail("اطلاعات واردشده درست نیست");
        u.put("name", name).put("gender", gender).put("birthyear", Integer.parseInt(birthYear));
        return ok().put("user", publicUser(u));
    }

    private JSONObject changePass(Map<String, String> p) throws Exception {
        JSONObject u = authUser(p);
        if (u == null) return needLogin(p);
        String stored = u.optString("password"), newPass = param(p, "newpass");
        // An account made by pin login has no password yet; its first one needs no old one.
        if (!stored.isEmpty() && !stored.equals(param(p, "oldpass"))) return fail("رمز عبور فعلی درست نیست");
        if (newPass.length() < 4) return fail("رمز عبور دست‌کم چهار نویسه باشد");
        u.put("password", newPass);
        return ok().put("msg", "رمز عبور تغییر کرد");
    }

    private JSONObject logout(Map<String, String> p) throws Exception {
        if (authUser(p) == null) return needLogin(p);
        db.getJSONObject("tokens").remove(param(p, "token"));
        // Ends the session as an expired one does: the app clears its user and restarts to the login.
        return fail(null).put("needlogin", true);
    }

    // ---- service API ----

    private JSONObject message(String id) throws JSONException {
        JSONArray messages = db.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++)
            if (String.valueOf(messages.getJSONObject(i).optInt("id")).equals(id)) return messages.getJSONObject(i);
        return null;
    }

    private static boolean hasId(JSONArray items, String id) {
        for (int i = 0; items != null && i < items.length(); i++) {
            Object item = items.opt(i);
            if (item instanceof JSONObject ? String.valueOf(((JSONObject) item).optInt("id")).equals(id)
                    : String.valueOf(item).equals(id)) return true;
        }
        return false;
    }

    /** Image paths in the data ("/img/...") are served here, so replies name them on this server. */
    JSONObject withImageUrls(JSONObject item, String... keys) throws JSONException {
        for (String key : keys)
            if (item.optString(key).startsWith("/")) item.put(key, "http://127.0.0.1:" + port() + item.getString(key));
        return item;
    }

    /** Each message goes once to each installation. */
    private JSONObject messages(Map<String, String> p) throws Exception {
        String installation = param(p, "installation_id");
        if (installation.isEmpty()) return fail(null);
        JSONObject delivered = db.getJSONObject("delivered");
        if (!delivered.has(installation)) delivered.put(installation, new JSONArray());
        JSONArray done = delivered.getJSONArray(installation), out = new JSONArray();
        JSONArray messages = db.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (hasId(done, String.valueOf(m.getInt("id")))) continue;
            done.put(m.getInt("id"));
            out.put(withImageUrls(new JSONObject(m.toString()), "thumb_image", "full_image"));
        }
        return ok().put("messages", out);
    }

    private JSONObject messageReport(Map<String, String> p, String list) throws Exception {
        String installation = param(p, "installation_id"), id = param(p, "message_id");
        if (installation.isEmpty() || message(id) == null) return fail(null);
        db.getJSONArray(list).put(new JSONObject().put("installation_id", installation)
                .put("message_id", Integer.parseInt(id)).put("time", System.currentTimeMillis()));
        return ok();
    }

    private static boolean answered(JSONArray results, String field, String who, String idField, int id) {
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.optJSONObject(i);
            if (r.optString(field).equals(who) && r.optInt(idField) == id) return true;
        }
        return false;
    }

    private JSONObject surveyResult(Map<String, String> p) throws Exception {
        String user = param(p, "user"), installation = param(p, "installation_id");
        // Guests ("0") may answer; a signed-in user must send a valid token.
        if (!user.isEmpty() && !user.equals("0") && authUser(p) == null) return fail("لطفاً دوباره وارد حساب خود شوید");
        JSONObject answer = new JSONObject(p.getOrDefault("string", "{}"));
        JSONObject m = message(answer.optString("message_id"));
        JSONObject survey = m == null ? null : m.optJSONObject("survey");
        if (survey == null || installation.isEmpty() || survey.optInt("id") != answer.optInt("survey_id", -1)
                || !hasId(survey.optJSONArray("choices"), answer.optString("choice_id")))
            return fail("پاسخ نظرسنجی درست نیست");
        JSONArray results = db.getJSONArray("survey_results");
        if (answered(results, "installation_id", installation, "survey_id", survey.getInt("id")))
            return fail("شما پیش‌تر در این نظرسنجی شرکت کرده‌اید");
        results.put(new JSONObject().put("installation_id", installation).put("user", user.isEmpty() ? "0" : user)
                .put("message_id", m.getInt("id")).put("survey_id", survey.getInt("id"))
                .put("choice_id", answer.getInt("choice_id")));
        return ok().put("msg", "نظر شما ثبت شد");
    }

    private JSONObject competitionResult(Map<String, String> p) throws Exception {
        JSONObject u = authUser(p);
        if (u == null) return fail("برای شرکت در مسابقه وارد حساب خود شوید");
        JSONObject answer = new JSONObject(p.getOrDefault("string", "{}"));
        JSONObject m = message(answer.optString("message_id"));
        JSONObject competition = m == null ? null : m.optJSONObject("competition");
        JSONArray questions = competition == null ? null : competition.optJSONArray("questions");
        JSONArray choices = answer.optJSONArray("choices");
        if (questions == null || choices == null || competition.optInt("id") != answer.optInt("competition_id", -1)
                || choices.length() != questions.length())
            return fail("پاسخ مسابقه کامل نیست");
        // Every question answered once, each with one of its own choices.
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            int given = 0;
            for (int j = 0; j < choices.length(); j++) {
                JSONObject c = choices.getJSONObject(j);
                if (c.optInt("question_id", -1) != q.optInt("id")) continue;
                if (!hasId(q.optJSONArray("choices"), c.optString("choice_id"))) return fail("پاسخ مسابقه درست نیست");
                given++;
            }
            if (given != 1) return fail("پاسخ مسابقه کامل نیست");
        }
        JSONArray results = db.getJSONArray("competition_results");
        if (answered(results, "user", u.getString("id"), "competition_id", competition.getInt("id")))
            return fail("شما پیش‌تر در این مسابقه شرکت کرده‌اید");
        results.put(new JSONObject().put("installation_id", param(p, "installation_id")).put("user", u.getString("id"))
                .put("message_id", m.getInt("id")).put("competition_id", competition.getInt("id")).put("choices", choices));
        return ok().put("msg", "پاسخ شما ثبت شد");
    }

    /** The newest version of the application whose code the app sends. */
    private JSONObject latestApplication(Map<String, String> p) throws Exception {
        JSONArray apps = db.getJSONArray("applications");
        JSONObject latest = null;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            if (a.optString("code").equals(param(p, "code")) && (latest == null || a.optInt("version") > latest.optInt("version")))
                latest = a;
        }
        if (latest == null) return fail(null);
        JSONObject reply = new JSONObject(latest.toString());
        return reply.put("status", true);
    }

    private JSONObject voucher(Map<String, String> p) throws Exception {
        String code = param(p, "code").toUpperCase();
        JSONObject v = code.isEmpty() ? null : db.getJSONObject("vouchers").optJSONObject(code);
        if (v == null) return fail("کد هدیه معتبر نیست");
        if (v.has("used_by")) return fail("این کد هدیه پیش‌تر به کار رفته است");
        String userId = param(p, "user_id");
        v.put("used_by", userId.isEmpty() ? "0" : userId);
        JSONObject u = findUser("id", userId);
        int credit = v.optInt("credit");
        JSONObject reply = ok().put("credit", credit);
        if (u == null) return reply.put("msg", "کد هدیه پذیرفته شد");
        u.put("credit", u.optInt("credit") + credit);
        return reply.put("user_credit", u.getInt("credit")).put("msg", "کد هدیه پذیرفته شد و " + credit + " به اعتبار شما افزوده شد");
    }
}
