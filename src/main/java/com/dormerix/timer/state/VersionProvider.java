package com.dormerix.timer.state;

public class VersionProvider {
    /**
     * True only when the system property dormerix.prod is "true".
     */
    public static boolean isProd() {
        return Boolean.getBoolean("dormerix.prod");
    }
}
