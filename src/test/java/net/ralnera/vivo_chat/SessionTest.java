/*
 * Tests the session a signed-in user gets when the app runs under StandInRunner. Each test starts
 * a fresh server with StandInServer.start(), writes the user's preferences, launches the app
 * through Screens.launch, and then lets Screens.waitUntil drive the main looper until the app's
 * state and the server's state agree. On the app side that state is SystemHost.service(), its
 * broadcasts and the activities it starts. On the server side it is server.chat sessions,
 * server.hub connections and server.iris aliases. Most tests begin with connected(), which only
 * returns once the session service has two live connections and the main screen shows its
 * categories.
 */
package net.ralnera.vivo_chat;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.ralnera.vivo_chat.activities.MainActivity_;
import net.ralnera.vivo_chat.activities.NoConnectionActivity_;
import net.ralnera.vivo_chat.clients.Connection;
import net.ralnera.vivo_chat.clients.LimeConnection;
import net.ralnera.vivo_chat.services.SessionManagerImpl_;
import net.ralnera.vivo_chat.services.SessionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.limeprotocol.EnvelopeId;
import org.limeprotocol.Message;
import org.limeprotocol.Node;
import org.limeprotocol.Session;
import org.limeprotocol.client.ClientChannel;
import org.limeprotocol.messaging.contents.PlainText;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.ChatApi;
import standin.IrisServer;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The chat session of a signed-in user, its session service and its two live connections. */
@RunWith(StandInRunner.class)
public class SessionTest {
    /**
     * Prefix of the Iris node of a user. Appending the user name gives the full node, as in
     * "noRoom@a." + DOMAIN + "/" + userName, and the part before '@' comes back as the broadcast's
     * room name.
     */
    private static final String ALIAS = "noRoom@a." + IrisServer.DOMAIN + "/";

    /**
     * A new server for every test, made in setUp before any preference is written.
     */
    private StandInServer server;
    private ChatPreferences_ preferences;
    /**
     * Set by connected() or by the unreachable-hub test; later checks read its finishing state.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    }

    /**
     * Launches the app for a user signed in with this number; waits until both connections are up
     * and the categories are shown (their fetch, still running, would make the session again).
     */
    private SessionService connected(String phone) {
        // The number must be stored before launch so that the app starts as a signed-in user
        // rather than showing sign-in.
        preferences.phoneNumber().put(phone);
        main = Screens.launch();
        // The null check comes first so isConnected never gets a null service. The wait ends only
        // once both the connections and the "Bate-papo" category are in place.
        Screens.waitUntil(() -> SystemHost.service() != null && isConnected(SystemHost.service())
                && RoomsTest.shows(main, "Bate-papo"));
        return SystemHost.service();
    }

    private boolean isConnected(SessionService service) {
        Connection[] connections = service.getConnections();
        // Connected means all of these at once: exactly two connections, the second one up, the
        // hub knowing this session id, and a foreground notification posted by the service.
        return connections.length == 2 && connections[1].isConnected() && server.hub.isConnected(service.getSessionId())
                && ((ShadowService) Shadow.extract(service)).getLastForegroundNotification() != null;
    }

    private static LimeConnection lime(SessionService service) {
        // Assumes the second connection is the LimeConnection; any other type throws
        // ClassCastException.
        return (LimeConnection) service.getConnections()[1];
    }

    /** The broadcasts of this action from now on. */
    private static List<Intent> broadcasts(String action) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        // The receiver is never unregistered here, so each call adds one more collector for the
        // rest of the test.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private ChatApi.Session serverSession(UUID id) {
        // Takes the same server.chat monitor as the other reads of sessions in this file. It
        // returns null when the server has no session with this id.
        synchronized (server.chat) {
            return server.chat.sessions.get(id);
        }
    }

    @Test
    public void signedInUserGetsAccountSessionAndConnectionsUntilTheNotificationExit() throws Exception {
        // A stored session the server doesn't know is replaced.
        UUID stale = UUID.randomUUID();
        // A random id the server never issued, so the app has to make a new session and overwrite
        // this preference.
        preferences.activeSessionId().put(stale.toString());
        SessionService service = connected("11900000411");

        String userName = preferences.userName().get();
        // The generated name is "Anonimo" followed by one to five digits, for example
        // "Anonimo417".
        assertTrue(userName.matches("Anonimo\\d{1,5}"));
        ChatApi.Account account = server.chat.accountNamed(userName);
        assertEquals(account.idAccount, (int) preferences.accountId().get());
        assertEquals("chatpass2016", account.password);
        assertEquals(Integer.valueOf(9), account.idStore);

        UUID id = service.getSessionId();
        assertNotEquals(stale, id);
        assertEquals(id.toString(), preferences.activeSessionId().get());
        ChatApi.Session session = serverSession(id);
        assertEquals(account.idAccount, session.idAccount);
        // The stored number gains the country prefix: "11900000411" becomes "5511900000411".
        assertEquals("5511900000411", session.profileIdentifier);
        assertEquals("https://app.chatserver.example/portal/api/events", session.callbackUri);
        assertEquals(Integer.valueOf(1), session.idProfileType);
        assertEquals(Integer.valueOf(2), session.idInterface);

        Notification notification = ((ShadowService) Shadow.extract(service)).getLastForegroundNotification();
        // Bit test on the flags: the notification must be ongoing, whatever other flags it has.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(main.getString(R.string.navigation_disconnect), notification.actions[0].title.toString());

        // Its exit action ends the connections, the service and the screens.
        notification.actions[0].actionIntent.send();
        // The channel is taken before the wait so that its FINISHED state can be checked after the
        // service is gone.
        ClientChannel channel = lime(service).getClientChannel();
        Screens.waitUntil(() -> SystemHost.service() == null && !server.hub.isConnected(id)
                && channel.getState() == Session.SessionState.FINISHED && main.isFinishing());
    }

    @Test
    public void storedSessionIsReusedAndClosedOnDisconnect() throws Exception {
        Integer idAccount = server.chat.createAccount("Rui4012", "chatpass2016", 9);
        // The account and session already exist on the server, and the preferences point at them,
        // so connecting has to reuse the stored id.
        UUID stored = server.chat.createSession("Rui4012", "chatpass2016", "5511900000412");
        preferences.userName().put("Rui4012");
        preferences.password().put("chatpass2016");
        preferences.accountId().put(idAccount);
        preferences.activeSessionId().put(stored.toString());

        assertEquals(stored, connected("11900000412").getSessionId());
        synchronized (server.chat) {
            // Exactly one session for the account shows that no second session was made alongside
            // the stored one.
            assertEquals(1, server.chat.sessions.values().stream().filter(s -> s.idAccount == idAccount).count());
        }

        // The drawer's disconnect ends the session on the server too.
        ((MainActivity_) main).onNavigationDrawerItemSelected(7);
        // The preference must be removed, not just emptied, because exists() is what is checked.
        Screens.waitUntil(() -> SystemHost.service() == null && serverSession(stored) == null
                && !preferences.activeSessionId().exists());
    }

    @Test
    public void hubEventsReachTheAppUntilTheServerClosesTheSession() throws Exception {
        UUID id = connected("11900000413").getSessionId();
        // Receivers are registered after connecting, so only events from this point on are
        // collected.
        List<Intent> messages = broadcasts("net.ralnera.vivo_chat.RoomMessage");
        List<Intent> closed = broadcasts(Constants.ACTION_CLOSE_SESSION);

        server.hub.push(id, "onRoomMessage", "Ana", "oi", 7);
        Screens.waitUntil(() -> messages.size() == 1);
        assertEquals("Ana", messages.get(0).getStringExtra("userName"));
        assertEquals("oi", messages.get(0).getStringExtra("text"));
        // The room id arrives as a serializable extra; assertEquals boxes 7 to Integer, so the
        // extra must be an Integer 7.
        assertEquals(7, messages.get(0).getSerializableExtra("idRoom"));
        // Only this app's receivers get it.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), messages.get(0).getPackage());

        // The server ends the session: its connection and service end, and a new session is made.
        server.chat.closeSession(id);
        // The service may be gone or already running a different session; either passes.
        // storedSessionIsKnown proves that a new session was stored and that the server knows it.
        Screens.waitUntil(() -> closed.size() == 1 && !server.hub.isConnected(id)
                && (SystemHost.service() == null || !id.equals(SystemHost.service().getSessionId()))
                && storedSessionIsKnown());
    }

    @Test
    public void sessionTheServerForgotIsReplacedAndItsServiceStarted() throws Exception {
        UUID old = connected("11900000416").getSessionId();
        synchronized (server.chat) {
            // The session is removed without any close event, so the app only learns of it on its
            // next use.
            server.chat.sessions.remove(old);
        }
        // The next use of the session finds it gone.
        UUID id = SessionManagerImpl_.getInstance_(RuntimeEnvironment.getApplication()).getSessionId();
        assertNotEquals(old, id);
        Screens.waitUntil(() -> SystemHost.service() != null && id.equals(SystemHost.service().getSessionId())
                && isConnected(SystemHost.service()));
    }

    private boolean storedSessionIsKnown() {
        String stored = preferences.activeSessionId().get();
        // An empty preference means no stored session. The && stops UUID.fromString from being
        // given the empty string, which it would reject.
        return !stored.isEmpty() && serverSession(UUID.fromString(stored)) != null;
    }

    @Test
    public void irisConnectionRegistersTheNicknameAndDeliversMessages() throws Exception {
        connected("11900000414");
        String me = ALIAS + preferences.userName().get();
        // Messages can only be routed to this user once the server holds an alias for its node.
        Screens.waitUntil(() -> server.iris.aliases.containsKey(me));

        List<Intent> texts = broadcasts("net.ralnera.vivo_chat.MultimediaTextMessage");
        // Another user on Iris writes to this one.
        ClientChannel other = new ClientChannel(IrisServer.DOMAIN, IrisServer.PORT);
        // A second client session on the same Iris server, opened with a five-second timeout.
        other.establishSession(5, TimeUnit.SECONDS);
        Message message = new Message();
        message.setId(EnvelopeId.newId());
        message.setFrom(Node.parse(ALIAS + "Bia"));
        message.setTo(Node.parse(me));
        message.setContent(new PlainText("oi"));
        other.sendMessage(message);
        // The other client's session is finished only after delivery, before the asserts run.
        Screens.waitUntil(() -> texts.size() == 1);
        other.finishSession();
        assertEquals("Bia", texts.get(0).getStringExtra("userName"));
        assertEquals("noRoom", texts.get(0).getStringExtra("roomName"));
        assertEquals("oi", texts.get(0).getStringExtra("text"));
    }

    @Test
    public void droppedConnections() throws Exception {
        SessionService service = connected("11900000415");
        UUID id = service.getSessionId();
        // Captured early because the channel itself, not the service, reports FAILED.
        ClientChannel channel = lime(service).getClientChannel();

        // The Iris server drops the connection: the user is told; the session service goes on.
        String me = ALIAS + preferences.userName().get();
        Screens.waitUntil(() -> server.iris.aliases.containsKey(me));
        // Closing the server's end of the alias drops the Iris connection while leaving the hub
        // untouched.
        server.iris.aliases.get(me).close();
        Screens.waitUntil(() -> channel.getState() == Session.SessionState.FAILED && noConnectionShown());
        // An Iris drop leaves both the service and the hub connection in place.
        assertTrue(SystemHost.service() == service && server.hub.isConnected(id));

        // The hub ends the stream: the session service ends.
        server.hub.close(id);
        Screens.waitUntil(() -> SystemHost.service() == null);
        assertFalse(server.hub.isConnected(id));
    }

    @Test
    public void unreachableHubIsReported() {
        // Reset in finally so that a timed-out wait still leaves the hub reachable.
        server.hub.unreachable = true;
        try {
            preferences.phoneNumber().put("11900000417");
            main = Screens.launch();
            Screens.waitUntil(SessionTest::noConnectionShown);
        } finally {
            server.hub.unreachable = false;
        }
    }

    private static boolean noConnectionShown() {
        // Drains Screens' queue of started activities and discards every intent taken before a
        // NoConnectionActivity_ one. The result is false once the queue is empty.
        for (Intent intent; (intent = Screens.nextIntent()) != null; ) {
            if (intent.getComponent().getClassName().equals(NoConnectionActivity_.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
