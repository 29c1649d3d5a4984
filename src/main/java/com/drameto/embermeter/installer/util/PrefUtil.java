/*
 * Stores and reads two settings in the app's default SharedPreferences: an installation ID string
 * and a set of coupon codes. Each key name is read from a string resource on every call. Getters
 * return null when the context is null. Setters do nothing for a null context or a null or empty
 * value, so the stored value stays unchanged.
 */
package com.drameto.embermeter.installer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drameto.embermeter.installer.R;

import java.util.Set;

///////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Utility to read and write settings stored in default SharedPreferences.
 */
public class PrefUtil {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                          INSTALLER ID
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static String getInstallerIDSetting(Context ctx) {
        return ctx.getResources().getString(R.string.settings_key_installer_id);
    }

    public static String getInstallationID(Context ctx) {
        if(ctx==null)return null;
        // Returns null if no ID has ever been saved.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(getInstallerIDSetting(ctx), null);
    }

    public static void setInstallationID(String installerID, Context ctx) {
        // A null ID is ignored, so this method cannot clear a stored ID.
        if(ctx==null || installerID==null) return;

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(getInstallerIDSetting(ctx), installerID).apply();
        // commit() writes synchronously and returns a success flag, which is discarded here.
        prefs.edit().putString(getInstallerIDSetting(ctx), installerID).commit(); //  guaranteed to have the data saved immediately
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                        COUPON CODES
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static String getCouponCodesSetting(Context ctx) {
        return ctx.getResources().getString(R.string.settings_key_coupon_codes);
    }

    public static Set<String> getCouponCodes(Context ctx) {
        if(ctx==null)return null;
        // If the key is absent, the set from Constants.DEFAULT_COUPON_CODES is returned.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet(getCouponCodesSetting(ctx),Constants.DEFAULT_COUPON_CODES);
    }

    public static void setCouponCodes(Set<String> codesList, Context ctx) {
        // An empty set is ignored, so saving new HashSet<>() leaves the previously stored codes in
        // place.
        if(ctx==null || codesList==null || codesList.isEmpty()) return;

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putStringSet(getCouponCodesSetting(ctx), codesList).apply();
        prefs.edit().putStringSet(getCouponCodesSetting(ctx), codesList).commit(); //  guaranteed to have the data saved immediately
    }

}
