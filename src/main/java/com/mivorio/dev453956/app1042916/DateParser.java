/*
 * Tries a list of date patterns in order and returns the first one that reads the whole trimmed
 * text.
 */
package com.mivorio.dev453956.app1042916;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds give their episodes (RSS pubDate, ISO 8601, or a plain year).
 */
public class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
    };

    /**
     * @return the date, or null when the text is in none of the known forms
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            // A new formatter is made for each pattern and call because SimpleDateFormat is not
            // thread-safe. Locale.US lets English day and month names parse on any device.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
            // A partial match is rejected: "2021-03-04" read with "yyyy" stops at index 4, so only
            // "yyyy-MM-dd" accepts it.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
