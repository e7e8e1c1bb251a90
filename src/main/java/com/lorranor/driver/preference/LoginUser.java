/*
 * Keeps the signed-in driver's login fields in the private "login_user" preferences, reached
 * through one process-wide instance and the application object from MotuApplication.getIns().
 */
package com.lorranor.driver.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorranor.driver.MotuApplication;

import java.util.Map;

/**
 * The signed-in driver, kept in the app's SharedPreferences.
 */
public class LoginUser {
    private static final String PREFERENCES = "login_user";
    private static final LoginUser ins = new LoginUser();

    public static LoginUser getIns() {
        return ins;
    }

    /** Replaces the stored login with the entries of data. */
    public void setLoginUser(Map<String, String> data) {
        // clear() runs in the same edit, so keys missing from data do not survive from an earlier
        // login; apply updates memory at once and writes to disk in the background.
        SharedPreferences.Editor editor = MotuApplication.getIns()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
