package nl.daldevio.android.kitchen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.daldevio.android.kitchen";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.4.4";
  public static final String HW_NOTIFICATIONS_PROJECT_ID = "YOUR_HW_NOTIFICATIONS_PROJECT_ID";
  public static final String[] EASY_ONLINE_SHOP_LANGUAGES = new String[] {"en", "nl", "de", "fr", "es", "it"};
}
