package com.bribenex.magayvertv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bribenex.magayvertv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.8.1";
    // Clave secreta de licencias.
    public static final String LICENSE_SECRET = "YOUR_LICENSE_SECRET";
}
