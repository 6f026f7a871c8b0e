package net.evvotec.anymeeting;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.necam.mobilemeetings";
    public static final String BUILD_TIME = "1632205276775";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DEFAULT_FEEDBACK_EMAIL = "feedback_android@meetings.example";
    public static final String FILE_PROVIDER_AUTHORITY = "com.necam.mobilemeetings.files";
    public static final String FLAVOR = "brandPub";
    public static final String FLAVOR_apptype = "brand";
    public static final String FLAVOR_environment = "pub";
    public static final String GIT_BRANCH = "remotes/origin/master";
    public static final String GIT_REVISION = "440a3bb333ac45f94e6946491b967dc88fc84945";
    public static final Boolean HAS_REGISTRATION = Boolean.FALSE;
    public static final String HELP_PAGE = null;
    public static final Boolean IS_LEGACY_LOGIN_SUPPORTED = Boolean.FALSE;
    public static final String MCU_HOST = "webinar.meetings.example";
    public static final String MCU_PACKAGE = "com.necam.mobilewebinars";
    public static final int VERSION_CODE = 1228002;
    public static final String VERSION_NAME = "1.228.2";
}
