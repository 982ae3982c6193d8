/*
 * Formats a count of seconds as minutes and zero-padded seconds; zero and negative input both give
 * "0:00".
 */
package net.elnovik.util;

public class TimeFormatUtil {

    static final int TIME_HOUR_SECONDS = 60 * 60;

    public static String format(int seconds) {
        StringBuilder stringBuilder = new StringBuilder();
        long time = seconds <= 0 ? 0 : seconds;
        stringBuilder.append(time / 60).append(":");
        long s = time % 60;
        // For example, 125 gives "2:05" and 3725 gives "62:05", because minutes are not wrapped
        // into hours.
        stringBuilder.append(s <= 9 ? "0" + s : s);
        return stringBuilder.toString();
    }

}
