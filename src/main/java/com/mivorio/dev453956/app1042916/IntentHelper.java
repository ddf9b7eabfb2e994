/*
 * Builds intents that send a link out: a plain view intent, an SMS compose intent, and a view
 * intent limited to this app's own screens.
 */
package com.mivorio.dev453956.app1042916;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand a link from a website screen to another app. */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException if there is none. */
    public static void openUrl(Context context, String url) {
        // NEW_TASK lets a non-Activity context, such as the application, start the screen.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A message to the sms: or smsto: address, e.g. "sms:555?body=Hi" with "Hi" typed in. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The limit of 2 keeps any later "?body=" inside the body. The given scheme replaces the
        // link's own, so "smsto:555?body=Hi" with "sms" becomes "sms:555" carrying "Hi".
        String[] parts = uri.getSchemeSpecificPart().split("\\?body=", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + parts[0]));
        if (parts.length > 1) {
            intent.putExtra("sms_body", parts[1]);
        }
        return intent;
    }

    /** Opens an app link in the screen of this app that takes it; false if none does. */
    public static boolean handleAppLink(Activity activity, Uri uri) {
        // setPackage limits resolution to this app, so no other app or chooser gets the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
