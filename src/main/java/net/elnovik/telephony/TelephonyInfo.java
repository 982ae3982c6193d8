package net.elnovik.telephony;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

/**
 * Reads device identity from the telephony service.
 */
public class TelephonyInfo {

    public enum TELEPHONY_INFO {
        IMEI
    }

    static final String PREF_DEVICE_ID = "pref_device_id";

    /**
     * Returns the device id. Where the system refuses the IMEI (current Android does for normal
     * apps) or has none, the Android id is used, and without that a random id made once and kept
     * in preferences, so the value is never null and stays the same.
     */
    public static String getInfo(Context context, TELEPHONY_INFO info) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
        } catch (Exception e) {
            Log.d("TelephonyInfo", "device id refused " + e.getMessage());
        }
        if (id == null || id.isEmpty()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (id == null || id.isEmpty()) {
            id = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_DEVICE_ID, id).commit();
            }
        }
        return id;
    }
}
