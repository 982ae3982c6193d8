/*
 * Builds single-entry header maps for HTTP requests: one carries an application identity string
 * and the other a device identifier read through TelephonyInfo. Each call returns a new mutable
 * HashMap, so callers can merge the maps or add entries to them.
 */
package net.elnovik.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.elnovik.app.Application;
import net.elnovik.telephony.TelephonyInfo;

public class HeaderFactory {

    public static final String CUSTOM_X_USER_AGENT = "x-user-agent";

    public static final String CUSTOM_X_UUID = "x-uuid";

    public static Map<String, String> createCustomUserAgent(Context context) {
        Map<String, String> header = new HashMap<String, String>();
        Application application = Application.fromContext(context);
        // The value has the form "platform; package/name;versionName/versionCode", with no space
        // after the second semicolon.
        header.put(CUSTOM_X_USER_AGENT, application.platform
                + "; "
                + application.packageName + "/" + application.name + ";"
                + application.versionName + "/" + application.versionCode);
        return header;
    }

    public static Map<String, String> createCustomUUID(Context context) {
        Map<String, String> header = new HashMap<String, String>();
        header.put(CUSTOM_X_UUID,
                TelephonyInfo.getInfo(context, TelephonyInfo.TELEPHONY_INFO.IMEI));
        return header;
    }
}
