/*
 * Formats play times as clock text, fills size patterns with short file-size strings, and scales
 * byte counts for progress bars.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download sizes.
 */
public class FormatUtils {

    /**
     * @return the time as "m:ss", or "h:mm:ss" from one hour on
     */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Only whole seconds count: 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5
        // seconds, so "1:02:05". 59999 ms gives "0:59", and negative input gives "0:00".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Fills a pattern with two sizes, such as R.string.downloading_x_of_y_bytesize.
     */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        // The pattern needs two string slots, filled with the done size and then the total size.
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills a pattern with one size, such as R.string.downloading_x_bytesize.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Scales a byte count to KiB so that it fits a ProgressBar's int values.
     */
    public static int toProgressValue(long bytes) {
        // Counts whole KiB, truncated: 1536 bytes gives 1 and anything under 1024 gives 0. A bar's
        // maximum must be scaled the same way.
        return (int) (bytes / 1024);
    }
}
