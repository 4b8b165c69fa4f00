/*
 * Asks the answer server for news; no parameters beyond the task.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * The latest news, from the answer server (public.news).
 */
public class NewsFetcher {
    public static void fetchNews(String query, ResultCallback2 callback) {
        SpeechResults.fetch("news", query, callback);
    }
}
