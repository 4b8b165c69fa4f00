/*
 * Holds the keyword of a text search sent from the watch, as one public field.
 */
package com.renralia.wear.voicesearch;

/**
 * A text query from the watch (/query/search).
 */
public class QueryParam {
    public String keyword;
}
