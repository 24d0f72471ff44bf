/*
 * Builds the backend URLs the app calls by appending fixed API paths to base addresses taken from
 * BuildConfig. Every field is a compile-time string, so changing a base address in BuildConfig
 * moves every endpoint built from it.
 */
package net.ralnera.vivo_chat;

public class ApiEndpoints {

    private static final String MOBILE_BACKEND_BASE_PATH = BuildConfig.MOBILE_BACKEND_BASE_PATH;
    public static final String AUTHENTICATION = MOBILE_BACKEND_BASE_PATH + "/api/phoneAuthentication";
    public static final String SUBSCRIPTION = MOBILE_BACKEND_BASE_PATH + "/api/appSubscription";
    public static final String PROMOTION = MOBILE_BACKEND_BASE_PATH + "/api/promotion";
    public static final String ANALYTICS = MOBILE_BACKEND_BASE_PATH + "/api/analytics";
    /**
     * Built on its own base address rather than the mobile backend path, so it can point at a
     * separate lookup service.
     */
    public static final String PHONENUMBER_INFO = BuildConfig.PHONENUMBER_INFO + "/info";

    public static final String INTERESTED_NUMBERS = MOBILE_BACKEND_BASE_PATH + "/api/GoogleDriveAPI";

    public static final String BACKEND_CALLBACK = MOBILE_BACKEND_BASE_PATH + "/api/events";
    public static final String BACKEND_SIGNALR = MOBILE_BACKEND_BASE_PATH;


    public static final String BACKEND = BuildConfig.BACKEND;

}
