/*
 * SectionsService: the stub's saved lists (publisher.example/tncms/webservice/v1/user/asset_list/
 * lists, assets, add, remove), which the app syncs its bookmarks with. Not part of the app.
 *
 * The lists come from stubs/data/asset_lists.json, their assets from stubs/data/assets.json; the
 * reader is the one whose session the authtoken is (UserService). Additions and removals are kept
 * in memory on top of the file for the life of the server.
 */
package com.callavia.stubs;

import com.callavia.stubs.StubServer.Fail;
import com.callavia.stubs.StubServer.Reply;
import com.callavia.stubs.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Map;

import static com.callavia.stubs.StubServer.*;

final class SectionsService {

    private static JsonObject lists;

    private SectionsService() {}

    /** The token's reader's lists (name -> asset ids), created empty for a reader with none. */
    private static synchronized JsonObject listsOf(Req req) throws IOException {
        String user = str(UserService.userByToken(req.param("authtoken")), "id");
        if (lists == null) lists = data("asset_lists.json").getAsJsonObject("users").deepCopy();
        if (!lists.has(user)) lists.add(user, new JsonObject());
        return lists.getAsJsonObject(user);
    }

    private static String required(Req req, String name) {
        String value = req.param(name);
        if (value == null || value.isEmpty()) throw new Fail(400, "Missing parameter " + name + ".");
        return value;
    }

    /** GET /user/asset_list/lists?authtoken=T: {"lists": the names of the reader's non-empty lists}. */
    static Reply lists(Req req) throws IOException {
        JsonArray names = new JsonArray();
        synchronized (SectionsService.class) {
            for (Map.Entry<String, JsonElement> e : listsOf(req).entrySet()) {
                if (e.getValue().getAsJsonArray().size() > 0) names.add(e.getKey());
            }
        }
        JsonObject o = new JsonObject();
        o.add("lists", names);
        return Reply.json(o);
    }

    /** GET /user/asset_list/assets?list=L&authtoken=T: {"assets": the list's assets, in saved order}. */
    static Reply assets(Req req) throws IOException {
        String list = required(req, "list");
        JsonArray ids;
        synchronized (SectionsService.class) {
            JsonObject mine = listsOf(req);
            ids = mine.has(list) ? mine.getAsJsonArray(list).deepCopy() : new JsonArray();
        }
        JsonObject site = data("site.json");
        JsonArray assets = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject a = asset(id.getAsString());
            if (a == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", str(a, "uuid"));
            o.addProperty("title", str(a, "title"));
            o.addProperty("start_time", str(a, "published"));
            o.addProperty("preview_url", thumbnail(site, a));
            o.addProperty("type", str(a, "asset_type"));
            o.addProperty("resource_url", str(a, "resource_url"));
            assets.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("assets", assets);
        return Reply.json(o);
    }

    /** POST /user/asset_list/add: authtoken, list, asset_id; an asset already in the list stays once. */
    static Reply add(Req req) throws IOException {
        String list = required(req, "list");
        String id = required(req, "asset_id");
        if (asset(id) == null) throw new Fail(404, "No asset with id " + id + ".");
        synchronized (SectionsService.class) {
            JsonObject mine = listsOf(req);
            if (!mine.has(list)) mine.add(list, new JsonArray());
            JsonPrimitive entry = new JsonPrimitive(id);
            if (!mine.getAsJsonArray(list).contains(entry)) mine.getAsJsonArray(list).add(entry);
        }
        return Reply.json(UserService.success(true));
    }

    /** POST /user/asset_list/remove: authtoken, list, asset_id; success tells whether it was there. */
    static Reply remove(Req req) throws IOException {
        String list = required(req, "list");
        String id = required(req, "asset_id");
        boolean removed;
        synchronized (SectionsService.class) {
            JsonObject mine = listsOf(req);
            removed = mine.has(list) && mine.getAsJsonArray(list).remove(new JsonPrimitive(id));
        }
        return Reply.json(UserService.success(removed));
    }

    private static JsonObject asset(String id) throws IOException {
        for (JsonObject a : objects(data("assets.json").get("assets"))) if (str(a, "uuid").equals(id)) return a;
        return null;
    }
}
