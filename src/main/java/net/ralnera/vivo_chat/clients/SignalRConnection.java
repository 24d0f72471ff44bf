/*
 * Keeps a SignalR hub connection open for one chat session over server-sent events. It passes hub
 * messages to a ChatListener and reports disconnects or failures to a ConnectionListener.
 * connect() builds a fresh HubConnection whose query carries the session id, wires the connected,
 * closed and error callbacks, subscribes to the ChatHub proxy and starts it. The error callback
 * sleeps and calls connect() again. The isConnecting flag, shared by connect() and the callbacks,
 * decides whether an error starts a retry or ends in a reported failure. The server's close events
 * end the session through disconnect().
 */
package net.ralnera.vivo_chat.clients;

import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class SignalRConnection implements Connection {
    private static final String TAG = SignalRConnection.class.getSimpleName();

    // Retry interval when the connection fails (in ms).
    private static final int RETRY_INTERVAL = 5000;

    private final UUID sessionId;
    private final String hostname;
    private final ChatListener chatListener;

    private HubConnection hubConnection;
    private HubProxy hubProxy;

    /**
     * The listener is optional, and each callback checks it for null, so events that arrive before
     * setListener are dropped.
     */
    private ConnectionListener listener;

    // Mark the connection as being in the process of connecting.
    private boolean isConnecting;

    private boolean isDisconnecting;

    public SignalRConnection(UUID sessionId, String hostname, ChatListener chatListener) {
        this.sessionId = sessionId;
        this.hostname = hostname;
        this.chatListener = chatListener;
    }

    @Override
    public boolean isConnected() {
        // Any state other than Disconnected, including connecting or reconnecting, counts as
        // connected. There must also be a connection at all.
        return this.hubConnection != null &&
                this.hubConnection.getState() != ConnectionState.Disconnected;
    }

    @Override
    public synchronized void connect() {
        this.isConnecting = true;

        final Logger logger = new AndroidLogger();

        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        if (this.hubConnection != null) {
            // The connection being replaced is stopped without telling this one's callbacks.
            this.hubConnection.closed(null);
            this.hubConnection.error(null);
            this.hubConnection.stop();
        }
        // The session id travels in the query string as idSession=<uuid>, which is how the server
        // ties this connection to the chat session.
        this.hubConnection = new HubConnection(this.hostname, "idSession=" + this.sessionId, true, logger);
        this.hubConnection.connected(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag lets a later error start a fresh retry.
                isConnecting = false;
            }
        });
        this.hubConnection.closed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "HubConnection for session " + sessionId + " closed");
                isConnecting = false;
                if (listener != null) {
                    listener.onDisconnected(SignalRConnection.this);
                }
            }
        });
        this.hubConnection.error(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "HubConnection for session " + sessionId + " failed", error);

                // Try to reconnect after a pause, unless a connection attempt is already running.
                // An attempt that fails before connecting is reported as a failed reconnect.
                try {
                    // Example: a live connection drops with isConnecting false, so this thread
                    // sets the flag, sleeps 5000 ms and rebuilds via connect(). If that new
                    // attempt errors before its connected callback runs, the flag is still true,
                    // and once the state is Disconnected the error is rethrown into the catch. A
                    // failure inside connect() lands in the catch as well.
                    if (!isConnecting) {
                        isConnecting = true;
                        // The sleep blocks the thread that delivered the error for the full retry
                        // interval.
                        SystemClock.sleep(RETRY_INTERVAL);
                        connect();
                    } else if (hubConnection.getState() == ConnectionState.Disconnected) {
                        throw new Exception(error);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed when reconnecting session " + sessionId, e);
                    // disconnect() stops the connection only if it is not already Disconnected.
                    // The listener then receives the failure with the wrapped exception.
                    disconnect();
                    if (listener != null) {
                        listener.onConnectionFailed(SignalRConnection.this, e);
                    }
                }
            }
        });

        // The hub name must match the server's hub. subscribe(chatListener) registers the
        // listener's methods as handlers for calls from the hub.
        this.hubProxy = this.hubConnection.createHubProxy("ChatHub");
        this.hubProxy.subscribe(this.chatListener);
        // Both server close events end the session through disconnect(), which stops the
        // connection.
        this.hubProxy.on("onCloseSession", new SubscriptionHandler() {
            @Override
            public void run() {
                Log.d(TAG, "onCloseSession received, ending the service");
                disconnect();
            }
        });
        this.hubProxy.on("onCloseIdleSession", new SubscriptionHandler() {
            @Override
            public void run() {
                Log.d(TAG, "onCloseIdleSession received, ending the service");
                disconnect();
            }
        });

        ServerSentEventsTransport sseTransport = new ServerSentEventsTransport(logger);
        // start() runs asynchronously, so connect() returns before the connected or error
        // callbacks fire.
        this.hubConnection.start(sseTransport);
    }

    @Override
    public synchronized void disconnect() {
        this.isDisconnecting = true;
        // With no connection yet, or one already Disconnected, this only sets the flag and stops
        // nothing.
        if (this.hubConnection != null && this.hubConnection.getState() != ConnectionState.Disconnected) {
            this.hubConnection.stop();
        }
    }

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    private class AndroidLogger implements Logger {
        @Override
        public void log(String message, LogLevel level) {
            // Verbose maps to debug, Critical to error, and every other level to info, all under
            // the SignalR tag.
            switch (level) {
                case Verbose:
                    Log.d("SignalR", message);
                    break;
                case Critical:
                    Log.e("SignalR", message);
                    break;
                default:
                    Log.i("SignalR", message);
                    break;
            }
        }
    }
}
