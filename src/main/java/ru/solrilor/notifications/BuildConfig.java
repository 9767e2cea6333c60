package ru.solrilor.notifications;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.solrilor.notifications";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "1.1.25";
    public static final String SOLRILOR_HTTPS_ORIGIN = "https://lessons-app.example";
    public static final boolean PRODUCTION_PUSH_REGISTRATION_ENABLED = true;
}
