// Stand-in for org.limeprotocol.client.ClientChannel of the LIME Java library.
package org.limeprotocol.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.limeprotocol.Command;
import org.limeprotocol.Envelope;
import org.limeprotocol.EnvelopeId;
import org.limeprotocol.Message;
import org.limeprotocol.Node;
import org.limeprotocol.Notification;
import org.limeprotocol.Session;
import org.limeprotocol.network.CommandChannel;
import org.limeprotocol.network.MessageChannel;
import org.limeprotocol.network.NotificationChannel;
import org.limeprotocol.serialization.EnvelopeSerializer;

/**
 * The client side of one LIME session over TCP, one JSON envelope per line each way (see
 * EnvelopeSerializer). establishSession opens the socket and runs the session without
 * negotiation, as a guest: it sends {"state":"new"}; the server answers "authenticating" with the
 * session id and its own node in "from"; the channel sends "authenticating" with scheme "guest"
 * from a new guid@domain node; the server answers "established" with the client's node in "to".
 * finishSession sends "finishing", the server answers "finished" and closes. Received envelopes
 * go to the listeners on the channel's own reader thread.
 */
public class ClientChannel implements CommandChannel, MessageChannel, NotificationChannel {

    /**
     * Told when an established session ends. A session that fails before it is established is
     * reported by establishSession instead.
     */
    public interface SessionListener {

        void onSessionFinished(ClientChannel channel);

        void onSessionFailed(ClientChannel channel, Exception cause);
    }

    private static final class Registration<T> {
        final T listener;
        final boolean removeAfterReceive;

        Registration(T listener, boolean removeAfterReceive) {
            this.listener = listener;
            this.removeAfterReceive = removeAfterReceive;
        }
    }

    private final String host;
    private final int port;

    private final List<Registration<CommandChannelListener>> commandListeners = new CopyOnWriteArrayList<>();
    private final List<Registration<MessageChannelListener>> messageListeners = new CopyOnWriteArrayList<>();
    private final List<Registration<NotificationChannelListener>> notificationListeners = new CopyOnWriteArrayList<>();

    private final CountDownLatch sessionSettled = new CountDownLatch(1);

    private volatile Session.SessionState state = Session.SessionState.NEW;
    private volatile Node remoteNode;
    private volatile Node localNode;
    private volatile SessionListener sessionListener;
    private String sessionId;
    private Exception failure;

    private Socket socket;
    private Writer writer;

    public ClientChannel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Returns once the session is established; throws TimeoutException if it is not within the
     * timeout and IOException if the connection or the session fails. Either way the channel is
     * then FAILED and closed.
     */
    public void establishSession(long timeout, TimeUnit unit) throws IOException, InterruptedException, TimeoutException {
        try {
            socket = new Socket(host, port);
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(reader);
                }
            }, "LIME channel " + host + ":" + port);
            thread.setDaemon(true);
            thread.start();

            Session session = new Session();
            session.setState(Session.SessionState.NEW);
            send(session);
        } catch (IOException e) {
            end(Session.SessionState.FAILED, e);
            throw e;
        }

        if (!sessionSettled.await(timeout, unit)) {
            end(Session.SessionState.FAILED, null);
            throw new TimeoutException("The session with " + host + ":" + port + " was not established in time");
        }
        if (state != Session.SessionState.ESTABLISHED) {
            throw new IOException("The session with " + host + ":" + port + " failed", failure);
        }
    }

    /**
     * Asks the server to finish an established session; any other session is just closed.
     */
    public void finishSession() throws IOException {
        if (state == Session.SessionState.ESTABLISHED) {
            state = Session.SessionState.FINISHING;
            Session session = new Session();
            session.setId(sessionId);
            session.setState(Session.SessionState.FINISHING);
            send(session);
        } else {
            end(Session.SessionState.FINISHED, null);
        }
    }

    public Session.SessionState getState() {
        return state;
    }

    /**
     * The server's node, from its session envelopes.
     */
    public Node getRemoteNode() {
        return remoteNode;
    }

    /**
     * This client's node, as the server established it.
     */
    public Node getLocalNode() {
        return localNode;
    }

    @Override
    public void sendCommand(Command command) throws IOException {
        send(command);
    }

    @Override
    public void sendMessage(Message message) throws IOException {
        send(message);
    }

    @Override
    public void addCommandListener(CommandChannelListener listener, boolean removeAfterReceive) {
        commandListeners.add(new Registration<>(listener, removeAfterReceive));
    }

    @Override
    public void removeCommandListener(CommandChannelListener listener) {
        for (Registration<CommandChannelListener> registration : commandListeners) {
            if (registration.listener == listener) {
                commandListeners.remove(registration);
            }
        }
    }

    @Override
    public void addMessageListener(MessageChannelListener listener, boolean removeAfterReceive) {
        messageListeners.add(new Registration<>(listener, removeAfterReceive));
    }

    @Override
    public void addNotificationListener(NotificationChannelListener listener, boolean removeAfterReceive) {
        notificationListeners.add(new Registration<>(listener, removeAfterReceive));
    }

    private synchronized void send(Envelope envelope) throws IOException {
        if (writer == null) {
            throw new IOException("The channel is not open");
        }
        writer.write(EnvelopeSerializer.serialize(envelope));
        writer.write('\n');
        writer.flush();
    }

    private void read(BufferedReader reader) {
        Exception cause = null;
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                try {
                    receive(EnvelopeSerializer.deserialize(line));
                } catch (RuntimeException e) {
                    // One bad envelope, or a listener that throws, does not end the session.
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            cause = e;
        }
        // The stream ended: after "finished" or "failed" this changes nothing; otherwise the
        // connection dropped.
        end(state == Session.SessionState.FINISHING ? Session.SessionState.FINISHED : Session.SessionState.FAILED,
                cause != null ? cause : new IOException("The server closed the connection"));
    }

    private void receive(Envelope envelope) throws IOException {
        if (envelope instanceof Session) {
            receiveSession((Session) envelope);
        } else if (envelope instanceof Message) {
            for (MessageChannelListener listener : receivers(messageListeners)) {
                listener.onReceiveMessage((Message) envelope);
            }
        } else if (envelope instanceof Command) {
            for (CommandChannelListener listener : receivers(commandListeners)) {
                listener.onReceiveCommand((Command) envelope);
            }
        } else if (envelope instanceof Notification) {
            for (NotificationChannelListener listener : receivers(notificationListeners)) {
                listener.onReceiveNotification((Notification) envelope);
            }
        }
    }

    private void receiveSession(Session session) throws IOException {
        switch (session.getState()) {
            case AUTHENTICATING:
                sessionId = session.getId();
                remoteNode = session.getFrom();
                state = Session.SessionState.AUTHENTICATING;
                Session authentication = new Session();
                authentication.setId(sessionId);
                authentication.setFrom(new Node(EnvelopeId.newId(), remoteNode.getDomain()));
                authentication.setState(Session.SessionState.AUTHENTICATING);
                authentication.setScheme("guest");
                send(authentication);
                break;
            case ESTABLISHED:
                remoteNode = session.getFrom();
                localNode = session.getTo();
                state = Session.SessionState.ESTABLISHED;
                sessionSettled.countDown();
                break;
            case FINISHED:
                end(Session.SessionState.FINISHED, null);
                break;
            case FAILED:
                end(Session.SessionState.FAILED, new IOException("The server failed the session"));
                break;
            default:
                break;
        }
    }

    /**
     * The listeners for one received envelope, dropping those registered for one envelope only.
     */
    private static <T> List<T> receivers(List<Registration<T>> registrations) {
        List<T> receivers = new ArrayList<>();
        for (Registration<T> registration : registrations) {
            receivers.add(registration.listener);
            if (registration.removeAfterReceive) {
                registrations.remove(registration);
            }
        }
        return receivers;
    }

    private void end(Session.SessionState endState, Exception cause) {
        Session.SessionState previous;
        synchronized (this) {
            previous = state;
            if (previous == Session.SessionState.FINISHED || previous == Session.SessionState.FAILED) {
                return;
            }
            state = endState;
            failure = cause;
            writer = null;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        sessionSettled.countDown();

        SessionListener listener = sessionListener;
        if (listener != null
                && (previous == Session.SessionState.ESTABLISHED || previous == Session.SessionState.FINISHING)) {
            if (endState == Session.SessionState.FINISHED) {
                listener.onSessionFinished(this);
            } else {
                listener.onSessionFailed(this, cause);
            }
        }
    }
}
