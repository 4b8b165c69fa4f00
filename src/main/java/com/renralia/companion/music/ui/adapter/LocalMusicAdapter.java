/*
 * Shows the phone's tracks from SyncListManager's sync list, each row with a sync button and a
 * status icon chosen by the track's syncState. refresh copies that list's references into
 * musicList, and rows are bound from that copy. Tapping the sync button checks the Bluetooth
 * preference through BtConnectPrefs; if it is set, the track is submitted to SyncTaskManager and
 * message 5 is posted to the handler 100 ms later, otherwise a toast is shown.
 */
package com.renralia.companion.music.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.music.info.BtConnectPrefs;
import com.renralia.companion.music.info.MusicWithSyncInfo;
import com.renralia.companion.music.info.SyncListManager;
import com.renralia.companion.music.info.SyncTaskManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class LocalMusicAdapter extends BaseAdapter {
    private Context context;
    /**
     * Gets an empty message with what 5, delayed 100 ms, after each submitted sync task.
     */
    private Handler handler;
    private List<MusicWithSyncInfo> musicList;
    private SyncListManager localMusicManager;
    private SyncTaskManager syncMusicManager;
    private ScheduledExecutorService executor;
    private DisplayImageOptions displayOptions;

    public LocalMusicAdapter(final Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        musicList = new ArrayList<MusicWithSyncInfo>();
        localMusicManager = SyncListManager.getInstance(this.context);
        syncMusicManager = SyncTaskManager.getInstance(this.context);
        executor = new ScheduledThreadPoolExecutor(1);
        // album art options with the default album icon and a circular displayer
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_album_icon)
                .showImageForEmptyUri(R.drawable.ic_album_icon)
                .showImageOnFail(R.drawable.ic_album_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(Integer.valueOf(-1), 5.0F))
                .build();
    }

    public void refresh(){
        musicList.clear();
        // Only references are copied, so the MusicWithSyncInfo objects are shared with
        // SyncListManager: a syncState changed on them shows at the next redraw, while tracks
        // added or removed there wait for the next refresh.
        int syncCount = localMusicManager.getSyncList().size();
        if(syncCount > 0){
            musicList.addAll(localMusicManager.getSyncList());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public Object getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalMusicViewHolder holder;
        if(convertView == null) {
            holder = new LocalMusicViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.local_music_list_item, parent, false);
            holder.albumIcon = (ImageView) convertView.findViewById(R.id.ablumicon);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.artistView = (TextView) convertView.findViewById(R.id.artist);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size);
            holder.syncIcon = (ImageView) convertView.findViewById(R.id.baseSyncIcon);
            holder.syncStatusIcon = (ImageView) convertView.findViewById(R.id.syncStatusIcon);
            convertView.setTag(holder);
        } else {
            holder = (LocalMusicViewHolder) convertView.getTag();
        }
        // musicList is indexed by position. A null entry sets only the placeholder title, and the
        // other views keep whatever the recycled row last showed.
        final MusicWithSyncInfo info = musicList.get(position);
        if (info != null) {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, info.albumId);
            ImageLoader.getInstance().displayImage(uri.toString(), holder.albumIcon , displayOptions);
            holder.titleView.setText(info.title);
            holder.artistView.setText(info.artist);
            // Bytes to megabytes at 1,048,576 bytes per unit, one decimal: 2,621,440 bytes shows
            // 2.5.
            double size = info.size / 1.048576E06;
            String pattern = "%.1f";
            holder.sizeView.setText(context.getString(R.string.watch_music_size, String.format(pattern, size)));
            updateSyncIcons(info.syncState, holder);
            // Set on every bind, replacing the recycled row's listener, so a tap submits the track
            // this row shows now.
            holder.syncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BtConnectPrefs.isBtConnectPref(context)){
                        Toast.makeText(context, context.getString(R.string.bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    } else {
                        syncMusicManager.submitTask(info);
                        handler.sendEmptyMessageDelayed(5, 100);
                    }
                }
            });
        } else {
            holder.titleView.setText("list is null");
        }
        return convertView;
    }

    // maps the track's sync state code to its icons
    private void updateSyncIcons(int syncState, LocalMusicViewHolder holder) {
        // Stops any animation left over from before this view was recycled, since only state 1005
        // starts one again.
        holder.syncStatusIcon.clearAnimation();
        switch (syncState) {
            case 1001:
                holder.syncIcon.setImageResource(R.drawable.ic_sync_ok);
                holder.syncStatusIcon.setImageResource(R.drawable.ic_sync_status_ok);
                break;
            case 1002:
                holder.syncIcon.setImageResource(R.drawable.ic_sync_fail);
                holder.syncStatusIcon.setImageResource(R.drawable.ic_sync_status_fail);
                break;
            // States 1004 and 1005 set the same icons; only 1005 also starts the moving status
            // icon.
            case 1004:
                holder.syncIcon.setImageResource(R.drawable.ic_sync_progress);
                holder.syncStatusIcon.setImageResource(R.drawable.ic_sync_progress_resume);
                break;
            case 1005:
                holder.syncIcon.setImageResource(R.drawable.ic_sync_progress);
                holder.syncStatusIcon.setImageResource(R.drawable.ic_sync_progress_resume);
                startBlinkAnimation(holder.syncStatusIcon);
                break;
            case 1006:
                holder.syncIcon.setImageResource(R.drawable.ic_sync_progress);
                holder.syncStatusIcon.setImageResource(R.drawable.ic_sync_progress_pause);
                break;
            // Any code not listed above shows the origin icon on both views.
            default:
                holder.syncIcon.setImageResource(R.drawable.ic_sync_origin);
                holder.syncStatusIcon.setImageResource(R.drawable.ic_sync_origin);
                break;
        }
    }

    private void startBlinkAnimation(ImageView syncStatusIcon) {
        // Slides the icon sideways from one width left of its place to one width right over 1000
        // ms, restarting without end: a 48 px icon moves from -48 to +48. Before layout getWidth
        // is 0, so the slide covers no distance.
        int iconWidth = syncStatusIcon.getWidth();
        TranslateAnimation animation = new TranslateAnimation(-iconWidth, iconWidth, 0, 0);
        animation.setDuration(1000);
        animation.setStartTime(500);
        animation.setFillAfter(true);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        syncStatusIcon.startAnimation(animation);
    }

    /**
     * Holds a row's views in its tag so rebinding skips the findViewById lookups.
     */
    public static class LocalMusicViewHolder{
        public ImageView albumIcon;
        public TextView titleView;
        public TextView artistView;
        public TextView sizeView;
        public ImageView syncIcon;
        public ImageView syncStatusIcon;
    }
}
