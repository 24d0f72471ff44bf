package net.ralnera.vivo_chat.clients;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ralnera.vivo_chat.clients.models.Alias;
import net.ralnera.vivo_chat.clients.models.GeoLocation;
import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.clients.models.PeerConversation;
import net.ralnera.vivo_chat.clients.models.RoomEvent;
import net.ralnera.vivo_chat.services.IrisChatManager;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.limeprotocol.Session;
import org.limeprotocol.client.ClientChannel;
import org.limeprotocol.serialization.EnvelopeSerializer;

/**
 * Connection to the Iris (LIME) server. Each connect opens a new channel to the host and port of
 * the server uri and establishes a guest session on it. Incoming messages and notifications go to
 * a BroadcastLimeListener.
 */
@EBean
public class LimeConnection implements Connection {
    private static final String TAG = LimeConnection.class.getSimpleName();

    // Time allowed for the session to be established (in seconds).
    private static final int SESSION_TIMEOUT = 30;

    static {
        // Contents and resources of these types are read back as the app's documents.
        EnvelopeSerializer.registerDocumentClass(Alias.class);
        EnvelopeSerializer.registerDocumentClass(GeoLocation.class);
        EnvelopeSerializer.registerDocumentClass(RoomEvent.class);
        EnvelopeSerializer.registerDocumentClass(PeerConversation.class);
        EnvelopeSerializer.registerDocumentClass(GeoRoomConversation.class);
    }

    @Bean
    BroadcastLimeListener broadcastLimeListener;

    @Bean
    IrisChatManager irisChatManager;

    private URI serverUri;

    // Replaced on every connect, so callers always get the channel of the last attempt.
    private volatile ClientChannel clientChannel;

    private ConnectionListener listener;

    public void setServerUri(URI serverUri) {
        this.serverUri = serverUri;
    }

    /**
     * The channel of the last connect, in whatever state it is; null before the first connect.
     */
    public ClientChannel getClientChannel() {
        return clientChannel;
    }

    @Override
    public boolean isConnected() {
        ClientChannel channel = this.clientChannel;
        return channel != null && channel.getState() == Session.SessionState.ESTABLISHED;
    }

    @Override
    public synchronized void connect() throws IOException, InterruptedException, TimeoutException {
        // A connect that waited for another one keeps the session that one established.
        if (isConnected()) {
            return;
        }

        ClientChannel channel = new ClientChannel(this.serverUri.getHost(), this.serverUri.getPort());
        channel.addMessageListener(this.broadcastLimeListener, false);
        channel.addNotificationListener(this.broadcastLimeListener, false);
        channel.setSessionListener(new ClientChannel.SessionListener() {
            @Override
            public void onSessionFinished(ClientChannel channel) {
                Log.d(TAG, "Session with " + serverUri + " finished");
                if (listener != null) {
                    listener.onDisconnected(LimeConnection.this);
                }
            }

            @Override
            public void onSessionFailed(ClientChannel channel, Exception cause) {
                Log.e(TAG, "Session with " + serverUri + " failed", cause);
                if (listener != null) {
                    listener.onConnectionFailed(LimeConnection.this, cause);
                }
            }
        });
        this.clientChannel = channel;

        channel.establishSession(SESSION_TIMEOUT, TimeUnit.SECONDS);
        Log.d(TAG, "Session with " + serverUri + " established as " + channel.getLocalNode());

        // The nickname alias is otherwise only set at login, before any session exists.
        registerNickname();
    }

    /**
     * IrisChatManager finds this connection through its binding to SessionService, which the main
     * thread delivers; the alias is set after that, off the main thread.
     */
    @UiThread
    void registerNickname() {
        setNickname();
    }

    @Background
    void setNickname() {
        this.irisChatManager.setNickname();
    }

    @Override
    public void disconnect() throws IOException {
        ClientChannel channel = this.clientChannel;
        if (channel != null) {
            channel.finishSession();
        }
    }

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }
}
