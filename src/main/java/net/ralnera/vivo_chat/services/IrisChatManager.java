/*
 * Wraps a LIME client channel, taken from a bound session service, to register aliases, publish or
 * clear locations, query nearby users, and send chat and conversation-control messages. After
 * injection, init binds the service, and the connection callbacks store the first LimeConnection
 * found. Every operation reaches the network only through getClientChannel, which hands out a
 * channel solely when its session is established. Aliases are nodes under "a." plus the remote
 * domain, named noRoom for users and geoRoom for rooms. Methods marked @Background return at once
 * and report through listeners, while the alias setters and createGeoRoomLocation wait on the
 * caller's thread.
 */
package net.ralnera.vivo_chat.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.Connection;
import net.ralnera.vivo_chat.clients.LimeConnection;
import net.ralnera.vivo_chat.clients.models.Alias;
import net.ralnera.vivo_chat.clients.models.GeoLocation;
import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.clients.models.PeerConversation;
import net.ralnera.vivo_chat.utils.P2PFakeRoom;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.limeprotocol.Command;
import org.limeprotocol.EnvelopeId;
import org.limeprotocol.LimeUri;
import org.limeprotocol.Message;
import org.limeprotocol.Node;
import org.limeprotocol.Session;
import org.limeprotocol.client.ClientChannel;
import org.limeprotocol.messaging.contents.PlainText;
import org.limeprotocol.network.ChannelExtensions;
import org.limeprotocol.network.CommandChannel;

/**
 * A single instance is shared app-wide, so limeConnection and currentAliasNode are seen by every
 * caller.
 */
@EBean(scope = EBean.Scope.Singleton)
public class IrisChatManager {

    @RootContext
    Context context;

    @Pref
    ChatPreferences_ preferences;

    /**
     * Destination of every location SET and GET; user and room positions all go to this one node.
     */
    private static final Node LOCATION_ROOT_NODE = Node.parse("postmaster@location.geochat.example");
    private static final LimeUri LOCATION_URI = LimeUri.parse("/locations");
    private static final LimeUri ALIAS_URI = new LimeUri("/aliases");
    /**
     * Node names that separate user aliases (NO_ROOM) from room aliases (GEO_ROOM); NO_ROOM is
     * also the room label sent to analytics for direct messages.
     */
    private static final String NO_ROOM = "noRoom";
    private static final String GEO_ROOM = "geoRoom";

    private static final String TAG = IrisChatManager.class.getSimpleName();

    /**
     * Runs after injection and again from getClientChannel whenever no connection is held. Flag 0
     * binds without creating the service, so the callbacks fire only once the service has been
     * started elsewhere, and limeConnection stays null until then.
     */
    @AfterInject
    void init() {
        context.bindService(SessionService_.intent(context).get(), serviceConnection, 0);
        // A fresh connection object is used for the next bind attempt
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Takes the first LimeConnection the service holds; if there is none,
                // limeConnection keeps its previous value.
                SessionService sessionService = ((SessionService.SessionBinder) service).getService();
                for (Connection connection : sessionService.getConnections()) {
                    if (connection instanceof LimeConnection) {
                        IrisChatManager.this.limeConnection = (LimeConnection) connection;
                        break;
                    }
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                IrisChatManager.this.limeConnection = null;
            }
        };
    }

    /**
     * Set by the service callbacks and cleared on disconnect; null means the service is unbound or
     * holds no LimeConnection.
     */
    private LimeConnection limeConnection;

    /**
     * Used by the first bind in init; each init call then replaces it, so every later bind
     * registers a new callback object with the same logic.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SessionService sessionService = ((SessionService.SessionBinder) service).getService();
            for (Connection connection : sessionService.getConnections()) {
                if (connection instanceof LimeConnection) {
                    IrisChatManager.this.limeConnection = (LimeConnection) connection;
                    break;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            IrisChatManager.this.limeConnection = null;
        }
    };
    @Bean
    P2PFakeRoom p2PFakeRoom;
    @Bean
    ChatManager chatManager;
    /**
     * Last alias the server accepted through setNickname or setGeoRoomAlias; sendMessageAsync uses
     * it as sender, so after setGeoRoomAlias direct messages go out from the room alias.
     */
    private Node currentAliasNode;

    /**
     * Registers the user's alias, built from the userName preference, with a SET on /aliases and
     * waits up to five seconds on the caller's thread for the reply. currentAliasNode changes only
     * on SUCCESS; any other status leaves it as it was, and any exception from the round trip is
     * logged and also leaves it unchanged.
     */
    public void setNickname() {

        final ClientChannel clientChannel = getClientChannel();

        // Without an established channel nothing is sent and the call returns silently.
        if (clientChannel != null) {

            try {

                final Alias alias = new Alias(createAliasNode(clientChannel));

                final Command requestCmnd = new Command() {{
                    setId(EnvelopeId.newId());
                    setMethod(CommandMethod.SET);
                    setResource(alias);
                    setUri(ALIAS_URI);
                }};

                Command responseCommand = ChannelExtensions.processCommand(clientChannel, requestCmnd, 5, TimeUnit.SECONDS);

                if (responseCommand.getStatus() == Command.CommandStatus.SUCCESS) {
                    this.currentAliasNode = alias.getAlias();
                }

            } catch (Exception e) {
                Log.e(TAG, "Error set alias on Iris", e);
            }
        }
    }

    /**
     * Same round trip as setNickname, but for the room alias id#topic and with a three-second
     * wait; success makes the room alias the current sender.
     */
    public void setGeoRoomAlias(String id, String topic) {

        final ClientChannel clientChannel = getClientChannel();

        if (clientChannel != null) {

            try {

                final Alias alias = new Alias(createGeoRoomAliasNode(clientChannel, id, topic));

                final Command requestCmnd = new Command() {{
                    setId(EnvelopeId.newId());
                    setMethod(CommandMethod.SET);
                    setResource(alias);
                    setUri(ALIAS_URI);
                }};

                Command responseCommand = ChannelExtensions.processCommand(clientChannel, requestCmnd, 3, TimeUnit.SECONDS);

                if (responseCommand.getStatus() == Command.CommandStatus.SUCCESS) {
                    this.currentAliasNode = alias.getAlias();
                }

            } catch (Exception e) {
                Log.e(TAG, "Error set alias for geo room on Iris", e);
            }
        }
    }

    /**
     * Sends plain text from the current alias, or from the nickname alias if none was accepted
     * yet, to the destination's noRoom alias. The analytics event is tracked even when no channel
     * is available, and in that case the listener is never called. On failure the listener gets
     * the message built so far, which is null if building it threw.
     */
    @Background
    public void sendMessageAsync(final String destinationUsername, final String text, final MessageCallBackListener listener) {

        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomTalkEvent(NO_ROOM));

        final ClientChannel clientChannel = getClientChannel();
        if (clientChannel != null) {

            Message message = null;

            try {

                message = new Message() {{
                    setId(EnvelopeId.newId());
                    setFrom(currentAliasNode != null ? currentAliasNode : createAliasNode(clientChannel));
                    setTo(createAliasNode(clientChannel, destinationUsername));
                    setContent(new PlainText(text));
                }};

                clientChannel.sendMessage(message);
                listener.processMessageSent(message);
            } catch (Exception e) {
                Log.e(TAG, "Could not send message on Iris", e);
                listener.processMessageFailure(message, e);
            }
        }
    }

    /**
     * Publishes the user's position from the nickname alias with a TTL of 30/60 = 0.5. Only a send
     * exception is logged here; the server's reply is not awaited.
     */
    @Background
    public void updateLocation(double latitude, double longitude) {

        final ClientChannel clientChannel = getClientChannel();

        if (clientChannel != null) {

            final GeoLocation location = new GeoLocation(latitude, longitude);
            location.setTtl(30.0f / 60);
            Log.d(TAG, location.toString());

            final Command command = new Command() {{
                setId(EnvelopeId.newId());
                setTo(LOCATION_ROOT_NODE);
                setFrom(createAliasNode(clientChannel));
                setMethod(CommandMethod.SET);
                setUri(LOCATION_URI);
                setResource(location);
            }};

            try {
                clientChannel.sendCommand(command);
            } catch (Exception e) {
                Log.e(TAG, "Failed to update user location", e);
            }
        }
    }

    /**
     * Registers the room alias, blocking up to three seconds inside setGeoRoomAlias, and then
     * sends the room position from that alias with a TTL of 165. Returns false only when
     * sendCommand throws, since setGeoRoomAlias logs its own errors; a missing channel also yields
     * true without sending anything.
     */
    public boolean createGeoRoomLocation(String id, String topic, double latitude, double longitude) {

        final ClientChannel clientChannel = getClientChannel();

        if (clientChannel != null) {

            final GeoLocation location = new GeoLocation(latitude, longitude);
            location.setTtl(165.0f);
            Log.d(TAG, location.toString());

            final Command command = new Command() {{
                setId(EnvelopeId.newId());
                setTo(LOCATION_ROOT_NODE);
                setFrom(createGeoRoomAliasNode(clientChannel, id, topic));
                setMethod(CommandMethod.SET);
                setUri(LOCATION_URI);
                setResource(location);
            }};

            try {

                // The alias is set before the location is sent; the command's sender was already
                // fixed as the same room alias when the command was built above.
                setGeoRoomAlias(id, topic);
                clientChannel.sendCommand(command);

            } catch (Exception e) {
                Log.e(TAG, "Failed to update geo room location", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Queries /locations with the stored coordinates and delivers the reply asynchronously. The
     * command is built before the channel check so the failure callback always receives it. For
     * example, latitude "-23.5" and longitude "-46.6" give the URI
     * /locations?latitude=-23.5&longitude=-46.6.
     */
    @Background
    public void fetchPeopleNearby(final CommandCallBackListener listener) {

        final ClientChannel clientChannel = getClientChannel();
        final String commandId = EnvelopeId.newId();

        final Command command = new Command() {{
            setId(commandId);
            setTo(LOCATION_ROOT_NODE);
            setMethod(CommandMethod.GET);
            setUri(LimeUri.parse(String.format(LOCATION_URI.getPath() + "?latitude=%s&longitude=%s",
                    preferences.latitudeUserLocation().get(), preferences.longitudeUserLocation().get())));
        }};

        if (clientChannel != null) {
            try {
                // The listener is registered before sending so a fast reply cannot be missed. It
                // ignores commands with other ids and removes itself on the first match, so each
                // call consumes one response.
                clientChannel.addCommandListener(new CommandChannel.CommandChannelListener() {
                    @Override
                    public void onReceiveCommand(Command responseCommand) {

                        if (responseCommand.getId().equals(commandId)) {
                            clientChannel.removeCommandListener(this);
                            try {
                                listener.processCommandResponse(command, responseCommand);
                            } catch (Exception e) {
                                // An exception thrown by the success callback is turned into a
                                // failure callback for the same command.
                                invokeCallbackListener(listener, command, e);
                            }
                        }
                    }
                }, false);


                clientChannel.sendCommand(command);

            } catch (Exception e) {
                invokeCallbackListener(listener, command, e);
            }
        } else {
            invokeCallbackListener(listener, command,
                    new Exception("A established client channel was not available"));
        }
    }

    /**
     * Failure hook shared by fetchPeopleNearby's error paths; it does nothing when listener is
     * null and, being protected, can be overridden.
     */
    protected void invokeCallbackListener(CommandCallBackListener listener, Command command, Exception e) {
        if (listener != null) listener.processCommandFailure(command, e);
    }

    /**
     * Sends REQUEST, then records the destination as the peer in p2PFakeRoom; the peer is recorded
     * even if sending failed or no channel was available.
     */
    @Background
    public void requestP2PConversationAsync(String destination, MessageCallBackListener listener) {
        sendP2PConversationMessage(destination, PeerConversation.EventType.REQUEST, listener);
        p2PFakeRoom.setPeerUsername(destination);
    }

    /**
     * Sends a room event, made of idRoom and the event type, from the nickname alias to username's
     * alias. Unlike sendMessageAsync it ignores currentAliasNode and accepts a null listener.
     */
    @Background
    public void sendGeoRoomConversationMessage(final String username, final int idRoom, final GeoRoomConversation.GeoEventType eventType, final MessageCallBackListener listener) {

        final ClientChannel clientChannel = getClientChannel();
        if (clientChannel != null) {

            Message message = null;

            try {
                message = new Message() {{
                    setId(EnvelopeId.newId());
                    setFrom(createAliasNode(clientChannel));
                    setTo(createAliasNode(clientChannel, username));

                    setContent(new GeoRoomConversation() {{
                        setIdRoom(idRoom);
                        setType(eventType);
                    }});

                }};
                clientChannel.sendMessage(message);
                if (listener != null) listener.processMessageSent(message);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send invitation to " + username + " to join room " + idRoom, e);
                if (listener != null) listener.processMessageFailure(message, e);
            }
        }
    }

    GeoRoomConversation geoRoomConversation;

    @Background
    public void acceptP2PConversationAsync(String destination, MessageCallBackListener listener) {
        sendP2PConversationMessage(destination, PeerConversation.EventType.ACCEPT, listener);
        p2PFakeRoom.setPeerUsername(destination);
    }

    /**
     * DENY leaves the recorded peer unchanged.
     */
    @Background
    public void denyP2PConversationAsync(String destination, MessageCallBackListener listener) {
        sendP2PConversationMessage(destination, PeerConversation.EventType.DENY, listener);
    }

    /**
     * After LEAVE the peer is reset to an empty name, whether or not the message went out.
     */
    @Background
    public void leaveP2PConversationAsync(String destination, MessageCallBackListener listener) {
        sendP2PConversationMessage(destination, PeerConversation.EventType.LEAVE, listener);
        p2PFakeRoom.setPeerUsername("");
    }

    PeerConversation peerConversation;

    /**
     * Shared sender for the four P2P events: PeerConversation content holding only the event type,
     * sent from the nickname alias to username's alias. Without a channel the listener is not
     * called.
     */
    private void sendP2PConversationMessage(final String username, final PeerConversation.EventType eventType, final MessageCallBackListener listener) {

        final ClientChannel clientChannel = getClientChannel();
        if (clientChannel != null) {

            Message message = null;

            try {
                message = new Message() {{
                    setId(EnvelopeId.newId());
                    setFrom(createAliasNode(clientChannel));
                    setTo(createAliasNode(clientChannel, username));

                    setContent(new PeerConversation() {{
                        setType(eventType);
                    }});

                }};
                clientChannel.sendMessage(message);
                if (listener != null) listener.processMessageSent(message);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send invitation to " + username, e);
                if (listener != null) listener.processMessageFailure(message, e);
            }
        }
    }

    /**
     * Returns a channel only when its session is ESTABLISHED; every other case yields null, and
     * the current operation is dropped. With no connection held it re-runs init to bind again. For
     * FAILED, FINISHED or AUTHENTICATING it calls connect, which blocks this thread, and still
     * returns null, so only a later call can use the reconnected channel.
     */
    private ClientChannel getClientChannel() {

        ClientChannel clientChannel = null;
        // Read once: onServiceDisconnected may clear the field on the main thread meanwhile.
        LimeConnection limeConnection = this.limeConnection;

        if (limeConnection == null) {
            init();
            return null;

        } else {
            clientChannel = limeConnection.getClientChannel();

            if (clientChannel != null) {

                Log.e("ClientChannel Status", "" + clientChannel.getState());

                if (clientChannel != null &&
                        clientChannel.getState().equals(Session.SessionState.ESTABLISHED)) {
                    return clientChannel;
                }

                if (clientChannel != null &&
                        (clientChannel.getState().equals(Session.SessionState.FAILED) ||
                         clientChannel.getState().equals(Session.SessionState.FINISHED) ||
                         clientChannel.getState().equals(Session.SessionState.AUTHENTICATING))) {
                    connect();
                }
            }
        }

        return null;
    }


    /**
     * Clears the position stored for nickName's alias by re-sending the saved coordinates with a
     * TTL of 0 (0/60). Both stored coordinates must be non-empty, and a non-numeric stored value
     * makes parseDouble throw before the try block.
     */
    @Background
    public void removeIrisUserLocation(final String nickName) {

        final ClientChannel clientChannel = getClientChannel();

        if (clientChannel != null) {

            // matches("") is true only for the empty string, so this requires both preferences to
            // hold text.
            if (!preferences.latitudeUserLocation().get().matches("") &&
                    !preferences.longitudeUserLocation().get().matches("")) {

                final String lat = preferences.latitudeUserLocation().getOr("0");
                final String lon = preferences.longitudeUserLocation().getOr("0");


                final double mLat =  Double.parseDouble(lat);
                final double mLon =  Double.parseDouble(lon);

                final GeoLocation location = new GeoLocation(mLat, mLon);
                    location.setTtl(0.0f / 60);

                final Command command = new Command() {{
                    setId(EnvelopeId.newId());
                    setTo(LOCATION_ROOT_NODE);
                    setFrom(createAliasNode(clientChannel, nickName));
                    setMethod(CommandMethod.SET);
                    setUri(LOCATION_URI);
                    setResource(location);
                }};

                try {
                    clientChannel.sendCommand(command);

                    Log.d(TAG, "UserLocation has been removed: " + location.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to remove user location", e);
                }

            } else {
                // Reached when either stored coordinate is empty; nothing is sent.
                Log.e(TAG,"Client Channel is null. This is a problem to remove a old nickname on Iris");
            }
        }
    }

    /**
     * Clears the room's position by sending a TTL of 0 from its id#topic alias. Missing
     * preferences fall back to "0" through getOr, while an empty or non-numeric stored value makes
     * parseDouble throw outside the try block.
     */
    @Background
    public void removeGeoRoomLocation(String id, String topic) {

        final ClientChannel clientChannel = getClientChannel();

        if (clientChannel != null) {

            final String lat = preferences.latitudeUserLocation().getOr("0");
            final String lon = preferences.longitudeUserLocation().getOr("0");

            final double mLat =  Double.parseDouble(lat);
            final double mLon =  Double.parseDouble(lon);

            final GeoLocation location = new GeoLocation(mLat, mLon);
            location.setTtl(0.0f / 60);

            final Command command = new Command() {{
                setId(EnvelopeId.newId());
                setTo(LOCATION_ROOT_NODE);
                setFrom(createGeoRoomAliasNode(clientChannel, id, topic));
                setMethod(CommandMethod.SET);
                setUri(LOCATION_URI);
                setResource(location);
            }};

            try {
                clientChannel.sendCommand(command);

                Log.d(TAG, "UserLocation has been removed: " + location.toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to remove user location", e);
            }

        } else {
            Log.e(TAG,"Client Channel is null. This is a problem to remove a old nickname on Iris");
        }
    }

    private Node createAliasNode(ClientChannel clientChannel) {
        return new Node(NO_ROOM, "a." + clientChannel.getRemoteNode().getDomain(), preferences.userName().get());
    }

    /**
     * Same form with an explicit nickname as instance, used for recipients and for clearing an old
     * nickname's location.
     */
    private Node createAliasNode(ClientChannel clientChannel, String nickname) {
        return new Node(NO_ROOM, "a." + clientChannel.getRemoteNode().getDomain(), nickname);
    }

    private Node createGeoRoomAliasNode(ClientChannel clientChannel, String id, String topic) {
        return new Node(GEO_ROOM, "a." + clientChannel.getRemoteNode().getDomain(), id + "#" + topic);
    }

    /**
     * Reconnects synchronously on the calling thread. Each failure is only printed, so callers
     * learn the outcome solely through the next getClientChannel.
     */
    private void connect() {
        try {
            limeConnection.connect();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the stored last room id is positive; zero or a negative id counts as no room.
     */
    protected boolean isOnSomeRoom() {
        return preferences.lastRoomId().get() > 0;
    }
}
