package com.renralia.companion.appstore.util;

import android.os.AsyncTask;

/**
 * A store task run off the main thread, its result handed back on the main thread.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
