/*
 * Keeps the launcher badge count as one integer under the key "count" in the private "badge"
 * preferences file; it reads 0 until something has been set.
 */
package com.dorriza.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The unread count shown on the launcher badge, kept in the app's preferences.
 */
public class BadgeUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("badge", Context.MODE_PRIVATE);
    }

    public static int getBadgeCount(Context context) {
        return getPreferences(context).getInt("count", 0);
    }

    public static void setBadgeCount(Context context, int count) {
        getPreferences(context).edit().putInt("count", count).apply();
    }

    /**
     * Synchronized on the class so two adds can't both read the same old value; for example, 3
     * followed by two adds of 1 gives 5, not 4.
     */
    public static synchronized void addBadgeCount(Context context, int count) {
        setBadgeCount(context, getBadgeCount(context) + count);
    }
}
