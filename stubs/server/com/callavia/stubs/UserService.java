/*
 * UserService: the stub's user webservice (publisher.example/tncms/webservice/v1/user/...,
 * /subscription, /app/purchase), the access rules and audiences (/access/...), and the site's
 * federated web login page (news.example/tncms/auth/federated/). Not part of the app.
 *
 * Readers come from stubs/data/users.json; sign-ups, new sessions, logouts and changes are kept in
 * memory on top of it for the life of the server, so the data file is never written.
 */
package com.callavia.stubs;

import com.callavia.stubs.StubServer.Fail;
import com.callavia.stubs.StubServer.Reply;
import com.callavia.stubs.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.callavia.stubs.StubServer.data;
import static com.callavia.stubs.StubServer.objects;
import static com.callavia.stubs.StubServer.str;

final class UserService {

    static final String PUBLISHER = "publisher.example";
    static final String SITE = "news.example";
    /** A session lasts 14 days. */
    static final long SESSION_SECONDS = 14 * 24 * 3600;

    private static JsonArray users;
    /** Session token -> expiry (epoch seconds); tokens of users.json never expire. */
    private static final Map<String, Long> expiries = new HashMap<>();
    /** One-time keys set by the web login (the tncms-auth cookie) -> user id. */
    private static final Map<String, String> loginKeys = new HashMap<>();

    private UserService() {}

    static synchronized JsonArray users() throws IOException {
        if (users == null) users = data("users.json").getAsJsonArray("users").deepCopy();
        return users;
    }

    static synchronized JsonObject userByToken(String token) throws IOException {
        for (JsonObject u : objects(users())) {
            for (JsonElement t : u.getAsJsonArray("authtokens")) {
                if (t.getAsString().equals(token) && expiries.getOrDefault(token, Long.MAX_VALUE) > now()) return u;
            }
        }
        throw new Fail(401, "Your session has ended. Please log in again.");
    }

    static synchronized JsonObject userByEmail(String email) throws IOException {
        for (JsonObject u : objects(users())) {
            if (str(u, "email").equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        }
        return null;
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    /** A new session for the user: {"authtoken", "expires"}. */
    static synchronized JsonObject session(JsonObject user) {
        String token = "tok-" + UUID.randomUUID();
        long expires = now() + SESSION_SECONDS;
        user.getAsJsonArray("authtokens").add(token);
        expiries.put(token, expires);
        JsonObject o = new JsonObject();
        o.addProperty("authtoken", token);
        o.addProperty("expires", expires);
        return o;
    }

    static JsonObject success(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("success", ok);
        return o;
    }

    // ---------------------------------------------------------------- /user

    /** POST /user/authenticate: user + password, or the one-time key of the web login. */
    static synchronized Reply authenticate(Req req) throws IOException {
        JsonObject user;
        if (req.param("key") != null) {
            String id = loginKeys.remove(req.param("key"));
            user = null;
            for (JsonObject u : objects(users())) if (str(u, "id").equals(id)) user = u;
            if (user == null) throw new Fail(401, "This login link has expired.");
        } else {
            user = userByEmail(req.param("user"));
            if (user == null || !str(user, "password").equals(req.param("password"))) {
                throw new Fail(401, "The email or password is not correct.");
            }
        }
        return Reply.json(session(user));
    }

    /** POST /user/create: email, password, return_auth. */
    static synchronized Reply create(Req req) throws IOException {
        String email = req.param("email") == null ? "" : req.param("email").trim();
        String password = req.param("password") == null ? "" : req.param("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Please enter a valid email address.");
        if (password.length() < 6) throw new Fail(400, "The password needs at least 6 characters.");
        if (userByEmail(email) != null) throw new Fail(409, "An account with this email already exists.");
        JsonObject user = new JsonObject();
        user.addProperty("id", "u-" + (1001 + users().size()));
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("screen_name", email.substring(0, email.indexOf('@')));
        user.add("authtokens", new JsonArray());
        user.add("markers", new JsonArray());
        users().add(user);
        JsonObject out = "true".equals(req.param("return_auth")) ? session(user) : new JsonObject();
        out.add("user", profile(user));
        return Reply.json(out);
    }

    /** GET /user/send_instant_login_email?user=EMAIL */
    static Reply sendLoginEmail(Req req) throws IOException {
        // This stub sends no email and puts no one-time key in loginKeys, so the success flag and
        // the message are the whole effect; a real instant-login endpoint mails the reader a link,
        // so a flow that waits for that link never finishes against this stub.
        JsonObject user = userByEmail(req.param("user"));
        if (user == null) throw new Fail(404, "No account uses this email address.");
        JsonObject o = success(true);
        o.addProperty("message", "A login link was sent to " + str(user, "email") + ".");
        return Reply.json(o);
    }

    /** POST /user/get: the token's user with its active services. */
    static Reply get(Req req) throws IOException {
        return Reply.json(profile(userByToken(req.param("authtoken"))));
    }

    /** POST /user/check: whether the session is still valid. */
    static Reply check(Req req) throws IOException {
        JsonObject user = userByToken(req.param("authtoken"));
        JsonObject o = new JsonObject();
        o.addProperty("valid", true);
        o.addProperty("user_id", str(user, "id"));
        o.addProperty("expires", expiries.getOrDefault(req.param("authtoken"), 0L));
        return Reply.json(o);
    }

    /** GET /user/logout?authtoken=T: ends the session. */
    static synchronized Reply logout(Req req) throws IOException {
        JsonObject user = userByToken(req.param("authtoken"));
        JsonArray kept = new JsonArray();
        for (JsonElement t : user.getAsJsonArray("authtokens")) if (!t.getAsString().equals(req.param("authtoken"))) kept.add(t);
        user.add("authtokens", kept);
        expiries.remove(req.param("authtoken"));
        return Reply.json(success(true));
    }

    static synchronized Reply changeScreenName(Req req) throws IOException {
        JsonObject user = userByToken(req.param("authtoken"));
        String name = req.param("screen_name") == null ? "" : req.param("screen_name").trim();
        if (name.isEmpty()) throw new Fail(400, "Please enter a screen name.");
        for (JsonObject u : objects(users())) {
            if (u != user && str(u, "screen_name").equalsIgnoreCase(name)) throw new Fail(409, "This screen name is taken.");
        }
        user.addProperty("screen_name", name);
        return Reply.json(success(true));
    }

    static synchronized Reply changePassword(Req req) throws IOException {
        JsonObject user = userByToken(req.param("authtoken"));
        String password = req.param("password") == null ? "" : req.param("password");
        if (password.length() < 6) throw new Fail(400, "The password needs at least 6 characters.");
        user.addProperty("password", password);
        return Reply.json(success(true));
    }

    /** The user as /user/get gives it; services are those not yet expired. */
    static JsonObject profile(JsonObject user) throws IOException {
        JsonObject p = new JsonObject();
        p.addProperty("id", str(user, "id"));
        p.addProperty("email", str(user, "email"));
        p.addProperty("screen_name", str(user, "screen_name"));
        JsonArray services = new JsonArray();
        String membership = str(user, "membership");
        Map<String, JsonObject> known = services();
        for (JsonObject s : objects(user.get("services"))) {
            if (!Instant.parse(str(s, "expires")).isAfter(Instant.now()) || !known.containsKey(str(s, "id"))) continue;
            services.add(str(s, "id"));
            if (membership.isEmpty()) membership = str(known.get(str(s, "id")), "membership");
        }
        p.addProperty("membership", membership);
        p.add("services", services);
        return p;
    }

    // ---------------------------------------------------------------- subscriptions, purchases

    static Map<String, JsonObject> services() throws IOException {
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonObject s : objects(data("subscriptions.json").get("services"))) byId.put(str(s, "id"), s);
        return byId;
    }

    /** GET /subscription/get_services/ */
    static Reply getServices(Req req) throws IOException {
        JsonObject o = new JsonObject();
        o.add("services", data("subscriptions.json").get("services"));
        return Reply.json(o);
    }

    /**
     * POST /app/purchase (action=verify): a purchase counts when the site has it on record for the
     * product (there is no store here, so none is) and the session is valid; it then grants the
     * product's service to the user.
     */
    static synchronized Reply purchase(Req req) throws IOException {
        if (!"verify".equals(req.param("action"))) throw new Fail(400, "unknown action: " + req.param("action"));
        JsonObject user = userByToken(req.param("authtoken"));
        JsonObject purchases = data("subscriptions.json").getAsJsonObject("purchases");
        String product = purchases == null ? "" : str(purchases, req.param("payload") == null ? "" : req.param("payload"));
        if (product.isEmpty() || !product.equals(req.param("product_id"))) return Reply.json(success(false));
        for (JsonObject s : services().values()) {
            if (str(s, "product_id").equals(product)) {
                JsonObject held = new JsonObject();
                held.addProperty("id", str(s, "id"));
                held.addProperty("expires", Instant.now().plus(31, ChronoUnit.DAYS).toString());
                if (!user.has("services")) user.add("services", new JsonArray());
                user.getAsJsonArray("services").add(held);
            }
        }
        return Reply.json(success(true));
    }

    // ---------------------------------------------------------------- access control

    /** GET /access/rules?platform=P: the rules for the platform, by priority. */
    static Reply rules(Req req) throws IOException {
        String platform = req.param("platform") == null ? "" : req.param("platform");
        JsonArray rules = new JsonArray();
        for (JsonObject r : objects(data("access_rules.json").get("rules"))) {
            if (!r.has("platforms") || r.getAsJsonArray("platforms").contains(new com.google.gson.JsonPrimitive(platform))) {
                rules.add(r);
            }
        }
        JsonObject o = new JsonObject();
        o.add("rules", rules);
        return Reply.json(o);
    }

    /** GET /access/audience?user_id=ID&anonymous=B: "anonymous", or "registered" and the audiences of the user's services. */
    static synchronized Reply audience(Req req) throws IOException {
        JsonArray audiences = new JsonArray();
        JsonObject user = null;
        if (!"true".equals(req.param("anonymous"))) {
            for (JsonObject u : objects(users())) if (str(u, "id").equals(req.param("user_id"))) user = u;
        }
        if (user == null) {
            audiences.add("anonymous");
        } else {
            audiences.add("registered");
            Map<String, JsonObject> known = services();
            for (JsonElement id : profile(user).getAsJsonArray("services")) {
                for (JsonElement a : known.get(id.getAsString()).getAsJsonArray("audiences")) {
                    if (!audiences.contains(a)) audiences.add(a);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("user_id", req.param("user_id"));
        o.add("audiences", audiences);
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- federated web login

    /** GET /tncms/auth/federated/?source=native&return=URL: the login form. */
    static Reply federatedForm(Req req) {
        return page(form(req.param("return"), ""));
    }

    /**
     * POST /tncms/auth/federated/ (email, password, return): on success the page sets the
     * tncms-auth cookie (a one-time key for /user/authenticate) and goes on to the return step.
     */
    static synchronized Reply federatedLogin(Req req) throws IOException {
        String back = req.param("return") == null ? "" : req.param("return");
        JsonObject user = userByEmail(req.param("email"));
        if (user == null || !str(user, "password").equals(req.param("password"))) {
            return page(form(back, "<p class=\"error\">The email or password is not correct.</p>"));
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        loginKeys.put(key, str(user, "id"));
        String next = "https://" + SITE + "/tncms/auth/federated/return?to=" + URLEncoder.encode(back, StandardCharsets.UTF_8);
        return page("<p>Signed in.</p><script>document.cookie = \"tncms-auth=" + key + "; path=/; secure\";"
                + "location.replace(\"" + next + "\");</script>");
    }

    /** GET /tncms/auth/federated/return?to=URL: hands over to the app's return url. */
    static Reply federatedReturn(Req req) {
        String to = req.param("to") == null ? "" : req.param("to");
        return page("<script>location.replace(\"" + to.replace("\"", "") + "\");</script>");
    }

    static String form(String back, String error) {
        String safeBack = back == null ? "" : back.replace("\"", "&quot;").replace("<", "&lt;");
        return "<h1>Log in</h1>" + error
                + "<form method=\"post\" action=\"/tncms/auth/federated/\">"
                + "<input type=\"hidden\" name=\"return\" value=\"" + safeBack + "\">"
                + "<label>Email <input type=\"email\" name=\"email\"></label>"
                + "<label>Password <input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Log in</button></form>";
    }

    static Reply page(String body) {
        return new Reply(200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html lang=\"" + Locale.ENGLISH.getLanguage() + "\"><head><meta charset=\"utf-8\">"
                        + "<title>Log in</title></head><body>" + body + "</body></html>");
    }
}
