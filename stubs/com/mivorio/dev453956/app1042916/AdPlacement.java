package com.mivorio.dev453956.app1042916;

/** Stand-in for the ad SDK's placements: no ad SDK is part of this build, and no ad is shown. */
public final class AdPlacement {
    private AdPlacement() {
    }

    public enum Placement {
        /** A banner in the screen's content, R.id.contentAdLayout. */
        CONTENT
    }
}
