/*
 * Apache HttpComponents request factory with a 1,000,000 ms read timeout; ChatClient_ installs it
 * on its RestTemplate.
 */
package net.ralnera.vivo_chat.clients;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class DefaultRequestFactory extends HttpComponentsClientHttpRequestFactory {
    private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = (10 * 100000);
    public DefaultRequestFactory() {
        // Sets a process-wide system property, so it affects every connection that reads
        // http.keepAlive.
        System.setProperty("http.keepAlive", "false");
            setReadTimeout(DEFAULT_READ_TIMEOUT_MILLISECONDS);
    }
}
