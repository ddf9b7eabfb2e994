package com.mivorio.dev453956.app1042916;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad loader: no ad SDK is part of this build. It shows no ad, leaves the
 * ad container empty and runs what follows an ad at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a banner into the container; leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container, AdPlacement.Placement placement) {
    }

    /** Would show an interstitial ad first; starts the screen at once. */
    public static void launch(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    public static void resume() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
