/*
 * Asks the answer server for places of a category around the phone's last location fix. When no
 * usable fix exists, it tells the watch that a location is needed and makes no request.
 */
package com.renralia.watch.apps.speech.answer;

import com.renralia.companion.info.CompanionLocation;
import com.renralia.speech.location.Coordinate;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.speech.be.HllResponse;
import com.renralia.watch.common.ByteEncoder;

/**
 * Places of a category near the phone's last fix, from the answer server (public.nearby).
 */
public class NearbySearcher {
    /** Without a fix the watch is told that the location is needed, and the callback gets nothing. */
    public static void searchNearby(String category, ResultCallback2 callback, WatchMessenger messenger) {
        // The category also serves as the envelope's query in the server answer.
        Coordinate fix = CompanionLocation.getInstance().getLastLocation().getCoordinate();
        if (fix == null || !fix.isValid()) {
            // The status goes straight to the watch on its result path as UTF-8, through the given
            // messenger rather than the callback.
            messenger.send("/speech/on_result",
                    ByteEncoder.encode("{\"status\":\"" + HllResponse.Status.NEEDLOCATION.status + "\"}"));
            return;
        }
        // Latitude and longitude go as their decimal string forms, URL-encoded by fetch.
        SpeechResults.fetch("nearby", category, callback, "category", category,
                "lat", String.valueOf(fix.getLatitude()), "lng", String.valueOf(fix.getLongitude()));
    }
}
