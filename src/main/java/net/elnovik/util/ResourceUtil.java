/*
 * Assembles the update-check URL from string resources: https scheme, host, an optional port, the
 * REST path and version, and then the endpoint name.
 */
package net.elnovik.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import net.elnovik.faketime.R;

public class ResourceUtil {

    private static String getHost(Context context) {

        String host = "";
        // Builds whose Build.PRODUCT starts with "sdk_google" use the local server host instead of
        // the regular one.
        if (Build.PRODUCT.startsWith("sdk_google")) {
            host = context.getString(R.string.app_server_local);
        } else {
            host = context.getString(R.string.app_server);
        }

        return host;
    }

    private static String getServiceRoot(Context context) {

        String serviceRoot = "";
        serviceRoot = "https://" + getHost(context);
        String port = context.getString(R.string.app_server_port);
        if (port.trim().length() > 0) {
            serviceRoot = serviceRoot + ":" + context.getString(R.string.app_server_port);
        }
        serviceRoot = serviceRoot + "/" + context.getString(R.string.app_rest);
        serviceRoot = serviceRoot + "/" + context.getString(R.string.rest_version);

        return serviceRoot;
    }

    public static String getCheckForUpdateUrl(Context context) {
        String url = getServiceRoot(context) + "/" + context.getString(R.string.rest_check_for_update);
        // The full URL is logged at debug level on every call.
        Log.d("FAKETIME", url);
        return url;
    }
}
