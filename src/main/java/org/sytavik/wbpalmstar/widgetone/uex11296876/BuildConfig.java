package org.sytavik.wbpalmstar.widgetone.uex11296876;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
