/*
 * Prepares link addresses for other apps: it unwraps intent: links to their data address and
 * leaves other links unchanged.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** The address that another app is given for a link. */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The link to hand out for the given kind of target (5432 phone, sms and store links, 5418
     * mail and map links, 5383 video links); such links go out as they are.
     */
    public static Uri rewriteUri(Uri uri, int target) {
        // Returns the same uri for every target.
        return uri;
    }

    /** An intent: link gives the address it carries; any other link is its own address. */
    public static Uri resolveUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // Intent.parseUri throws URISyntaxException on a malformed link, and the data may be
            // null when the intent carries none.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
