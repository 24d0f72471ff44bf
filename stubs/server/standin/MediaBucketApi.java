// Stand-in for the media bucket API (https://files.example/api and https://mediabucket.example/api).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The media bucket the app keeps pictures, videos and voice notes in. Both of the app's hosts,
 * files.example and mediabucket.example, are this machine, so they are one store.
 * <ul>
 * <li>POST /api/media (header "Authorization: Key &lt;key&gt;"): the body is the file's bytes and
 * Content-Type its MIME type. An image, audio or video is stored under a new id &lt;p&gt;&lt;code&gt;
 * (p is i, a or v) and answered {"data": media, "status": 200, "success": true}, where media has
 * id, type, mimetype, size, width and height (pictures), link http://mediabucket.example/media/
 * &lt;id&gt;.&lt;ext&gt; (videos are served as .mp4), friendlylink http://mediabucket.example/
 * &lt;id&gt; and, for pictures, thumbnail (the picture itself). Any other type is refused with 415,
 * a missing key with 401, both as {"data": null, "status": code, "success": false}.</li>
 * <li>GET /api/media/{id} (same header) answers the stored media the same way, or 404.</li>
 * <li>GET /media/&lt;id&gt;.&lt;ext&gt; answers the stored bytes with their MIME type, or 404.</li>
 * </ul>
 */
public final class MediaBucketApi {
    private static final String HOST = "http://mediabucket.example";
    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** The stored files by id, e.g. "iAbc1234". */
    public final Map<String, Stored> files = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();

    /** A stored file: its bytes and the media record the app reads. */
    public static final class Stored {
        public final byte[] bytes;
        public final Media media;

        Stored(byte[] bytes, Media media) {
            this.bytes = bytes;
            this.media = media;
        }
    }

    /** The media record, with the field names the app reads (mediabucket/Media). */
    public static final class Media {
        public String id;
        public String type;
        public String link;
        public String friendlylink;
        public String mimetype;
        public String title;
        public String description;
        public String thumbnail;
        public String sentby;
        public long size;
        public int width;
        public int height;
    }

    private static final class Basic {
        final Media data;
        final int status;
        final boolean success;

        Basic(Media data, int status) {
            this.data = data;
            this.status = status;
            this.success = status == 200;
        }
    }

    MediaBucketApi(StandInServer server) {
        server.https("/api/media", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                api(exchange);
            }
        });
        server.http("/media", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                file(exchange);
            }
        });
    }

    private void api(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String id = Http.subPath(exchange);
        String method = exchange.getRequestMethod();
        if (authorization == null || !authorization.startsWith("Key ")) {
            answer(exchange, new Basic(null, 401));
        } else if (method.equals("POST") && id.isEmpty()) {
            String mimetype = exchange.getRequestHeaders().getFirst("Content-Type");
            answer(exchange, store(mimetype, Http.body(exchange)));
        } else if (method.equals("GET") && !id.isEmpty()) {
            Stored stored;
            synchronized (this) {
                stored = files.get(id);
            }
            answer(exchange, stored == null ? new Basic(null, 404) : new Basic(stored.media, 200));
        } else {
            answer(exchange, new Basic(null, 404));
        }
    }

    private Basic store(String mimetype, byte[] bytes) {
        String prefix = mimetype == null ? null
                : mimetype.startsWith("image/") ? "i" : mimetype.startsWith("audio/") ? "a" : mimetype.startsWith("video/") ? "v" : null;
        if (prefix == null) {
            return new Basic(null, 415);
        }
        Media media = new Media();
        media.mimetype = mimetype;
        media.type = mimetype;
        media.size = bytes.length;
        synchronized (this) {
            do {
                StringBuilder code = new StringBuilder(prefix);
                for (int i = 0; i < 7; i++) {
                    code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
                }
                media.id = code.toString();
            } while (files.containsKey(media.id));
            media.link = HOST + "/media/" + media.id + "." + extension(mimetype);
            media.friendlylink = HOST + "/" + media.id;
            if (prefix.equals("i")) {
                media.thumbnail = media.link;
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                    if (image != null) {
                        media.width = image.getWidth();
                        media.height = image.getHeight();
                    }
                } catch (IOException ignored) {
                    // Not a picture ImageIO reads: no size.
                }
            }
            files.put(media.id, new Stored(bytes, media));
        }
        return new Basic(media, 200);
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = Http.subPath(exchange);
        String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        Stored stored;
        synchronized (this) {
            stored = files.get(id);
        }
        if (stored == null || !exchange.getRequestMethod().equals("GET") || !stored.media.link.endsWith("/" + name)) {
            Http.empty(exchange, 404);
        } else {
            Http.send(exchange, 200, stored.media.mimetype, stored.bytes);
        }
    }

    /** The file name extension of a MIME type; every video is served as MP4. */
    private static String extension(String mimetype) {
        String subtype = mimetype.substring(mimetype.indexOf('/') + 1);
        if (mimetype.startsWith("video/")) {
            return "mp4";
        }
        if (subtype.equals("jpeg")) {
            return "jpg";
        }
        if (subtype.equals("mp4")) {
            return "m4a";
        }
        if (subtype.equals("mpeg")) {
            return "mp3";
        }
        return subtype.replaceAll("[^a-z0-9]", "");
    }

    private static void answer(HttpExchange exchange, Basic basic) throws IOException {
        Http.json(exchange, basic.status, basic);
    }
}
