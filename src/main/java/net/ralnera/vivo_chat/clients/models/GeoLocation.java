package net.ralnera.vivo_chat.clients.models;

import org.limeprotocol.DocumentBase;
import org.limeprotocol.MediaType;
import org.limeprotocol.Node;

/**
 * Lime document with a position. Sent to the location service with a ttl in hours, where 0 removes
 * the sender's location; the service answers with the node each position belongs to.
 */
public class GeoLocation extends DocumentBase {

    public static final String MIME_TYPE = "application/vnd.iris.location+json";
    private static final MediaType mediaType = MediaType.parse(MIME_TYPE);

    private double latitude;
    private double longitude;
    private float ttl;
    private Node node;

    /**
     * Leaves the position at 0,0 and the node null until set.
     */
    public GeoLocation() {
        super(mediaType);
    }

    public GeoLocation(double latitude, double longitude) {
        super(mediaType);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setTtl(float ttl) {
        this.ttl = ttl;
    }

    public Node getNode() {
        return node;
    }

    @Override
    public String toString() {
        return "GeoLocation{node=" + node + ", latitude=" + latitude + ", longitude=" + longitude + ", ttl=" + ttl + "}";
    }
}
