/*
 * Robolectric tests that drive the chat app's room screens and check the results against the state
 * held by the ChatApi of StandInServer. Each test signs a line in with mainScreen(), creates other
 * participants with other(), and makes them act through direct ChatApi calls. The app's reactions
 * are awaited with Screens.waitUntil, because rows, toasts, dialogs and server changes arrive
 * asynchronously. Helpers find views by their exact visible text, tap them, and read message rows
 * and list items back as plain strings. Reads of the server's maps and lists are made inside a
 * synchronized block on the ChatApi object.
 */
package net.ralnera.vivo_chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.ralnera.vivo_chat.activities.AllCategoriesActivity_;
import net.ralnera.vivo_chat.activities.MyProfileActivity_;
import net.ralnera.vivo_chat.activities.RoomActivity_;
import net.ralnera.vivo_chat.activities.SubscriptionActivity_;
import net.ralnera.vivo_chat.adapters.helpers.UsersOnRoom;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import standin.ChatApi;
import standin.StandInServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chat rooms on the stand-in server; the other people are played through the server's own hooks. */
@RunWith(StandInRunner.class)
public class RoomsTest {

    /**
     * Wraps the checked exception from start() in an unchecked one, so this helper can be called
     * inside lambdas, stream filters and waitUntil conditions.
     */
    static ChatApi chat() {
        try {
            return StandInServer.start().chat;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void paid(String phone) throws Exception {
        Users.paid(StandInServer.start(), phone);
    }

    static ChatPreferences_ preferences() {
        // Builds a new preferences object on each call; the values come from the application's
        // storage, so the tests read what the app wrote.
        return new ChatPreferences_(RuntimeEnvironment.getApplication());
    }

    /** A signed-in user: the main screen, once the session is made. */
    static Activity mainScreen(String phone) {
        // The phone is stored before launch so that the launched app signs in as that line. The
        // wait ends once the text "Bate-papo" is visible, which the tests take as the main screen.
        preferences().phoneNumber().put(phone);
        Activity main = Screens.launch();
        Screens.waitUntil(() -> shows(main, "Bate-papo"));
        return main;
    }

    /** Another person with a paid line and an open session, in the room if one is named. */
    static UUID other(String name, String phone, String room) throws Exception {
        paid(phone);
        chat().createAccount(name, "x", 1);
        // The session is made with the phone prefixed by "55"; the flag test later expects that
        // same prefixed form in the server's record.
        UUID session = chat().createSession(name, "x", "55" + phone);
        if (room != null) {
            // Joining must answer 200; any other status fails the test before the caller relies on
            // the membership.
            assertEquals(200, chat().joinRoom(session, roomNamed(room)));
        }
        return session;
    }

    static int roomNamed(String name) {
        synchronized (chat()) {
            // The first room with an exactly equal name; get() throws NoSuchElementException if no
            // room has that name.
            return chat().rooms.values().stream().filter(r -> r.name.equals(name)).findFirst().get().idRoom;
        }
    }

    static int idOf(String userName) {
        synchronized (chat()) {
            return chat().accountNamed(userName).idAccount;
        }
    }

    static boolean inRoom(String room) {
        // The account is found from the user name the app saved, so a nickname change made in the
        // app is followed here.
        int account = idOf(preferences().userName().get());
        synchronized (chat()) {
            // A room's members are session keys; each is looked up in sessions and compared by
            // account id, so any session of this account counts.
            return chat().rooms.get(roomNamed(room)).members.stream().anyMatch(s -> chat().sessions.get(s).idAccount == account);
        }
    }

    /** Opens the room with the extras its list gives it, the nickname already kept. */
    static Activity openRoom(String name, int idCategory, int idClassification) {
        // With the nickname marked as kept, the room does not stop for the nickname step. Tests
        // that want that step set this to false instead.
        preferences().keepAccountInformation().put(true);
        return Screens.start(RoomActivity_.intent(RuntimeEnvironment.getApplication()).roomId(roomNamed(name))
                .categoryId(idCategory).classificationId(idClassification).get());
    }

    /** The room entered, once it has listed its users (me among them). */
    static Activity entered(String name, int idCategory) {
        // Classification 2 is the value the category list passes; roomsOfACategoryFifteenAtATime
        // asserts it on the intent.
        Activity room = openRoom(name, idCategory, 2);
        titled(room, name);
        // Waiting for our own name in the users list shows that the room has finished entering
        // before the test sends or receives anything.
        knows(preferences().userName().get());
        return room;
    }

    static void knows(String userName) {
        Screens.waitUntil(() -> UsersOnRoom.getUsersInRoom().stream().anyMatch(a -> a.userName.equals(userName)));
    }

    static void titled(Activity activity, String title) {
        Screens.waitUntil(() -> title.equals(String.valueOf(activity.getTitle())));
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first search that returns the first visible TextView (EditText and Button included)
     * whose whole text equals the argument. An invisible view is skipped together with all its
     * children.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text: its clickable view, or its row in a list (scrolled to if needed). */
    static void tap(Activity activity, String text) {
        // waitUntil repeats the tap until it reports success, because the text may not be drawn
        // yet when this is called.
        View root = activity.getWindow().getDecorView();
        Screens.waitUntil(() -> tap(root, text, find(root, text)));
        Screens.waitUntil(() -> true);
    }

    /**
     * Three ways to reach the text, in order. First, walk up from the found view to the first
     * parent inside an AdapterView, or to the first view with a click listener. Next, if this root
     * is a visible AdapterView, build each adapter row through getView, which reaches rows that
     * are not laid out. Last, recurse into the children with no found view, so only the adapter
     * search applies below. For example, text in row 20 of a list that shows ten rows is not found
     * by find(); the recursion reaches the ListView, builds row 20 and clicks position 20.
     */
    private static boolean tap(View root, String text, View found) {
        for (View view = found; view != null; view = (View) view.getParent()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                // The "|| true" reports success once a click is made, even when no listener
                // handled it, so waitUntil does not click a second time.
                return list.performItemClick(view, position, position) || true;
            } else if (view.hasOnClickListeners()) {
                return view.performClick() || true;
            }
        }
        if (root instanceof AdapterView && root.getVisibility() == View.VISIBLE) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, text) != null) {
                    return list.performItemClick(row, i, i) || true;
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

    /**
     * Sets the text directly; no key events are sent.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void send(Activity room, String text) {
        type(room, R.id.room_message, text);
        room.findViewById(R.id.room_send_message_button).performClick();
    }

    /** Answers the dialog showing this message with the button. */
    static void answer(String message, int button) {
        // A one-element array lets the lambda hand the dialog it found back to this method, since
        // a lambda can only capture effectively final locals.
        AlertDialog[] dialog = new AlertDialog[1];
        // Only the most recent dialog is checked, and it must be showing and carry exactly this
        // message. An older dialog with the same message does not match.
        Screens.waitUntil(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
                && message.equals(String.valueOf(((ShadowAlertDialog) Shadow.extract(dialog[0])).getMessage())));
        dialog[0].getButton(button).performClick();
        Screens.waitUntil(() -> true);
    }

    static void waitForToast(Activity activity, int id, Object... args) {
        // The resource is formatted with the arguments first. Only the latest toast is compared,
        // so the expected toast must be the last one shown; errorAnswers uses showedToast where
        // another toast may follow.
        String text = activity.getString(id, args);
        Screens.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the room's row "type user: text". */
    static void waitForRow(Activity room, String row) {
        Screens.waitUntil(() -> rows(room).contains(row));
    }

    static List<String> rows(Activity room) {
        Adapter adapter = ((ListView) room.findViewById(R.id.room_message_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RoomMessageModel row = (RoomMessageModel) adapter.getItem(i);
            // Outgoing rows have an empty user name, which gives rows such as "OutgoingMessage :
            // oi Bruna".
            rows.add(row.getType() + " " + row.getUserName() + ": " + row.getMessage());
        }
        return rows;
    }

    /** What the server accepted: "kind sender>addressee: text". */
    static boolean accepted(String message) {
        synchronized (chat()) {
            // A room-wide message has a null addressee, and string concatenation turns it into
            // "null", as in "room Carla>null: hi".
            return chat().messages.stream().anyMatch(m -> message.equals(m.kind + " " + m.userName + ">" + m.destinationUserName + ": " + m.text));
        }
    }

    /** Taps the sender of the person's message, then the profile's menu item; back in the room. */
    static void chooseOnProfile(Activity room, String userName, int item) {
        knows(userName);
        // Taps the sender label on that person's message row. find() returns the first matching
        // view, so this is the first of their rows that is drawn.
        tap(room, userName + room.getString(R.string.message_notice_text) + ":");
        // The profile opened by the tap; returnResult hands its result back to the room, which
        // then carries out the chosen item.
        Activity profile = Screens.next(room);
        tap(profile, profile.getString(item));
        Users.returnResult(room, profile);
    }

    /** A list's items: rooms and accounts by name, section headers as "# header". */
    static List<String> listed(Activity activity, int id) {
        Adapter adapter = ((ListView) activity.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        // An adapter not yet set gives an empty list, so waitUntil conditions on this list keep
        // waiting rather than failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Anything other than a Room or an Account is written as "# " plus its toString(),
            // which is how the section headers are compared.
            items.add(item instanceof Room ? ((Room) item).name : item instanceof Account ? ((Account) item).userName : "# " + item);
        }
        return items;
    }

    @Test
    public void enterAndLeaveARoom() throws Exception {
        paid("11970000001");
        Activity main = mainScreen("11970000001");
        // The user name given at sign-in; the nickname step is expected to show it before it is
        // replaced.
        String first = preferences().userName().get();

        // The category's list, then the nickname step before the first room.
        tap(main, "Bate-papo");
        Activity list = Screens.next(main);
        tap(list, "Bate-papo 2");
        // The list finishes itself when a room is chosen.
        assertTrue(list.isFinishing());
        Activity room = Screens.next(list);
        // The room opens the profile screen right away, because keepAccountInformation has not
        // been set yet in this test.
        Activity profile = Screens.next(room);
        assertTrue(profile instanceof MyProfileActivity_);
        assertEquals(first, ((EditText) profile.findViewById(R.id.my_profile_nickname)).getText().toString());
        type(profile, R.id.my_profile_nickname, "Carla7001");
        tap(profile, profile.getString(R.string.my_profile_confirm));
        Users.returnResult(room, profile);

        // The room is entered under the new nickname, now the account's.
        titled(room, "Bate-papo 2");
        assertEquals("Carla7001", preferences().userName().get());
        // The new nickname is stored both in the app's preferences and on the server account.
        assertEquals("Carla7001", chat().accounts.get(idOf("Carla7001")).userName);
        assertTrue(inRoom("Bate-papo 2"));
        assertEquals(roomNamed("Bate-papo 2"), (int) preferences().lastRoomId().get());

        // Leaving asks first, then the server lets the session go.
        room.onBackPressed();
        // Back first asks for confirmation; only the positive answer finishes the room.
        answer(room.getString(R.string.room_exit_confirmation_message), BUTTON_POSITIVE);
        assertTrue(room.isFinishing());
        // The server lets the membership go asynchronously, so this waits rather than asserting.
        Screens.waitUntil(() -> !inRoom("Bate-papo 2"));

        // A cancelled nickname step leaves the room unentered.
        preferences().keepAccountInformation().put(false);
        // No category or classification extras are given here; only the nickname step is under
        // test.
        Activity again = Screens.start(RoomActivity_.intent(main).roomId(roomNamed("Bate-papo 2")).get());
        Activity step = Screens.next(again);
        step.onBackPressed();
        Users.returnResult(again, step);
        // Backing out of the nickname step finishes the room without joining it.
        assertTrue(again.isFinishing());
        assertFalse(inRoom("Bate-papo 2"));
    }

    @Test
    public void roomsOfACategoryFifteenAtATime() throws Exception {
        UUID owner = other("Dono7002", "11970000002", null);
        // Adds 13 rooms to category 2 on top of the ones the server already lists, so that the
        // list reaches its 15 cards.
        for (int i = 0; i < 13; i++) {
            chat().createRoom(owner, "Papo7002x" + i, 2, null, null);
        }
        // One other person in Bate-papo 1 gives its card a people count that is not zero.
        other("Dani7002", "11970000003", "Bate-papo 1");
        Activity main = mainScreen("11970000004");
        tap(main, "Bate-papo");
        Activity list = Screens.next(main);
        RecyclerView cards = (RecyclerView) list.findViewById(R.id.recyclerView);
        Screens.waitUntil(() -> cards.getAdapter() != null);
        assertEquals(15, cards.getAdapter().getItemCount());
        assertTrue(shows(list, "15 " + list.getString(R.string.availableRooms)));
        int people = chat().rooms.get(roomNamed("Bate-papo 1")).members.size();
        // The card is the parent of the name's view; the count and its plural word must both
        // appear in that same card.
        View card = (View) find(cards, "Bate-papo 1").getParent();
        assertTrue(find(card, "" + people) != null
                && find(card, list.getResources().getQuantityString(R.plurals.people_here, people)) != null);

        tap(list, "Bate-papo 1");
        Intent room = Screens.nextIntent();
        // Tapping a card starts the room with these extras; the values are the ones that openRoom
        // and entered() pass.
        assertEquals(roomNamed("Bate-papo 1"), room.getIntExtra("roomId", 0));
        assertEquals(2, room.getIntExtra("categoryId", 0));
        assertEquals(2, room.getIntExtra("classificationId", 0));
    }

    @Test
    public void talkInARoom() throws Exception {
        paid("11970000005");
        mainScreen("11970000005");
        Activity room = entered("Amizade 1", 3);
        String me = preferences().userName().get();

        UUID bruna = other("Bruna7005", "11970000006", "Amizade 1");
        // A join is shown as a RoomInformation row carrying the enter_room_message text.
        waitForRow(room, "RoomInformation Bruna7005: " + room.getString(R.string.enter_room_message));
        chat().sendRoomMessage(bruna, roomNamed("Amizade 1"), "oi gente");
        waitForRow(room, "IncomingMessage Bruna7005: oi gente");

        send(room, "oi Bruna");
        waitForRow(room, "OutgoingMessage : oi Bruna");
        assertTrue(accepted("room " + me + ">null: oi Bruna"));

        // Bruna must be in the users list before she leaves, so that her exit is shown for a
        // listed user.
        knows("Bruna7005");
        chat().leaveRoom(bruna, roomNamed("Amizade 1"));
        waitForRow(room, "RoomInformation Bruna7005: " + room.getString(R.string.exit_room_message));

        // A name with a dot is listed and leaves as itself, not as a name the dot would match.
        other("AnaX7005", "11970000009", "Amizade 1");
        knows("AnaX7005");
        // "." is the only difference between the two names, so treating a name as a regular
        // expression would make Ana.7005 also match AnaX7005.
        UUID ana = other("Ana.7005", "11970000010", "Amizade 1");
        knows("Ana.7005");
        chat().leaveRoom(ana, roomNamed("Amizade 1"));
        waitForRow(room, "RoomInformation Ana.7005: " + room.getString(R.string.exit_room_message));
        // Passes only once AnaX7005 is still listed and Ana.7005 is gone.
        Screens.waitUntil(() -> {
            List<String> listed = UsersOnRoom.getUsersInRoom().stream().map(a -> a.userName).collect(Collectors.toList());
            return listed.contains("AnaX7005") && !listed.contains("Ana.7005");
        });
    }

    @Test
    public void directedAndPrivateMessages() throws Exception {
        paid("11970000007");
        mainScreen("11970000007");
        Activity room = entered("Namoro 1", 4);
        String me = preferences().userName().get();
        int idRoom = roomNamed("Namoro 1");
        UUID davi = other("Davi7007", "11970000008", "Namoro 1");
        chat().sendRoomMessage(davi, idRoom, "alguém aí?");
        waitForRow(room, "IncomingMessage Davi7007: alguém aí?");

        // To the chosen user, seen by the room.
        chooseOnProfile(room, "Davi7007", R.string.menu_item_to_user_message);
        // The to-user menu item puts the room into a directed mode, shown by the public_chat_with
        // banner.
        assertTrue(shows(room, room.getString(R.string.public_chat_with)));
        send(room, "oi Davi");
        waitForRow(room, "OutgoingPublicMessage : oi Davi");
        // A directed message keeps the "public" kind and names its addressee.
        assertTrue(accepted("public " + me + ">Davi7007: oi Davi"));
        // Sent to my account id, it is shown with the row type meant for messages addressed to me.
        chat().sendPublicMessage(davi, idRoom, idOf(me), "oi pra você");
        waitForRow(room, "IncomingPublicToMyselfMessage Davi7007: oi pra você");

        // Privately, to that user alone.
        chooseOnProfile(room, "Davi7007", R.string.menu_item_private_message);
        assertTrue(shows(room, room.getString(R.string.private_chat_with)));
        send(room, "só pra você");
        waitForRow(room, "OutgoingPrivateMessage : só pra você");
        assertTrue(accepted("private " + me + ">Davi7007: só pra você"));
        // A private message goes by account id with no room; it arrives in the room screen all the
        // same.
        chat().sendPrivateMessage(davi, idOf(me), "segredo");
        waitForRow(room, "IncomingPrivateMessage Davi7007: segredo");

        // Back to the whole room.
        room.findViewById(R.id.room_cancel_private_conversation).performClick();
        send(room, "de volta");
        // After the cancel button, messages are room-wide again: the row type goes back to
        // OutgoingMessage.
        waitForRow(room, "OutgoingMessage : de volta");
    }

    @Test
    public void fullRoomAnotherRoomAndAdultNotice() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three others join Música 3, after which entering it is refused as full.
            other("Fila701" + i, "1197000002" + i, "Música 3");
        }
        paid("11970000030");
        mainScreen("11970000030");
        Activity room = openRoom("Música 3", 6, 2);
        waitForToast(room, R.string.room_full_to_join);
        // The positive answer to the full-room dialog moves the user to another room of the
        // category, here Música 1.
        answer(room.getString(R.string.full_room_message), BUTTON_POSITIVE);
        titled(room, "Música 1");
        assertTrue(inRoom("Música 1"));

        // With every room of the category full, the user is told so and the room closes.
        for (int i = 1; i <= 3; i++) {
            synchronized (chat()) {
                // Each Tecnologia room gets a limit of one and then one occupant, so each of them
                // is full.
                chat().rooms.get(roomNamed("Tecnologia " + i)).globalSessionCountLimit = 1;
            }
            other("Tec703" + i, "1197000003" + i, "Tecnologia " + i);
        }
        Activity none = openRoom("Tecnologia 1", 9, 2);
        // This time the positive answer finds no room to move to: a generic error toast follows
        // and the room finishes.
        answer(none.getString(R.string.full_room_message), BUTTON_POSITIVE);
        waitForToast(none, R.string.room_join_generic_error);
        assertTrue(none.isFinishing());

        // The adult classification asks first; "no" leaves the room unentered.
        answer(openRoom("Maiores de 18 1", 12, 1).getString(R.string.disclaimer_room_message), BUTTON_NEGATIVE);
        // Classification 1 brings up the disclaimer; until it is accepted, the room is not joined.
        Activity adult = openRoom("Maiores de 18 1", 12, 1);
        assertFalse(inRoom("Maiores de 18 1"));
        answer(adult.getString(R.string.disclaimer_room_message), BUTTON_POSITIVE);
        titled(adult, "Maiores de 18 1");
        assertTrue(inRoom("Maiores de 18 1"));
    }

    @Test
    public void blockUnblockAndFlag() throws Exception {
        paid("11970000040");
        mainScreen("11970000040");
        Activity room = entered("Esportes 1", 5);
        String me = preferences().userName().get();
        UUID eva = other("Eva7040", "11970000041", "Esportes 1");
        chat().sendRoomMessage(eva, roomNamed("Esportes 1"), "chato");
        waitForRow(room, "IncomingMessage Eva7040: chato");

        chooseOnProfile(room, "Eva7040", R.string.menu_item_block_user);
        waitForToast(room, R.string.message_user_blocked, "Eva7040");
        // Blocking is kept on the server as Eva's account id in my account's muted set.
        assertTrue(chat().accountNamed(me).muted.contains(idOf("Eva7040")));
        chat().sendRoomMessage(eva, roomNamed("Esportes 1"), "ainda aqui");
        // Waiting for a later message from another user gives Eva's blocked message time to arrive
        // before the test asserts that its row is absent.
        chat().sendRoomMessage(other("Gui7040", "11970000042", "Esportes 1"), roomNamed("Esportes 1"), "oi");
        waitForRow(room, "IncomingMessage Gui7040: oi");
        assertFalse(rows(room).contains("IncomingMessage Eva7040: ainda aqui"));

        chooseOnProfile(room, "Eva7040", R.string.menu_item_unblock_user);
        waitForToast(room, R.string.message_user_unblocked, "Eva7040");
        assertFalse(chat().accountNamed(me).muted.contains(idOf("Eva7040")));

        chooseOnProfile(room, "Eva7040", R.string.menu_item_denunciate_user);
        answer(room.getString(R.string.flag_user_confirmation_message), BUTTON_POSITIVE);
        waitForToast(room, R.string.message_user_flagged, "Eva7040");
        synchronized (chat()) {
            // The newest flag holds Eva's line with the "55" prefix from other(), and the text of
            // the row whose sender was tapped: her first message, "chato".
            ChatApi.Flag flag = chat().flags.get(chat().flags.size() - 1);
            assertEquals("5511970000041 chato", flag.telefone + " " + flag.mensagem);
        }
    }

    @Test
    public void roomDetailsAndBanishFromOwnRoom() throws Exception {
        paid("11970000050");
        mainScreen("11970000050");
        String me = preferences().userName().get();
        UUID mine;
        synchronized (chat()) {
            // My session is the first one that belongs to my account; it is needed to create a
            // room owned by me.
            mine = chat().sessions.values().stream().filter(s -> s.idAccount == chat().accountNamed(me).idAccount).findFirst().get().idSession;
        }
        chat().createRoom(mine, "Sala7050", 1, null, null);
        Activity room = entered("Sala7050", 1);
        UUID fabio = other("Fabio.7050", "11970000051", "Sala7050");
        chat().sendRoomMessage(other("Gil7050", "11970000052", "Sala7050"), roomNamed("Sala7050"), "oi");
        waitForRow(room, "IncomingMessage Gil7050: oi");
        chooseOnProfile(room, "Gil7050", R.string.menu_item_block_user);
        // The blocked Gil7050 is expected in its own section of the details.
        waitForToast(room, R.string.message_user_blocked, "Gil7050");
        // A name that the dot in Fabio's would match, listed after his.
        knows("Fabio.7050");
        other("FabioX7050", "11970000053", "Sala7050");

        // Me first, the others, then the blocked ones in their own section.
        knows("FabioX7050");
        // The room's menu item is clicked through the Robolectric controller that Screens.activity
        // returns.
        Screens.activity(room).clickMenuItem(R.id.action_room_details);
        Activity details = Screens.next(room);
        Screens.waitUntil(() -> shows(details, "Fabio.7050"));
        assertEquals(Arrays.asList("# Na sala", me, "Fabio.7050", "FabioX7050", "# Bloqueados", "Gil7050"), listed(details, R.id.list_view));
        // The count 3 matches the three names in the first section; the blocked user is not
        // counted.
        assertTrue(shows(details, "3") && shows(details, "pessoas"));

        // The owner banishes from the details: the server bars the account from the room.
        tap(details, "Fabio.7050");
        Activity profile = Screens.next(details);
        tap(profile, profile.getString(R.string.menu_item_banish_user));
        // Results travel back step by step: from the profile to the details, then from the details
        // to the room, which asks to confirm.
        Users.returnResult(details, profile);
        Users.returnResult(room, details);
        // The confirmation message is the formatted string with a "?" appended.
        answer(room.getString(R.string.banish_user_confirmation_message, "Fabio.7050") + "?", BUTTON_POSITIVE);
        Screens.waitUntil(() -> chat().rooms.get(roomNamed("Sala7050")).banned.contains(idOf("Fabio.7050")));
        // Only Fabio.7050's account is barred; FabioX7050, which the dot in his name would match,
        // is not.
        assertFalse(chat().rooms.get(roomNamed("Sala7050")).banned.contains(idOf("FabioX7050")));
        // After the ban, the server answers 404 to the banished session's message.
        assertEquals(404, chat().sendRoomMessage(fabio, roomNamed("Sala7050"), "voltei"));
    }

    static Activity createRoom(Activity list, String name) {
        list.findViewById(R.id.btn_create_personal_room).performClick();
        // The list finishes when the create screen opens; the caller checks the toast that follows
        // the create click.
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
        Activity all = Screens.start(AllCategoriesActivity_.intent(main).get());
        tap(all, "Salas pessoais");
        Activity list = Screens.next(all);
        // ClubeDoLivro is already on the server; seeing it shows that the list has loaded.
        Screens.waitUntil(() -> listed(list, R.id.personal_room_list).contains("ClubeDoLivro"));
        assertEquals("# Todas as Salas", listed(list, R.id.personal_room_list).get(0));

        Activity create = createRoom(list, "Minha Sala 7060!");
        waitForToast(create, R.string.room_created_message);
        Intent room = Screens.nextIntent();
        // The typed name "Minha Sala 7060!" is stored as "MinhaSala7060", without its spaces or
        // "!", so the room is looked up by that form.
        assertEquals(roomNamed("MinhaSala7060"), room.getIntExtra("roomId", 0));
        // Personal rooms use category 1, the same one used for Sala7050 and Sala7070.
        assertEquals(1, room.getIntExtra("categoryId", 0));
        assertTrue(create.isFinishing());

        // Own rooms come first, in their own section; the next room must wait 10 minutes.
        Activity again = Screens.start(list.getIntent());
        // The list is opened again from its own intent, so it shows the room just created.
        Screens.waitUntil(() -> listed(again, R.id.personal_room_list).contains("MinhaSala7060"));
        assertEquals(Arrays.asList("# Salas criadas por você", "MinhaSala7060", "# Todas as Salas"),
                listed(again, R.id.personal_room_list).subList(0, 3));
        Activity later = createRoom(again, "OutraSala7060");
        // A second room inside ten minutes is refused with forbiddenTimeSpace.
        waitForToast(later, R.string.forbiddenTimeSpace);
        // Moving the last creation back 11 minutes (660000 ms) takes it past the ten-minute wait,
        // so the next refusals come from the name checks.
        preferences().milisecLastCreatedRoom().put(System.currentTimeMillis() - 11 * 60 * 1000);
        type(later, R.id.personal_rooms_name, "ab");
        later.findViewById(R.id.create_personal_room).performClick();
        // "ab" is refused with the instructions toast.
        waitForToast(later, R.string.create_room_instructions_toast);
        type(later, R.id.personal_rooms_name, "ClubeDoLivro");
        later.findViewById(R.id.create_personal_room).performClick();
        waitForToast(later, R.string.create_room_name_error_taken);
        // Refused names leave the create screen open.
        assertFalse(later.isFinishing());
    }

    @Test
    public void personalRoomsLoadMoreAfterReturning() throws Exception {
        UUID owner = other("Dono7062", "11970000062", null);
        for (int i = 1; i <= 60; i++) {
            // Sixty rooms are enough to fill more than one page of the list.
            chat().createRoom(owner, "Pagina7062n" + i, 1, null, null);
        }
        paid("11970000061");
        Activity all = Screens.start(AllCategoriesActivity_.intent(mainScreen("11970000061")).get());
        tap(all, "Salas pessoais");
        Activity list = Screens.next(all);
        // The first page gives 31 listed items, headers included; one load-more click brings the
        // count to 61.
        Screens.waitUntil(() -> listed(list, R.id.personal_room_list).size() == 31);
        View more = list.findViewById(R.id.btn_load_more_personal_room);
        more.performClick();
        Screens.waitUntil(() -> listed(list, R.id.personal_room_list).size() == 61);
        List<String> loaded = listed(list, R.id.personal_room_list);

        // Back on the screen, the list starts over and loading more brings the same rooms.
        new Instrumentation().callActivityOnPause(list);
        // A pause and resume stands for coming back to the screen; the list is expected to go back
        // to its first page.
        new Instrumentation().callActivityOnResume(list);
        Screens.waitUntil(() -> listed(list, R.id.personal_room_list).size() == 31);
        more.performClick();
        Screens.waitUntil(() -> listed(list, R.id.personal_room_list).size() == 61);
        // The second load-more must list the same items in the same order as the first time.
        assertEquals(loaded, listed(list, R.id.personal_room_list));
    }

    @Test
    public void errorAnswers() throws Exception {
        // 402 on entering: a line that may not talk is sent to subscribe; backing out says why.
        Activity main = mainScreen("11970000070");
        Activity unpaid = openRoom("Games 1", 7, 2);
        // A line without a subscription is sent to the subscription screen instead of the room.
        Activity subscribe = Screens.next(unpaid);
        assertTrue(subscribe instanceof SubscriptionActivity_);
        subscribe.finish();
        // Finishing that screen without subscribing returns to the room, which then explains with
        // a toast.
        Users.returnResult(unpaid, subscribe);
        waitForToast(unpaid, R.string.unsubscribe_user_cannot_interact_in_the_room);

        paid("11970000070");
        Activity room = entered("Games 1", 7);
        String me = preferences().userName().get();
        UUID hugo = other("Hugo7070", "11970000071", "Games 1");
        chat().sendRoomMessage(hugo, roomNamed("Games 1"), "oi");
        waitForRow(room, "IncomingMessage Hugo7070: oi");
        // Directs the next messages to Hugo, so that his blocking and leaving affect the sending.
        chooseOnProfile(room, "Hugo7070", R.string.menu_item_to_user_message);

        // 405: the addressee blocked me; 400: the addressee left.
        chat().mute(hugo, idOf(me));
        // Hugo has muted me, so the server refuses the directed message and the blocked toast is
        // shown.
        send(room, "oi Hugo");
        waitForToast(room, R.string.message_could_not_send_when_blocked);
        chat().leaveRoom(hugo, roomNamed("Games 1"));
        // Hugo has left, so the directed message cannot be delivered.
        send(room, "Hugo?");
        // The room also tells that the talk with Hugo ended; that toast may come last.
        Screens.waitUntil(() -> ShadowToast.showedToast(room.getString(R.string.message_could_not_send)));

        // 409: already in the room counts as entered.
        entered("Games 1", 7);

        // 402 on sending: the subscription ended meanwhile.
        StandInServer.start().carrier.subscriptions.remove("5511970000070");
        // Cancelling the directed mode first makes the next message room-wide, so the refusal
        // comes from the subscription alone.
        room.findViewById(R.id.room_cancel_private_conversation).performClick();
        send(room, "ainda pago?");
        // A message sent without a subscription opens the subscription screen.
        assertTrue(Screens.next(room) instanceof SubscriptionActivity_);
        // The subscription is restored so that the later steps can enter rooms.
        paid("11970000070");

        // 404: banished from the room, the next message tells so and the room is left.
        chat().createRoom(hugo, "Sala7070", 1, null, null);
        // Hugo owns Sala7070, so he is the one who can ban me from it.
        Activity banned = entered("Sala7070", 1);
        chat().ban(hugo, roomNamed("Sala7070"), idOf(me));
        send(banned, "ainda posso?");
        // The next message after the ban brings up the banished dialog; the positive answer
        // finishes the room.
        answer(banned.getString(R.string.banished_user_confirmation_message), BUTTON_POSITIVE);
        assertTrue(banned.isFinishing());

        // 409 on the nickname: taken, a suggestion is offered.
        preferences().keepAccountInformation().put(false);
        // keepAccountInformation is now false, so the room opens the nickname step first and
        // next() returns it.
        Activity profile = Screens.next(Screens.start(RoomActivity_.intent(main).roomId(roomNamed("Games 1")).get()));
        type(profile, R.id.my_profile_nickname, "Hugo7070");
        tap(profile, profile.getString(R.string.my_profile_confirm));
        EditText nickname = (EditText) profile.findViewById(R.id.my_profile_nickname);
        Screens.waitUntil(() -> nickname.getError() != null);
        // The taken name is replaced by a suggestion that starts with it. The error text is
        // formatted with that suggestion, and the saved user name stays the same.
        assertTrue(nickname.getText().toString().startsWith("Hugo7070"));
        assertEquals(profile.getString(R.string.my_profile_nickname_taken, nickname.getText()), nickname.getError().toString());
        assertEquals(me, preferences().userName().get());
    }
}
