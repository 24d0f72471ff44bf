/*
 * Shows the app's settings screen, a PreferenceFragment built from the preferences XML over the
 * shared-preferences file named by PREF_NAME. The activity is the change listener, which the
 * fragment registers while it is resumed. The activity turns each change of the two notification
 * keys and the location key into an analytics event, and the location key also calls setPolling on
 * the geolocation manager.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.List;

import net.ralnera.vivo_chat.ChatPreferences;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.services.GeoLocationManager;
import net.ralnera.vivo_chat.services.GeoLocationManagerImpl;
import net.ralnera.vivo_chat.services.PermissionManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@SuppressLint("Registered")
@EActivity(R.layout.activity_preferences)
public class PreferencesActivity extends BaseActivity implements OnSharedPreferenceChangeListener {

    /**
     * The fragment stores its values in the SharedPreferences file with this name.
     */
    public static String PREF_NAME = ChatPreferences.class.getSimpleName();

    @Pref
    ChatPreferences_ chatPreferences;

    @Bean(GeoLocationManagerImpl.class)
    GeoLocationManager geoLocationManager;

    @AfterViews
    public void init() {
        marshmallow();
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        PreferencesFragment.createInstance(this)
                )
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.trackPageView("Configuracoes");
    }

    /**
     * Compares the changed key with string-resource keys, then reads the new value through
     * chatPreferences and sends it with the event; keys other than these three are ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals(getString(R.string.pref_notification_public_key))) {
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getPrefPublicNotificationEvent(chatPreferences.showPublicNotifications().get()));
      } else if (key.equals(getString(R.string.pref_notification_to_user_key))) {
          AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getPrefToUserNotificationEvent(chatPreferences.showDirectedToUserNotifications().get()));
      } else if (key.equals(getString(R.string.pref_location_public_key))) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getPrefToLocalizationEvent(chatPreferences.canUseUserLocation().get()));
            geoLocationManager.setPolling();
      }
    }

    public static class PreferencesFragment extends PreferenceFragment {

        /**
         * Set by createInstance and registered on resume, unregistered on pause, so changes are
         * reported only while the fragment is visible.
         */
        private OnSharedPreferenceChangeListener listener;

        public static PreferencesFragment createInstance(OnSharedPreferenceChangeListener listener) {
            PreferencesFragment preferencesFragment = new PreferencesFragment();

            preferencesFragment.listener = listener;
            return preferencesFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before addPreferencesFromResource so the preferences load from and save to
            // the PREF_NAME file instead of the default one.
            getPreferenceManager().setSharedPreferencesName(PREF_NAME);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * On API 23 and above, asks for the phone-state and fine-location permissions every time the
     * screen starts, with no check for whether they are already granted.
     */
    public void marshmallow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager permissionManager = new PermissionManager();
            List<PermissionManager.PermissionType> permissions = new ArrayList<>();
            permissions.add(PermissionManager.PermissionType.READ_PHONE_STATE);
            permissions.add(PermissionManager.PermissionType.ACCESS_FINE_LOCATION);
            permissionManager.requestMultiplePermissionsNearbyPeopleActivity(permissions, this);
        }
    }

}
