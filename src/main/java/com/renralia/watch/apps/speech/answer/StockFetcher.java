/*
 * Asks the answer server for a stock by its code.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * A stock's quote by its code, from the answer server (public.stock).
 */
public class StockFetcher {
    public static void fetchStock(String code, ResultCallback2 callback) {
        // The code also fills the envelope's query.
        SpeechResults.fetch("stock", code, callback, "code", code);
    }
}
