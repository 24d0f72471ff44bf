/*
 * Robolectric tests that drive the signed-in main screen against a server started before each
 * test, reading the server's chat and carrier state while holding the `server.chat` lock. Each
 * test stores a phone number in the preferences, launches the app through `Screens` and waits
 * until the category grid has rows. It then taps views and checks the intent or activity that
 * comes next. The session test pauses app threads by holding `server.chat` and the
 * SharedPreferences lock, and finds where the app is by searching every thread's stack trace.
 */
package net.ralnera.vivo_chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.ralnera.vivo_chat.activities.AboutActivity_;
import net.ralnera.vivo_chat.activities.AllCategoriesActivity_;
import net.ralnera.vivo_chat.activities.HelpActivity_;
import net.ralnera.vivo_chat.activities.ListRoomsActivity_;
import net.ralnera.vivo_chat.activities.MainActivity_;
import net.ralnera.vivo_chat.activities.MyProfileActivity_;
import net.ralnera.vivo_chat.activities.NoConnectionActivity_;
import net.ralnera.vivo_chat.activities.PreferencesActivity_;
import net.ralnera.vivo_chat.activities.SubscriptionActivity_;
import net.ralnera.vivo_chat.activities.SubscriptionStatusActivity_;
import net.ralnera.vivo_chat.activities.SuggestionsActivity_;
import net.ralnera.vivo_chat.activities.TalkToUsActivity_;
import net.ralnera.vivo_chat.models.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.CarrierApi;
import standin.ChatApi;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The main screen of a signed-in user: categories, all categories, no connection, the drawer. */
@RunWith(StandInRunner.class)
public class MainScreenTest {
    private StandInServer server;
    private ChatPreferences_ preferences;

    @Before
    public void setUp() throws Exception {
        // Started before every test, so each test works against the server state it has at that
        // point.
        server = StandInServer.start();
        preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    }

    /** Launches the app for a user signed in with this phone number. */
    static Activity launch(String phone) {
        // Written before launch so the app starts signed in with this line; a fresh
        // `ChatPreferences_` is built because this static method has no test instance.
        new ChatPreferences_(RuntimeEnvironment.getApplication()).phoneNumber().put(phone);
        return Screens.launch();
    }

    static RecyclerView grid(Activity main) {
        return (RecyclerView) main.findViewById(R.id.list);
    }

    static boolean showsCategories(Activity main) {
        // True only once the grid exists, has an adapter and has laid out at least one child;
        // before rows are bound, `getChildCount` is 0.
        return grid(main) != null && grid(main).getAdapter() != null && grid(main).getChildCount() > 0;
    }

    static Activity mainScreen(String phone) {
        Activity main = launch(phone);
        Screens.waitUntil(() -> showsCategories(main));
        return main;
    }

    static void tap(RecyclerView list, int position) {
        // `findViewHolderForAdapterPosition` gives null for a row that is not laid out, so the
        // position must be on screen or this throws a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static Intent nextIntent() {
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda keep the first non-null intent that the polling
        // condition saw, and that same intent is returned.
        Screens.waitUntil(() -> (intent[0] = Screens.nextIntent()) != null);
        return intent[0];
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        // Compares class names of the intent's component, so the intent must name its target
        // class; an intent without a component throws here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** The session the server holds for the line, or null. */
    private ChatApi.Session sessionOf(String phone) {
        // The phone is matched with the country prefix "55", so "11955550101" finds the session
        // whose profile identifier is "5511955550101".
        synchronized (server.chat) {
            for (ChatApi.Session session : server.chat.sessions.values()) {
                if (("55" + phone).equals(session.profileIdentifier)) {
                    return session;
                }
            }
            return null;
        }
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each adapter item is cast to `Category`; any other item type throws ClassCastException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Category) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void categoriesOfTheSessionOpenTheirRooms() {
        Activity main = mainScreen("11955550101");
        assertNotNull(sessionOf("11955550101"));
        List<String> texts = Screens.texts(main);
        assertTrue(texts.containsAll(Arrays.asList("Interativo", "Bate-papo", "Cidades", "Próximo a mim",
                main.getString(R.string.show_all_categories))));
        // The category named "Salas pessoais" must not appear on the grid.
        assertFalse(texts.contains("Salas pessoais"));

        // Position 0 is the first category, which must open the room list for category id 79.
        tap(grid(main), 0);
        Intent rooms = nextIntent();
        assertOpens(ListRoomsActivity_.class, rooms);
        assertEquals(79, ((Category) rooms.getSerializableExtra("category")).idCategory.intValue());
    }

    @Test
    public void allCategoriesSearchAndSubcategories() {
        Activity main = mainScreen("11955550102");
        RecyclerView grid = grid(main);
        // The last grid item is the "show all categories" entry, which opens
        // `AllCategoriesActivity_`.
        tap(grid, grid.getAdapter().getItemCount() - 1);
        Activity all = Screens.next(main);
        assertTrue(all instanceof AllCategoriesActivity_);
        ListView list = (ListView) all.findViewById(R.id.allCategoriesList);
        Screens.waitUntil(() -> list.getAdapter() != null);
        // Only categories without sub-categories: the cities instead of "Cidades".
        assertTrue(names(list).containsAll(Arrays.asList("Interativo", "São Paulo", "Rio de Janeiro")));
        assertFalse(names(list).contains("Cidades"));

        ((SearchView) find(all.getWindow().getDecorView(), v -> v instanceof SearchView)).setQuery("Rio", false);
        Screens.waitUntil(() -> names(list).equals(Collections.singletonList("Rio de Janeiro")));
        // After filtering, position 0 holds only "Rio de Janeiro", whose category id must be 102.
        list.performItemClick(null, 0, 0);
        Intent rooms = nextIntent();
        assertOpens(ListRoomsActivity_.class, rooms);
        assertEquals(102, ((Category) rooms.getSerializableExtra("category")).idCategory.intValue());

        // "Cidades" on the main screen lists its sub-categories.
        tap(grid, 8);
        Activity cities = Screens.next(main);
        assertEquals(10, cities.getIntent().getIntExtra("idCategoryParent", 0));
        ListView cityList = (ListView) cities.findViewById(R.id.allCategoriesList);
        Screens.waitUntil(() -> cityList.getAdapter() != null);
        assertEquals(Arrays.asList("São Paulo", "Rio de Janeiro", "Belo Horizonte", "Porto Alegre"), names(cityList));
    }

    @Test
    public void drawerOpensEachScreenAndDisconnects() {
        Activity main = mainScreen("11955550103");
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        // Eight rows: 0 to 6 open the screens listed below, and 7 disconnects; row 0 also shows
        // the nickname.
        Screens.waitUntil(() -> drawer.getChildCount() == 8);
        TextView nickname = (TextView) drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_name);
        String userName;
        synchronized (server.chat) {
            // The nickname must equal the server's user name for the account of this line's
            // session.
            userName = server.chat.accounts.get(sessionOf("11955550103").idAccount).userName;
        }
        assertEquals(userName, nickname.getText().toString());

        Class<?>[] screens = {MyProfileActivity_.class, PreferencesActivity_.class, SubscriptionStatusActivity_.class,
                HelpActivity_.class, AboutActivity_.class, TalkToUsActivity_.class, SuggestionsActivity_.class};
        // Row i must open `screens[i]`; for example, row 4 opens `AboutActivity_`.
        for (int row = 0; row < screens.length; row++) {
            tap(drawer, row);
            assertTrue(screens[row].isInstance(Screens.next(main)));
        }

        // Row 7 ends the session on the server and finishes the main screen.
        tap(drawer, 7);
        Screens.waitUntil(() -> sessionOf("11955550103") == null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noConnectionClosesOrTriesAgain() {
        // The stored account is one the server doesn't know: the session can't be made.
        preferences.userName().put("SemConta1");
        preferences.password().put("senha");
        Activity main = launch("11955550104");
        Activity noConnection = Screens.next(main);
        assertTrue(noConnection instanceof NoConnectionActivity_);
        // Closing returns to `MainActivity_` and finishes both screens.
        noConnection.findViewById(R.id.close_app_btn).performClick();
        assertOpens(MainActivity_.class, nextIntent());
        Screens.waitUntil(() -> main.isFinishing() && noConnection.isFinishing());

        // Opened again after the account was made: "try again" makes the session.
        Activity again = Screens.launch();
        Activity noConnectionAgain = Screens.next(again);
        server.chat.createAccount("SemConta1", "senha", 1);
        noConnectionAgain.findViewById(R.id.try_again_btn).performClick();
        assertTrue(noConnectionAgain.isFinishing());
        assertOpens(MainActivity_.class, nextIntent());
        Screens.waitUntil(() -> showsCategories(again));
        assertNotNull(sessionOf("11955550104"));
    }

    @Test
    public void unpaidLineOpensTheSubscriptionAndReloadsWhenPaid() {
        String phone = "11955550105";
        // A pending subscription makes the category request fail, so the app shows a toast and
        // opens the subscription screen.
        server.carrier.subscriptions.put("55" + phone, subscription(true));
        Activity main = launch(phone);
        Intent subscribe = nextIntent();
        assertOpens(SubscriptionActivity_.class, subscribe);
        assertEquals(main.getString(R.string.get_category_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(showsCategories(main));

        server.carrier.subscriptions.put("55" + phone, subscription(false));
        // Hands back RESULT_OK as the subscription screen would; now that the line is paid, the
        // main screen loads its categories.
        Screens.activity(main).receiveResult(subscribe, Activity.RESULT_OK, null);
        Screens.waitUntil(() -> showsCategories(main));
    }

    /**
     * Only `isPending` varies between calls; true keeps the line unpaid.
     */
    static CarrierApi.Subscription subscription(boolean pending) {
        CarrierApi.Subscription subscription = new CarrierApi.Subscription();
        subscription.idPackage = 3376;
        subscription.hasToRenew = true;
        subscription.isPending = pending;
        subscription.isTrial = false;
        return subscription;
    }

    /**
     * The server forgets the session between the app's check of it and its categories request
     * (the only moment a 401 can come): the categories answer 401, the app ends the session and
     * makes another. To stop the app at that moment, the test holds the server while the check is
     * on its way, then the app's preferences, where the checked id is stored next.
     */
    @Test
    public void sessionUnknownToTheServerIsRemade() throws Exception {
        String phone = "11955550106";
        Activity main = mainScreen(phone);
        ChatApi.Session first = sessionOf(phone);
        // The main looper's shadow lets `waitFor` loops run posted tasks with `idle()` at chosen
        // points.
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        // Loaded again, as "try again" on the no-connection screen does: the session is checked
        // (and found), then the categories screen checks it again and asks for the categories.
        synchronized (server.chat) {
            // While the lock is held, the loop idles the looper so the posted message runs, and
            // waits until an app thread under `beginGetSession` is inside `isValidSession`.
            MainActivity_.exitHandler.sendEmptyMessage(1);
            waitFor(() -> {
                looper.idle();
                return appThreadIn("beginGetSession", "isValidSession", Thread.State.RUNNABLE);
            });
        }
        // Once the lock is released, waits until no thread in any state has `beginGetSession` on
        // its stack.
        waitFor(() -> !appThreadIn("beginGetSession", "beginGetSession", null));
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("ChatPreferences", 0);
        // Reaches the SharedPreferences implementation's `mLock` by reflection; the holder thread
        // keeps it until the latch opens, so the app cannot store the checked id.
        Field lock = stored.getClass().getDeclaredField("mLock");
        lock.setAccessible(true);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (getField(lock, stored)) {
                awaitQuietly(release);
            }
        });
        // Holds the server again until the categories screen's check is on its way, then starts
        // the holder and waits until it is parked on the latch while owning `mLock`.
        synchronized (server.chat) {
            waitFor(() -> {
                looper.idle();
                return appThreadIn("beginGetCategories", "isValidSession", Thread.State.RUNNABLE);
            });
            holder.start();
            waitFor(() -> holder.getState() == Thread.State.WAITING);
        }
        // An app thread BLOCKED in `validateActiveSession` means the check is done and the
        // categories request is not yet sent.
        waitFor(() -> appThreadIn("beginGetCategories", "validateActiveSession", Thread.State.BLOCKED));
        synchronized (server.chat) {
            // Removing the session now makes the coming categories request answer 401.
            server.chat.sessions.remove(first.idSession);
        }
        // The holder leaves its synchronized block, so the app stores the id and goes on to the
        // request that fails.
        release.countDown();

        // The app ends the old session and makes another; its id must then be the one stored in
        // the preferences.
        Screens.waitUntil(() -> sessionOf(phone) != null && showsCategories(main));
        assertEquals(main.getString(R.string.get_category_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(sessionOf(phone).idSession.equals(first.idSession));
        assertEquals(sessionOf(phone).idSession.toString(), preferences.activeSessionId().get());
    }

    private static Object getField(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            // The checked reflection exception is wrapped so the helper can be called from inside
            // a lambda.
            throw new IllegalStateException(e);
        }
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Wrapped for the same reason, since `latch.await` is called from the holder thread's
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    /** Waits without running the main looper. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 2000 tries of 10 ms, about 20 seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting", i < 2000);
            Thread.sleep(10);
        }
    }

    /** Whether an app thread in this state (any if null) is in the method called from the task. */
    private static boolean appThreadIn(String task, String method, Thread.State state) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The whole stack is joined into one string; matching "." + name + "(" accepts only a
            // frame of exactly that method name. Task and method may appear anywhere on the same
            // thread's stack.
            String frames = java.util.Arrays.toString(thread.getValue());
            if ((state == null || thread.getKey().getState() == state) && frames.contains("." + task + "(") && frames.contains("." + method + "(")) {
                return true;
            }
        }
        return false;
    }

    /** The view, or one of its children, that shows the text; null if none. */
    static TextView find(View view, String text) {
        // The text must equal the view's whole text, not just part of it.
        return (TextView) find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static View find(View view, java.util.function.Predicate<View> wanted) {
        // Depth-first, parent before children in index order; the first match is returned, so a
        // matching ViewGroup hides matches inside it.
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
