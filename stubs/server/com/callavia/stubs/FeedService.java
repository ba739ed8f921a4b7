/*
 * FeedService: the site's section feeds (media-portal.example/{suffix}/sections/{section}/index.json,
 * a topic's feed url, and the same feed at the site's own path, news.example/{section}/index.json),
 * in the main config's format. Not part of the app.
 *
 * stubs/data/feeds.json lays out the sections that have a native feed: a list of block specs per
 * section. A spec's "query" picks its cards from stubs/data/assets.json (as the home page's blocks
 * do, narrowed to the section); "elections" takes the election cards (ElectionService).
 * A section without a layout gets site.json's section_feed. The feed's topics are the section's
 * sub-sections; a section with a native feed is linked by its feed at the site's path (so the site's
 * links match it), any other by its web page.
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
        return sectionFeed(req.group(1), req.group(2));
    }

    /** GET news.example/{section}/index.json: the same feed at the site's path, for the site's first suffix. */
    static Reply siteSectionFeed(Req req) throws IOException {
        return sectionFeed(data("site.json").getAsJsonArray("suffixes").get(0).getAsString(), req.group(1));
    }

    private static Reply sectionFeed(String suffix, String section) throws IOException {
        JsonObject site = site(suffix);
        JsonObject out = config(suffix, section);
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
            topics.add(topic(site, suffix, s));
        }
        out.add("topics", topics);
        return Reply.json(out);
    }

    /** A section of site.json as a topic of the main config: its title, link, feed url and icon. */
    static JsonObject topic(JsonObject site, String suffix, JsonObject s) throws IOException {
        JsonObject t = new JsonObject();
        t.addProperty("title", str(s, "title"));
        t.addProperty("url", topicUrl(site, str(s, "key")));
        t.addProperty("feed_url", feedUrl(suffix, str(s, "key")));
        t.addProperty("webkit_view", false);
        t.addProperty("icon", str(s, "icon"));
        return t;
    }

    /** A topic's link: its feed at the site's path when feeds.json gives the section a native feed, else its web page. */
    private static String topicUrl(JsonObject site, String section) throws IOException {
        return str(site, "site_url") + "/" + section
                + (data("feeds.json").getAsJsonObject("sections").has(section) ? "/index.json" : "/");
    }
}
