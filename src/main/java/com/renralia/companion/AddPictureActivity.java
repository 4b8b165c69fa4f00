/*
 * Lists the device's images in a three-column grid and sends a tapped image to the watch.
 * PictureLoadTask queries MediaStore newest-first on a worker thread and publishes one PictureItem
 * per row; onProgressUpdate adds each item to the adapter on the main thread, so the grid fills
 * while loading goes on. Thumbnails are decoded from the file path in getView each time a cell is
 * bound. A tap resolves the item's content URI to a file path and puts the file as an asset under
 * the "/picture" data path.
 */
package com.renralia.companion;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.Wearable;
import com.renralia.wear.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class AddPictureActivity extends Activity implements AdapterView.OnItemClickListener {
  private Display display;
  private GridView gridView;
  private PictureAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before setContentView, since Android rejects window features requested after the
    // content is set.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.add_picture);
    display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    initGrid();
    loadPictures();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Free up bitmap related memory usage
    GridView grid = gridView;
    // Only cells currently attached to the grid are visited, and finish ends the screen on stop,
    // so coming back starts a fresh load.
    int count = grid.getChildCount();
    for (int i = 0; i < count; i++) {
      BitmapDrawable bmpd = (BitmapDrawable)((ImageView)grid.getChildAt(i)).getDrawable();
      bmpd.setCallback(null);
    }
    finish();
  }

  private void initGrid() {
    gridView = (GridView) findViewById(R.id.sdcard);
    // Three columns match the division by three in createThumbnail.
    gridView.setNumColumns(3);
    gridView.setClipToPadding(false);
    gridView.setOnItemClickListener(this);
    adapter = new PictureAdapter(getApplicationContext());
    gridView.setAdapter(adapter);
  }

  private void loadPictures() {
    new PictureLoadTask().execute();
  }

  private void addItems(PictureItem... items) {
    for (PictureItem item : items) {
      adapter.addItem(item);
      // Notifies after every item, so each published picture appears at once.
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Picture batch load task that runs on background thread.
   */
  class PictureLoadTask extends AsyncTask<Object, PictureItem, Object> {
    @Override
    public void onProgressUpdate(PictureItem... values) {
      // Runs on the main thread once for each publishProgress call from doInBackground.
      publishItems(values);
    }

    @Override
    protected Object doInBackground(Object... params) {
      // get the album image list
      Cursor cursor = null;
      try {
        // Sorts in descending order of modification time, so the newest images come first.
        cursor = getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null,
            null,
            null,
            MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
        int id = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

        // An empty result returns early; the finally block still closes the cursor.
        if (cursor.getCount() == 0)
          return null;
        while (cursor.moveToNext()) {
          int imageId = cursor.getInt(id);
          // The break makes this loop body run exactly once per row; e.g. id 42 yields the images
          // content URI with "/42" appended.
          for (Uri propUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""
              + imageId); propUri != null;) {
            publishProgress(new PictureItem(AddPictureActivity.this, propUri));
            break;
          }
        }
      } finally {
        if (cursor != null)
          cursor.close();
      }

      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      setProgressBarIndeterminateVisibility(true);
    }

    public void publishItems(PictureItem... items) {
      addItems(items);
    }

    @Override
    protected void onPostExecute(Object result) {
      // Hides the title-bar spinner shown in onPreExecute once all rows are published.
      setProgressBarIndeterminateVisibility(false);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Reads the adapter's list directly; the position matches the list index, since getItemId
    // returns the position.
    Uri uri = (adapter.items.get(position)).getUri();
    String path = getPathFromUri(this,uri);
    File file = new File(path);
    sendPicture(file);
  }

  public void sendPicture(File file){
    PutDataRequest dataMap = PutDataRequest.create("/picture");
    try {
      // Opens the file read-only and wraps its descriptor as the "picture" asset of the request.
      Asset asset = Asset.createFromFd(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
      dataMap.putAsset("picture", asset);
    } catch (FileNotFoundException e) {
      // the request is still sent, without the asset
    }

    // The toast shows whether or not the asset was attached.
    Wearable.dataApi.putDataItem(WatchApiClient.getClient(), dataMap);
    Toast.makeText(this, R.string.picture_sending, Toast.LENGTH_LONG).show();
  }
  /**
   * 根据Uri得到相应的绝对路径
   */
  public static String getPathFromUri(Context activity, Uri contentUri) {
    Cursor cursor = null;
    try {
      String[] proj = { MediaStore.Images.Media.DATA };
      // Queries only the DATA column and returns the first row's path, or null when the URI
      // matches no row; the finally block closes the cursor on both returns.
      cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      if (cursor.moveToFirst()){
        return cursor.getString(column_index);
      }else{
        return null;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private static class PictureItem {
    Context context;
    Uri uri;

    PictureItem(Context context, Uri uri) {
      this.uri = uri;
      this.context = context;
    }

    /**
     * Decodes on every call with no caching, so it runs each time getView binds the item.
     */
    public Bitmap loadThumbnail() {
      String path = getPathFromUri(context,uri);
      return createThumbnail(path);
    }

    public Uri getUri() {
      return uri;
    }

    private Bitmap createThumbnail(String imagePath) {
      Resources rs = context.getResources();
      DisplayMetrics dm = rs.getDisplayMetrics();
      int padding = 24; // 8*3
      // Example: a screen 1080 pixels wide gives (1080 - 24) / 3 = 352, so each thumbnail is 352
      // by 352.
      int maxwidth = (dm.widthPixels - padding)/3;
      int maxheight = maxwidth;

      Bitmap src = BitmapUtils.decodeSampledBitmap(imagePath, maxwidth, maxheight);
      // Create a bitmap to fit the space provided in the layout.
      Bitmap bitmap = null;
      if (src != null) {
        // Scales to the exact square, so non-square images are stretched; a failed decode leaves
        // the result null.
        bitmap = Bitmap.createScaledBitmap(src, maxwidth, maxheight, true);
        src.recycle();
      }
      return bitmap;
    }
  }

  class PictureAdapter extends BaseAdapter {
    private ArrayList<PictureItem> items = new ArrayList<PictureItem>();
    private Context context;

    public PictureAdapter(Context context) {
      this.context = context;
    }

    public void addItem(PictureItem item) {
      items.add(item);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView icon;
      // Reuses a recycled cell when the grid offers one, and resets its scale type and padding
      // each time.
      if (convertView == null) {
        icon = new ImageView(context);
      } else {
        icon = (ImageView) convertView;
      }
      icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      icon.setPadding(8,8,8,8);
      icon.setImageBitmap(items.get(position).loadThumbnail());
      return icon;
    }
  }
}
