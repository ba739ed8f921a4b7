/*
 * CardsService: the pictures the feed's cards, section icons and default image load from the site
 * (news.example/images/...). A path is served only when the data names it: an asset's "image" in
 * stubs/data/assets.json, or a url in stubs/data/site.json (default_img, section icons). The picture
 * is drawn for the request: a 16:9 image in a colour taken from the path, with a lighter band
 * across its lower third, as JPEG or PNG after the extension. Not part of the app.
 */
package com.callavia.stubs;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

import static com.callavia.stubs.StubServer.*;

final class CardsService {
    static final String HOST = "news.example";

    private CardsService() {}

    /** GET /images/{path}.{jpg|png} */
    static Reply image(Req req) throws IOException {
        String path = req.path().substring(1);
        boolean known = data("site.json").toString().contains("\"https://" + HOST + "/" + path + "\"");
        for (JsonObject a : objects(data("assets.json").get("assets"))) {
            if (str(a, "image").equals(path)) known = true;
        }
        if (!known) throw new Fail(404, "no image " + path);
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.75f);
        g.setColor(c);
        g.fillRect(0, 0, 320, 180);
        g.setColor(c.brighter());
        g.fillRect(0, 120, 320, 60);
        g.dispose();
        boolean png = req.group(2).equals("png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", out);
        return new Reply(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }
}
