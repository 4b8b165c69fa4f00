/*
 * Asks the answer server for short rents in the city that SpeechParser reads from the understood
 * query's JSON.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Short rents in the city that the understood query names, from the answer server (public.shortrent).
 */
public class ShortRentParser {
    /**
     * A null city from the parser is sent as an empty parameter.
     */
    public static void queryShortRent(String query, ResultCallback2 callback, String json) {
        SpeechResults.fetch("shortrent", query, callback, "city", SpeechParser.parseLocation(json));
    }
}
