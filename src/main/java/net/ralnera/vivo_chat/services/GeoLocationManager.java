package net.ralnera.vivo_chat.services;

/**
 * Keeps the device location up to date and publishes it.
 */
public interface GeoLocationManager {

    void syncLocation(double latitude, double longitude);

    void setPolling();
}
