/*
 * Bundles an activity and an intent into a Runnable, so starting that screen can be posted or
 * passed as a callback and happens only when run is called.
 */
package com.mivorio.dev453956.app1042916;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen later, e.g. once an ad has been shown. */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
