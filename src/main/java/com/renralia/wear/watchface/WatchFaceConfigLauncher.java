/*
 * Finds and starts a watch face's configuration activity on the phone. The query is limited to the
 * face's package, the first match becomes the explicit target, and the face's component and the
 * watch's peer id travel as extras.
 */
package com.renralia.wear.watchface;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Opens a watch face's configuration on the phone: the activity of the face's package that
 * answers ACTION_CONFIG. It gets the face's ComponentName and the watch's peer id.
 */
public class WatchFaceConfigLauncher {
    public static final String ACTION_CONFIG = "com.renralia.wear.watchface.action.CONFIG";
    public static final String EXTRA_WATCH_FACE_COMPONENT = "com.renralia.wear.watchface.extra.WATCH_FACE_COMPONENT";
    public static final String EXTRA_PEER_ID = "com.renralia.wear.watchface.extra.PEER_ID";

    /**
     * @throws ActivityNotFoundException when the face's package has no configuration activity
     */
    public static void launch(Context context, WatchFaceInfo info, String peerId) {
        Intent intent = new Intent(ACTION_CONFIG);
        // Limiting the query to the face's package keeps another app's ACTION_CONFIG activity from
        // being chosen.
        intent.setPackage(info.component.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        if (found == null || found.isEmpty()) {
            throw new ActivityNotFoundException("no configuration for " + info.component);
        }
        // When several activities match, the first result is used; naming its class makes the
        // intent explicit.
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        intent.putExtra(EXTRA_WATCH_FACE_COMPONENT, info.component);
        intent.putExtra(EXTRA_PEER_ID, peerId);
        context.startActivity(intent);
    }
}
