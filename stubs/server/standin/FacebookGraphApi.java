// Stand-in for Facebook's Graph API (https://graph.facebook.com/v2.8), the calls the app's FacebookClient makes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Facebook's Graph API, read only, for the users, albums and photos of facebook.json (system
 * property standin.facebook). No access token is asked for, as the app sends none.
 * <ul>
 * <li>GET /v2.8/me (the user signed in on this device, as Facebook's log-in answers it) or
 * /v2.8/{user}: {"id","name"}; /me may stand for the user in the calls below too.</li>
 * <li>GET /v2.8/{user}/permissions: {"data":[{"permission","status":"granted"}]}.</li>
 * <li>GET /v2.8/{user}/albums: {"data":[{"id","name","count","cover_photo":{"id"}}]} (the first
 * photo is the cover), empty without the user_photos permission.</li>
 * <li>GET /v2.8/{album}/photos: {"data":[{"id"}]}.</li>
 * <li>GET /v2.8/{photo}?fields=images: {"id","images":[{"width","height","source"}]}, the full size
 * and half of it, each source being the picture edge with that width and height.</li>
 * <li>GET /v2.8/{user or photo}/picture?type=normal|large or ?width=&amp;height=: a PNG of the
 * user's or the photo's colour, 100, 200 or the given size.</li>
 * </ul>
 * Lists come in pages of 25 (limit and offset), with paging.next while more follow. An unknown
 * object or edge is answered 400 with a Graph error.
 */
public final class FacebookGraphApi {
    private static final String GRAPH = "https://graph.facebook.com/v2.8";
    private static final int PAGE = 25;

    private final Data data;

    /** The id of the user signed in on this device; at first the one marked signedIn in facebook.json. */
    public volatile String signedIn;

    private static final class Data {
        List<User> users;
    }

    private static final class User {
        String id;
        String name;
        String color;
        boolean signedIn;
        List<String> permissions;
        List<Album> albums;
    }

    private static final class Album {
        String id;
        String name;
        List<Photo> photos;
    }

    private static final class Photo {
        String id;
        String color;
        int width;
        int height;
    }

    FacebookGraphApi(StandInServer server) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(
                System.getProperty("standin.facebook", "stubs/server/standin/facebook.json")), StandardCharsets.UTF_8)) {
            data = Http.GSON.fromJson(in, Data.class);
        }
        for (User user : data.users) {
            if (user.signedIn) {
                signedIn = user.id;
            }
        }
        server.https("/v2.8", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange, Http.subPath(exchange).split("/"), Http.query(exchange));
            }
        });
    }

    private void route(HttpExchange exchange, String[] path, Map<String, String> query) throws IOException {
        User user = user(path[0].equals("me") ? signedIn : path[0]);
        Album album = album(path[0]);
        Photo photo = photo(path[0]);
        String edge = path.length == 2 ? path[1] : "";
        JsonArray items = new JsonArray();
        if (!exchange.getRequestMethod().equals("GET") || path.length > 2) {
            error(exchange);
        } else if (edge.equals("picture") && (user != null || photo != null)) {
            picture(exchange, user != null ? user.color : photo.color, query);
        } else if (user != null && edge.equals("permissions")) {
            for (String permission : user.permissions) {
                JsonObject item = new JsonObject();
                item.addProperty("permission", permission);
                // Every listed permission is reported as granted, while the real Graph API also
                // returns permissions the user declined, with status declined.
                item.addProperty("status", "granted");
                items.add(item);
            }
            page(exchange, items, query);
        } else if (user != null && edge.equals("albums")) {
            for (Album each : user.permissions.contains("user_photos") ? user.albums : new ArrayList<Album>()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", each.id);
                item.addProperty("name", each.name);
                item.addProperty("count", each.photos.size());
                if (!each.photos.isEmpty()) {
                    JsonObject cover = new JsonObject();
                    cover.addProperty("id", each.photos.get(0).id);
                    item.add("cover_photo", cover);
                }
                items.add(item);
            }
            page(exchange, items, query);
        } else if (album != null && edge.equals("photos")) {
            for (Photo each : album.photos) {
                JsonObject item = new JsonObject();
                item.addProperty("id", each.id);
                items.add(item);
            }
            page(exchange, items, query);
        } else if (photo != null && edge.isEmpty()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", photo.id);
            for (int divisor = 1; divisor <= 2; divisor++) {
                JsonObject image = new JsonObject();
                int width = photo.width / divisor;
                int height = photo.height / divisor;
                image.addProperty("width", width);
                image.addProperty("height", height);
                image.addProperty("source", GRAPH + "/" + photo.id + "/picture?width=" + width + "&height=" + height);
                items.add(image);
            }
            answer.add("images", items);
            Http.json(exchange, 200, answer);
        } else if (user != null && edge.isEmpty()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", user.id);
            answer.addProperty("name", user.name);
            Http.json(exchange, 200, answer);
        } else {
            error(exchange);
        }
    }

    private static void page(HttpExchange exchange, JsonArray items, Map<String, String> query) throws IOException {
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : PAGE;
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            page.add(items.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", page);
        if (offset + limit < items.size()) {
            String uri = exchange.getRequestURI().toString().replaceAll("[?&]offset=\\d+", "");
            JsonObject paging = new JsonObject();
            paging.addProperty("next", "https://graph.facebook.com" + uri + (uri.contains("?") ? "&" : "?") + "offset=" + (offset + limit));
            answer.add("paging", paging);
        }
        Http.json(exchange, 200, answer);
    }

    private static void picture(HttpExchange exchange, String color, Map<String, String> query) throws IOException {
        // Any type other than large gives 100 pixels here, while the real API gives 50 pixels for
        // small and square.
        int size = "large".equals(query.get("type")) ? 200 : 100;
        int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : size;
        int height = query.containsKey("height") ? Integer.parseInt(query.get("height")) : size;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(color));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The real Graph API answers /picture with a redirect to the image by default, but this
        // stub sends the PNG itself with status 200.
        Http.send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void error(HttpExchange exchange) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", "Unsupported get request.");
        error.addProperty("type", "GraphMethodException");
        error.addProperty("code", 100);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        Http.json(exchange, 400, answer);
    }

    private User user(String id) {
        for (User user : data.users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    private Album album(String id) {
        for (User user : data.users) {
            for (Album album : user.albums) {
                if (album.id.equals(id)) {
                    return album;
                }
            }
        }
        return null;
    }

    private Photo photo(String id) {
        for (User user : data.users) {
            for (Album album : user.albums) {
                for (Photo photo : album.photos) {
                    if (photo.id.equals(id)) {
                        return photo;
                    }
                }
            }
        }
        return null;
    }
}
