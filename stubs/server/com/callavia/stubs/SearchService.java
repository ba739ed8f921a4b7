/*
 * SearchService: the stub's search webservice on newsroom.example (editorial/search for search,
 * for-you and author pages; user/get_public_profile), computed from stubs/data/assets.json and
 * stubs/data/authors.json. Not part of the app.
 */
package com.callavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.callavia.stubs.StubServer.*;

final class SearchService {
    static final String HOST = "newsroom.example";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private SearchService() {}

    private static List<String> list(String value) {
        return value == null || value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    private static LocalDate day(String value) {
        return value == null || value.isEmpty() ? null : LocalDate.parse(value, DAY);
    }

    /** The text a query word is looked for in: title, summary, keywords and content, lower case. */
    private static String text(JsonObject a) {
        StringBuilder b = new StringBuilder(str(a, "title")).append(' ').append(str(a, "summary"));
        for (String k : strings(a.getAsJsonArray("keywords"))) b.append(' ').append(k);
        for (String p : strings(a.getAsJsonArray("content"))) b.append(' ').append(p);
        return b.toString().toLowerCase(Locale.ROOT);
    }

    /** Relevance: each query word counts 3 in the title and 1 elsewhere. */
    private static int score(JsonObject a, List<String> words) {
        String title = str(a, "title").toLowerCase(Locale.ROOT);
        String all = text(a);
        int score = 0;
        for (String w : words) score += (title.contains(w) ? 3 : 0) + (all.contains(w) ? 1 : 0);
        return score;
    }

    private static boolean byAuthor(JsonObject a, String id) {
        for (JsonObject author : objects(a.get("authors"))) if (str(author, "id").equals(id)) return true;
        return false;
    }

    /**
     * GET /editorial/search: the stories that match every parameter given: q (every word appears
     * in title, summary, keywords or content), t (asset types), c[] (sections, or below them), a
     * (author id), d1 / d2 (published on or after / on or before that day, MM/dd/yyyy, UTC), nfl
     * (flags to leave out), nsa (sections to leave out); sorted by s (relevance, the default, then
     * newest; title; start_time) in order sd (desc, the default, or asc); then o items skipped and
     * l (default 10) returned. total counts every match. Lists are comma-separated.
     */
    static Reply search(Req req) throws IOException {
        JsonObject data = data("assets.json");
        JsonObject site = data("site.json");
        List<String> words = new ArrayList<>();
        for (String w : (req.param("q") == null ? "" : req.param("q")).toLowerCase(Locale.ROOT).split("\\s+"))
            if (!w.isEmpty()) words.add(w);
        List<String> types = list(req.param("t"));
        List<String> sections = list(req.param("c[]"));
        List<String> noFlags = list(req.param("nfl"));
        List<String> noSections = list(req.param("nsa"));
        String author = req.param("a");
        LocalDate from = day(req.param("d1"));
        LocalDate to = day(req.param("d2"));
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject a : objects(data.get("assets"))) {
            String s = str(a, "section");
            LocalDate published = Instant.parse(str(a, "published")).atZone(ZoneOffset.UTC).toLocalDate();
            String all = text(a);
            if (!types.isEmpty() && !types.contains(str(a, "asset_type"))) continue;
            if (!sections.isEmpty() && sections.stream().noneMatch(x -> s.equals(x) || s.startsWith(x + "/"))) continue;
            if (noSections.stream().anyMatch(x -> s.equals(x) || s.startsWith(x + "/"))) continue;
            if (strings(a.getAsJsonArray("flags")).stream().anyMatch(noFlags::contains)) continue;
            if (author != null && !byAuthor(a, author)) continue;
            if (from != null && published.isBefore(from)) continue;
            if (to != null && published.isAfter(to)) continue;
            if (!words.stream().allMatch(all::contains)) continue;
            picked.add(a);
        }
        Comparator<JsonObject> newest = Comparator.comparing((JsonObject a) -> Instant.parse(str(a, "published")));
        boolean asc = "asc".equals(req.param("sd"));
        String sort = req.param("s") == null ? "relevance" : req.param("s");
        Comparator<JsonObject> order = switch (sort) {
            case "title" -> Comparator.comparing((JsonObject a) -> str(a, "title").toLowerCase(Locale.ROOT));
            case "start_time" -> newest;
            default -> Comparator.comparing((JsonObject a) -> score(a, words)).thenComparing(newest);
        };
        picked.sort(asc ? order : order.reversed());
        int offset = req.param("o") == null ? 0 : Integer.parseInt(req.param("o"));
        int limit = req.param("l") == null ? 10 : Integer.parseInt(req.param("l"));
        return ArticleService.searchPage(site, picked, offset, limit);
    }

    /** POST /user/get_public_profile with form field user=ID: [the author], or [] for an unknown id. */
    static Reply publicProfile(Req req) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonObject author : objects(data("authors.json").get("authors"))) {
            if (str(author, "id").equals(req.param("user"))) out.add(author);
        }
        return Reply.json(out);
    }
}
