/*
 * Asks the answer server for flowers, using the name that SpeechParser reads from the understood
 * query's JSON.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Flowers of the name that the understood query gives, from the answer server (public.flower).
 */
public class FlowerSearch {
    public static void searchFlowers(String query, ResultCallback2 callback, String json) {
        SpeechResults.fetch("flower", query, callback, "name", SpeechParser.parseName(json));
    }
}
