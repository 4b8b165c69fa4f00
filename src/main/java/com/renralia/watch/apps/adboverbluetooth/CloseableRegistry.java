/*
 * Keeps a list of Closeables that are closed together in registration order and then forgotten.
 * register and closeAll lock the same list, so a stream added during closeAll waits and lands in
 * the next batch, and close failures are swallowed so one stream cannot stop the rest from
 * closing.
 */
package com.renralia.watch.apps.adboverbluetooth;

import com.renralia.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloseableRegistry {
    private List<Closeable> closeables = new ArrayList<Closeable>();

    public void register(Closeable closeable) {
        synchronized (closeables) {
            closeables.add(closeable);
        }
    }

    public void closeAll() {
        synchronized (closeables) {
            for (Closeable closeable : closeables) {
                try {
                    Logger.debug("AdbHubService", "close : " + closeable.getClass().getName());
                    closeable.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            closeables.clear();
        }
    }
}
