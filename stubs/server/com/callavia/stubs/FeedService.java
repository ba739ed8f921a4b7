/*
 * FeedService: the site's section feeds (media-portal.example/{suffix}/sections/{section}/index.json,
 * a topic's feed url), in the main config's format. Not part of the app.
 *
 * stubs/data/feeds.json lays out the sections that have a native feed: a list of block specs per
 * section. A spec's "query" picks its cards from stubs/data/assets.json (as the home page's blocks
 * do, narrowed to the section); "elections" takes the election cards (ElectionService).
 * A section without a layout gets site.json's section_feed. The feed's topics are the section's
 * sub-sections; a section with a native feed is linked by its feed url, any other by its web page.
 */
package com.callavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import static com.callavia.stubs.StubServer.*;

final class FeedService {

    private FeedService() {}

    /** GET /{suffix}/sections/{section}/index.json */
    static Reply sectionFeed(Req req) throws IOException {
        String suffix = req.group(1), section = req.group(2);
        JsonObject site = site(suffix);
        JsonObject out = config(req, suffix, section);
        JsonObject layouts = data("feeds.json").getAsJsonObject("sections");
        if (layouts.has(section)) {
            JsonArray assets = data("assets.json").getAsJsonArray("assets");
            JsonArray blocks = new JsonArray();
            for (JsonObject spec : objects(layouts.get(section))) {
                JsonObject block = spec.deepCopy();
                if (spec.has("elections")) {
                    block.add("assets", ElectionService.cards(site, str(spec, "elections")));
                } else if (spec.has("query")) {
                    JsonObject query = spec.getAsJsonObject("query").deepCopy();
                    query.addProperty("section", section);
                    block.remove("query");
                    block.add("assets", select(site, assets, query));
                }
                block.addProperty("pos", blocks.size());
                blocks.add(block);
            }
            out.getAsJsonObject("asset_feed").add("blocks", blocks);
        }
        JsonArray topics = new JsonArray();
        for (JsonObject s : objects(site.get("sections"))) {
            if (!str(s, "key").startsWith(section + "/")) continue;
            JsonObject t = new JsonObject();
            t.addProperty("title", str(s, "title"));
            t.addProperty("url", topicUrl(req, suffix, site, str(s, "key")));
            t.addProperty("feed_url", feedUrl(req, suffix, str(s, "key")));
            t.addProperty("webkit_view", false);
            t.addProperty("icon", str(s, "icon"));
            topics.add(t);
        }
        out.add("topics", topics);
        return Reply.json(out);
    }

    /** A topic's link: its feed url when feeds.json gives the section a native feed, else its web page. */
    static String topicUrl(Req req, String suffix, JsonObject site, String section) throws IOException {
        return data("feeds.json").getAsJsonObject("sections").has(section) ? feedUrl(req, suffix, section)
                : str(site, "site_url") + "/" + section + "/";
    }
}
