// Stand-in for microsoft.aspnet.signalr.client.hubs.HubConnection of the SignalR Java client.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.transport.ClientTransport;

/**
 * A connection to the hubs at one URL. start() opens, on a thread of its own,
 * GET {url}/connect?transport={name}&{queryString}&connectionData=[{"name":"{hub}"},...] and reads
 * the stream: the message "initialized" means connected, every other message is a hub event
 * {"H":hub,"M":event,"A":[arguments]} handed to the proxy of that hub. The end of the stream
 * closes the connection.
 */
public class HubConnection {
    private final String url;
    private final String queryString;
    private final Logger logger;
    private final Map<String, HubProxy> proxies = new LinkedHashMap<>();

    private Runnable onConnected;
    private Runnable onClosed;
    private ErrorCallback onError;

    private ConnectionState state = ConnectionState.Disconnected;
    private HttpURLConnection connection;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        if (useDefaultUrl) {
            url = (url.endsWith("/") ? url : url + "/") + "signalr";
        }
        this.url = url;
        this.queryString = queryString;
        this.logger = logger;
    }

    public void connected(Runnable handler) {
        onConnected = handler;
    }

    public void closed(Runnable handler) {
        onClosed = handler;
    }

    public void error(ErrorCallback handler) {
        onError = handler;
    }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy();
        synchronized (proxies) {
            proxies.put(hubName.toLowerCase(Locale.US), proxy);
        }
        return proxy;
    }

    public synchronized ConnectionState getState() {
        return state;
    }

    /** Starts connecting and returns at once; the outcome is told to the callbacks. */
    public void start(final ClientTransport transport) {
        synchronized (this) {
            state = ConnectionState.Connecting;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(transport);
            }
        }, "SignalR " + url);
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the stream; the closed callback runs before this returns. */
    public void stop() {
        final HttpURLConnection open;
        synchronized (this) {
            if (state == ConnectionState.Disconnected) {
                return;
            }
            state = ConnectionState.Disconnected;
            open = connection;
            connection = null;
        }
        logger.log("Stopping the connection to " + url, LogLevel.Information);
        if (open != null) {
            // Closing waits until the reader's blocked read returns (the hub's next line), so it
            // runs on a thread of its own; the reader drops whatever arrives until then.
            Thread closer = new Thread(new Runnable() {
                @Override
                public void run() {
                    open.disconnect();
                }
            }, "SignalR stop " + url);
            closer.setDaemon(true);
            closer.start();
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    private void read(ClientTransport transport) {
        final HttpURLConnection opened;
        try {
            String address = url + "/connect?transport=" + transport.getName() + "&" + queryString
                    + "&connectionData=" + URLEncoder.encode(connectionData(), "UTF-8");
            logger.log("Connecting to " + address, LogLevel.Information);
            opened = Platform.getComponent().openConnection(new URL(address));
        } catch (IOException e) {
            failed(null, e);
            return;
        }
        opened.setRequestProperty("Accept", "text/event-stream");
        synchronized (this) {
            if (state != ConnectionState.Connecting) {
                return;
            }
            connection = opened;
        }
        try {
            int status = opened.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("The hub answered HTTP " + status + " to " + opened.getURL());
            }
            transport.receive(opened.getInputStream(), new ClientTransport.MessageReceiver() {
                @Override
                public void onMessage(String message) {
                    received(opened, message);
                }
            });
            logger.log("The hub ended the stream", LogLevel.Information);
            if (endedWith(opened) && onClosed != null) {
                onClosed.run();
            }
        } catch (IOException | RuntimeException e) {
            failed(opened, e);
        } finally {
            opened.disconnect();
        }
    }

    private void failed(HttpURLConnection opened, Exception error) {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = state == ConnectionState.Connected;
        }
        if (!endedWith(opened)) {
            // stop() closed this stream and has told the callbacks already.
            return;
        }
        logger.log("The connection to " + url + " failed: " + error, LogLevel.Critical);
        if (onError != null) {
            onError.onError(error);
        }
        if (wasConnected && onClosed != null) {
            onClosed.run();
        }
    }

    /** Marks the connection disconnected if the given stream is still its own; says whether it was. */
    private synchronized boolean endedWith(HttpURLConnection opened) {
        if (state == ConnectionState.Disconnected || connection != opened) {
            return false;
        }
        state = ConnectionState.Disconnected;
        connection = null;
        return true;
    }

    private void received(HttpURLConnection opened, String message) {
        synchronized (this) {
            if (connection != opened) {
                // stop() has closed this stream.
                return;
            }
            if (message.equals("initialized")) {
                state = ConnectionState.Connected;
            }
        }
        if (message.equals("initialized")) {
            logger.log("Connected to " + url, LogLevel.Information);
            if (onConnected != null) {
                onConnected.run();
            }
            return;
        }
        try {
            JsonObject invocation = JsonParser.parseString(message).getAsJsonObject();
            String hub = invocation.get("H").getAsString();
            String event = invocation.get("M").getAsString();
            JsonArray arguments = invocation.has("A") ? invocation.getAsJsonArray("A") : new JsonArray();
            HubProxy proxy;
            synchronized (proxies) {
                proxy = proxies.get(hub.toLowerCase(Locale.US));
            }
            if (proxy != null) {
                proxy.invokeEvent(event, arguments);
            }
        } catch (RuntimeException e) {
            // A bad message or a failing handler is reported; the stream goes on.
            logger.log("Could not handle the message " + message + ": " + e, LogLevel.Critical);
            if (onError != null) {
                onError.onError(e);
            }
        }
    }

    private String connectionData() {
        JsonArray hubs = new JsonArray();
        synchronized (proxies) {
            for (String name : proxies.keySet()) {
                JsonObject hub = new JsonObject();
                hub.addProperty("name", name);
                hubs.add(hub);
            }
        }
        return hubs.toString();
    }
}
