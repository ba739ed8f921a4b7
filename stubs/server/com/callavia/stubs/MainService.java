/*
 * MainService: the stub's app webservice for the main screen (newsstation.example/tncms/webservice/
 * v1/app/notification, /app/profile_versions and /video/set_marker/) and the public-address lookup
 * (api.ipify.org).
 * Not part of the app.
 *
 * Push registrations come from stubs/data/notifications.json: which app profile each notification
 * profile id and app-manager id stands for, and the devices already registered with their topics.
 * New registrations and (un)subscriptions are kept in memory on top of it for the life of the
 * server. Topics are the ones the app profile (stubs/data/profiles) offers.
 */
package com.callavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.callavia.stubs.StubServer.*;

final class MainService {
    static final String HOST = "newsstation.example";
    static final String IPIFY = "api.ipify.org";

    /** Device token -> subscribed topic ids. */
    private static Map<String, Set<String>> devices;

    private MainService() {}

    private static synchronized Map<String, Set<String>> devices() throws IOException {
        if (devices == null) {
            devices = new HashMap<>();
            for (JsonObject d : objects(data("notifications.json").get("devices"))) {
                Set<String> topics = new LinkedHashSet<>();
                d.getAsJsonArray("topics").forEach(t -> topics.add(t.getAsString()));
                devices.put(str(d, "token"), topics);
            }
        }
        return devices;
    }

    /** The app profile that an id of the given kind ("notification" or "appman") stands for. */
    private static JsonObject profile(String kind, String id) throws IOException {
        JsonObject ids = data("notifications.json").getAsJsonObject(kind + "_profiles");
        if (id == null || !ids.has(id)) throw new Fail(404, "unknown profile id: " + id);
        try {
            return data("profiles/" + ids.get(id).getAsString() + ".json");
        } catch (NoSuchFileException e) {
            throw new Fail(404, "unknown profile id: " + id);
        }
    }

    /** The profile's push topics (the base ones: versions don't change them). */
    private static JsonArray topics(JsonObject profile) {
        return profile.getAsJsonObject("base").getAsJsonObject("notification").getAsJsonArray("topics");
    }

    private static Reply success(boolean success) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return Reply.json(o);
    }

    /**
     * GET /app/notification?action=...&token=...&profile=...: register, token_refresh, topics,
     * subscribe, unsubscribe. A token that was never registered has no topics and can't subscribe.
     */
    static Reply notification(Req req) throws IOException {
        JsonObject profile = profile("notification", req.param("profile"));
        String token = req.param("token") == null ? "" : req.param("token");
        synchronized (MainService.class) {
            Map<String, Set<String>> devices = devices();
            switch (String.valueOf(req.param("action"))) {
                case "register":
                    if (token.isEmpty()) return success(false);
                    devices.putIfAbsent(token, new LinkedHashSet<>());
                    return success(true);
                case "token_refresh": {
                    String newToken = req.param("new_token") == null ? "" : req.param("new_token");
                    Set<String> topics = devices.remove(String.valueOf(req.param("old_token")));
                    if (topics == null || newToken.isEmpty()) return success(false);
                    devices.put(newToken, topics);
                    return success(true);
                }
                case "topics": {
                    Set<String> subscribed = devices.getOrDefault(token, Set.of());
                    JsonArray list = new JsonArray();
                    for (JsonObject t : objects(topics(profile))) if (subscribed.contains(str(t, "id"))) list.add(t);
                    JsonObject o = new JsonObject();
                    o.add("topics", list);
                    return Reply.json(o);
                }
                case "subscribe": {
                    String topic = String.valueOf(req.param("topic"));
                    boolean offered = false;
                    for (JsonObject t : objects(topics(profile))) offered |= str(t, "id").equals(topic);
                    if (!devices.containsKey(token) || !offered) return success(false);
                    devices.get(token).add(topic);
                    return success(true);
                }
                case "unsubscribe":
                    if (!devices.containsKey(token)) return success(false);
                    devices.get(token).remove(String.valueOf(req.param("topic")));
                    return success(true);
                default:
                    throw new Fail(400, "unknown action: " + req.param("action"));
            }
        }
    }

    /** GET /app/profile_versions?id=APPMAN_ID: {"versions": [{"version", "summary"}]}, oldest first. */
    static Reply profileVersions(Req req) throws IOException {
        List<JsonObject> versions = new ArrayList<>();
        objects(profile("appman", req.param("id")).get("versions")).forEach(versions::add);
        versions.sort(Comparator.comparingInt(v -> integer(v, "version", 0)));
        JsonArray list = new JsonArray();
        for (JsonObject v : versions) {
            JsonObject o = new JsonObject();
            o.addProperty("version", integer(v, "version", 0));
            o.addProperty("summary", str(v, "published").replaceFirst("T.*", "") + ": " + str(v, "note"));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("versions", list);
        return Reply.json(o);
    }

    /**
     * POST /video/set_marker/ (form authtoken, asset_id, seconds): the user's place in a video,
     * which get_recent_markers then lists first. 401 for an unknown session, 404 for an unknown asset.
     */
    static Reply setMarker(Req req) throws IOException {
        JsonObject user = userByToken(req.param("authtoken"));
        String assetId = String.valueOf(req.param("asset_id"));
        if (!assetsById().containsKey(assetId)) throw new Fail(404, "No asset with id " + assetId);
        int seconds;
        try {
            seconds = Integer.parseInt(String.valueOf(req.param("seconds")));
        } catch (NumberFormatException e) {
            throw new Fail(400, "seconds must be a number: " + req.param("seconds"));
        }
        synchronized (UserService.class) {
            if (!user.has("markers")) user.add("markers", new JsonArray());
            JsonArray markers = user.getAsJsonArray("markers");
            for (int i = markers.size() - 1; i >= 0; i--) {
                if (str(markers.get(i).getAsJsonObject(), "asset_id").equals(assetId)) markers.remove(i);
            }
            JsonObject m = new JsonObject();
            m.addProperty("asset_id", assetId);
            m.addProperty("seconds", seconds);
            m.addProperty("updated", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            markers.add(m);
        }
        return success(true);
    }

    /** GET api.ipify.org/: the caller's address, as plain text. */
    static Reply publicIp(Req req) {
        return new Reply(200, "text/plain; charset=utf-8", req.remote());
    }
}
