/*
 * Asks the answer server for gifts, named by what SpeechParser reads from the understood query's
 * JSON.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Gifts for the one that the understood query names, from the answer server (public.gift).
 */
public class GiftSearch {
    public static void searchGifts(String query, ResultCallback2 callback, String json) {
        SpeechResults.fetch("gift", query, callback, "name", SpeechParser.parseName(json));
    }
}
