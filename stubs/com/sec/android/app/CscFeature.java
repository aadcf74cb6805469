/*
 * Stand-in for the vendor framework's CscFeature, which tells whether a feature flag of the
 * device's country and carrier customisation is on. Here each flag is read from the Java system
 * property of the same name (for instance -DCscFeature_Framework_JapaneseHWR=true); an unset flag
 * is off.
 */
package com.sec.android.app;

public class CscFeature {

    private static final CscFeature sInstance = new CscFeature();

    private CscFeature() {
    }

    public static CscFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        return Boolean.getBoolean(tag);
    }
}
