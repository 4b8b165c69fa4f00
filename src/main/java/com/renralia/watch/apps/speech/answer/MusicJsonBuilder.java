/*
 * Wraps the songs of the understood query in the envelope.
 */
package com.renralia.watch.apps.speech.answer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The songs of the understood query (its data.result), in the envelope.
 */
public class MusicJsonBuilder {
    /**
     * Unlike CookSearch, this never returns null. Unparsable text, a missing data object or a
     * missing result array all give an envelope with empty details.
     */
    public static String buildMusicJson(String json, String query) {
        JSONObject data = null;
        try {
            data = new JSONObject(json).optJSONObject("data");
        } catch (Exception e) {
        }
        JSONArray songs = data == null ? null : data.optJSONArray("result");
        return SpeechResults.build(query, "public.music", "music_one",
                SpeechResults.details(songs == null ? new JSONArray() : songs));
    }
}
