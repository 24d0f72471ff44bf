/*
 * Robolectric tests that drive the app's screens against the StandInServer and its Iris part, with
 * IrisPeer objects acting as the other users. Each test signs in under its own phone number, so
 * the tests' accounts stay apart. The static helpers chain into one path: nearby opens the
 * category, locatedAt stores and publishes a location, rows and tapRow read and use the nearby
 * list, and createRoom, opened and enter go on from there to a room. The tests then assert on the
 * server's maps (locations, aliases, groups, rooms), on what peers receive, and on toasts, intents
 * and preferences.
 */
package net.ralnera.vivo_chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.ralnera.vivo_chat.activities.CreateGeoRoomActivity_;
import net.ralnera.vivo_chat.activities.MultimediaRoomActivity;
import net.ralnera.vivo_chat.activities.MultimediaRoomActivity_;
import net.ralnera.vivo_chat.activities.NearbyPeopleActivity_;
import net.ralnera.vivo_chat.activities.P2PRoomActivity_;
import net.ralnera.vivo_chat.activities.RoomActivity_;
import net.ralnera.vivo_chat.activities.SubscriptionActivity_;
import net.ralnera.vivo_chat.adapters.models.GeoObject;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.clients.models.PeerConversation;
import net.ralnera.vivo_chat.clients.models.RoomEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.limeprotocol.LimeUri;
import org.limeprotocol.Node;
import org.limeprotocol.messaging.contents.PlainText;
import org.limeprotocol.messaging.resources.GroupMember;
import org.limeprotocol.network.ChannelExtensions;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.IrisServer;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Location, nearby people and geo rooms, P2P conversations and the multimedia room, over Iris. */
@RunWith(StandInRunner.class)
public class IrisTest {
    /**
     * Reads and writes the same preferences the app uses, so a put here changes the app's
     * behaviour, and the app's stored location and user name can be asserted on.
     */
    private final ChatPreferences_ preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    private StandInServer server;
    private IrisServer iris;

    @Before
    public void setUp() throws Exception {
        // The server and its Iris part are fresh handles for each test; the Iris maps are asserted
        // on directly.
        server = StandInServer.start();
        iris = server.iris;
        // Locations other tests left would count as people here.
        iris.locations.clear();
    }

    /**
     * With paid false the account has no talkable subscription, which the subscription test relies
     * on.
     */
    private Activity signedIn(String phoneNumber, boolean paid) {
        return Users.signedIn(server, phoneNumber, paid);
    }

    /** The user's own Iris node. */
    private static String me() {
        // Built from the stored user name on each call, so it gives the new node after a nickname
        // change. It has the form noRoom@USERS/name, which is the key under which Iris records the
        // user's location and alias.
        return IrisPeer.user(new ChatPreferences_(RuntimeEnvironment.getApplication()).userName().get()).toString();
    }

    /** Taps the main screen's nearby category. */
    static Activity nearby(Activity main) {
        // Waiting for the category's label ensures the list has been filled before a child is
        // tapped by index.
        ViewGroup categories = (ViewGroup) main.findViewById(R.id.list);
        Screens.waitUntil(() -> Screens.texts(main).contains("Próximo a mim"));
        // The seventh category, where the code adds it.
        categories.getChildAt(6).performClick();
        // The loop takes started intents one by one and drops any that are not the nearby screen.
        // Without it, a leftover intent from an earlier visit would be started instead.
        Intent nearby;
        do {
            // What an earlier visit started late, e.g. the subscription offer, is left.
            nearby = Users.started();
        } while (!nearby.getComponent().getClassName().equals(NearbyPeopleActivity_.class.getName()));
        // The returned activity is the nearby screen itself, not main.
        return Screens.start(nearby);
    }

    /** The device's location, which the nearby screen starts following, is stored and published. */
    static void locatedAt(Activity main, double latitude, double longitude) throws Exception {
        // The nearby screen must be open before the device reports a position, because that screen
        // starts following the location.
        Activity first = nearby(main);
        IrisPeer.deviceAt(latitude, longitude);
        // The static helper has no test field, so it reaches the Iris maps through
        // StandInServer.start.
        IrisServer iris = StandInServer.start().iris;
        // Without a stored location the first nearby screen can list nothing and finishes. Waiting
        // for that as well keeps it from interfering with the next nearby call.
        Screens.waitUntil(() -> iris.locations.containsKey(me()) && first.isFinishing());
    }

    /** The nearby list once loaded: section titles and the names of people and rooms. */
    static List<String> rows(Activity nearby) {
        ListView list = (ListView) nearby.findViewById(R.id.list_view);
        // The adapter is set only once the list is loaded, so this wait is what makes rows usable
        // as a load barrier.
        Screens.waitUntil(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Section titles are plain items read through toString; people and rooms are
            // GeoObjects read by their name, e.g. "Vizinho1" or "Praia".
            rows.add(item instanceof GeoObject ? ((GeoObject) item).getObjectName() : item.toString());
        }
        return rows;
    }

    /** Taps a row of the nearby list, again until the subscription check lets it, and returns what it started. */
    static Intent tapRow(Activity nearby, int position) {
        ListView list = (ListView) nearby.findViewById(R.id.list_view);
        Intent[] started = new Intent[1];
        // The click is repeated inside the wait because early taps can be held back by the
        // subscription check and start nothing. A null from nextIntent means nothing was started
        // yet.
        Screens.waitUntil(() -> {
            list.performItemClick(null, position, position);
            return (started[0] = Screens.nextIntent()) != null;
        });
        return started[0];
    }

    /** The create screen, opened from the nearby one, after the user asked for a room of that name. */
    static Activity createRoom(Activity nearby, String name) {
        // The result is discarded; the call only waits for the list to load before the create
        // button is tapped.
        rows(nearby);
        nearby.findViewById(R.id.create_room_btn).performClick();
        Activity create = Screens.next(nearby);
        ((EditText) create.findViewById(R.id.geo_rooms_name)).setText(name);
        create.findViewById(R.id.create_geo_room).performClick();
        return create;
    }

    /** The screen the finishing one started. */
    static Intent opened(Activity finishing) {
        // The create screen finishes once the room exists, and only then has it started the room
        // screen.
        Screens.waitUntil(finishing::isFinishing);
        return Screens.nextIntent();
    }

    /** The room screen, past the nickname step, once the user is in. */
    static Activity enter(Intent roomIntent) {
        Activity room = Screens.start(roomIntent);
        // Entering a room first opens the nickname screen. Its confirm result has to be handed
        // back to the room before the room's content frame shows.
        Activity nickname = Screens.next(room);
        nickname.findViewById(R.id.my_profile_confirm).performClick();
        Users.returnResult(room, nickname);
        Screens.waitUntil(() -> room.findViewById(R.id.container_frame).isShown());
        return room;
    }

    /** The user, located there, invites the peer found nearby, who accepts: the P2P screen, ready. */
    static Activity conversation(Activity main, IrisPeer peer, double latitude, double longitude) throws Exception {
        locatedAt(main, latitude, longitude);
        // Placed 0.01 degrees north, about 1.1 km away, so the peer lands in the first section.
        // Row 0 is that section's title and row 1 is the peer.
        peer.publish(IrisPeer.user(peer.name), latitude + 0.01, longitude);
        Activity p2p = Screens.start(tapRow(nearby(main), 1));
        assertTrue(p2p instanceof P2PRoomActivity_);
        assertEquals(peer.name, p2p.getTitle().toString());

        // Nothing can be typed until the other user accepts the invitation.
        assertEquals(PeerConversation.EventType.REQUEST, peer.await(PeerConversation.class).getType());
        EditText field = (EditText) p2p.findViewById(R.id.room_message);
        assertFalse(field.isEnabled());
        PeerConversation accept = new PeerConversation();
        accept.setType(PeerConversation.EventType.ACCEPT);
        peer.send(Node.parse(me()), accept);
        Screens.waitUntil(field::isEnabled);
        return p2p;
    }

    /** The texts of the screen's messages. */
    private static List<String> messages(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.room_message_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((RoomMessageModel) list.getItemAtPosition(i)).getMessage());
        }
        return texts;
    }

    @Test
    public void deviceLocationIsStoredAndPublished() {
        Activity main = signedIn("11966660001", false);
        // With location use not allowed, a reported position must not be stored, so the latitude
        // stays empty.
        preferences.canUseUserLocation().put(false);
        nearby(main);
        IrisPeer.deviceAt(-22.9, -43.2);
        Screens.waitUntil(() -> true);
        // Read after letting pending work run once, so a late store would still have shown up.
        assertEquals("", preferences.latitudeUserLocation().get());

        // The user allows it.
        Users.answerDialog(AlertDialog.BUTTON_POSITIVE);
        IrisPeer.deviceAt(-22.9, -43.2);
        // After consent the same position is published to Iris exactly and stored as text
        // ("-22.9", "-43.2").
        Screens.waitUntil(() -> iris.locations.containsKey(me()));
        assertEquals(-22.9, iris.locations.get(me()).latitude, 1e-9);
        assertEquals(-43.2, iris.locations.get(me()).longitude, 1e-9);
        assertEquals("-22.9", preferences.latitudeUserLocation().get());
        assertEquals("-43.2", preferences.longitudeUserLocation().get());
    }

    @Test
    public void nearbyPeopleAndRoomsByDistance() throws Exception {
        Activity main = signedIn("11966660002", true);
        // Without a stored location nothing can be listed.
        Activity first = nearby(main);
        // The first visit has no stored location, so it finishes with the can-not-list toast.
        Screens.waitUntil(first::isFinishing);
        assertEquals(first.getString(R.string.can_not_list_users_near), ShadowToast.getTextOfLatestToast());

        IrisPeer.deviceAt(-23.0, -46.0);
        Screens.waitUntil(() -> iris.locations.containsKey(me()));
        IrisPeer peer = new IrisPeer("Vizinho1");
        // About 111 km a degree of latitude.
        peer.publish(IrisPeer.user("Vizinho1"), -23.018, -46.0);
        peer.publish(IrisPeer.user("Vizinho2"), -23.09, -46.0);
        peer.publish(IrisPeer.user("Vizinho3"), -23.27, -46.0);
        peer.publish(IrisPeer.user("Longe"), -23.72, -46.0);
        // A geo room's node name is "id#name": here room id 7, listed as Praia.
        peer.publish(new Node("geoRoom", IrisPeer.USERS, "7#Praia"), -23.027, -46.0);

        Activity nearby = nearby(main);
        assertEquals(Arrays.asList("Até 5 km", "Vizinho1", "Praia", "Entre 5 e 15 km", "Vizinho2",
                "Entre 15 e 50 km", "Vizinho3"), rows(nearby));
        // Three people are counted; the room and the unlisted user are not.
        assertEquals("3", ((TextView) nearby.findViewById(R.id.userCount)).getText().toString());

        // A room opens.
        Intent room = tapRow(nearby, 2);
        assertTrue(nearby.isFinishing());
        assertEquals(RoomActivity_.class.getName(), room.getComponent().getClassName());
        assertEquals(7, room.getIntExtra("roomId", 0));
        // The geo room opens in category 1, the personal room category.
        assertEquals(1, room.getIntExtra("categoryId", 0));
    }

    @Test
    public void p2pConversation() throws Exception {
        IrisPeer peer = new IrisPeer("Amiga1");
        Activity p2p = conversation(signedIn("11966660003", true), peer, -10.0, -50.0);

        ((EditText) p2p.findViewById(R.id.room_message)).setText("Oi, tudo bem?");
        p2p.findViewById(R.id.room_send_message_button).performClick();
        // The typed text reaches the peer as PlainText, and the peer's reply is shown in the list.
        assertEquals("Oi, tudo bem?", peer.await(PlainText.class).getText());
        peer.send(Node.parse(me()), new PlainText("Tudo, e você?"));
        Screens.waitUntil(() -> messages(p2p).contains("Tudo, e você?"));

        // Leaving ends the conversation for the other user too.
        p2p.onBackPressed();
        Users.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(p2p.isFinishing());
        // LEAVE is only sent after the confirm dialog's positive answer.
        assertEquals(PeerConversation.EventType.LEAVE, peer.await(PeerConversation.class).getType());
    }

    @Test
    public void nearbyPeopleNeedATalkableSubscription() throws Exception {
        Activity main = signedIn("11966660004", false);
        locatedAt(main, -12.0, -38.0);
        IrisPeer peer = new IrisPeer("Amigo2");
        peer.publish(IrisPeer.user("Amigo2"), -12.01, -38.0);
        Activity nearby = nearby(main);
        assertEquals(Arrays.asList("Até 5 km", "Amigo2"), rows(nearby));
        // Without a subscription, the nearby screen opens the subscription offer by itself.
        Intent subscription = Users.started();
        assertEquals(SubscriptionActivity_.class.getName(), subscription.getComponent().getClassName());

        ((ListView) nearby.findViewById(R.id.list_view)).performItemClick(null, 1, 1);
        Screens.waitUntil(() -> nearby.getString(R.string.processing_subscription).equals(ShadowToast.getTextOfLatestToast()));
        // While the subscription is being processed, a tap sends no invitation.
        assertNull(peer.content(PeerConversation.class));
        // Cancelling the offer leads to the toast saying an unsubscribed user cannot interact.
        Screens.activity(nearby).receiveResult(subscription, Activity.RESULT_CANCELED, null);
        Screens.waitUntil(() -> nearby.getString(R.string.unsubscribe_user_cannot_interact_in_the_room)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createGeoRoomAndInviteNearbyUsers() throws Exception {
        Activity main = signedIn("11966660005", true);
        locatedAt(main, -5.0, -40.0);
        IrisPeer near = new IrisPeer("Perto1");
        // Near is about 1.1 km away and far is about 11 km away, so only near falls within the
        // room's reach.
        near.publish(IrisPeer.user("Perto1"), -5.01, -40.0);
        IrisPeer far = new IrisPeer("Longe1");
        far.publish(IrisPeer.user("Longe1"), -5.1, -40.0);
        Intent room = opened(createRoom(nearby(main), "Sala Côté!"));
        assertEquals(RoomActivity_.class.getName(), room.getComponent().getClassName());
        int roomId = room.getIntExtra("roomId", 0);
        // The server's room map is read while holding the lock on server.chat.
        synchronized (server.chat) {
            // The name sent as "Sala Côté!" is stored with the accents, space and punctuation
            // dropped.
            assertEquals("SalaCote", server.chat.rooms.get(roomId).name);
            assertEquals(1, server.chat.rooms.get(roomId).idCategory);
        }
        String geoRoom = "geoRoom@" + IrisPeer.USERS + "/" + roomId + "#SalaCote";
        assertTrue(iris.aliases.containsKey(geoRoom));
        // The room is published at the creator's stored latitude.
        assertEquals(-5.0, iris.locations.get(geoRoom).latitude, 1e-9);

        // Only the user within the chosen 5 km is invited.
        GeoRoomConversation invitation = near.await(GeoRoomConversation.class);
        assertEquals(roomId, invitation.getIdRoom());
        assertEquals(GeoRoomConversation.GeoEventType.REQUEST, invitation.getType());
        assertNull(far.content(GeoRoomConversation.class));

        // One room per 10 minutes.
        Activity create = createRoom(nearby(main), "OutraSala");
        Screens.waitUntil(() -> create.getString(R.string.forbiddenTimeSpace).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void geoRoomFromAScreenWithoutATheme() throws Exception {
        Activity main = signedIn("11966660008", true);
        locatedAt(main, -9.0, -36.0);
        // Started straight from main with an empty user list and no category theme; room creation
        // must still open the room screen.
        Activity create = Screens.start(CreateGeoRoomActivity_.intent(main).usersFetched(new ArrayList<>()).get());
        ((EditText) create.findViewById(R.id.geo_rooms_name)).setText("SemTema");
        create.findViewById(R.id.create_geo_room).performClick();
        assertEquals(RoomActivity_.class.getName(), opened(create).getComponent().getClassName());
    }

    @Test
    public void oldLocationsAreRemoved() throws Exception {
        Activity main = signedIn("11966660006", true);
        locatedAt(main, -8.0, -35.0);
        // Creating the room publishes a location under its geoRoom node, which must disappear when
        // the last person leaves.
        Intent roomIntent = opened(createRoom(nearby(main), "Forro"));
        String geoRoom = "geoRoom@" + IrisPeer.USERS + "/" + roomIntent.getIntExtra("roomId", 0) + "#Forro";
        assertTrue(iris.locations.containsKey(geoRoom));

        // The last one to leave the geo room closes it.
        Activity room = enter(roomIntent);
        assertEquals("Forro", room.getTitle().toString());
        RoomsTest.knows(preferences.userName().get());
        room.onBackPressed();
        Users.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // After the confirm dialog, the geo room's location is removed from Iris.
        Screens.waitUntil(() -> !iris.locations.containsKey(geoRoom));

        // A new nickname: nobody sees the old one nearby any more, and Iris knows the new one.
        String old = me();
        Activity profile = Users.profile(main);
        EditText nickname = (EditText) profile.findViewById(R.id.my_profile_nickname);
        // Appending "b" works because the node string ends with the nickname, so the new node is
        // old + "b".
        nickname.setText(nickname.getText() + "b");
        profile.findViewById(R.id.my_profile_confirm).performClick();
        // The old node's location must be gone, and the alias for the new name must be registered.
        Screens.waitUntil(() -> !iris.locations.containsKey(old) && iris.aliases.containsKey(old + "b"));
    }

    @Test
    public void multimediaGroupRoom() throws Exception {
        Activity main = signedIn("11966660007", true);
        String myName = preferences.userName().get();
        IrisPeer peer = new IrisPeer("Membro1");
        Node group = new Node("Iris", IrisServer.GROUPS_DOMAIN);
        // The peer joins the "Iris" group as Membro1 before the user does, so it gets the user's
        // JOINED event and the group's messages.
        ChannelExtensions.setResource(peer.channel, new LimeUri("/groups/" + group + "/members"), null,
                new GroupMember() {{ setAddress(Node.parse("Membro1")); }});

        // Room id -1 opens the group room by name alone.
        Activity room = Screens.start(MultimediaRoomActivity_.intent(main).roomName("Iris").roomId(-1).get());
        Activity nickname = Screens.next(room);
        // A message to the user alone, before the room is joined, is no message of the room.
        List<String> texts = new ArrayList<>();
        // Texts the app broadcasts for multimedia messages are collected here. The message sent
        // before joining must arrive only as such a broadcast, not as a room message.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                texts.add(intent.getStringExtra("text"));
            }
        }, new IntentFilter("net.ralnera.vivo_chat.MultimediaTextMessage"));
        peer.send(Node.parse(me()), new PlainText("Oi"));
        Screens.waitUntil(() -> texts.contains("Oi"));
        Screens.waitUntil(() -> true);
        nickname.findViewById(R.id.my_profile_confirm).performClick();
        Users.returnResult(room, nickname);
        Screens.waitUntil(() -> "Iris".equals(room.getTitle().toString()));
        // Joining adds the user's name to the group on Iris.
        assertTrue(iris.groups.get(group.toString()).containsKey(myName));
        assertEquals(RoomEvent.Event.JOINED, peer.await(RoomEvent.class).getEvent());

        // Messages go to every member, one after another.
        for (String text : new String[]{"Olá, grupo", "Tudo bem?"}) {
            ((EditText) room.findViewById(R.id.room_message)).setText(text);
            room.findViewById(R.id.room_send_message_button).performClick();
            assertEquals(text, peer.await(PlainText.class).getText());
            // The next text is typed only once the field has been cleared after the send, which
            // keeps the two sends in order.
            Screens.waitUntil(() -> ((EditText) room.findViewById(R.id.room_message)).getText().length() == 0);
        }
        // A message sent to the group node appears in the room's list.
        peer.send(group, new PlainText("Bem-vindo!"));
        Screens.waitUntil(() -> messages(room).contains("Bem-vindo!"));

        // Leaving takes the user out of the group.
        room.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Users.answerDialog(AlertDialog.BUTTON_POSITIVE);
        Screens.waitUntil(() -> !iris.groups.get(group.toString()).containsKey(myName));
        assertTrue(room.isFinishing());

        // Once closed, it lets the session service go.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(room);
        // After the screen is destroyed, no service connection whose class belongs to the
        // multimedia room activity may stay bound to the application.
        assertTrue(Shadow.<ShadowApplication>extract(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .stream().noneMatch(bound -> bound.getClass().getName().startsWith(MultimediaRoomActivity.class.getName())));
    }
}
