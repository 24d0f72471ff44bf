package net.ralnera.vivo_chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import net.ralnera.vivo_chat.activities.MyProfileActivity_;
import net.ralnera.vivo_chat.activities.RoomActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.CarrierApi;
import standin.ChatApi;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Chat rooms on the stand-in server; the other person is played through the server's own hooks. */
@RunWith(StandInRunner.class)
public class RoomsTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /** The app's singletons and static caches would outlive this test's application: each test starts as a new process. */
    static void newProcess() throws Exception {
        for (String name : new String[]{"services.SessionManagerImpl_", "services.IrisChatManager_",
                "services.GeoLocationManagerImpl_", "utils.P2PFakeRoom_", "adapters.helpers.UsersOnRoom_",
                "mediahandlers.AudioManager_", "mediahandlers.VideoManager_"}) {
            java.lang.reflect.Field instance = Class.forName("net.ralnera.vivo_chat." + name).getDeclaredField("instance_");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        net.ralnera.vivo_chat.adapters.helpers.UsersOnRoom.removeAll();
        java.lang.reflect.Field cache = net.ralnera.vivo_chat.services.SubscriptionManager.class.getDeclaredField("subscriptionCache");
        cache.setAccessible(true);
        java.lang.reflect.Constructor<?> empty = cache.getType().getDeclaredConstructor();
        empty.setAccessible(true);
        cache.set(null, empty.newInstance());
    }

    static ChatApi chat() {
        try {
            return StandInServer.start().chat;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A paid subscription for the line: test code only. */
    static void paid(String phone) throws Exception {
        CarrierApi.Subscription subscription = new CarrierApi.Subscription();
        subscription.hasToRenew = true;
        subscription.isPending = false;
        subscription.isTrial = false;
        subscription.idPackage = 3613;
        StandInServer.start().carrier.subscriptions.put("55" + phone, subscription);
    }

    static ChatPreferences_ preferences() {
        return new ChatPreferences_(RuntimeEnvironment.getApplication());
    }

    /** A signed-in user: the main screen, once the session is made. */
    static Activity mainScreen(String phone) {
        preferences().phoneNumber().put(phone);
        Activity main = Screens.launch();
        Screens.waitUntil(() -> find(main, "Bate-papo") != null);
        return main;
    }

    /** Another person in the room, with a paid line and an open session. */
    static UUID other(String name, String phone, Integer idRoom) throws Exception {
        paid(phone);
        chat().createAccount(name, "x", 1);
        UUID session = chat().createSession(name, "x", "55" + phone);
        if (idRoom != null) {
            assertEquals(200, chat().joinRoom(session, idRoom));
        }
        return session;
    }

    static int roomNamed(String name) {
        synchronized (chat()) {
            return chat().rooms.values().stream().filter(r -> r.name.equals(name)).findFirst().get().idRoom;
        }
    }

    static UUID sessionOf(String userName) {
        synchronized (chat()) {
            int account = chat().accountNamed(userName).idAccount;
            return chat().sessions.values().stream().filter(s -> s.idAccount == account).findFirst().get().idSession;
        }
    }

    static boolean inRoom(UUID session, int idRoom) {
        synchronized (chat()) {
            return chat().rooms.get(idRoom).members.contains(session);
        }
    }

    /** From the main screen: the category, the room, the nickname step, then the room entered. */
    static Activity enterRoom(Activity main, String category, String roomName) {
        tap(main, category);
        Activity list = Screens.next(main);
        tap(list, roomName);
        Activity room = Screens.next(list);
        if (!preferences().keepAccountInformation().get()) {
            Activity profile = Screens.next(room);
            assertTrue(profile instanceof MyProfileActivity_);
            tap(profile, profile.getString(R.string.my_profile_confirm));
            returnTo(room, profile);
        }
        Screens.waitUntil(() -> room.getTitle().toString().equals(roomName));
        return room;
    }

    /** Opens a room directly with the extras the list gives it. */
    static Activity openRoom(int idRoom, int idCategory, int idClassification) {
        preferences().keepAccountInformation().put(true);
        return Screens.start(RoomActivity_.intent(RuntimeEnvironment.getApplication()).roomId(idRoom)
                .categoryId(idCategory).classificationId(idClassification).get());
    }

    /** Hands a finished screen's result to the screen that started it. */
    static void returnTo(Activity parent, Activity child) {
        Screens.waitUntil(child::isFinishing);
        Screens.activity(parent).receiveResult(child.getIntent(), Screens.activity(child).getResultCode(),
                Screens.activity(child).getResultIntent());
        Screens.waitUntil(() -> true);
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text: its clickable view, or its row in a list (scrolled to if needed). */
    static void tap(Activity activity, String text) {
        Screens.waitUntil(() -> tap(activity.getWindow().getDecorView(), text, find(activity, text)));
        Screens.waitUntil(() -> true);
    }

    private static boolean tap(View root, String text, View found) {
        for (View view = found; view != null; view = (View) view.getParent()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position)) || true;
            } else if (view.hasOnClickListeners()) {
                return view.performClick() || true;
            }
        }
        if (root instanceof AdapterView && root.getVisibility() == View.VISIBLE) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, text) != null) {
                    return list.performItemClick(row, i, list.getItemIdAtPosition(i)) || true;
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (tap(((ViewGroup) root).getChildAt(i), text, null)) {
                return true;
            }
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void send(Activity room, String text) {
        type(room, R.id.room_message, text);
        room.findViewById(R.id.room_send_message_button).performClick();
    }

    static AlertDialog dialog(String message) {
        AlertDialog[] dialog = new AlertDialog[1];
        Screens.waitUntil(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
                && message.equals(String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog[0])).getMessage())));
        return dialog[0];
    }

    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Screens.waitUntil(() -> true);
    }

    static void waitForToast(Activity activity, int id, Object... args) {
        String text = activity.getString(id, args);
        Screens.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }


    /** The room's rows as "type user: text". */
    static java.util.List<String> rows(Activity room) {
        android.widget.ListView list = (android.widget.ListView) room.findViewById(R.id.room_message_list);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            net.ralnera.vivo_chat.adapters.models.RoomMessageModel row =
                    (net.ralnera.vivo_chat.adapters.models.RoomMessageModel) list.getAdapter().getItem(i);
            rows.add(row.getType() + " " + row.getUserName() + ": " + row.getMessage());
        }
        return rows;
    }

    static void waitForRow(Activity room, String row) {
        Screens.waitUntil(() -> rows(room).contains(row));
    }

    static java.util.List<String> messages() {
        synchronized (chat()) {
            java.util.List<String> found = new java.util.ArrayList<>();
            for (ChatApi.Message message : chat().messages) {
                found.add(message.kind + " " + message.userName + ">" + message.destinationUserName + ": " + message.text);
            }
            return found;
        }
    }

    /** Taps the sender of the person's message, then the profile's menu item; back in the room. */
    static void chooseOnProfile(Activity room, String userName, int item) {
        tap(room, userName + room.getString(R.string.message_notice_text) + ":");
        Activity profile = Screens.next(room);
        tap(profile, profile.getString(item));
        returnTo(room, profile);
    }

    @Test
    public void enterAndLeaveARoom() throws Exception {
        paid("11970000001");
        int idRoom = roomNamed("Bate-papo 2");
        Activity main = mainScreen("11970000001");
        String first = preferences().userName().get();

        // The list of the category, then the nickname step before the first room.
        tap(main, "Bate-papo");
        Activity list = Screens.next(main);
        tap(list, "Bate-papo 2");
        assertTrue(list.isFinishing());
        Activity room = Screens.next(list);
        assertEquals(2, room.getIntent().getIntExtra("categoryId", 0));
        Activity profile = Screens.next(room);
        assertTrue(profile instanceof MyProfileActivity_);
        assertTrue(profile.getIntent().getBooleanExtra("isUpdateAccount", false));
        assertEquals(first, ((EditText) profile.findViewById(R.id.my_profile_nickname)).getText().toString());
        type(profile, R.id.my_profile_nickname, "Carla7001");
        tap(profile, profile.getString(R.string.my_profile_confirm));
        returnTo(room, profile);

        // The new nickname is the account's, and the room is entered under it.
        Screens.waitUntil(() -> room.getTitle().toString().equals("Bate-papo 2"));
        assertEquals("Carla7001", preferences().userName().get());
        assertTrue(preferences().keepAccountInformation().get());
        UUID session = sessionOf("Carla7001");
        assertTrue(inRoom(session, idRoom));
        assertEquals(idRoom, (int) preferences().lastRoomId().get());

        // Leaving asks first, then the server lets the session go.
        room.onBackPressed();
        answer(dialog(room.getString(R.string.room_exit_confirmation_message)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(room.isFinishing());
        Screens.waitUntil(() -> !inRoom(session, idRoom));

        // A cancelled nickname step leaves the room unentered.
        preferences().keepAccountInformation().put(false);
        Activity again = Screens.start(RoomActivity_.intent(main).roomId(idRoom).categoryId(2).get());
        Activity step = Screens.next(again);
        step.onBackPressed();
        returnTo(again, step);
        assertTrue(again.isFinishing());
        assertFalse(inRoom(session, idRoom));
    }

    @Test
    public void roomsOfACategoryFifteenAtATime() throws Exception {
        UUID owner = other("Dono7002", "11970000002", null);
        for (int i = 0; i < 13; i++) {
            chat().createRoom(owner, "Papo7002x" + i, 2, null, null);
        }
        other("Dani7002", "11970000003", roomNamed("Bate-papo 1"));
        Activity main = mainScreen("11970000004");
        tap(main, "Bate-papo");
        Activity list = Screens.next(main);
        android.support.v7.widget.RecyclerView cards = (android.support.v7.widget.RecyclerView) list.findViewById(R.id.recyclerView);
        Screens.waitUntil(() -> cards.getAdapter() != null);
        assertEquals(15, cards.getAdapter().getItemCount());
        assertTrue(shows(list, "15 " + list.getString(R.string.availableRooms)));
        View card = (View) find(list, "Bate-papo 1").getParent();
        assertTrue(find(card, "1") != null && find(card, "pessoa aqui") != null);

        tap(list, "Bate-papo 1");
        Intent room = Screens.nextIntent();
        assertEquals(roomNamed("Bate-papo 1"), room.getIntExtra("roomId", 0));
        assertEquals(2, room.getIntExtra("classificationId", 0));
        assertTrue(list.isFinishing());
    }

    @Test
    public void talkInARoom() throws Exception {
        paid("11970000005");
        int idRoom = roomNamed("Amizade 1");
        Activity main = mainScreen("11970000005");
        Activity room = openRoom(idRoom, 3, 2);
        Screens.waitUntil(() -> room.getTitle().toString().equals("Amizade 1"));
        String me = preferences().userName().get();

        UUID bruna = other("Bruna7005", "11970000006", idRoom);
        waitForRow(room, "RoomInformation Bruna7005: " + room.getString(R.string.enter_room_message));
        assertEquals(200, chat().sendRoomMessage(bruna, idRoom, "oi gente"));
        waitForRow(room, "IncomingMessage Bruna7005: oi gente");

        send(room, "oi Bruna");
        waitForRow(room, "OutgoingMessage : oi Bruna");
        assertTrue(messages().contains("room " + me + ">null: oi Bruna"));

        chat().leaveRoom(bruna, idRoom);
        waitForRow(room, "RoomInformation Bruna7005: " + room.getString(R.string.exit_room_message));
    }

    @Test
    public void directedAndPrivateMessages() throws Exception {
        paid("11970000007");
        int idRoom = roomNamed("Namoro 1");
        Activity main = mainScreen("11970000007");
        Activity room = openRoom(idRoom, 4, 2);
        Screens.waitUntil(() -> room.getTitle().toString().equals("Namoro 1"));
        String me = preferences().userName().get();
        UUID davi = other("Davi7007", "11970000008", idRoom);
        chat().sendRoomMessage(davi, idRoom, "alguém aí?");
        waitForRow(room, "IncomingMessage Davi7007: alguém aí?");

        // To the chosen user, seen by the room.
        chooseOnProfile(room, "Davi7007", R.string.menu_item_to_user_message);
        assertTrue(shows(room, room.getString(R.string.public_chat_with)));
        send(room, "oi Davi");
        waitForRow(room, "OutgoingPublicMessage : oi Davi");
        assertTrue(messages().contains("public " + me + ">Davi7007: oi Davi"));
        int idMe = chat().accountNamed(me).idAccount;
        chat().sendPublicMessage(davi, idRoom, idMe, "oi pra você");
        waitForRow(room, "IncomingPublicToMyselfMessage Davi7007: oi pra você");

        // Privately, to that user alone.
        chooseOnProfile(room, "Davi7007", R.string.menu_item_private_message);
        assertTrue(shows(room, room.getString(R.string.private_chat_with)));
        send(room, "só pra você");
        waitForRow(room, "OutgoingPrivateMessage : só pra você");
        assertTrue(messages().contains("private " + me + ">Davi7007: só pra você"));
        chat().sendPrivateMessage(davi, idMe, "segredo");
        waitForRow(room, "IncomingPrivateMessage Davi7007: segredo");

        // Back to the whole room.
        room.findViewById(R.id.room_cancel_private_conversation).performClick();
        assertFalse(shows(room, room.getString(R.string.private_chat_with)));
        send(room, "de volta");
        waitForRow(room, "OutgoingMessage : de volta");
    }

    @Test
    public void fullRoomAnotherRoomAndAdultNotice() throws Exception {
        int full = roomNamed("Música 3");
        for (int i = 0; i < 3; i++) {
            other("Fila701" + i, "1197000002" + i, full);
        }
        paid("11970000030");
        Activity main = mainScreen("11970000030");
        Activity room = openRoom(full, 6, 2);
        waitForToast(room, R.string.room_full_to_join);
        answer(dialog(room.getString(R.string.full_room_message)), DialogInterface.BUTTON_POSITIVE);
        Screens.waitUntil(() -> room.getTitle().toString().equals("Música 1"));
        assertTrue(inRoom(sessionOf(preferences().userName().get()), roomNamed("Música 1")));

        // The adult classification asks first; "no" leaves the room unentered.
        int adult = roomNamed("Maiores de 18 1");
        Activity refused = openRoom(adult, 12, 1);
        answer(dialog(refused.getString(R.string.disclaimer_room_message)), DialogInterface.BUTTON_NEGATIVE);
        Activity accepted = openRoom(adult, 12, 1);
        assertFalse(inRoom(sessionOf(preferences().userName().get()), adult));
        answer(dialog(accepted.getString(R.string.disclaimer_room_message)), DialogInterface.BUTTON_POSITIVE);
        Screens.waitUntil(() -> accepted.getTitle().toString().equals("Maiores de 18 1"));
        assertTrue(inRoom(sessionOf(preferences().userName().get()), adult));
    }

    @Test
    public void blockUnblockAndFlag() throws Exception {
        paid("11970000040");
        int idRoom = roomNamed("Esportes 1");
        Activity main = mainScreen("11970000040");
        Activity room = openRoom(idRoom, 5, 2);
        Screens.waitUntil(() -> room.getTitle().toString().equals("Esportes 1"));
        String me = preferences().userName().get();
        UUID eva = other("Eva7040", "11970000041", idRoom);
        chat().sendRoomMessage(eva, idRoom, "chato");
        waitForRow(room, "IncomingMessage Eva7040: chato");
        int idEva = chat().accountNamed("Eva7040").idAccount;

        chooseOnProfile(room, "Eva7040", R.string.menu_item_block_user);
        waitForToast(room, R.string.message_user_blocked, "Eva7040");
        Screens.waitUntil(() -> chat().accountNamed(me).muted.contains(idEva));
        chat().sendRoomMessage(eva, idRoom, "ainda aqui");
        chat().sendRoomMessage(other("Gui7040", "11970000042", idRoom), idRoom, "oi");
        waitForRow(room, "IncomingMessage Gui7040: oi");
        assertFalse(rows(room).contains("IncomingMessage Eva7040: ainda aqui"));

        chooseOnProfile(room, "Eva7040", R.string.menu_item_unblock_user);
        waitForToast(room, R.string.message_user_unblocked, "Eva7040");
        Screens.waitUntil(() -> !chat().accountNamed(me).muted.contains(idEva));

        chooseOnProfile(room, "Eva7040", R.string.menu_item_denunciate_user);
        answer(dialog(room.getString(R.string.flag_user_confirmation_message)), DialogInterface.BUTTON_POSITIVE);
        waitForToast(room, R.string.message_user_flagged, "Eva7040");
        synchronized (chat()) {
            ChatApi.Flag flag = chat().flags.get(chat().flags.size() - 1);
            assertEquals("5511970000041", flag.telefone);
            assertEquals("chato", flag.mensagem);
        }
    }

    @Test
    public void roomDetailsAndBanishFromOwnRoom() throws Exception {
        paid("11970000050");
        Activity main = mainScreen("11970000050");
        String me = preferences().userName().get();
        int idRoom = chat().createRoom(sessionOf(me), "Sala7050", 1, null, null);
        Activity room = openRoom(idRoom, 1, 2);
        Screens.waitUntil(() -> room.getTitle().toString().equals("Sala7050"));
        UUID fabio = other("Fabio7050", "11970000051", idRoom);
        UUID gil = other("Gil7050", "11970000052", idRoom);
        chat().sendRoomMessage(gil, idRoom, "oi");
        waitForRow(room, "IncomingMessage Gil7050: oi");
        chooseOnProfile(room, "Gil7050", R.string.menu_item_block_user);
        waitForToast(room, R.string.message_user_blocked, "Gil7050");

        // Me first, the others, then the blocked ones in their own section.
        Screens.activity(room).clickMenuItem(R.id.action_room_details);
        Activity details = Screens.next(room);
        Screens.waitUntil(() -> shows(details, "Fabio7050"));
        android.widget.Adapter users = ((android.widget.ListView) details.findViewById(R.id.list_view)).getAdapter();
        assertEquals(details.getString(R.string.users_in_the_room), users.getItem(0));
        assertEquals(me, ((net.ralnera.vivo_chat.models.Account) users.getItem(1)).userName);
        assertEquals("Fabio7050", ((net.ralnera.vivo_chat.models.Account) users.getItem(2)).userName);
        assertEquals(details.getString(R.string.blocked), users.getItem(3));
        assertEquals("Gil7050", ((net.ralnera.vivo_chat.models.Account) users.getItem(4)).userName);
        assertTrue(shows(details, "2") && shows(details, "pessoas"));

        // The owner banishes from the details: the server bars the account from the room.
        tap(details, "Fabio7050");
        Activity profile = Screens.next(details);
        tap(profile, profile.getString(R.string.menu_item_banish_user));
        returnTo(details, profile);
        returnTo(room, details);
        answer(dialog(room.getString(R.string.banish_user_confirmation_message, "Fabio7050") + "?"), DialogInterface.BUTTON_POSITIVE);
        int idFabio = chat().accountNamed("Fabio7050").idAccount;
        Screens.waitUntil(() -> chat().rooms.get(idRoom).banned.contains(idFabio));
        assertEquals(404, chat().sendRoomMessage(fabio, idRoom, "voltei"));
    }

    static java.util.List<String> listed(Activity activity, int id) {
        android.widget.Adapter adapter = ((android.widget.ListView) activity.findViewById(id)).getAdapter();
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            items.add(item instanceof net.ralnera.vivo_chat.models.Room ? ((net.ralnera.vivo_chat.models.Room) item).name : "# " + item);
        }
        return items;
    }

    static Activity createRoom(Activity list, String name) {
        list.findViewById(R.id.btn_create_personal_room).performClick();
        assertTrue(list.isFinishing());
        Activity create = Screens.next(list);
        type(create, R.id.personal_rooms_name, name);
        create.findViewById(R.id.create_personal_room).performClick();
        return create;
    }

    @Test
    public void personalRoomsOnePerTenMinutes() throws Exception {
        paid("11970000060");
        Activity main = mainScreen("11970000060");
        Activity all = Screens.start(net.ralnera.vivo_chat.activities.AllCategoriesActivity_.intent(main).get());
        tap(all, "Salas pessoais");
        Activity list = Screens.next(all);
        Screens.waitUntil(() -> listed(list, R.id.personal_room_list).contains("ClubeDoLivro"));
        assertEquals("# Todas as Salas", listed(list, R.id.personal_room_list).get(0));

        Activity create = createRoom(list, "Minha Sala 7060!");
        waitForToast(create, R.string.room_created_message);
        Intent room = Screens.nextIntent();
        int idRoom = roomNamed("MinhaSala7060");
        assertEquals(idRoom, room.getIntExtra("roomId", 0));
        assertEquals(1, room.getIntExtra("categoryId", 0));
        assertTrue(create.isFinishing());

        // Own rooms come first, in their own section; the next room must wait 10 minutes.
        Activity again = Screens.start(list.getIntent());
        Screens.waitUntil(() -> listed(again, R.id.personal_room_list).contains("MinhaSala7060"));
        assertEquals(java.util.Arrays.asList("# Salas criadas por você", "MinhaSala7060", "# Todas as Salas"),
                listed(again, R.id.personal_room_list).subList(0, 3));
        Activity tooSoon = createRoom(again, "OutraSala7060");
        waitForToast(tooSoon, R.string.forbiddenTimeSpace);
        preferences().milisecLastCreatedRoom().put(System.currentTimeMillis() - 11 * 60 * 1000);
        type(tooSoon, R.id.personal_rooms_name, "ab");
        tooSoon.findViewById(R.id.create_personal_room).performClick();
        waitForToast(tooSoon, R.string.create_room_instructions_toast);
        type(tooSoon, R.id.personal_rooms_name, "ClubeDoLivro");
        tooSoon.findViewById(R.id.create_personal_room).performClick();
        waitForToast(tooSoon, R.string.create_room_name_error_taken);
        assertFalse(tooSoon.isFinishing());
    }

    @Test
    public void errorAnswers() throws Exception {
        // 402: a line that may not talk is sent to subscribe; backing out says why.
        Activity main = mainScreen("11970000070");
        int idRoom = roomNamed("Games 1");
        Activity unpaid = openRoom(idRoom, 7, 2);
        Activity subscribe = Screens.next(unpaid);
        assertTrue(subscribe instanceof net.ralnera.vivo_chat.activities.SubscriptionActivity_);
        subscribe.finish();
        returnTo(unpaid, subscribe);
        waitForToast(unpaid, R.string.unsubscribe_user_cannot_interact_in_the_room);

        paid("11970000070");
        Activity room = openRoom(idRoom, 7, 2);
        Screens.waitUntil(() -> room.getTitle().toString().equals("Games 1"));
        String me = preferences().userName().get();
        UUID hugo = other("Hugo7070", "11970000071", idRoom);
        chat().sendRoomMessage(hugo, idRoom, "oi");
        waitForRow(room, "IncomingMessage Hugo7070: oi");
        chooseOnProfile(room, "Hugo7070", R.string.menu_item_to_user_message);

        // 405: the addressee blocked me; 400: the addressee left.
        chat().mute(hugo, chat().accountNamed(me).idAccount);
        send(room, "oi Hugo");
        waitForToast(room, R.string.message_could_not_send_when_blocked);
        chat().leaveRoom(hugo, idRoom);
        send(room, "Hugo?");
        waitForToast(room, R.string.message_could_not_send);

        // 409: already in the room counts as entered.
        Activity reopened = openRoom(idRoom, 7, 2);
        Screens.waitUntil(() -> reopened.getTitle().toString().equals("Games 1"));

        // 404: banished from the room, the next message tells so and the room is left.
        int owned = chat().createRoom(hugo, "Sala7070", 1, null, null);
        Activity banned = openRoom(owned, 1, 2);
        Screens.waitUntil(() -> banned.getTitle().toString().equals("Sala7070"));
        chat().ban(hugo, owned, chat().accountNamed(me).idAccount);
        send(banned, "ainda posso?");
        answer(dialog(banned.getString(R.string.banished_user_confirmation_message)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(banned.isFinishing());

        // 409 on the nickname: taken, a suggestion is offered.
        preferences().keepAccountInformation().put(false);
        Activity next = Screens.start(RoomActivity_.intent(main).roomId(idRoom).categoryId(7).get());
        Activity profile = Screens.next(next);
        type(profile, R.id.my_profile_nickname, "Hugo7070");
        tap(profile, profile.getString(R.string.my_profile_confirm));
        EditText nickname = (EditText) profile.findViewById(R.id.my_profile_nickname);
        Screens.waitUntil(() -> nickname.getError() != null);
        assertTrue(nickname.getText().toString().startsWith("Hugo7070"));
        assertEquals(profile.getString(R.string.my_profile_nickname_taken, nickname.getText().toString()), nickname.getError().toString());
        assertEquals(me, preferences().userName().get());
    }
}
