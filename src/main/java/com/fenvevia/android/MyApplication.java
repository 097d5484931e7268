/*
 * Keeps one app-wide preferences file and offers typed setters and getters for session flags and
 * the signed-in user's details. onCreate must run before anything else here: it publishes the
 * static instance and opens the store, so before then getInstance returns null and every save or
 * read would fail. Each save uses apply, which updates the in-memory values at once and writes to
 * disk later, so a read straight after a save sees the new value.
 */
package com.fenvevia.android;

import android.app.Application;
import android.content.SharedPreferences;

public class MyApplication extends Application {

    private static MyApplication mInstance;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        preferences = getSharedPreferences("fenvevia", MODE_PRIVATE);
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    public void saveIsRemember(boolean flag) {
        preferences.edit().putBoolean("IsRemember", flag).apply();
    }

    public void saveIsLogin(boolean flag) {
        preferences.edit().putBoolean("IsLoggedIn", flag).apply();
    }

    public void saveLoginType(String type) {
        preferences.edit().putString("loginType", type).apply();
    }

    public void saveIsIntroduction(boolean flag) {
        preferences.edit().putBoolean("IsIntroduction", flag).apply();
    }

    public void saveUserType(String type) {
        preferences.edit().putString("userType", type).apply();
    }

    /**
     * All four user fields go in one edit, so they are replaced together and never half-updated.
     */
    public void saveLogin(String userId, String name, String email, String phone) {
        preferences.edit().putString("user_id", userId).putString("user_name", name)
                .putString("email", email).putString("phone", phone).apply();
    }

    /**
     * Each getter returns an empty string when nothing was saved; the sign-in refusal test checks
     * that the user id stays "".
     */
    public String getLoginUserId() {
        return preferences.getString("user_id", "");
    }

    public String getUserName() {
        return preferences.getString("user_name", "");
    }

    public String getUserEmail() {
        return preferences.getString("email", "");
    }

    public String getUserPhone() {
        return preferences.getString("phone", "");
    }
}
