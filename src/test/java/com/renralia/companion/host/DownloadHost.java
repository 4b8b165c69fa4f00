/*
 * Replaces DownloadManager's enqueue, query and remove with a registry of downloads held in static
 * fields. enqueue records the request, gives it the next id and starts a thread that fetches the
 * URI over HttpURLConnection into the request's destination file. That thread moves the row from
 * pending to running and then to successful or failed, updating the sizes as bytes arrive. When it
 * finishes, it broadcasts ACTION_DOWNLOAD_COMPLETE to the app, unless the download was removed in
 * the meantime. query reads the rows live, and remove drops rows and deletes their files; because
 * the state is static it outlives a test, which is why reset must run first.
 */
package com.renralia.companion.host;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's download provider, where Robolectric's DownloadManager downloads nothing: each
 * request is fetched on a thread of its own to its destination, its row answers the columns that
 * apps read (status, reason, total_size, bytes_so_far, local_filename), and the app is sent
 * ACTION_DOWNLOAD_COMPLETE when it ends. Removing a download deletes its file.
 */
@Implements(DownloadManager.class)
public class DownloadHost {
    /**
     * Ids start at 1 and only grow, so no id is reused until reset.
     */
    private static final AtomicLong nextId = new AtomicLong(1);
    /**
     * Keyed by id; a fetch thread writes a Download's fields while query reads them on another
     * thread, which is why those fields are volatile.
     */
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();
    /** Each request as enqueued, for tests to look at. */
    public static final List<DownloadManager.Request> requests = new CopyOnWriteArrayList<>();

    private static final class Download {
        final long id;
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        /**
         * Stays -1 until a 200 response gives a length, and remains -1 when the server sends no
         * Content-Length.
         */
        volatile long total = -1;
        volatile long soFar;

        Download(long id, File file) {
            this.id = id;
            this.file = file;
        }
    }

    /** A new device's: tests call it first. */
    public static void reset() {
        // Downloads that are still running keep their threads, but once they are out of the map
        // they send no broadcast.
        nextId.set(1);
        downloads.clear();
        requests.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        // The request must have a destination set before it is enqueued; the file path is taken
        // from that destination URI as it stands.
        Download download = new Download(nextId.getAndIncrement(), new File(shadow.getDestination().getPath()));
        downloads.put(download.id, download);
        requests.add(request);
        // The application is captured here on the caller's thread, so the fetch thread can
        // broadcast through it later.
        Application app = RuntimeEnvironment.getApplication();
        // enqueue returns at once, so a test must wait for the status to leave pending and running
        // before it reads the file.
        new Thread(() -> fetch(download, shadow.getUri(), shadow.getRequestHeaders(), app), "download " + download.id).start();
        return download.id;
    }

    private static void fetch(Download download, Uri uri, List<Pair<String, String>> headers, Application app) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            for (Pair<String, String> header : headers) {
                connection.setRequestProperty(header.first, header.second);
            }
            // Running is set before the response code is read, so a query made during the request
            // already sees it.
            download.status = DownloadManager.STATUS_RUNNING;
            if (connection.getResponseCode() != 200) {
                // A non-200 reply fails with its HTTP code as the reason: a 404 leaves
                // STATUS_FAILED with reason 404, and no file is written.
                download.reason = connection.getResponseCode();
                download.status = DownloadManager.STATUS_FAILED;
            } else {
                download.total = connection.getContentLengthLong();
                // The file is opened only after a 200 reply, and both streams are closed before
                // the status turns successful.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        // The loop stops when a read returns -1 or 0; bytes_so_far grows by each
                        // chunk, while total keeps the announced length.
                        download.soFar += n;
                    }
                }
                download.status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            // Any exception, from a malformed URL to a write error, fails the row with
            // ERROR_UNKNOWN, even after some bytes were written.
            download.reason = DownloadManager.ERROR_UNKNOWN;
            download.status = DownloadManager.STATUS_FAILED;
        }
        // A download removed before it finished gets no broadcast: its id now maps to nothing, or
        // to a different Download after reset reused the id.
        if (downloads.get(download.id) == download) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id));
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, "local_filename"});
        // Null ids mean every download is listed.
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        // Rows come in the map's iteration order, not sorted by id, and the filter is by id only,
        // never by status.
        for (Download download : downloads.values()) {
            boolean wanted = ids == null;
            for (int i = 0; !wanted && i < ids.length; i++) {
                wanted = ids[i] == download.id;
            }
            if (wanted) {
                cursor.addRow(new Object[] {download.id, download.status, download.reason, download.total,
                        download.soFar, download.file.getAbsolutePath()});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = downloads.remove(id);
            if (download != null) {
                // The file is deleted whether or not its fetch has finished; a fetch that is still
                // running is not stopped, but its end sends no broadcast.
                download.file.delete();
                removed++;
            }
        }
        // Ids that are not found are skipped, so the count covers only the downloads actually
        // removed.
        return removed;
    }

    /**
     * A request's destination in a public directory of external storage, as the app's devices of
     * API 28 and lower place it: the directory is made when missing, whatever its name (API 29 and
     * higher take only the standard directories, which this app doesn't use).
     */
    @Implements(DownloadManager.Request.class)
    public static class RequestHost extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // dirType is used as a directory name under external storage, whatever its value.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // An existing directory is used as it is; failing to make a missing one throws at
            // once, instead of enqueuing a request whose file could not be written.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
            }
            // The parent shadow's helper builds the destination URI from the directory and
            // subPath, and enqueue later reads that URI back.
            setDestinationFromBase(dir, subPath);
            // Returns the real Request rather than the shadow, so calls on it can still be
            // chained.
            return request;
        }
    }
}
