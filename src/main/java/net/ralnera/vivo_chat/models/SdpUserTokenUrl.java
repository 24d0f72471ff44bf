/*
 * Wraps a single URL string read from the key SubscriberUrl.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SdpUserTokenUrl {

    @JsonProperty("SubscriberUrl")
    public String subscriberUrl;
}
