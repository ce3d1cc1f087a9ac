/*
 * Exposes one custom permission name, for JPush messages, as a compile-time string constant.
 */
package org.sytavik.wbpalmstar.widgetone.uex11296876;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "org.sytavik.wbpalmstar.widgetone.uex11296876.permission.JPUSH_MESSAGE";
    }
}
