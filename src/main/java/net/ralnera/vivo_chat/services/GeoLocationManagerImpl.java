/*
 * Keeps the chat server informed of the device's location while the user preference allows it.
 * syncLocation forwards coordinates to irisChatManager. setPolling registers locationListener on
 * both the GPS and network providers with a five-minute interval. It also registers
 * fastLocationListener on the network provider with no interval, and a one-shot Timer removes that
 * listener later. When the preference is off, setPolling unregisters the periodic listener
 * instead.
 */
package net.ralnera.vivo_chat.services;

import android.location.LocationManager;

import java.util.Timer;
import java.util.TimerTask;

import net.ralnera.vivo_chat.ChatPreferences_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class GeoLocationManagerImpl implements GeoLocationManager {
    private static final String TAG = GeoLocationManagerImpl.class.getSimpleName();

    private static final int LOCATION_UPDATE_TIME = 300000; // it update every 5 minutes
    private static final int MAX_POLLING_TIME = 10000; // 10 seconds

    @SystemService
    LocationManager locationManager;

    @Pref
    public ChatPreferences_ preferences;

    @Bean
    IrisChatManager irisChatManager;

    @Bean
    ChatLocationListener locationListener;

    @Bean
    ChatLocationListener fastLocationListener;

    @Override
    public void syncLocation(double latitude, double longitude) {
        // Forwards the coordinates as given, without checking the location preference.
        irisChatManager.updateLocation(latitude, longitude);
    }

    @Override
    public void setPolling() {
        //Look location once per 5 min.
        if (this.preferences.canUseUserLocation().get()) {
            String locationProviderGPS = LocationManager.GPS_PROVIDER;
            String locationProviderNetwork = LocationManager.NETWORK_PROVIDER;
            // A minimum distance of 0 means these updates are limited by time only, not by
            // movement; both providers report to the same listener.
            locationManager.requestLocationUpdates(locationProviderGPS, LOCATION_UPDATE_TIME, 0, locationListener);
            locationManager.requestLocationUpdates(locationProviderNetwork, LOCATION_UPDATE_TIME, 0, locationListener);
            // An interval of 0 asks for network fixes as soon as they arrive, so a position can
            // come in before the first five-minute update.
            locationManager.requestLocationUpdates(locationProviderNetwork, 0, 0, fastLocationListener);
            // A new Timer is created on each call, and each one removes the fast listener after 10
            // seconds and then ends its thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    System.out.println("Remove fast listener for location");
                    locationManager.removeUpdates(fastLocationListener);
                    timer.cancel();
                }
            }, MAX_POLLING_TIME);
        } else {
            // Only locationListener is unregistered here; fastLocationListener is left to any
            // Timer already scheduled.
            locationManager.removeUpdates(locationListener);
        }
    }
}
