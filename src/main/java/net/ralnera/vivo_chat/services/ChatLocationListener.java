package net.ralnera.vivo_chat.services;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import net.ralnera.vivo_chat.ChatPreferences_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Stores every location fix in the preferences and publishes it. Default scope: the location
 * manager registers two of these, and removing the short-lived one must leave the other in
 * place, so they have to be distinct objects.
 */
@EBean
public class ChatLocationListener implements LocationListener {

    @Pref
    ChatPreferences_ preferences;

    @Bean(GeoLocationManagerImpl.class)
    GeoLocationManager geoLocationManager;

    /**
     * The coordinates are kept as Double.toString strings, the form the nearby search and the
     * location removals parse back.
     */
    @Override
    public void onLocationChanged(Location location) {
        preferences.edit()
                .latitudeUserLocation().put(Double.toString(location.getLatitude()))
                .longitudeUserLocation().put(Double.toString(location.getLongitude()))
                .timeUserLocation().put(location.getTime())
                .providerUserLocation().put(location.getProvider())
                .hasUserLocation().put(true)
                .apply();

        geoLocationManager.syncLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
