/*
 * Gathers permission name strings as constants in a nested permission class, so other code can
 * refer to them by field instead of repeating literals.
 */
package com.lorranor.driver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorranor.driver.permission.C2D_MESSAGE";
        public static final String driver="getui.permission.GetuiService.com.motu.driver";
        public static final String MESSAGE="com.lorranor.driver.push.permission.MESSAGE";
        /**
         * MIUI推送消息权限
         */
        public static final String MIPUSH_RECEIVE = "com.lorranor.driver.permission.MIPUSH_RECEIVE";
    }
}
