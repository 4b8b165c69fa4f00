/*
 * Holds model prefixes for comparing against the model string the watch reports.
 */
package com.renralia.watch.common;

/**
 * Prefixes of the watch models the watch reports (its Build.MODEL).
 */
public class WatchModels {
    public static final String LG = "LG";
    public static final String MOTO = "Moto";
}
