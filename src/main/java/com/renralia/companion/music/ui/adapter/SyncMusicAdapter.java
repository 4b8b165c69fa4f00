/*
 * Lists the tracks MusicInfoManager has matched as already on the watch, as read-only rows with
 * title, artist, size in megabytes and round album art. refresh copies the manager's stored list
 * into this adapter's own list and redraws. The rows stay on that copy until the next refresh,
 * even if loadSyncedMusics rebuilds the stored list in the meantime.
 */
package com.renralia.companion.music.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.music.info.MusicInfoManager;
import com.renralia.wear.media.MusicInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class SyncMusicAdapter extends BaseAdapter {
    private Context context;
    private List<MusicInfo> musicList;
    private MusicInfoManager musicInfoManager;
    private DisplayImageOptions displayOptions;

    public SyncMusicAdapter(Context context) {
        this.context = context;
        musicList = new ArrayList<MusicInfo>();
        // The shared singleton; this adapter only reads its stored list.
        musicInfoManager = MusicInfoManager.getInstance(this.context);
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

    /**
     * Copying the elements lets the manager clear and refill its list without changing what is
     * shown; an empty stored list leaves the adapter empty.
     */
    public void refresh(){
        musicList.clear();
        int syncCount = musicInfoManager.getStoredMusics().size();
        if(syncCount > 0){
            musicList.addAll(musicInfoManager.getStoredMusics());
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
        // Ids are positions, so they shift whenever the list changes and do not stay with a track
        // across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SyncMusicViewHolder holder;
        if(convertView == null) {
            holder = new SyncMusicViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.sync_music_list_item, parent, false);
            holder.albumIcon = (ImageView) convertView.findViewById(R.id.ablumicon);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.artistView = (TextView) convertView.findViewById(R.id.artist);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size);
            convertView.setTag(holder);
        } else {
            holder = (SyncMusicViewHolder) convertView.getTag();
        }
        // A null entry leaves the recycled row showing its previous track's text and art.
        final MusicInfo info = musicList.get(position);
        if (info != null) {
            holder.titleView.setText(info.title);
            holder.artistView.setText(info.artist);
            // Bytes to megabytes at 1,048,576 bytes per unit, one decimal: 10,485,760 bytes shows
            // 10.0.
            double size = info.size / 1.048576E06;
            String pattern = "%.1f";
            holder.sizeView.setText(context.getString(R.string.watch_music_size, String.format(pattern, size)));
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            // albumId is appended to the albumart content URI. The loader caches the image in
            // memory and on disk, and shows ic_album_icon while loading or when loading fails.
            Uri uri = ContentUris.withAppendedId(sArtworkUri, info.albumId);
            ImageLoader.getInstance().displayImage(uri.toString(), holder.albumIcon , displayOptions);
        }
        return convertView;
    }

    /**
     * Cached in the row's tag so recycled rows skip the view lookups.
     */
    public static class SyncMusicViewHolder {
        public ImageView albumIcon;
        public TextView titleView;
        public TextView artistView;
        public TextView sizeView;
    }
}
