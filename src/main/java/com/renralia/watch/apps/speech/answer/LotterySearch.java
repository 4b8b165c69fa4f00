/*
 * Asks the answer server for the named lottery; the query only fills the envelope.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * A lottery's latest draw, from the answer server (public.lottery).
 */
public class LotterySearch {
    public static void fetchLottery(String name, String query, ResultCallback2 callback) {
        SpeechResults.fetch("lottery", query, callback, "name", name);
    }
}
