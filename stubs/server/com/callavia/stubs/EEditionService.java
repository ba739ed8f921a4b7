/*
 * EEditionService: the stub's e-edition webservice, computed from stubs/data/eedition.json. Not
 * part of the app. On newsportal.example: the publications, a publication's editions, the
 * merge-PDF job and the merged PDF; on news.example: an edition's pages, a page's detail, and the
 * page images, thumbnails and cut-outs, drawn from the pages' regions.
 */
package com.callavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

import static com.callavia.stubs.StubServer.*;

final class EEditionService {
    static final String HOST = "newsportal.example";
    static final String PAGES_HOST = "news.example";
    /** Page regions are in the viewer's layout pixels, the page at 0.36 of its size. */
    private static final double SCALE = 2.775;
    private static final long MILLIS_PER_PAGE = 500;
    /** Merge jobs: edition id -> when its first merge request came. */
    private static final Map<String, Long> JOBS = new ConcurrentHashMap<>();

    private EEditionService() {}

    private static List<JsonObject> publications() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        objects(data("eedition.json").get("publications")).forEach(list::add);
        return list;
    }

    private static List<JsonObject> editions(JsonObject publication) {
        List<JsonObject> list = new ArrayList<>();
        objects(publication.get("editions")).forEach(list::add);
        list.sort(Comparator.comparing((JsonObject e) -> str(e, "edition_date")).reversed());
        return list;
    }

    private static JsonObject edition(String id) throws IOException {
        for (JsonObject p : publications()) for (JsonObject e : editions(p)) if (str(e, "id").equals(id)) return e;
        throw new Fail(404, "no edition " + id);
    }

    /** A page and its edition, by page id. */
    private static JsonObject page(String id) throws IOException {
        for (JsonObject p : publications())
            for (JsonObject e : editions(p))
                for (JsonObject page : objects(e.get("pages"))) if (str(page, "id").equals(id)) return page;
        throw new Fail(404, "no page " + id);
    }

    private static String pageImageUrl(JsonObject page) {
        return "https://" + PAGES_HOST + "/tncms/eedition/page/" + str(page, "id") + ".png";
    }

    private static String thumbUrl(JsonObject page) {
        return pageImageUrl(page) + "?w=120";
    }

    private static String preview(JsonObject edition) {
        for (JsonObject page : objects(edition.get("pages"))) return thumbUrl(page);
        return "";
    }

    /** GET list_publications/: every publication, with its newest edition's date and cover. */
    static Reply listPublications(Req req) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonObject p : publications()) {
            List<JsonObject> editions = editions(p);
            JsonObject o = new JsonObject();
            o.addProperty("id", str(p, "id"));
            o.addProperty("name", str(p, "name"));
            o.addProperty("preview", editions.isEmpty() ? "" : preview(editions.get(0)));
            o.addProperty("edition_date", editions.isEmpty() ? "" : str(editions.get(0), "edition_date"));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** GET list_editions/?pub_id=ID: the publication's editions, newest first (the id as the app sends it: no spaces or '&'). */
    static Reply listEditions(Req req) throws IOException {
        String pubId = req.param("pub_id");
        for (JsonObject p : publications()) {
            if (!str(p, "id").replace(" ", "").replace("&", "").equals(pubId)) continue;
            JsonArray out = new JsonArray();
            for (JsonObject e : editions(p)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(e, "id"));
                o.addProperty("title", str(e, "title"));
                o.addProperty("url", "https://" + PAGES_HOST + "/eedition/" + str(e, "id"));
                o.addProperty("edition_date", str(e, "edition_date"));
                o.addProperty("preview", preview(e));
                out.add(o);
            }
            return Reply.json(out);
        }
        throw new Fail(404, "no publication " + pubId);
    }

    /** GET list_pages/?edition_id=ID: {"pages": [{id, page, preview, section}]}. */
    static Reply listPages(Req req) throws IOException {
        JsonArray pages = new JsonArray();
        for (JsonObject page : objects(edition(String.valueOf(req.param("edition_id"))).get("pages"))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(page, "id"));
            o.addProperty("page", str(page, "page"));
            o.addProperty("preview", thumbUrl(page));
            o.add("section", page.get("section"));
            pages.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("pages", pages);
        return Reply.json(out);
    }

    /** GET get_page/?page_id=ID: the page image, its segments and the cut-out and image assets among them. */
    static Reply getPage(Req req) throws IOException {
        JsonObject page = page(String.valueOf(req.param("page_id")));
        JsonObject resources = new JsonObject();
        resources.addProperty("imageUrl", pageImageUrl(page));
        resources.addProperty("width", integer(page, "width", 900));
        resources.addProperty("height", integer(page, "height", 1620));
        JsonArray segments = new JsonArray();
        JsonObject assets = new JsonObject();
        for (JsonObject s : objects(page.get("segments"))) {
            JsonObject seg = new JsonObject();
            seg.addProperty("uuid", str(s, "uuid"));
            seg.addProperty("type", str(s, "type"));
            seg.add("regions", s.get("regions"));
            segments.add(seg);
            if (str(s, "type").equals("cutout") || str(s, "type").equals("image")) {
                JsonObject properties = new JsonObject();
                properties.addProperty("title", str(s, "title"));
                properties.addProperty("byline", str(s, "byline"));
                JsonObject asset = new JsonObject();
                asset.addProperty("type", str(s, "type"));
                asset.addProperty("url", "https://" + PAGES_HOST + "/tncms/eedition/cutout/" + str(page, "id") + "/" + str(s, "uuid") + ".png");
                asset.add("properties", properties);
                assets.add(str(s, "uuid"), asset);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("uuid", str(page, "id"));
        out.addProperty("title", str(page, "page"));
        out.add("sections", page.get("section"));
        out.add("resources", resources);
        out.add("segments", segments);
        out.add("assets", assets);
        return Reply.json(out);
    }

    /** A page drawn from its segments: stories grey, cut-outs blue, images sand, on white with a masthead rule. */
    private static BufferedImage draw(JsonObject page) {
        BufferedImage img = new BufferedImage(integer(page, "width", 900), integer(page, "height", 1620), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x222222));
        g.fillRect(30, 40, img.getWidth() - 60, 60);
        for (JsonObject s : objects(page.get("segments"))) {
            String type = str(s, "type");
            g.setColor(type.equals("cutout") ? new Color(0x7FA7D9) : type.equals("image") ? new Color(0xD9C27F) : new Color(0xBBBBBB));
            for (JsonObject r : objects(s.get("regions"))) {
                g.fillRect((int) (integer(r, "left", 0) * SCALE), (int) (integer(r, "top", 0) * SCALE),
                        (int) (integer(r, "width", 0) * SCALE), (int) (integer(r, "height", 0) * SCALE));
            }
        }
        g.dispose();
        return img;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** GET /tncms/eedition/page/ID.png[?w=N]: the page image, or a thumbnail N pixels wide. */
    static Reply pageImage(Req req) throws IOException {
        BufferedImage img = draw(page(req.group(1)));
        if (req.param("w") != null) {
            int w = Integer.parseInt(req.param("w"));
            int h = img.getHeight() * w / img.getWidth();
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            img = thumb;
        }
        return new Reply(200, "image/png", png(img));
    }

    /** GET /tncms/eedition/cutout/PAGE/SEGMENT.png: the segment's first region cut from the page image. */
    static Reply cutout(Req req) throws IOException {
        JsonObject page = page(req.group(1));
        for (JsonObject s : objects(page.get("segments"))) {
            if (!str(s, "uuid").equals(req.group(2))) continue;
            for (JsonObject r : objects(s.get("regions"))) {
                BufferedImage img = draw(page);
                int x = (int) (integer(r, "left", 0) * SCALE), y = (int) (integer(r, "top", 0) * SCALE);
                int w = Math.min((int) (integer(r, "width", 0) * SCALE), img.getWidth() - x);
                int h = Math.min((int) (integer(r, "height", 0) * SCALE), img.getHeight() - y);
                return new Reply(200, "image/png", png(img.getSubimage(x, y, w, h)));
            }
        }
        throw new Fail(404, "no cut-out " + req.group(2) + " on page " + req.group(1));
    }

    /**
     * GET /tncms/eedition/mergepdf/?uuid=EDITION: the merge job of the edition's pages. The first
     * request starts it; it is "pending" until its work (MILLIS_PER_PAGE a page) is done, then
     * "complete" with the PDF's URL. An edition without pages gives "failed".
     */
    static Reply mergePdf(Req req) throws IOException {
        String id = String.valueOf(req.param("uuid"));
        int pages = edition(id).getAsJsonArray("pages").size();
        JsonObject out = new JsonObject();
        if (pages == 0) {
            out.addProperty("status", "failed");
            out.addProperty("file", "");
            return Reply.json(out);
        }
        // The merge job does no work in this stub: its status only counts time from the first
        // request, 500 ms a page, so a 4-page edition turns complete 2000 ms after it. A real
        // merge reports complete only once the PDF has actually been built.
        long started = JOBS.computeIfAbsent(id, k -> System.currentTimeMillis());
        boolean done = System.currentTimeMillis() - started >= pages * MILLIS_PER_PAGE;
        out.addProperty("status", done ? "complete" : "pending");
        out.addProperty("file", done ? "https://" + HOST + "/tncms/eedition/pdf/" + id + ".pdf" : "");
        return Reply.json(out);
    }

    /** GET /tncms/eedition/pdf/EDITION.pdf: the merged PDF, one page per page image; only once its job is complete. */
    static Reply pdf(Req req) throws IOException {
        String id = req.group(1);
        JsonObject edition = edition(id);
        List<JsonObject> pages = new ArrayList<>();
        objects(edition.get("pages")).forEach(pages::add);
        Long started = JOBS.get(id);
        if (pages.isEmpty() || started == null || System.currentTimeMillis() - started < pages.size() * MILLIS_PER_PAGE)
            throw new Fail(404, "no merged PDF of " + id);
        return new Reply(200, "application/pdf", pdfOf(pages));
    }

    /** A PDF 1.4 file: each page a US-letter-wide page holding its image (RGB, Flate-compressed). */
    private static byte[] pdfOf(List<JsonObject> pages) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int count = pages.size();
        // Objects: 1 catalog, 2 page tree, then per page i: 3+3i page, 4+3i content, 5+3i image.
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(out, offsets, 1, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, 2, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        for (int i = 0; i < count; i++) {
            BufferedImage img = draw(pages.get(i));
            int w = 612, h = Math.round(612f * img.getHeight() / img.getWidth());
            object(out, offsets, 3 + 3 * i, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                    + " /Resources << /XObject << /Im0 " + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>");
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n").getBytes(StandardCharsets.ISO_8859_1);
            stream(out, offsets, 4 + 3 * i, "<< /Length " + content.length + " >>", content);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_COMPRESSION))) {
                byte[] row = new byte[img.getWidth() * 3];
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        int rgb = img.getRGB(x, y);
                        row[3 * x] = (byte) (rgb >> 16);
                        row[3 * x + 1] = (byte) (rgb >> 8);
                        row[3 * x + 2] = (byte) rgb;
                    }
                    z.write(row);
                }
            }
            byte[] pixels = raw.toByteArray();
            stream(out, offsets, 5 + 3 * i, "<< /Type /XObject /Subtype /Image /Width " + img.getWidth() + " /Height " + img.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + pixels.length + " >>", pixels);
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, int n, String body) {
        offsets.add(out.size());
        write(out, n + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream out, List<Integer> offsets, int n, String dict, byte[] data) {
        offsets.add(out.size());
        write(out, n + " 0 obj\n" + dict + "\nstream\n");
        out.writeBytes(data);
        write(out, "\nendstream\nendobj\n");
    }
}
