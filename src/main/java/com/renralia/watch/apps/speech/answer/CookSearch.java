/*
 * Builds the cookbook answer either from the recipes already in the understood query's JSON or by
 * asking the answer server through SpeechResults.
 */
package com.renralia.watch.apps.speech.answer;

import org.json.JSONObject;

/**
 * Recipes of a dish: those the understanding already gave, or from the answer server (public.cookbook).
 */
public class CookSearch {
    /** The understood query's data.result in the envelope; null when it has none. */
    public static String parseCookResult(String json, String query, String dish) {
        try {
            // A missing "data" or "result", or text that does not parse, throws and is caught
            // below. In that case the caller gets null, not an empty envelope.
            return SpeechResults.build(query, "public.cookbook", "cookbook_one",
                    SpeechResults.details(new JSONObject(json).getJSONObject("data").getJSONArray("result")));
        } catch (Exception e) {
            return null;
        }
    }

    public static void fetchCookInfos(String dish, String query, ResultCallback2 callback) {
        // The dish goes to the server as the name parameter. The query is only put into the
        // returned envelope.
        SpeechResults.fetch("cookbook", query, callback, "name", dish);
    }
}
