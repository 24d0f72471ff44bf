/*
 * Configures the Apache HttpComponents request factory that SubscriptionClient uses, with a
 * 60-second read timeout.
 */
package net.ralnera.vivo_chat.clients;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class SubscriptionRequestFactory extends HttpComponentsClientHttpRequestFactory {

    private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = 60 * 1000;

    public SubscriptionRequestFactory() {
        super();
        // This system property is process-wide, so it reaches any HTTP code that reads it, not
        // only this factory.
        System.setProperty("http.keepAlive", "false");
        setReadTimeout(DEFAULT_READ_TIMEOUT_MILLISECONDS);
    }
}
