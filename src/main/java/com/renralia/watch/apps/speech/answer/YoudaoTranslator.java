/*
 * Asks the answer server for a translation of the content.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Translations, from the answer server (public.translation).
 */
public class YoudaoTranslator {
    public static void translate(String content, String query, ResultCallback2 callback) {
        // The content is the server parameter; the query only fills the envelope.
        SpeechResults.fetch("translation", query, callback, "content", content);
    }
}
