/*
 * Static helpers that sort a link by scheme (app link, or a page the WebView loads) and turn it
 * into text for people or into a normalised tel: link.
 */
package com.mivorio.dev453956.app1042916;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Sorting and showing the links a website screen meets. */
public final class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** A link into this app itself: mivorio:... */
    public static boolean isAppLink(Uri uri) {
        // The scheme is compared with String.equals, so the match is case-sensitive, and a link
        // with no scheme (null) matches nothing.
        return "mivorio".equals(uri.getScheme());
    }

    /** A link the WebView loads itself. */
    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The link as a person reads it, with escapes such as %20 decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A long link cut to its first characters, e.g. for a toast. */
    public static String shortenDisplayUrl(String url) {
        // A link over 60 characters keeps its first 59 plus an ellipsis, so the result is never
        // longer than 60; e.g. 100 characters become 60.
        return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The tel: link with only the digits of its number, e.g. tel:+1%20555-0100 to tel:+15550100. */
    public static Uri normalizePhoneUri(Uri uri) {
        return Uri.parse("tel:" + PhoneNumberUtils.normalizeNumber(uri.getSchemeSpecificPart()));
    }
}
