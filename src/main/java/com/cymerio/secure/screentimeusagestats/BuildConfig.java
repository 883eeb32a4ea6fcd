package com.cymerio.secure.screentimeusagestats;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cymerio.secure.screentimeusagestats";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "demesticAndroid_30";
    public static final int VERSION_CODE = 2001;
    public static final String VERSION_NAME = "2.0.0.1";
    public static final String FLAVOR_area = "demestic";
    public static final String FLAVOR_platform = "android_30";
    public static final boolean productsNex = false;

    public static final int MODEL1 = 1;
    public static final int MODEL2 = 2;
    public static final int MODEL3 = 3;
    public static final int MODEL4 = 4;
    public static final int MODEL5 = 5;

    public static final int CUR_MODEL = 100;
}
