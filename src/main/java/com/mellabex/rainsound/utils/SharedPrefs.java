/*
 * Static accessors for two persisted values, a boolean flag and a timestamp, each kept in its own
 * private SharedPreferences file. Writes use apply, so they return at once and are saved in the
 * background.
 */
package com.mellabex.rainsound.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    public static void setExitRain(Context context, boolean isExitRain) {
        SharedPreferences prefs = context.getSharedPreferences("WORK_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_EXIT_RAIN", isExitRain);
        editor.apply();
    }

    public static boolean isExitRain(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WORK_SHARED", Context.MODE_PRIVATE);
        // False until setExitRain has stored a value.
        return prefs.getBoolean("IS_EXIT_RAIN", false);
    }

    public static void setLastAdsSoundTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("MY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LT_SHOW_ADS_SOUND", time);
        editor.apply();
    }

    public static long getLastAdsSoundTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MY_SHARED", Context.MODE_PRIVATE);
        // Returns 0L until setLastAdsSoundTime has run.
        return prefs.getLong("LT_SHOW_ADS_SOUND", 0L);
    }

}
