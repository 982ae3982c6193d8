/*
 * Both entry points build the log message, appending the throwable's stack trace when one is
 * given, and then pass it to sendLog.
 */
package net.elnovik.log;

import android.content.Context;
import android.util.Log;

public class LogSender {


    public static void r(Context context, String message) {

        sendLog(context, message);
    }

    public static void r(Context context, String message, Throwable ex) {

        if (ex != null) {
            // When ex is null, the message is passed on unchanged.
            message += "\n" + Log.getStackTraceString(ex);
        }

        sendLog(context, message);
    }

    private static void sendLog(Context context, String message) {

    }
}
