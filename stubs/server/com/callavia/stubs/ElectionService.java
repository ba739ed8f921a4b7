/*
 * ElectionService: the stub's election data (stubs/data/elections.json): the cards of the feed's
 * election blocks (races with their candidates' vote totals and shares, ballot issues, candidates)
 * and the detail of one of them (publisher.example/tncms/webservice/v1/election/get). Not part of
 * the app.
 */
package com.callavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.callavia.stubs.StubServer.*;

final class ElectionService {
    private ElectionService() {}

    /** The cards of an election block: kind is "races", "issues" or "candidates". */
    static JsonArray cards(JsonObject site, String kind) throws IOException {
        JsonObject data = data("elections.json");
        JsonArray cards = new JsonArray();
        for (JsonObject item : objects(data.get(kind))) {
            JsonObject c = card(data, item, kind.equals("races") ? "race" : kind.equals("issues") ? "issue" : "candidate");
            if (kind.equals("candidates")) c.addProperty("thumbnail", image(site, item));
            if (kind.equals("races")) c.add("children", results(site, data, item));
            cards.add(c);
        }
        return cards;
    }

    /**
     * A race's candidates, most votes first, each with its total and its share of the race's votes
     * in percent (two decimals).
     */
    static JsonArray results(JsonObject site, JsonObject data, JsonObject race) {
        JsonObject votes = race.getAsJsonObject("votes");
        long total = 0;
        for (String k : votes.keySet()) total += votes.get(k).getAsLong();
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject c : objects(data.get("candidates"))) if (votes.has(str(c, "uuid"))) candidates.add(c);
        candidates.sort(Comparator.comparingLong((JsonObject c) -> votes.get(str(c, "uuid")).getAsLong()).reversed());
        JsonArray children = new JsonArray();
        for (JsonObject c : candidates) {
            long n = votes.get(str(c, "uuid")).getAsLong();
            JsonObject totals = new JsonObject();
            totals.addProperty("incumbent", c.get("incumbent").getAsBoolean());
            totals.addProperty("votes_tot", n);
            totals.addProperty("votes_pct", total == 0 ? 0.0
                    : BigDecimal.valueOf(n * 100.0 / total).setScale(2, RoundingMode.HALF_UP).doubleValue());
            JsonObject child = new JsonObject();
            child.addProperty("uuid", str(c, "uuid"));
            child.addProperty("title", str(c, "name"));
            child.addProperty("candidate_image", image(site, c));
            child.add("vote_totals", totals);
            children.add(child);
        }
        return children;
    }

    /** GET /election/get?id=ID: a candidate, race or issue in detail; 404 when there is none. */
    static Reply get(Req req) throws IOException {
        String id = req.param("id") == null ? "" : req.param("id");
        JsonObject data = data("elections.json");
        JsonObject site = data("site.json");
        for (String kind : List.of("candidates", "races", "issues")) {
            for (JsonObject item : objects(data.get(kind))) {
                if (!str(item, "uuid").equals(id)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("uuid", id);
                o.addProperty("type", kind.substring(0, kind.length() - 1));
                o.addProperty("title", str(item, kind.equals("candidates") ? "name" : "title"));
                o.addProperty("description", str(item, kind.equals("candidates") ? "bio" : kind.equals("races") ? "summary" : "description"));
                JsonObject preview = new JsonObject();
                preview.addProperty("url", image(site, item));
                preview.addProperty("width", integer(item, "width", 0));
                preview.addProperty("height", integer(item, "height", 0));
                o.add("preview_image", preview);
                return Reply.json(o);
            }
        }
        throw new Fail(404, "No election item with id " + id);
    }

    private static JsonObject card(JsonObject data, JsonObject item, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("title", str(item, type.equals("candidate") ? "name" : "title"));
        c.addProperty("uuid", str(item, "uuid"));
        c.addProperty("asset_type", type);
        c.addProperty("type", type);
        c.addProperty("pubDate", PUB_DATE.format(Instant.parse(str(data, "reporting_updated"))));
        c.addProperty("summary", str(item, "summary"));
        c.add("related_content", new JsonArray());
        c.add("children", new JsonArray());
        return c;
    }

    private static String image(JsonObject site, JsonObject item) {
        return str(item, "image").isEmpty() ? "" : str(site, "site_url") + "/" + str(item, "image");
    }
}
