package com.renralia.companion.watchface;

import android.content.ComponentName;

import com.renralia.wear.watchface.WatchFaceInfo;

import java.util.List;

/**
 * Data structure for the result of loading the watch faces + the list of hidden components.
 */
public final class WatchFaceLoadResult {
    /**
     * Either list may be null; callers check both before use.
     */
    public final List<WatchFaceInfo> watchFaces;
    public final List<ComponentName> hiddenComponents;
    public WatchFaceLoadResult(List<WatchFaceInfo> watchFaces,
                         List<ComponentName> hiddenComponents) {
        this.watchFaces = watchFaces;
        this.hiddenComponents = hiddenComponents;
    }
}
