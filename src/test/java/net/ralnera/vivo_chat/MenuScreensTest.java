/*
 * Drives the drawer's screens and another user's profile under Robolectric, checking both what
 * each screen shows and what the StandInServer records. The server reference is taken before each
 * test. Each test signs in through MainScreenTest.mainScreen with its own phone number. The
 * helpers fromDrawer, toggle, tapRow and returnTo imitate a user's taps and pass a finished
 * screen's result back to the screen that started it. Screens.waitUntil lets background work run
 * before each assertion, and the ChatPreferences_ field reads the same stored preferences the
 * screens write.
 */
package net.ralnera.vivo_chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.ralnera.vivo_chat.activities.AboutActivity_;
import net.ralnera.vivo_chat.activities.PreferencesActivity_;
import net.ralnera.vivo_chat.activities.ProfileActivity_;
import net.ralnera.vivo_chat.activities.RoomDetailsActivity_;
import net.ralnera.vivo_chat.activities.SuggestionsActivity_;
import net.ralnera.vivo_chat.activities.TalkToUsActivity_;
import net.ralnera.vivo_chat.activities.TourActivity_;

import com.karumi.dexter.DexterActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.CarrierApi;
import standin.StandInServer;

import static net.ralnera.vivo_chat.MainScreenTest.assertOpens;
import static net.ralnera.vivo_chat.MainScreenTest.mainScreen;
import static net.ralnera.vivo_chat.MainScreenTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawer's screens (settings, help, about, talk to us, suggestions) and another user's profile. */
@RunWith(StandInRunner.class)
public class MenuScreensTest {
    /**
     * Its carrier and chat parts hold what the app sent and what the server knows (suggestions,
     * subscriptions, rooms, accounts), and the tests assert on them directly.
     */
    private StandInServer server;
    /**
     * Built on the application context, so it sees every change the screens make to the stored
     * preferences.
     */
    private ChatPreferences_ preferences;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    }

    /** The screen the drawer's row opens from the main screen. */
    private static Activity fromDrawer(Activity main, int row) {
        // Row positions used by the tests below: 1 opens settings, 3 help, 4 about, 5 talk to us
        // and 6 suggestions; Screens.next then returns the activity that the tap started.
        MainScreenTest.tap((RecyclerView) main.findViewById(R.id.drawer_list), row);
        return Screens.next(main);
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring of any log line under the tag, not the whole line, so extra text
        // around the event name still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void settingsSwitchesChangeThePreferences() {
        Activity settings = fromDrawer(mainScreen("11955550201"), 1);
        assertTrue(settings instanceof PreferencesActivity_);
        // Location and phone state are asked for on opening; granted here.
        Screens.waitUntil(() -> logged("Answers", "Aceitou Permissão GPS") && logged("Answers", "Aceitou Permissão Telefone"));
        // The location manager's shadow shows whether the app registered for GPS updates, which
        // tracks the location switch below.
        ShadowLocationManager location = Shadow.extract(settings.getSystemService(Context.LOCATION_SERVICE));

        // Each toggle flips its switch once, so the expected values (true, false, false) mean
        // these settings started off, on and on.
        toggle(settings, R.string.pref_notification_public_key);
        toggle(settings, R.string.pref_notification_to_user_key);
        toggle(settings, R.string.pref_location_public_key);
        assertTrue(preferences.showPublicNotifications().get());
        assertFalse(preferences.showDirectedToUserNotifications().get());
        assertFalse(preferences.canUseUserLocation().get());
        // With location turned off, no GPS request is registered; turning it back on must register
        // one again.
        assertTrue(location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        toggle(settings, R.string.pref_location_public_key);
        assertTrue(preferences.canUseUserLocation().get());
        assertFalse(location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void settingsAskAgainForARefusedLocationAndCloseOnceTheRefusalIsRead() {
        Activity main = mainScreen("11955550207");
        // Only the intent is taken here, not the started screen, so the permission state can be
        // changed before the settings screen is built from it.
        MainScreenTest.tap((RecyclerView) main.findViewById(R.id.drawer_list), 1);
        Intent open = nextIntent();
        // The user refused location once, so the system asks for a rationale; the user refuses again.
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Denying fine location makes checkSelfPermission report it as refused when the answers
        // are built below.
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((ShadowPackageManager) Shadow.extract(main.getPackageManager()))
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // setup() runs the screen's creation and resume, where it asks for its permissions; the
        // request starts a DexterActivity.
        Activity settings = Robolectric.buildActivity(PreferencesActivity_.class, open).setup().get();
        // The activity started by the request is built from the next started intent, so its
        // permission request can be answered by hand.
        Activity asking = Robolectric.buildActivity(DexterActivity.class, app.getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = Screens.activity(asking).getLastRequestedPermission();
        int[] answers = new int[request.requestedPermissions.length];
        // Each requested permission is answered with its current state, so only the denied
        // location comes back refused.
        for (int i = 0; i < answers.length; i++) {
            answers[i] = main.checkSelfPermission(request.requestedPermissions[i]);
        }
        // Delivers the answers as the system would after its permission dialog.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);

        // The refusal dialog is shown asynchronously, so the test waits for it before reading it.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.access_fine_location_permission_denied),
                ((ShadowAlertDialog) Shadow.extract(refused)).getMessage().toString());
        // While the dialog is showing, the settings screen must stay open; only the negative
        // button closes it.
        assertTrue(refused.isShowing() && !settings.isFinishing());
        refused.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Screens.waitUntil(settings::isFinishing);
    }

    /** Taps the switch of the key as the user does, on the settings list. */
    private static void toggle(Activity settings, int key) {
        // The preference screen's rows live in the standard android.R.id.list list view, matched
        // here by the preference key string.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not Preference objects are skipped, and only a key equal to the
            // resource's string counts.
            if (item instanceof android.preference.Preference
                    && settings.getString(key).equals(((android.preference.Preference) item).getKey())) {
                // Clicking the row through the list's item click goes the same way as a user's
                // tap, which flips the switch and stores the value.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The condition is already true, so this only lets Screens.waitUntil run one pass
                // before the caller asserts.
                Screens.waitUntil(() -> true);
                return;
            }
        }
        // Reached when no row has the key, naming the missing key.
        throw new AssertionError("no switch " + settings.getString(key));
    }

    @Test
    public void helpTourAndAboutVersion() {
        Activity main = mainScreen("11955550202");
        Activity help = fromDrawer(main, 3);
        assertEquals(help.getString(R.string.help_activity_title), help.getTitle().toString());
        help.findViewById(R.id.tour_button).performClick();
        // The help screen's tour button must start the tour screen.
        assertOpens(TourActivity_.class, nextIntent());

        Activity about = fromDrawer(main, 4);
        assertTrue(about instanceof AboutActivity_);
        // The about screen shows the build time as two-digit day, two-digit month and four-digit
        // year, separated by slashes.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(BuildConfig.buildTime),
                ((TextView) about.findViewById(R.id.version_date)).getText().toString());
    }

    @Test
    public void talkToUsSendsTheFeedback() {
        Activity talk = fromDrawer(mainScreen("11955550203"), 5);
        assertTrue(talk instanceof TalkToUsActivity_);
        // The count before any attempt; the suggestion this test sends later is read at this
        // index.
        int before = server.carrier.suggestions.size();
        // Offline, the user is told and the form comes back.
        ShadowConnectivityManager network = Shadow.extract(talk.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The active network is kept so it can be restored; setting it to null makes the app see
        // no connection.
        NetworkInfo online = ((ConnectivityManager) talk.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        talk.findViewById(R.id.suggestion_send_rank).performClick();
        Screens.waitUntil(() -> talk.getString(R.string.no_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(talk.findViewById(R.id.suggestion_screen_content).isShown());
        network.setActiveNetworkInfo(online);
        // The bad rank is chosen; it reaches the server as -1 below.
        talk.findViewById(R.id.rank_bad).performClick();
        // Without a message the server refuses it; the form comes back.
        talk.findViewById(R.id.suggestion_send_rank).performClick();
        Screens.waitUntil(() -> talk.getString(R.string.suggestion_send_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(talk.findViewById(R.id.suggestion_screen_content).isShown());
        // Neither failed attempt may have added a suggestion on the server.
        assertEquals(before, server.carrier.suggestions.size());

        ((EditText) talk.findViewById(R.id.suggestion_edit_text)).setText("Salas demoram a abrir");
        // The contact fields are filled after the check box is ticked, and all three must reach
        // the server.
        talk.findViewById(R.id.contact_check_box).performClick();
        ((EditText) talk.findViewById(R.id.name_talk_to_us)).setText("Ana");
        ((EditText) talk.findViewById(R.id.email_talk_to_us)).setText("ana@example.com");
        ((EditText) talk.findViewById(R.id.phonenumber_talk_to_us)).setText("11955550203");
        talk.findViewById(R.id.suggestion_send_rank).performClick();
        // A showing dialog marks a successful send; the server's list is read only after it
        // appears.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        CarrierApi.Suggestion sent = server.carrier.suggestions.get(before);
        assertEquals(-1, sent.rank);
        assertEquals("Salas demoram a abrir", sent.suggestion);
        assertEquals("Ana", sent.name);
        assertEquals("ana@example.com", sent.email);
        assertEquals("11955550203", sent.phoneNumber);
        // A bad rank must be answered with the thanks message for bad, worse or indifferent
        // ratings.
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(talk.getString(R.string.suggestion_bad_worse_indifferent_received),
                ((ShadowAlertDialog) Shadow.extract(thanks)).getMessage().toString());
        // The negative button closes the dialog and then the whole screen.
        thanks.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Screens.waitUntil(talk::isFinishing);
    }

    @Test
    public void suggestionsOfferedAtStartAreChosenAndReturned() {
        Activity main = mainScreen("11955550204");
        // Waits until the suggestions fetched when the main screen starts are stored, before
        // opening the screen that offers them.
        Screens.waitUntil(() -> preferences.appSuggestions().getOr(null) != null);
        Activity suggestions = fromDrawer(main, 6);
        assertTrue(suggestions instanceof SuggestionsActivity_);
        RadioGroup group = (RadioGroup) suggestions.findViewById(R.id.suggestion_list);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            offered.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        // The offered options must all come from the server's list, though not every server option
        // has to be shown.
        assertTrue(server.carrier.appSuggestions.containsAll(offered));

        // Sending with nothing chosen shows a toast and keeps the screen open.
        suggestions.findViewById(R.id.suggestion_send).performClick();
        Screens.waitUntil(() -> suggestions.getString(R.string.no_suggestion_choosen).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(suggestions.isFinishing());

        // Picks the third option, so the server must offer at least three.
        group.getChildAt(2).performClick();
        suggestions.findViewById(R.id.suggestion_send).performClick();
        assertTrue(suggestions.isFinishing());
        // The choice is logged as an event named after the chosen text, e.g. "Sugestões{Action="
        // followed by the option and "}".
        assertTrue(logged("Answers", "Sugestões{Action=" + offered.get(2) + "}"));
        // The main screen gets the result with no data intent; its result code alone leads to the
        // thank-you toast.
        Screens.activity(main).receiveResult(suggestions.getIntent(), Screens.activity(suggestions).getResultCode(), null);
        Screens.waitUntil(() -> main.getString(R.string.thank_you).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileFromTheRoomsUserListActsInTheRoom() throws Exception {
        String phone = "11955550205";
        // Subscriptions are keyed by the number with "55" in front, e.g. "5511955550205", for both
        // users.
        server.carrier.subscriptions.put("55" + phone, MainScreenTest.subscription(false));
        server.carrier.subscriptions.put("5511955550206", MainScreenTest.subscription(false));
        int idRoom;
        // Room data is read under the lock on server.chat, the same lock held when the muted set
        // is checked at the end.
        synchronized (server.chat) {
            idRoom = server.chat.rooms.values().stream().filter(r -> r.name.equals("Amizade 2")).findFirst().get().idRoom;
        }
        server.chat.createAccount("Outra206", "x", 1);
        UUID other = server.chat.createSession("Outra206", "x", "5511955550206");
        // The other user must be in the room for its row to appear in the room's user list below.
        assertEquals(200, server.chat.joinRoom(other, idRoom));
        // The user already keeps a profile; the room is entered from its category's list.
        preferences.keepAccountInformation().put(true);
        Activity main = mainScreen(phone);
        // Grid position 1 opens the category list that holds the room.
        MainScreenTest.tap(MainScreenTest.grid(main), 1);
        Activity rooms = Screens.next(main);
        Screens.waitUntil(() -> MainScreenTest.find(rooms.getWindow().getDecorView(), "Amizade 2") != null);
        View card = MainScreenTest.find(rooms.getWindow().getDecorView(), "Amizade 2");
        // The match is the text view, which has no click listener; the walk climbs parents until
        // the card that handles the tap.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        Activity room = Screens.next(rooms);
        Screens.waitUntil(() -> room.getTitle().toString().equals("Amizade 2"));

        // Opens the room details through the options menu handler directly, as a tap on the menu
        // item would.
        room.onOptionsItemSelected(new RoboMenuItem(R.id.action_room_details));
        Activity details = Screens.next(room);
        assertTrue(details instanceof RoomDetailsActivity_);
        ListView users = (ListView) details.findViewById(R.id.list_view);
        // The adapter is set only once the user list has loaded.
        Screens.waitUntil(() -> users.getAdapter() != null);
        tapRow(users, "Outra206");
        Activity profile = Screens.next(details);
        assertTrue(profile instanceof ProfileActivity_);
        assertEquals("Outra206", ((TextView) profile.findViewById(R.id.nickname_textView)).getText().toString());
        // Opened with the name alone, the profile shows it while the account loads.
        Activity byName = Screens.start(ProfileActivity_.intent(details).userName("Outra206")
                .roomId(RoomsTest.roomNamed("Amizade 2")).menuItems(new ArrayList<>()).get());
        assertEquals("Outra206", ((TextView) byName.findViewById(R.id.nickname_textView)).getText().toString());
        // The screen is made again from its saved state, as after a rotation; its menu still acts.
        Screens.waitUntil(() -> profile.findViewById(R.id.menu_list_view) != null);
        Bundle state = new Bundle();
        // Saves the state as the system does before recreating a screen; setup(state) then hands
        // it to the new instance.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(profile, state);
        Activity restored = Robolectric.buildActivity(ProfileActivity_.class, profile.getIntent()).setup(state).get();
        ListView actions = (ListView) restored.findViewById(R.id.menu_list_view);
        Screens.waitUntil(() -> actions != null && actions.getAdapter() != null);
        // Blocking the user from the rebuilt screen's menu must still reach the server.
        tapRow(actions, restored.getString(R.string.menu_item_block_user));

        // Results go back in order, profile to details and details to room, so the room screen
        // acts on the block.
        returnTo(details, restored);
        returnTo(room, details);
        int otherAccount = server.chat.accountNamed("Outra206").idAccount;
        Screens.waitUntil(() -> {
            synchronized (server.chat) {
                // The block shows up on the server as the other account's id in the signed-in
                // account's muted set.
                return server.chat.accountNamed(preferences.userName().get()).muted.contains(otherAccount);
            }
        });
    }

    /** Taps the list's row that shows the text. */
    private static void tapRow(ListView list, String text) {
        // Each row is built by getView and searched for the text; the first row holding it is
        // clicked with the adapter's item id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (MainScreenTest.find(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached when no row shows the text, naming it.
        throw new AssertionError("no row " + text);
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnTo(Activity parent, Activity child) {
        // Waits for the child to finish first, so its result code and data are final when they are
        // handed over.
        Screens.waitUntil(child::isFinishing);
        Screens.activity(parent).receiveResult(child.getIntent(), Screens.activity(child).getResultCode(),
                Screens.activity(child).getResultIntent());
    }
}
