/*
 * StubServer: a stand-in for the site's webservice (media-portal.example, publisher.example,
 * news.example, ...), for the tests and the start command. It is not part of the app.
 *
 * An HTTPS server on 127.0.0.1:443 with the self-signed certificate in stubs/server. The JVM
 * reaches it through settings, not code: -Djdk.net.hosts.file=stubs/server/hosts maps the app's
 * fixed hosts to 127.0.0.1 and -Djavax.net.ssl.trustStore=stubs/server/stub-truststore.p12 trusts
 * the certificate. Every answer is computed from the request and the data files in stubs/data.
 * The stubs folder is the system property "stubs.dir" (default "stubs", relative to the working
 * directory, which is the project directory under Maven).
 *
 * To add an endpoint: write a handler (Req -> Reply) and add one line to ROUTES.
 */
package com.callavia.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    static final String PASSWORD = "stubpass";
    static final String MEDIA = "media-portal.example";
    static final String WS = "/tncms/webservice/v1";

    /** The endpoints: method, host, path pattern (its groups go to the handler), handler. */
    static final List<Route> ROUTES = List.of(
            new Route("GET", MEDIA, WS + "/app/profile", StubServer::profile),
            new Route("GET", MEDIA, WS + "/video/get_recent_markers", StubServer::recentMarkers),
            new Route("GET", MEDIA, "/([^/]+)/index\\.json", StubServer::mainConfig),
            new Route("GET", MEDIA, "/([^/]+)/sections/index\\.json", StubServer::sectionsPage),
            new Route("GET", MEDIA, "/([^/]+)/sections/(.+)/index\\.json", FeedService::sectionFeed),
            new Route("GET", UserService.SITE, "/(.+)/index\\.json", FeedService::siteSectionFeed),
            new Route("GET", MEDIA, "/([^/]+)/live/schedule\\.xml", StubServer::liveSchedule),
            new Route("GET", MEDIA, "/([^/]+)/images/([\\w.-]+\\.png)", StubServer::image),
            new Route("GET", MediaService.HOST, "/(audio|video|live)/[\\w.-]+\\.(wav|mp4)", MediaService::media),
            new Route("GET", CardsService.HOST, "/images/([\\w/.-]+)\\.(jpg|png)", CardsService::image),
            new Route("POST", UserService.PUBLISHER, WS + "/user/authenticate", UserService::authenticate),
            new Route("POST", UserService.PUBLISHER, WS + "/user/create", UserService::create),
            new Route("GET", UserService.PUBLISHER, WS + "/user/send_instant_login_email", UserService::sendLoginEmail),
            new Route("POST", UserService.PUBLISHER, WS + "/user/get", UserService::get),
            new Route("POST", UserService.PUBLISHER, WS + "/user/check", UserService::check),
            new Route("GET", UserService.PUBLISHER, WS + "/user/logout", UserService::logout),
            new Route("POST", UserService.PUBLISHER, WS + "/user/change_screen_name", UserService::changeScreenName),
            new Route("POST", UserService.PUBLISHER, WS + "/user/change_password", UserService::changePassword),
            new Route("GET", UserService.PUBLISHER, WS + "/subscription/get_services/?", UserService::getServices),
            new Route("POST", UserService.PUBLISHER, WS + "/app/purchase", UserService::purchase),
            new Route("GET", UserService.PUBLISHER, WS + "/access/rules", UserService::rules),
            new Route("GET", UserService.PUBLISHER, WS + "/access/audience", UserService::audience),
            new Route("GET", UserService.SITE, "/tncms/auth/federated/?", UserService::federatedForm),
            new Route("POST", UserService.SITE, "/tncms/auth/federated/?", UserService::federatedLogin),
            new Route("GET", UserService.PUBLISHER, WS + "/editorial/get/?", ArticleService::get),
            new Route("GET", MainService.HOST, WS + "/app/notification", MainService::notification),
            new Route("GET", MainService.HOST, WS + "/app/profile_versions", MainService::profileVersions),
            new Route("POST", MainService.HOST, WS + "/video/set_marker/", MainService::setMarker),
            new Route("GET", MainService.IPIFY, "/", MainService::publicIp),
            new Route("GET", UserService.PUBLISHER, WS + "/editorial/search/?", ArticleService::search),
            new Route("GET", SearchService.HOST, WS + "/editorial/search/?", SearchService::search),
            new Route("POST", SearchService.HOST, WS + "/user/get_public_profile", SearchService::publicProfile),
            new Route("GET", UserService.PUBLISHER, WS + "/user/asset_list/lists", SectionsService::lists),
            new Route("GET", UserService.PUBLISHER, WS + "/user/asset_list/assets", SectionsService::assets),
            new Route("POST", UserService.PUBLISHER, WS + "/user/asset_list/add", SectionsService::add),
            new Route("POST", UserService.PUBLISHER, WS + "/user/asset_list/remove", SectionsService::remove),
            new Route("GET", WeatherService.HOST, WS + "/weather/forecast", WeatherService::forecast),
            new Route("GET", UserService.PUBLISHER, WS + "/election/get", ElectionService::get),
            new Route("GET", EEditionService.HOST, WS + "/eedition/list_publications/?", EEditionService::listPublications),
            new Route("GET", EEditionService.HOST, WS + "/eedition/list_editions/?", EEditionService::listEditions),
            new Route("GET", EEditionService.HOST, "/tncms/eedition/mergepdf/?", EEditionService::mergePdf),
            new Route("GET", EEditionService.HOST, "/tncms/eedition/pdf/([\\w-]+)\\.pdf", EEditionService::pdf),
            new Route("GET", EEditionService.PAGES_HOST, WS + "/eedition/list_pages/?", EEditionService::listPages),
            new Route("GET", EEditionService.PAGES_HOST, WS + "/eedition/get_page/?", EEditionService::getPage),
            new Route("GET", EEditionService.PAGES_HOST, "/tncms/eedition/page/([\\w-]+)\\.png", EEditionService::pageImage),
            new Route("GET", EEditionService.PAGES_HOST, "/tncms/eedition/cutout/([\\w-]+)/([\\w-]+)\\.png", EEditionService::cutout),
            new Route("GET", UserService.SITE, "/tncms/auth/federated/return", UserService::federatedReturn));

    private static HttpsServer server;
    private static boolean started;

    private StubServer() {}

    /**
     * Starts the server once per JVM. Robolectric may load this class in several class loaders:
     * when the port is already taken, the server of another loader is taken to be running.
     */
    public static synchronized void start() {
        if (started) return;
        try {
            Path stubs = stubsDir();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(stubs.resolve("server/stub-keystore.p12"))) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD.toCharArray());
            // SunJSSE by name: Robolectric may have put Conscrypt first in the provider list.
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);

            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException alreadyInUse) {
                started = true;
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::serve);
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too and
            // never keeps the JVM alive.
            Thread starter = new Thread(s::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        started = false;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on https://127.0.0.1:443, data in " + stubsDir().toAbsolutePath());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Reply handle(Req req) throws IOException;
    }

    record Route(String method, String host, Pattern path, Handler handler) {
        Route(String method, String host, String path, Handler handler) {
            this(method, host, Pattern.compile(path), handler);
        }
    }

    /** A request: host without port, path, decoded query and form parameters, the path's groups, the caller's address. */
    record Req(String method, String host, String path, Map<String, String> query, Map<String, String> form,
               Matcher match, String remote) {
        String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        String group(int i) {
            return match.group(i);
        }
    }

    record Reply(int status, String contentType, byte[] body) {
        Reply(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body));
        }

        static Reply json(JsonElement body) {
            return json(200, body);
        }
    }

    /** Thrown by a handler for an error answer: a JSON object {"code","message"}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT)
                    .replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseParams(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = type.startsWith("application/x-www-form-urlencoded")
                    ? parseParams(body) : Map.of();
            reply = null;
            for (Route route : ROUTES) {
                Matcher m = route.path.matcher(path);
                if (route.host.equals(host) && route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    reply = route.handler.handle(new Req(ex.getRequestMethod(), host, path, query, form, m,
                            ex.getRemoteAddress().getAddress().getHostAddress()));
                    break;
                }
            }
            if (reply == null) throw new Fail(404, "no endpoint " + ex.getRequestMethod() + " " + host + path);
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (Exception e) {
            reply = error(500, "stub server error: " + e);
        }
        byte[] bytes = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("message", message);
        return Reply.json(status, o);
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ---------------------------------------------------------------- data

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter PUB_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final DateTimeFormatter SCHEDULE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US).withZone(ZoneOffset.UTC);

    static Path stubsDir() {
        return Path.of(System.getProperty("stubs.dir", "stubs"));
    }

    /** A data file under stubs/data, read on every request (so edits show at once). */
    static JsonObject data(String name) throws IOException {
        try (Reader r = Files.newBufferedReader(stubsDir().resolve("data").resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int integer(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    static Iterable<JsonObject> objects(JsonElement array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null && array.isJsonArray()) array.getAsJsonArray().forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    /** Copies patch into target: objects merge key by key, anything else replaces. */
    static void merge(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    // ---------------------------------------------------------------- config endpoints

    /**
     * GET /app/profile?id=ID[&version=N]: profiles/ID.json holds a base profile and its versions,
     * each a patch on the one before; version N is the base with patches 1..N applied.
     */
    static Reply profile(Req req) throws IOException {
        String id = req.param("id");
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) throw new Fail(404, "unknown profile id: " + id);
        JsonObject file;
        try {
            file = data("profiles/" + id + ".json");
        } catch (NoSuchFileException e) {
            throw new Fail(404, "unknown profile id: " + id);
        }
        List<JsonObject> versions = new ArrayList<>();
        objects(file.get("versions")).forEach(versions::add);
        versions.sort(Comparator.comparingInt(v -> integer(v, "version", 0)));
        // The default is the newest published version; a draft is served only when asked for.
        int newest = versions.stream().filter(v -> !v.has("draft") || !v.get("draft").getAsBoolean())
                .mapToInt(v -> integer(v, "version", 0)).max().orElse(0);
        int wanted;
        try {
            wanted = req.param("version") == null ? newest : Integer.parseInt(req.param("version"));
        } catch (NumberFormatException e) {
            throw new Fail(404, "unknown version " + req.param("version") + " of profile " + id);
        }
        if (versions.stream().noneMatch(v -> integer(v, "version", 0) == wanted)) {
            throw new Fail(404, "unknown version " + wanted + " of profile " + id);
        }
        JsonObject profile = file.getAsJsonObject("base").deepCopy();
        for (JsonObject v : versions) {
            if (integer(v, "version", 0) <= wanted) merge(profile, v.getAsJsonObject("changes"));
        }
        profile.getAsJsonObject("package").addProperty("version", wanted);
        return Reply.json(profile);
    }

    /** GET /{suffix}/images/{name}.png: an image of the site's, from stubs/data/images. */
    static Reply image(Req req) throws IOException {
        Path file = stubsDir().resolve("data/images").resolve(req.group(2));
        if (!Files.isRegularFile(file)) throw new Fail(404, "no image " + req.group(2));
        return new Reply(200, "image/png", Files.readAllBytes(file));
    }

    /** GET /{suffix}/index.json: the home config, its blocks filled from assets.json. */
    static Reply mainConfig(Req req) throws IOException {
        return Reply.json(config(req.group(1), null));
    }

    /** GET /{suffix}/sections/index.json: one block per section with its newest assets. */
    static Reply sectionsPage(Req req) throws IOException {
        JsonObject site = site(req.group(1));
        JsonArray assets = data("assets.json").getAsJsonArray("assets");
        JsonObject page = site.getAsJsonObject("sections_page");
        JsonArray blocks = new JsonArray();
        for (JsonObject s : objects(site.get("sections"))) {
            JsonObject query = new JsonObject();
            query.addProperty("section", str(s, "key"));
            query.add("limit", page.get("limit"));
            JsonObject block = new JsonObject();
            block.addProperty("id", "section-" + str(s, "key"));
            block.addProperty("title", str(s, "title"));
            block.add("style", page.get("style"));
            block.addProperty("link", feedUrl(req.group(1), str(s, "key")));
            block.add("assets", select(site, assets, query));
            blocks.add(block);
        }
        JsonObject feed = new JsonObject();
        feed.add("blocks", blocks);
        JsonObject out = new JsonObject();
        out.add("asset_feed", feed);
        return Reply.json(out);
    }

    /** GET /{suffix}/live/schedule.xml: live.json's programmes, timed from the current UTC minute. */
    static Reply liveSchedule(Req req) throws IOException {
        site(req.group(1));
        JsonObject live = data("live.json");
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        List<JsonObject> programs = new ArrayList<>();
        objects(live.get("programs")).forEach(programs::add);
        programs.sort(Comparator.comparingInt(p -> integer(p, "starts_in_minutes", 0)));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel><schedule>\n");
        for (JsonObject p : programs) {
            Instant begin = now.plus(integer(p, "starts_in_minutes", 0), ChronoUnit.MINUTES);
            Instant end = begin.plus(integer(p, "minutes", 30), ChronoUnit.MINUTES);
            xml.append("<instance><begin>").append(SCHEDULE_TIME.format(begin)).append("</begin>")
                    .append("<end>").append(SCHEDULE_TIME.format(end)).append("</end>")
                    .append("<title>").append(xmlText(str(p, "title"))).append("</title>")
                    .append("<key>").append(xmlText(str(p, "key"))).append("</key>")
                    .append("<url>").append(xmlText(str(live, "stream_url"))).append("</url></instance>\n");
        }
        xml.append("</schedule></channel>\n");
        return new Reply(200, "application/xml; charset=utf-8", xml.toString());
    }

    /** GET /video/get_recent_markers?authtoken=T: the token's user's markers, newest first. */
    static Reply recentMarkers(Req req) throws IOException {
        JsonObject user = userByToken(req.param("authtoken"));
        Map<String, JsonObject> assets = assetsById();
        JsonObject site = data("site.json");
        List<JsonObject> markers = new ArrayList<>();
        objects(user.get("markers")).forEach(markers::add);
        markers.sort(Comparator.comparing((JsonObject m) -> str(m, "updated")).reversed());
        JsonArray results = new JsonArray();
        for (JsonObject m : markers) {
            JsonObject a = assets.get(str(m, "asset_id"));
            if (a == null) continue;
            JsonObject r = new JsonObject();
            r.addProperty("resource_url", str(a, "resource_url"));
            r.addProperty("resource_update_time", str(m, "updated"));
            r.addProperty("asset_id", str(a, "uuid"));
            r.addProperty("video_provider", str(a, "video_provider"));
            r.addProperty("duration", integer(a, "duration", 0));
            r.addProperty("seconds", integer(m, "seconds", 0));
            r.addProperty("asset_title", str(a, "title"));
            r.addProperty("asset_summary", str(a, "summary"));
            r.addProperty("preview_url", thumbnail(site, a));
            results.add(r);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        return Reply.json(out);
    }

    // ---------------------------------------------------------------- shared pieces

    /** site.json, after checking that the suffix is one the site serves. */
    static JsonObject site(String suffix) throws IOException {
        JsonObject site = data("site.json");
        for (JsonElement s : site.getAsJsonArray("suffixes")) {
            if (s.getAsString().equals(suffix)) return site;
        }
        throw new Fail(404, "unknown endpoint suffix: " + suffix);
    }

    /** The readers, with the sessions and sign-ups the user service keeps (UserService). */
    static JsonObject userByToken(String token) throws IOException {
        return UserService.userByToken(token);
    }

    static Map<String, JsonObject> assetsById() throws IOException {
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonObject a : objects(data("assets.json").get("assets"))) byId.put(str(a, "uuid"), a);
        return byId;
    }

    static String feedUrl(String suffix, String section) {
        return "https://" + MEDIA + "/" + suffix + "/sections/" + section + "/index.json";
    }

    /**
     * The main-config JSON: the home page's blocks when section is null, else the section_feed
     * blocks narrowed to that section. Topics are the site's sections, as FeedService.topic gives them.
     */
    static JsonObject config(String suffix, String section) throws IOException {
        JsonObject site = site(suffix);
        if (section != null && !sectionKeys(site).contains(section)) {
            throw new Fail(404, "unknown section: " + section);
        }
        JsonArray assets = data("assets.json").getAsJsonArray("assets");
        JsonObject out = new JsonObject();
        out.add("setup", site.get("setup"));
        out.add("paywall", site.get("paywall"));
        out.add("weather", site.get("weather"));
        JsonObject home = site.getAsJsonObject("home");
        for (String place : List.of("pinned_content", "breaking_news", "asset_feed")) {
            JsonArray specs = section == null ? home.getAsJsonArray(place)
                    : place.equals("asset_feed") ? site.getAsJsonArray("section_feed") : new JsonArray();
            JsonArray blocks = new JsonArray();
            for (JsonObject spec : objects(specs)) {
                JsonObject query = spec.has("query") ? spec.getAsJsonObject("query").deepCopy() : new JsonObject();
                if (section != null) query.addProperty("section", section);
                JsonObject block = spec.deepCopy();
                block.remove("query");
                block.addProperty("pos", blocks.size());
                block.add("assets", spec.has("elections") ? ElectionService.cards(site, str(spec, "elections"))
                        : select(site, assets, query));
                blocks.add(block);
            }
            JsonObject holder = new JsonObject();
            holder.add("blocks", blocks);
            out.add(place, holder);
        }
        JsonArray topics = new JsonArray();
        for (JsonObject s : objects(site.get("sections"))) {
            topics.add(FeedService.topic(site, suffix, s));
        }
        out.add("topics", topics);
        out.add("more_links", site.get("more_links"));
        JsonObject banner = site.getAsJsonObject("alert_banner").deepCopy();
        banner.addProperty("feed", "https://" + MEDIA + "/" + suffix + "/live/schedule.xml");
        banner.addProperty("url", str(data("live.json"), "stream_url"));
        out.add("alert_banner", banner);
        return out;
    }

    static List<String> sectionKeys(JsonObject site) {
        List<String> keys = new ArrayList<>();
        objects(site.get("sections")).forEach(s -> keys.add(str(s, "key")));
        return keys;
    }

    /**
     * The cards a block's query picks, newest first. Query keys: section (the section or one
     * below it), asset_type, flag, keyword, skip, limit (no limit = all).
     */
    static JsonArray select(JsonObject site, JsonArray assets, JsonObject query) {
        String section = str(query, "section");
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject a : objects(assets)) {
            String s = str(a, "section");
            if (!section.isEmpty() && !s.equals(section) && !s.startsWith(section + "/")) continue;
            if (query.has("asset_type") && !str(query, "asset_type").equals(str(a, "asset_type"))) continue;
            if (query.has("flag") && !a.getAsJsonArray("flags").contains(query.get("flag"))) continue;
            if (query.has("keyword") && !a.getAsJsonArray("keywords").contains(query.get("keyword"))) continue;
            picked.add(a);
        }
        picked.sort(Comparator.comparing((JsonObject a) -> Instant.parse(str(a, "published"))).reversed());
        int skip = Math.min(integer(query, "skip", 0), picked.size());
        int limit = integer(query, "limit", Integer.MAX_VALUE);
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonObject a : objects(assets)) byId.put(str(a, "uuid"), a);
        JsonArray cards = new JsonArray();
        for (JsonObject a : picked.subList(skip, (int) Math.min(picked.size(), (long) skip + limit))) {
            cards.add(card(site, a, byId));
        }
        return cards;
    }

    /** An asset as a feed card; url, pubDate and thumbnail are derived from the asset. */
    static JsonObject card(JsonObject site, JsonObject a, Map<String, JsonObject> byId) {
        JsonObject c = new JsonObject();
        c.addProperty("title", str(a, "title"));
        c.addProperty("uuid", str(a, "uuid"));
        c.addProperty("asset_type", str(a, "asset_type"));
        c.addProperty("type", str(a, "type"));
        c.addProperty("asset_icon", str(a, "asset_type").equals("video") ? "video" : "");
        c.addProperty("source", str(a, "source"));
        c.addProperty("pubDate", PUB_DATE.format(Instant.parse(str(a, "published"))));
        c.addProperty("url", assetUrl(site, a));
        c.addProperty("keywords", String.join(", ", strings(a.getAsJsonArray("keywords"))));
        c.addProperty("flags", String.join(", ", strings(a.getAsJsonArray("flags"))));
        c.addProperty("thumbnail", thumbnail(site, a));
        c.addProperty("thumb_orientation", str(a, "thumb_orientation"));
        c.addProperty("resource_url", str(a, "resource_url"));
        c.addProperty("summary", str(a, "summary"));
        JsonArray related = new JsonArray();
        for (JsonElement id : a.has("related") ? a.getAsJsonArray("related") : new JsonArray()) {
            JsonObject r = byId.get(id.getAsString());
            if (r == null) continue;
            JsonObject rc = new JsonObject();
            rc.addProperty("title", str(r, "title"));
            rc.addProperty("url", assetUrl(site, r));
            rc.addProperty("uuid", str(r, "uuid"));
            related.add(rc);
        }
        c.add("related_content", related);
        c.add("children", new JsonArray());
        return c;
    }

    /** The asset's page on the site: {site_url}/{section}/{slug}/{asset_type}_{uuid}.html */
    static String assetUrl(JsonObject site, JsonObject a) {
        String slug = str(a, "title").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return str(site, "site_url") + "/" + str(a, "section") + "/" + slug + "/" + str(a, "asset_type") + "_"
                + str(a, "uuid") + ".html";
    }

    static String thumbnail(JsonObject site, JsonObject a) {
        return str(a, "image").isEmpty() ? "" : str(site, "site_url") + "/" + str(a, "image");
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) array.forEach(e -> list.add(e.getAsString()));
        return list;
    }

    static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
