package net.ralnera.vivo_chat.models;

import java.io.Serializable;

/**
 * A nearby user's account with its distance from this device, in meters. Serializable because
 * the nearby list travels to the geo-room screen as an intent extra.
 */
public class GeoUserAccount implements Serializable {

    private Account account;
    private Double distance;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }
}
