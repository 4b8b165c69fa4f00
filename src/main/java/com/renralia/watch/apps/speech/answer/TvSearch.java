/*
 * Asks the answer server for a channel's programmes on a date.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * A channel's programmes on a day, from the answer server (public.tv).
 */
public class TvSearch {
    public static void queryTvAsync(String channel, String date, String query, ResultCallback2 callback) {
        // The channel goes as the name parameter.
        SpeechResults.fetch("tv", query, callback, "name", channel, "date", date);
    }
}
