/*
 * Builds one shared GeoLocationManagerImpl on first request and fills in its preferences, location
 * service, chat manager and both listeners before returning it; later calls return the same
 * object.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;
import android.location.LocationManager;

import net.ralnera.vivo_chat.ChatPreferences_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeoLocationManagerImpl_
    extends GeoLocationManagerImpl
{

    private Context context_;
    /**
     * Stays null until the first getInstance_ call and is reused afterwards.
     */
    private static GeoLocationManagerImpl_ instance_;

    private GeoLocationManagerImpl_(Context context) {
        context_ = context;
    }

    public static GeoLocationManagerImpl_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is swapped out during construction and restored afterwards, so
            // building the bean does not register with the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context rather than the passed one, so the shared instance
            // keeps no reference to the caller's Context.
            instance_ = new GeoLocationManagerImpl_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        preferences = new ChatPreferences_(context_);
        locationManager = ((LocationManager) context_.getSystemService(Context.LOCATION_SERVICE));
        irisChatManager = IrisChatManager_.getInstance_(context_);
        // Both listener fields come from the same factory call with the same context.
        fastLocationListener = ChatLocationListener_.getInstance_(context_);
        locationListener = ChatLocationListener_.getInstance_(context_);
    }

}
