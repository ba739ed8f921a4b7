/*
 * ArticleService: the stub's editorial webservice (publisher.example/tncms/webservice/v1/editorial/
 * get and search), computed from stubs/data/assets.json: the stories in "assets" and the images
 * that collections hold in "media" (not shown in feeds). Not part of the app.
 */
package com.callavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static com.callavia.stubs.StubServer.*;

final class ArticleService {
    private ArticleService() {}

    /** Every asset, stories and collection media, in file order. */
    private static List<JsonObject> all(JsonObject data) {
        List<JsonObject> list = new ArrayList<>();
        objects(data.get("assets")).forEach(list::add);
        objects(data.get("media")).forEach(list::add);
        return list;
    }

    private static JsonObject find(JsonObject data, String id) {
        for (JsonObject a : all(data)) if (str(a, "uuid").equals(id)) return a;
        return null;
    }

    /** GET /editorial/get?id=ID: the asset as the app's article, 404 when there is none. */
    static Reply get(Req req) throws IOException {
        JsonObject data = data("assets.json");
        JsonObject a = find(data, req.param("id") == null ? "" : req.param("id"));
        if (a == null) return error(404, "No asset with id " + req.param("id"));
        JsonObject site = data("site.json");
        JsonObject o = new JsonObject();
        o.addProperty("id", str(a, "uuid"));
        o.addProperty("title", str(a, "title"));
        o.addProperty("byline", str(a, "byline"));
        o.addProperty("type", str(a, "asset_type"));
        o.addProperty("url", assetUrl(site, a));
        o.addProperty("canonical_url", assetUrl(site, a));
        o.addProperty("start_time", str(a, "published"));
        // In this stub, update_time is always the published time, because the data holds no edit
        // times; the real editorial service reports when an asset last changed.
        o.addProperty("update_time", str(a, "published"));
        JsonArray content = new JsonArray();
        for (String p : a.has("content") ? strings(a.getAsJsonArray("content")) : List.of(str(a, "summary"))) {
            JsonObject para = new JsonObject();
            para.addProperty("type", "para");
            para.addProperty("content", p);
            content.add(para);
        }
        o.add("content", content);
        o.add("flags", a.has("flags") ? a.get("flags") : new JsonArray());
        o.addProperty("summary", str(a, "summary"));
        o.addProperty("source", str(a, "source"));
        o.addProperty("resource_url", str(a, "resource_url").isEmpty() ? thumbnail(site, a) : str(a, "resource_url"));
        o.addProperty("hide_headlines", false);
        JsonObject preview = new JsonObject();
        preview.addProperty("url", thumbnail(site, a));
        o.add("preview_image", preview);
        JsonObject video = new JsonObject();
        video.addProperty("type", str(a, "video_provider"));
        o.add("video_metadata", video);
        JsonObject tags = new JsonObject();
        tags.add("keyword", a.has("keywords") ? a.get("keywords") : new JsonArray());
        JsonArray sections = new JsonArray();
        if (!str(a, "section").isEmpty()) sections.add(str(a, "section"));
        tags.add("section", sections);
        o.add("tags", tags);
        JsonArray children = new JsonArray();
        for (JsonObject c : childrenOf(data, a)) {
            JsonObject child = new JsonObject();
            child.addProperty("id", str(c, "uuid"));
            child.addProperty("asset_type", str(c, "asset_type"));
            children.add(child);
        }
        JsonObject relationships = new JsonObject();
        relationships.add("child", children);
        o.add("relationships", relationships);
        o.addProperty("access", str(a, "access"));
        o.add("authors", a.has("authors") ? a.get("authors") : new JsonArray());
        o.addProperty("collection_mode", str(a, "collection_mode"));
        o.addProperty("presentation", str(a, "presentation"));
        return Reply.json(o);
    }

    private static List<JsonObject> childrenOf(JsonObject data, JsonObject a) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : a.has("children") ? strings(a.getAsJsonArray("children")) : List.<String>of()) {
            JsonObject c = find(data, id);
            if (c != null) list.add(c);
        }
        return list;
    }

    /**
     * GET /editorial/search: col=ID gives that collection's children (in order); otherwise the
     * stories of the types in t (all without t), in the sections of c[] (or below them; all
     * without c[]), newest first. l limits the items; total counts them all.
     */
    static Reply search(Req req) throws IOException {
        JsonObject data = data("assets.json");
        JsonObject site = data("site.json");
        List<JsonObject> picked = new ArrayList<>();
        String col = req.param("col");
        if (col != null) {
            JsonObject collection = find(data, col);
            if (collection != null) picked.addAll(childrenOf(data, collection));
        } else {
            List<String> types = req.param("t") == null ? List.of() : Arrays.asList(req.param("t").split(","));
            List<String> sections = req.param("c[]") == null || req.param("c[]").isEmpty()
                    ? List.of() : Arrays.asList(req.param("c[]").split(","));
            for (JsonObject a : objects(data.get("assets"))) {
                String s = str(a, "section");
                if (!types.isEmpty() && !types.contains(str(a, "asset_type"))) continue;
                if (!sections.isEmpty() && sections.stream().noneMatch(x -> s.equals(x) || s.startsWith(x + "/"))) continue;
                picked.add(a);
            }
            picked.sort(Comparator.comparing((JsonObject a) -> Instant.parse(str(a, "published"))).reversed());
        }
        int limit = req.param("l") == null ? 10 : Integer.parseInt(req.param("l"));
        // This stub always answers the first page (offset 0) and reads no offset from the request,
        // while the real search lets a client page through results past the first limit items.
        return searchPage(site, picked, 0, limit);
    }

    /** The search answer for one page of the picked assets: the page's items and the total. */
    static Reply searchPage(JsonObject site, List<JsonObject> picked, int offset, int limit) {
        JsonArray items = new JsonArray();
        for (JsonObject a : picked.subList(Math.min(offset, picked.size()), Math.min(offset + limit, picked.size()))) {
            JsonObject i = new JsonObject();
            i.addProperty("id", str(a, "uuid"));
            i.addProperty("title", str(a, "title"));
            i.addProperty("type", str(a, "asset_type"));
            i.addProperty("start_time", str(a, "published"));
            i.addProperty("update_time", str(a, "published"));
            i.addProperty("preview_url", thumbnail(site, a));
            i.addProperty("url", assetUrl(site, a));
            i.addProperty("summary", str(a, "summary"));
            items.add(i);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", picked.size());
        o.addProperty("limit", limit);
        o.add("items", items);
        return Reply.json(o);
    }
}
