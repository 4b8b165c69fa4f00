/*
 * Receives files sent from the watch as data-item assets under the "/file_lazy_uploader" path.
 * Each asset is saved into FileLazyUploader's temp folder, named by its asset key, so a later
 * upload run can pick it up. The work runs in an AsyncTask because awaiting each asset stream
 * blocks, and the data item is deleted once all its assets have been handled.
 */
package com.renralia.companion.logreport.lazyuploader;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataEvent;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.watch.SyncDataHandler;
import com.renralia.wear.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class LazyUploadListener implements SyncDataHandler {

	@Override
	public boolean isSyncUri(Uri uri) {
		return uri != null && uri.getPath()!=null
				&& uri.getPath().equals("/file_lazy_uploader");
	}
	
	@Override
	public void onDataEvent(final DataEvent event) {
		int eventType = event.getType();
		// Events of type 2 are ignored; every other event type is processed.
		if (eventType == 2) return;

		Log.d("FileLazyUploaderDER", "Handle event!");

		final DataItem dataItem = event.getDataItem();
		
		// Resolved on the calling thread before the background task starts, and if no folder is
		// available, nothing is saved.
		final File folder = FileLazyUploader.getFolder();
		if (folder == null) {
			return;
		}

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				// Failures are per asset: an IOException is logged and the loop continues with the
				// next key.
				for (Map.Entry<String, DataItemAsset> entry : dataItem.getAssets().entrySet()) {
					String key = entry.getKey();
					DataApi.AssetResult assetResult = Wearable.dataApi.getFdForAsset(
						WatchApiClient.getClient(), entry.getValue()).await();
					try {
						// Recreates the folder if it was removed after getFolder ran.
						if (!folder.exists()) {
							folder.mkdir();
						}
						File f = new File(folder, key);
						// Rejects keys that resolve outside the folder, such as "../x".
						if (!isInsideFolder(folder, f)) {
							Log.w("FileLazyUploaderDER", "Skip asset with invalid file name: " + key);
							continue;
						}
						f.createNewFile();
						FileOutputStream out = new FileOutputStream(f);
						InputStream is = assetResult.getInputStream();
						StreamUtils.copy(is, out);
						try {
							is.close();
							out.close();
						} catch (Exception e) {
						}

						Log.i("FileLazyUploaderDER", String.format("Wrote to %s, size: %s", folder.getAbsolutePath(), 0));
					} catch (IOException e) {
						Log.e("FileLazyUploaderDER", "Failed to save file, cause: " + e.getMessage());
					}
				}
				
				// Runs after the loop whether or not each asset was saved, so a failed asset is
				// not retried from this item.
				Wearable.dataApi.deleteDataItem(WatchApiClient.getClient(), event.getDataItem().getUri());

				return null;
			}
		}.execute();
	}

	/**
	 * Compares canonical paths after appending a separator to the base. A sibling such as
	 * ".../uploader_temp2/a" therefore does not pass as being inside ".../uploader_temp".
	 * Canonicalising can throw IOException, which the caller logs.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
