/*
 * Stores and reads a per-mosque mute flag in the default SharedPreferences, keyed by a fixed
 * prefix plus mosqueID. A mosque with no stored flag counts as not muted.
 */
package com.bi.masjeed.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bi.masjeed.models.Mosque;

public class NotificationLimiter {

    public static void setIsNotificationProhibited(Mosque mosque, boolean isProhibited, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // For mosqueID 12 the key is prohibitedMosqueNotification12; commit writes synchronously.
        editor.putBoolean(PROHIBITED_MOSQUE_NOTIFICATION + mosque.mosqueID, isProhibited);
        editor.commit();
    }

    public static boolean isMosqueProhibitedForNotification(Mosque mosque, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(PROHIBITED_MOSQUE_NOTIFICATION + mosque.mosqueID, false);
    }

    private final static String PROHIBITED_MOSQUE_NOTIFICATION = "prohibitedMosqueNotification";
}
