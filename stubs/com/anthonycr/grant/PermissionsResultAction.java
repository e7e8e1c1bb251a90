/*
 * Stand-in for the com.anthonycr.grant permissions library, which no registry here serves;
 * written from MainActivity's call alone.
 */
package com.anthonycr.grant;

/**
 * The library's class also defines onResult, which decides these calls; this stub has only the two
 * callbacks.
 */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
