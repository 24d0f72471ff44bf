/*
 * Decides at launch between the sign-in screen and the home screen, and on the home screen keeps
 * one chat session alive with the categories shown for it. init runs once the views are bound: it
 * checks the stored phone number, publishes exitHandler, builds the drawer and starts loadSession.
 * Session work runs in background methods (beginGetSession, beginCloseSession,
 * beginReloadSession). Each hands its result to a UI-thread method (endGetSession,
 * endReloadSession) that swaps the fragment in R.id.container. The signedIn flag keeps the resume
 * logic away from drawer fields that stay null after a redirect to sign-in.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.NavigationItem;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.SessionStateListener;
import net.ralnera.vivo_chat.adapters.InnerAvatarLoader;
import net.ralnera.vivo_chat.adapters.NavigationDrawerAdapter;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.fragments.CategoriesFragment_;
import net.ralnera.vivo_chat.fragments.LoadingFragment_;
import net.ralnera.vivo_chat.fragments.NavigationDrawerCallbacks;
import net.ralnera.vivo_chat.services.PromotionManager;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The launcher and home screen. Without a stored phone number it sends the user to sign in;
 * otherwise it makes the chat session and shows the categories, with the navigation drawer.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity implements SessionStateListener, NavigationDrawerCallbacks {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code for the suggestions screen, whose answer is routed to onSuggestionsResult; it
     * must differ from SubscriptionActivity.SUBSCRIBE_REQUEST_CODE so the two results reach
     * different handlers.
     */
    private static final int SUGGESTIONS_REQUEST_CODE = 4501;

    /**
     * Drawer rows in order. Row 0 is the nickname row.
     */
    private static final int DRAWER_PROFILE = 0;
    /**
     * Each value must equal the index of the matching row built in getNavigationItems, because
     * onNavigationDrawerItemSelected switches on the adapter position.
     */
    private static final int DRAWER_PREFERENCES = 1;
    private static final int DRAWER_SUBSCRIPTION = 2;
    private static final int DRAWER_HELP = 3;
    private static final int DRAWER_ABOUT = 4;
    private static final int DRAWER_TALK_TO_US = 5;
    private static final int DRAWER_SUGGESTIONS = 6;
    private static final int DRAWER_DISCONNECT = 7;

    /**
     * Other screens steer the home screen through it: message 0 closes the app, message 1 makes
     * the session and loads the categories again. Null until a home screen has been shown.
     */
    public static Handler exitHandler;

    /**
     * getSessionId and closeSession are called here only from background methods, never on the UI
     * thread.
     */
    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;

    /**
     * This client and innerAvatarLoader are only passed on to NavigationDrawerAdapter here.
     */
    @Bean
    FacebookClient facebookClient;

    @Bean
    InnerAvatarLoader innerAvatarLoader;

    /**
     * Its checkPromotion runs on every resume of a signed-in home screen.
     */
    @Bean
    PromotionManager promotionManager;

    /**
     * Told whether this screen is in the foreground: true in onResume, false in onPause.
     */
    @App
    ChatApplication chatApplication;

    @ViewById(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @ViewById(R.id.drawer_list)
    RecyclerView drawerList;

    private ActionBarDrawerToggle drawerToggle;
    private NavigationDrawerAdapter drawerAdapter;
    private List<NavigationItem> drawerItems;
    /**
     * Set only after the phone-number check passes; it stays false when init leaves for sign-in,
     * so onResume then skips the drawer, timestamp and promotion work.
     */
    private boolean signedIn;

    @AfterViews
    void init() {
        // An empty stored phone number means no sign-in yet; returning right after finish() leaves
        // the handler, drawer and session untouched.
        if (preferences.phoneNumber().get().isEmpty()) {
            // The tour follows the first sign-in.
            preferences.shouldDisplayTourActivity().put(true);
            AuthenticationActivity_.intent(this).start();
            finish();
            return;
        }
        signedIn = true;

        // Created on the UI thread, so its messages are handled there; any message other than 0
        // reloads, not only 1.
        exitHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    closeApp();
                } else {
                    loadSession();
                }
            }
        };

        // The toggle ties the action bar's home button to the drawer; syncState sets its indicator
        // to the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_open, R.string.navigation_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerItems = getNavigationItems();
        drawerAdapter = new NavigationDrawerAdapter(drawerItems, facebookClient, innerAvatarLoader, preferences);
        drawerAdapter.setNavigationDrawerCallbacks(this);
        drawerList.setAdapter(drawerAdapter);

        // The first session is requested only after the drawer exists, because endGetSession
        // updates the nickname row through drawerAdapter.
        loadSession();
    }

    private List<NavigationItem> getNavigationItems() {
        List<NavigationItem> items = new ArrayList<>();
        // The nickname row has no icon and shows the name stored at this moment, which may still
        // be empty; updateNicknameRow replaces it on resume and after each session.
        items.add(new NavigationItem(preferences.userName().get(), null));
        items.add(new NavigationItem(getString(R.string.menu_item_preferences), ContextCompat.getDrawable(this, R.drawable.ic_drawer_preferences)));
        items.add(new NavigationItem(getString(R.string.navigation_subscription), ContextCompat.getDrawable(this, R.drawable.ic_drawer_subscription)));
        items.add(new NavigationItem(getString(R.string.help_activity_title), ContextCompat.getDrawable(this, R.drawable.ic_drawer_help)));
        items.add(new NavigationItem(getString(R.string.navigation_about), ContextCompat.getDrawable(this, R.drawable.ic_drawer_about)));
        items.add(new NavigationItem(getString(R.string.navigation_talk_to_us), ContextCompat.getDrawable(this, R.drawable.ic_drawer_talk_to_us)));
        items.add(new NavigationItem(getString(R.string.navigation_suggestions), ContextCompat.getDrawable(this, R.drawable.ic_drawer_suggestions)));
        items.add(new NavigationItem(getString(R.string.navigation_disconnect), ContextCompat.getDrawable(this, R.drawable.ic_exit_to_app_grey600_18dp)));
        return items;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (signedIn) {
            chatApplication.setMainActivityForeground(true);
            // Milliseconds since the epoch, written on every resume.
            preferences.lastTimeOpenApplicationTimestamp().put(System.currentTimeMillis());
            // The nickname may have changed on the profile screen.
            updateNicknameRow();
            promotionManager.checkPromotion();
        }
    }

    /**
     * The nickname row shows the stored user name, which the first session creates.
     */
    private void updateNicknameRow() {
        drawerItems.set(DRAWER_PROFILE, new NavigationItem(preferences.userName().get(), null));
        drawerAdapter.notifyItemChanged(DRAWER_PROFILE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        chatApplication.setMainActivityForeground(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is null when init redirected to sign-in.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer here instead of closing the screen.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading screen while the session is made, then the categories.
     */
    void loadSession() {
        // commitAllowingStateLoss lets the swap happen after the state is saved, as when
        // loadSession is reached from exitHandler or a result callback while this screen is
        // stopped; such a swap can be lost if the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, LoadingFragment_.builder().build())
                .commitAllowingStateLoss();
        beginGetSession();
    }

    @Background
    void beginGetSession() {
        // Any exception from getSessionId, not only a network error, ends on the no-connection
        // screen.
        try {
            endGetSession(sessionManager.getSessionId(), null);
        } catch (Exception e) {
            endGetSession(null, e);
        }
    }

    @UiThread
    void endGetSession(UUID sessionId, Exception exception) {
        // On failure the loading fragment stays in place behind NoConnectionActivity and this
        // screen is not finished.
        if (exception != null) {
            Log.e(TAG, "Failed to get a session", exception);
            NoConnectionActivity_.intent(this).start();
            return;
        }

        // Refreshed first, since the session just made may have stored the user name.
        updateNicknameRow();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, CategoriesFragment_.builder().sessionId(sessionId).build())
                .commitAllowingStateLoss();

        // The flag is cleared before the tour starts, so the tour shows once, after the first
        // successful session following sign-in.
        if (preferences.shouldDisplayTourActivity().get()) {
            preferences.shouldDisplayTourActivity().put(false);
            TourActivity_.intent(this).start();
        }
    }

    /**
     * Ends the connections, closes every screen and then the session on the server.
     */
    void closeApp() {
        // ACTION_DISCONNECT goes out before the server call; the close then runs on a background
        // thread and may still be running after finish().
        sendBroadcast(new Intent(Constants.ACTION_DISCONNECT));
        beginCloseSession();
        finish();
    }

    @Background
    void beginCloseSession() {
        closeSession();
    }

    /**
     * Failures are only logged, so a reload still goes on to make a new session when closing
     * fails.
     */
    private void closeSession() {
        try {
            sessionManager.closeSession();
        } catch (Exception e) {
            Log.e(TAG, "Failed to close the session", e);
        }
    }

    /**
     * The server has ended the session: a new one is made.
     */
    @Override
    public void onSessionClosed(UUID sessionTicket) {
        // sessionTicket is not used; whichever session is current gets closed and a new one made.
        beginReloadSession();
    }

    /**
     * A broadcast of ACTION_CLOSE_SESSION takes the same path as a session ended by the server.
     */
    @Receiver(actions = Constants.ACTION_CLOSE_SESSION)
    void onCloseSession() {
        beginReloadSession();
    }

    @Background
    void beginReloadSession() {
        // Closed before the new session is made, on this thread.
        closeSession();
        // Handed back to the UI thread because loadSession swaps fragments.
        endReloadSession();
    }

    @UiThread
    void endReloadSession() {
        loadSession();
    }

    /**
     * The server asks for a subscription before it shows the categories.
     */
    @Override
    public void onBillingError(UUID sessionTicket) {
        // The session is not loaded again until the subscription screen answers; only RESULT_OK
        // reloads, so a cancel leaves the current fragment showing.
        SubscriptionActivity_.intent(this).startForResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE);
    }

    @OnActivityResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE)
    void onSubscriptionResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            loadSession();
        }
    }

    /**
     * A thank-you toast appears only when the suggestions screen returns RESULT_OK.
     */
    @OnActivityResult(SUGGESTIONS_REQUEST_CODE)
    void onSuggestionsResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            displayToast(R.string.thank_you);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The drawer closes before any action, disconnect included.
        drawerLayout.closeDrawer(Gravity.START);
        // A position outside 0 to 7 matches no case and does nothing beyond closing the drawer.
        switch (position) {
            case DRAWER_PROFILE:
                MyProfileActivity_.intent(this).start();
                break;
            case DRAWER_PREFERENCES:
                PreferencesActivity_.intent(this).start();
                break;
            case DRAWER_SUBSCRIPTION:
                SubscriptionStatusActivity_.intent(this).start();
                break;
            case DRAWER_HELP:
                HelpActivity_.intent(this).start();
                break;
            case DRAWER_ABOUT:
                AboutActivity_.intent(this).start();
                break;
            case DRAWER_TALK_TO_US:
                TalkToUsActivity_.intent(this).start();
                break;
            case DRAWER_SUGGESTIONS:
                // Only the suggestions screen is started for a result.
                SuggestionsActivity_.intent(this).startForResult(SUGGESTIONS_REQUEST_CODE);
                break;
            case DRAWER_DISCONNECT:
                // Same path as exitHandler message 0.
                closeApp();
                break;
        }
    }
}
