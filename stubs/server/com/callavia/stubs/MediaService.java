/*
 * MediaService: the media files the players load (news.example/audio/..., /video/..., /live/...).
 * A path is served only when it is the resource_url of an asset in stubs/data/assets.json or the
 * live stream_url in stubs/data/live.json (the query the players append is ignored); the answer is
 * the tiny real file in stubs/data/media/ for its kind: audio.wav for .wav, video.mp4 for .mp4.
 * The players load progressive files (no HLS module is in the build). A Range request gets the
 * whole file with 200, which ExoPlayer accepts (it skips to the position itself). Not part of the app.
 */
package com.callavia.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;

import static com.callavia.stubs.StubServer.*;

final class MediaService {
    static final String HOST = "news.example";

    private MediaService() {}

    /** GET /{audio|video|live}/{name}.{wav|mp4} */
    static Reply media(Req req) throws IOException {
        String url = "https://" + req.host() + req.path();
        boolean known = url.equals(str(data("live.json"), "stream_url"));
        for (JsonObject a : objects(data("assets.json").get("assets"))) {
            if (str(a, "resource_url").equals(url)) known = true;
        }
        if (!known) throw new Fail(404, "no media at " + url);
        boolean audio = req.group(2).equals("wav");
        byte[] file = Files.readAllBytes(stubsDir().resolve("data/media").resolve(audio ? "audio.wav" : "video.mp4"));
        return new Reply(200, audio ? "audio/wav" : "video/mp4", file);
    }
}
