package de.raltatia.whatsinthefoto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.raltatia.whatsinthefoto.brazil";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleBr";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "2.0.2-br";
  public static final String FB_INTERSTITIAL_PLACEMENT_ID = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";
}
