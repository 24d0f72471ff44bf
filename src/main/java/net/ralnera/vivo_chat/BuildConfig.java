package net.ralnera.vivo_chat;

import java.util.Date;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "net.ralnera.vivo_chat";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "2.0.87";
    // Fields from product flavor: production
    public static final String MOBILE_BACKEND_BASE_PATH = "https://app.messaging-backend.example/carrier";
    public static final String BACKEND = "https://api.messaging-backend.example/v1";
    public static final int PHOTOS_AUDIO_CATEGORY_ID = 79;
    public static final String PHONENUMBER_INFO = "https://phonenumber.lookup-service.example";
    public static final String IRIS_BACKEND_BASE_PATH = "net.tcp://iris.messaging-backend.example:55321";
    // Fields from build type: release
    public static final boolean USE_CRASHLYTICS = Boolean.parseBoolean("true");
    public static final Date buildTime = new Date(1506969842323L);
}
