/*
 * Single-method callback through which tag-reading tasks deliver their result.
 */
package com.mivorio.dev453956.app1042916;

/**
 * Receives, on the main thread, the tags an AssetInfoTask or StreamInfoTask read; null when it read none.
 */
public interface InfoCallback {
    void onInfoLoaded(ExpansionInfo info);
}
