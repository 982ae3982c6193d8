/*
 * Builds a one-line device description; for example, Build values "Maker", "M1", "dev" and "9"
 * give "Maker/M1 dev v9".
 */
package net.elnovik.os;

import android.os.Build;

public class BuildInfo {

    public static String getBuildSimpleInfo() {
        StringBuilder info = new StringBuilder();
        info.append(Build.MANUFACTURER).append("/")
                .append(Build.MODEL).append(" ")
                .append(Build.DEVICE).append(" v")
                .append(Build.VERSION.RELEASE);

        return info.toString();
    }
}
