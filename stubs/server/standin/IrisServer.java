// Stand-in for the Iris (LIME) server at net.tcp://iris.chatserver.example:55321.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Iris (LIME) server on TCP port 55321, one JSON envelope per line each way, each connection
 * on a thread of its own. Its domain D is iris.chatserver.example and its node
 * postmaster@D/iris.
 * <ul>
 * <li>Session: {"state":"new"} is answered {"id":<session>,"from":<server>,"state":"authenticating",
 * "schemeOptions":["guest"]}; {"state":"authenticating","scheme":"guest","from":<node>} is
 * answered "established" with that node in "to" (any other scheme gets "failed" and the connection
 * is closed); "finishing" is answered "finished" and the connection closed.</li>
 * <li>Messages go as they are to the connection that registered the alias in "to". A message to a
 * group &lt;room&gt;@groups.D goes to the connection of every member (the sender too, if it is
 * one) with "from" &lt;room&gt;@groups.D/&lt;sender&gt;, where &lt;sender&gt; is the instance of
 * the sender's "from", or its name when it has no instance.</li>
 * <li>Commands, answered with the same id, "status" "success" or "failure" (with a "reason"):
 * SET /aliases {alias} registers the alias node for the connection; SET /locations
 * {latitude,longitude,ttl} stores the location of the command's "from" for ttl hours, ttl 0
 * removes it; GET /locations?latitude=..&amp;longitude=.. answers a collection of the stored
 * locations {node,latitude,longitude,ttl} less than NEAR metres from that point (failure without
 * a point); SET /groups/&lt;group&gt;/members
 * {address} adds the member for the connection; DELETE /groups/&lt;group&gt;/members/&lt;address&gt;
 * removes it (failure if it is not a member).</li>
 * </ul>
 * A closed connection loses its aliases and group memberships; locations stay until they expire.
 */
public final class IrisServer {
    public static final int PORT = 55321;
    public static final String DOMAIN = "iris.chatserver.example";
    public static final String GROUPS_DOMAIN = "groups." + DOMAIN;
    public static final String LOCATION_TYPE = "application/vnd.iris.location+json";
    /** How near, in metres, a location must be to the queried point to be answered. */
    public static final double NEAR = 50000;
    private static final String COLLECTION_TYPE = "application/vnd.lime.collection+json";
    private static final String SERVER_NODE = "postmaster@" + DOMAIN + "/iris";

    /** The connection that registered each alias node, e.g. "noRoom@a.iris.chatserver.example/joao". */
    public final Map<String, Client> aliases = new ConcurrentHashMap<>();
    /** The members of each group, e.g. "room@groups.iris.chatserver.example", by address, with their connection. */
    public final Map<String, Map<String, Client>> groups = new ConcurrentHashMap<>();
    /** The stored locations, by the node that sent them, e.g. "geoRoom@a.iris.chatserver.example/12#music". */
    public final Map<String, Location> locations = new ConcurrentHashMap<>();

    private final ServerSocket serverSocket;

    IrisServer(StandInServer server) throws IOException {
        serverSocket = new ServerSocket(PORT);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "Iris accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A stored location. */
    public static final class Location {
        public final String node;
        public final double latitude;
        public final double longitude;
        /** In hours. */
        public final float ttl;
        final long expiresAt;

        Location(String node, double latitude, double longitude, float ttl) {
            this.node = node;
            this.latitude = latitude;
            this.longitude = longitude;
            this.ttl = ttl;
            this.expiresAt = System.currentTimeMillis() + (long) (ttl * 3600000L);
        }
    }

    /** One client connection. */
    public final class Client implements Runnable {
        private final Socket socket;
        private final Writer writer;
        private String sessionId;
        /** The node the session was established with, e.g. "<guid>@iris.chatserver.example". */
        public volatile String node;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    JsonObject envelope = JsonParser.parseString(line).getAsJsonObject();
                    if (envelope.has("state")) {
                        session(envelope);
                    } else if (envelope.has("method")) {
                        send(command(this, envelope));
                    } else if (!envelope.has("event")) {
                        message(this, envelope);
                    }
                }
            } catch (IOException ignored) {
                // The connection dropped.
            } finally {
                close();
            }
        }

        private void session(JsonObject envelope) throws IOException {
            String state = string(envelope, "state");
            JsonObject answer = new JsonObject();
            if (state.equals("new")) {
                sessionId = UUID.randomUUID().toString();
                answer.addProperty("id", sessionId);
                answer.addProperty("from", SERVER_NODE);
                answer.addProperty("state", "authenticating");
                JsonArray schemes = new JsonArray();
                schemes.add("guest");
                answer.add("schemeOptions", schemes);
                send(answer);
            } else if (state.equals("authenticating")) {
                answer.addProperty("id", sessionId);
                answer.addProperty("from", SERVER_NODE);
                if ("guest".equals(string(envelope, "scheme"))) {
                    String from = string(envelope, "from");
                    node = from != null ? from : UUID.randomUUID() + "@" + DOMAIN;
                    answer.addProperty("to", node);
                    answer.addProperty("state", "established");
                    send(answer);
                } else {
                    answer.addProperty("state", "failed");
                    answer.add("reason", reason(13, "Only the guest scheme is supported"));
                    send(answer);
                    close();
                }
            } else if (state.equals("finishing")) {
                answer.addProperty("id", sessionId);
                answer.addProperty("from", SERVER_NODE);
                answer.addProperty("to", node);
                answer.addProperty("state", "finished");
                send(answer);
                close();
            }
        }

        synchronized void send(JsonObject envelope) {
            try {
                writer.write(envelope.toString());
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** Drops the connection (also a test hook). */
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            while (aliases.values().remove(this)) {
                // an alias per call
            }
            for (Map<String, Client> members : groups.values()) {
                while (members.values().remove(this)) {
                    // a membership per call
                }
            }
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Thread thread = new Thread(new Client(serverSocket.accept()), "Iris connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void message(Client sender, JsonObject message) {
        String to = string(message, "to");
        if (to == null) {
            return;
        }
        String identity = to.contains("/") ? to.substring(0, to.indexOf('/')) : to;
        if (identity.endsWith("@" + GROUPS_DOMAIN)) {
            Map<String, Client> members = groups.get(identity);
            if (members == null) {
                return;
            }
            String from = string(message, "from");
            JsonObject copy = message.deepCopy();
            copy.addProperty("from", identity + "/" + nickname(from != null ? from : sender.node));
            for (Client member : new HashSet<>(members.values())) {
                member.send(copy);
            }
        } else {
            Client recipient = aliases.get(to);
            if (recipient != null) {
                recipient.send(message);
            }
        }
    }

    private JsonObject command(Client client, JsonObject command) {
        String method = string(command, "method");
        String uri = string(command, "uri");
        String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        JsonElement resourceElement = command.get("resource");
        JsonObject resource = resourceElement != null && resourceElement.isJsonObject() ? resourceElement.getAsJsonObject() : null;

        JsonObject reply = new JsonObject();
        reply.addProperty("id", string(command, "id"));
        reply.addProperty("from", command.has("to") ? string(command, "to") : SERVER_NODE);
        reply.addProperty("to", command.has("from") ? string(command, "from") : client.node);
        reply.addProperty("method", method);

        if (method.equals("set") && path.equals("/aliases") && resource != null && resource.has("alias")) {
            aliases.put(string(resource, "alias"), client);
            return success(reply);
        }
        if (method.equals("set") && path.equals("/locations") && resource != null && command.has("from")) {
            String node = string(command, "from");
            float ttl = resource.has("ttl") ? resource.get("ttl").getAsFloat() : 0;
            if (ttl <= 0) {
                locations.remove(node);
            } else {
                locations.put(node, new Location(node,
                        resource.get("latitude").getAsDouble(), resource.get("longitude").getAsDouble(), ttl));
            }
            return success(reply);
        }
        if (method.equals("get") && path.equals("/locations")) {
            Map<String, String> query = Http.query(uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null);
            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(query.get("latitude"));
                longitude = Double.parseDouble(query.get("longitude"));
            } catch (RuntimeException e) {
                return failure(reply, 1, "No point to search from in " + uri);
            }
            JsonArray items = new JsonArray();
            long now = System.currentTimeMillis();
            for (Iterator<Location> it = locations.values().iterator(); it.hasNext(); ) {
                Location location = it.next();
                if (location.expiresAt <= now) {
                    it.remove();
                    continue;
                }
                if (metres(latitude, longitude, location.latitude, location.longitude) >= NEAR) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("node", location.node);
                item.addProperty("latitude", location.latitude);
                item.addProperty("longitude", location.longitude);
                item.addProperty("ttl", location.ttl);
                items.add(item);
            }
            JsonObject collection = new JsonObject();
            collection.addProperty("itemType", LOCATION_TYPE);
            collection.addProperty("total", items.size());
            collection.add("items", items);
            reply.addProperty("type", COLLECTION_TYPE);
            reply.add("resource", collection);
            return success(reply);
        }
        if (path.startsWith("/groups/") && path.contains("/members")) {
            String rest = path.substring("/groups/".length());
            String group = rest.substring(0, rest.indexOf("/members"));
            String member = rest.substring(rest.indexOf("/members") + "/members".length());
            if (method.equals("set") && member.isEmpty() && resource != null && resource.has("address")) {
                Map<String, Client> members = groups.get(group);
                if (members == null) {
                    groups.putIfAbsent(group, new ConcurrentHashMap<String, Client>());
                    members = groups.get(group);
                }
                members.put(string(resource, "address"), client);
                return success(reply);
            }
            if (method.equals("delete") && member.startsWith("/")) {
                Map<String, Client> members = groups.get(group);
                if (members != null && members.remove(member.substring(1)) != null) {
                    return success(reply);
                }
                return failure(reply, 67, member.substring(1) + " is not a member of " + group);
            }
        }
        return failure(reply, 1, "Unsupported command " + method + " " + uri);
    }

    /** The instance of a node, or its name when it has none: "room@groups.D/joao" and "joao" both give "joao". */
    private static String nickname(String node) {
        if (node.contains("/")) {
            return node.substring(node.indexOf('/') + 1);
        }
        return node.contains("@") ? node.substring(0, node.indexOf('@')) : node;
    }

    private static JsonObject success(JsonObject reply) {
        reply.addProperty("status", "success");
        return reply;
    }

    private static JsonObject failure(JsonObject reply, int code, String description) {
        reply.addProperty("status", "failure");
        reply.add("reason", reason(code, description));
        return reply;
    }

    private static JsonObject reason(int code, String description) {
        JsonObject reason = new JsonObject();
        reason.addProperty("code", code);
        reason.addProperty("description", description);
        return reason;
    }

    /** The great-circle distance between two points, in metres. */
    private static double metres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double a = Math.pow(Math.sin(Math.toRadians(latitude2 - latitude1) / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.pow(Math.sin(Math.toRadians(longitude2 - longitude1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
