/*
 * Holds process-wide state for the chat app and runs its startup setup once per process. onCreate
 * starts crash reporting, analytics and the permission library, launches a background fetch of
 * feedback suggestion options into shared preferences, initialises incentives and, on older
 * systems, starts location polling and sets a default font. Activities report their visibility
 * through the setters, and isForeground combines those four flags. The current room, peer-to-peer
 * username and session-service flag live only in memory, so they reset when the process restarts.
 */
package net.ralnera.vivo_chat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;

import io.fabric.sdk.android.Fabric;

import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.AnalyticsClient;
import net.ralnera.vivo_chat.models.AppSuggestions;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.services.GeoLocationManager;
import net.ralnera.vivo_chat.services.GeoLocationManagerImpl;
import net.ralnera.vivo_chat.services.IncentiveManager;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.services.SubscriptionManager;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

@EApplication
public class ChatApplication extends MultiDexApplication {
    private static final String TAG = ChatApplication.class.getSimpleName();

    @RestService
    AnalyticsClient analyticsClient;

    @Pref
    ChatPreferences_ preferences;

    @Bean
    SubscriptionManager subscriptionManager;

    @Bean(GeoLocationManagerImpl.class)
    GeoLocationManager geoLocationManager;

    @Bean
    IncentiveManager incentiveManager;

    @Bean
    PermissionManager permissionManager;

    /**
     * Changed only through setSessionServiceStarted; kept in memory, so it reads false again after
     * a process restart.
     */
    private boolean isSessionServiceStarted;
    /**
     * Each of these four flags has its own setter, and isForeground is true while any one of them
     * is true.
     */
    private boolean isMainActivityForeground;
    private boolean isRoomActivityForeground;
    private boolean isRoomDetailsActivityForeground;
    private boolean isP2PActivityForeground;
    private String currentP2PUsername;
    /**
     * Null when no room is current; getCurrentRoomId then returns null rather than a number.
     */
    private Room currentRoom;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is started first so that failures in the remaining startup steps are
        // reported.
        Fabric.with(this, new Crashlytics());
        // Reads the injected preferences field, so injection must be complete before this onCreate
        // runs.
        Log.d(TAG, "onCreate timestamp: " + preferences.lastTimeOpenApplicationTimestamp().get());
        AnalyticsHelper.startTracker(this);
        Dexter.initialize(this);
        // Marked @Background, so onCreate returns without waiting for the network call to finish.
        updateFeedbackSuggestions();
        incentiveManager.init();

        // If API version is lower than 23 we need to start location provider
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Below API 23 there is no runtime permission prompt, so location access is granted at
            // install time and polling can begin immediately.
            geoLocationManager.setPolling();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The default font path is installed only on devices older than API 21.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/OFFICINA SERIF ITC TT BOOK.TTF")
                    .setFontAttrId(R.attr.fontPath)
                    .build());
        }
    }

    @Background
    void updateFeedbackSuggestions() {
        try {
            AppSuggestions suggestions = analyticsClient.getAppFeedbackSuggestionsOptions();
            // Replaces the whole stored set with the server's options; a null response makes this
            // line throw, and the catch below only logs it and leaves the stored set unchanged.
            preferences.appSuggestions().put(suggestions.options);
        } catch (Exception exception) {
            Log.e(TAG, "Failed to update feedback suggestions", exception);
        }
    }

    public boolean isSessionServiceStarted(){
        return isSessionServiceStarted;
    }

    public void setSessionServiceStarted(boolean isSessionServiceStarted) {
        this.isSessionServiceStarted = isSessionServiceStarted;
    }

    /**
     * Example: main activity reported false and room activity reported true gives true; only all
     * four false gives false.
     */
    public boolean isForeground(){
        return isMainActivityForeground || isRoomActivityForeground ||
                isRoomDetailsActivityForeground || isP2PActivityForeground;
    }

    public void setMainActivityForeground(boolean isMainActivityForeground) {
        this.isMainActivityForeground = isMainActivityForeground;
    }

    public void setRoomActivityForeground(boolean isRoomActivityForeground) {
        this.isRoomActivityForeground = isRoomActivityForeground;
    }

    public void setRoomDetailsActivityForeground(boolean isRoomDetailsActivityForeground) {
        this.isRoomDetailsActivityForeground = isRoomDetailsActivityForeground;
    }

    public void setP2PActivityForeground(boolean isP2PActivityForeground) {
        this.isP2PActivityForeground = isP2PActivityForeground;
    }

    public String getCurrentP2PUsername() {
        return currentP2PUsername;
    }

    public void setCurrentP2PUsername(String nickname) {
        this.currentP2PUsername = nickname;
    }

    /**
     * Returns a boxed Integer so that having no current room can be reported as null instead of an
     * id.
     */
    public Integer getCurrentRoomId(){
        return currentRoom != null ? currentRoom.idRoom : null;
    }

    public Room getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(Room currentRoom) {
        this.currentRoom = currentRoom;
    }

    /**
     * Reads only the first entry of getRunningTasks(1) and compares the package of its top
     * activity with this app's package; any other package on top counts as sent to the background.
     */
    public static boolean isApplicationSentToBackground(Context context) throws PackageManager.NameNotFoundException {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        if (!foregroundTaskPackageName.equals(context.getPackageName())) {
            return true;
        }

        return false;
    }
}
