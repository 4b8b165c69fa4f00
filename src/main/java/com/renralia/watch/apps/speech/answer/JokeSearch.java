/*
 * Asks the answer server for jokes; the request has no parameters beyond the task.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Jokes, from the answer server (public.joke).
 */
public class JokeSearch {
    public static void fetchJokes(String query, ResultCallback2 callback) {
        SpeechResults.fetch("joke", query, callback);
    }
}
