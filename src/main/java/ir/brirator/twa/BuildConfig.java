package ir.brirator.twa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.kalamo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 165;
  public static final String VERSION_NAME = "1.0.165";
  public static final String STORE_CHANNEL = "direct";
}
