/*
 * Asks the answer server for trains, either by route or by train code. Both use the same task, so
 * both answers have type "train_one".
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Trains, between two cities or by their code, from the answer server (public.train).
 */
public class TrainFetcher {
    public static void fetchTrainTickets(String date, String from, String to, String query, ResultCallback2 callback) {
        // The date goes as given. From, to and date are sent in that order.
        SpeechResults.fetch("train", query, callback, "from", from, "to", to, "date", date);
    }

    /**
     * The train code also fills the envelope's query.
     */
    public static void fetchTrainByHttp(String date, String code, ResultCallback2 callback) {
        SpeechResults.fetch("train", code, callback, "code", code, "date", date);
    }
}
