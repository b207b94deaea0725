/*
 * Keeps the user info as one JSON string under user_info in the private btop preferences. init
 * must run before the other calls, and getUserInfo gives null when nothing is saved.
 */
package com.zalratec.btopbase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zalratec.btopbase.module.UserInfoEntity;

public class SPHelper {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("btop", Context.MODE_PRIVATE);
    }

    public static void saveUserInfo(UserInfoEntity userInfo) {
        preferences.edit().putString("user_info", new Gson().toJson(userInfo)).apply();
    }

    public static UserInfoEntity getUserInfo() {
        return new Gson().fromJson(preferences.getString("user_info", null), UserInfoEntity.class);
    }
}
