/*
 * Asks the answer server for films by title.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Films showing, all or of one title, from the answer server (public.movie).
 */
public class MovieSearch {
    /** An empty title asks for the latest films. */
    public static void searchMovies(String title, String query, ResultCallback2 callback) {
        // A null title is sent as an empty name, the same as an empty one.
        SpeechResults.fetch("movie", query, callback, "name", title);
    }
}
