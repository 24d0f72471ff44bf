// Stand-in for the SignalR hub "ChatHub" of the chat server (app.chatserver.example/portal/signalr).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SignalR hub "ChatHub" at https://app.chatserver.example/portal/signalr, push only.
 * GET /portal/signalr/connect?transport=serverSentEvents&idSession={uuid}&connectionData=... answers
 * 200 text/event-stream and keeps the stream open: first "data: initialized", then one
 * "data: {"H":"ChatHub","M":event,"A":[arguments]}" line per event, each followed by a blank line,
 * and a ":" comment line every half second to keep it alive (a failed write ends the stream). Ending the stream closes the client.
 */
public final class SignalRHub {
    private static final long KEEP_ALIVE_MILLIS = 500;

    /** The open streams of each session. */
    private final Map<UUID, List<Stream>> streams = new HashMap<>();

    /** While set, the hub can't be reached: every connect is answered 503. */
    public volatile boolean unreachable;

    SignalRHub(StandInServer server) {
        server.https("/portal/signalr", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                connect(exchange);
            }
        });
    }

    /** Sends one hub event to every open stream of the session. */
    public void push(UUID idSession, String event, Object... args) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("H", "ChatHub");
        message.put("M", event);
        message.put("A", args);
        String text = "data: " + Http.GSON.toJson(message) + "\n\n";
        for (Stream stream : streamsOf(idSession)) {
            stream.send(text);
        }
    }

    public boolean isConnected(UUID idSession) {
        for (Stream stream : streamsOf(idSession)) {
            if (stream.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /** Ends every stream of the session. */
    public void close(UUID idSession) {
        for (Stream stream : streamsOf(idSession)) {
            stream.end();
        }
    }

    private void connect(HttpExchange exchange) throws IOException {
        if (unreachable) {
            Http.empty(exchange, 503);
            return;
        }
        if (!Http.subPath(exchange).equals("connect")) {
            Http.empty(exchange, 404);
            return;
        }
        UUID idSession;
        try {
            idSession = UUID.fromString(Http.query(exchange).get("idSession"));
        } catch (IllegalArgumentException | NullPointerException e) {
            Http.empty(exchange, 400);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        Stream stream = new Stream(exchange);
        if (!stream.send("data: initialized\n\n")) {
            return;
        }
        synchronized (streams) {
            List<Stream> list = streams.get(idSession);
            if (list == null) {
                list = new ArrayList<>();
                streams.put(idSession, list);
            }
            list.add(stream);
        }
        try {
            stream.keepAlive();
        } finally {
            stream.end();
            synchronized (streams) {
                List<Stream> list = streams.get(idSession);
                list.remove(stream);
                if (list.isEmpty()) {
                    streams.remove(idSession);
                }
            }
        }
    }

    private List<Stream> streamsOf(UUID idSession) {
        synchronized (streams) {
            List<Stream> list = streams.get(idSession);
            return list == null ? new ArrayList<Stream>() : new ArrayList<>(list);
        }
    }

    /** One open event stream; a failed write ends it. */
    private static final class Stream {
        private final HttpExchange exchange;
        private final OutputStream out;
        private boolean open = true;

        Stream(HttpExchange exchange) {
            this.exchange = exchange;
            this.out = exchange.getResponseBody();
        }

        synchronized boolean isOpen() {
            return open;
        }

        synchronized boolean send(String text) {
            if (!open) {
                return false;
            }
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                end();
                return false;
            }
        }

        /** Blocks while the stream is open, writing a comment line every KEEP_ALIVE_MILLIS. */
        synchronized void keepAlive() {
            while (open) {
                try {
                    wait(KEEP_ALIVE_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                send(":\n\n");
            }
        }

        synchronized void end() {
            if (!open) {
                return;
            }
            open = false;
            try {
                out.close();
            } catch (IOException e) {
                // The client is gone already.
            }
            exchange.close();
            notifyAll();
        }
    }
}
