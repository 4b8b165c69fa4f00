package com.renralia.companion.appstore.util;

import android.os.AsyncTask;

/**
 * A scan of the installed packages run off the main thread, its result handed back on the main
 * thread.
 */
public abstract class ScanTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
