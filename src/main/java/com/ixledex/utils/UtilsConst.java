package com.ixledex.utils;

public class UtilsConst {
    /**
     * Nothing in this program activates a licence key, so the key stays at this value.
     */
    private static final String LICENSE_KEY_NOT_SET = "License key not set";

    private UtilsConst() {}

    public static String getLicenseKey() {
        return LICENSE_KEY_NOT_SET;
    }

    /**
     * The directory the program runs in.
     */
    public static String getWorkingDirectory() {
        return System.getProperty("user.dir");
    }
}
