package org.apache.cordova.plugin.whitelist;

public final class R {
    public static final class xml {
        public static final int plugin = 0x7f070002;
    }
}
