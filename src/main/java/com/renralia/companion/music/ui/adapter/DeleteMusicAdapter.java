/*
 * Backs the watch-track delete list: each row shows one track from MusicInfoManager's stored list
 * with an icon that toggles its selection. refresh copies the stored tracks into the adapter and
 * builds a parallel DelMusicInfo list in DeleteMusicManager, in the same order, so one row
 * position indexes both lists. Taps flip the deleted flag on the shared DelMusicInfo and report
 * the new selected count to the handler. deleteSelected hands the whole flagged list to
 * MusicInfoManager to send to the watch.
 */
package com.renralia.companion.music.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.music.info.DelMusicInfo;
import com.renralia.companion.music.info.DeleteMusicManager;
import com.renralia.companion.music.info.MusicInfoManager;
import com.renralia.wear.media.MusicInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class DeleteMusicAdapter extends BaseAdapter {
    private Context context;
    private List<MusicInfo> musicList;
    private MusicInfoManager infoManager;
    private DeleteMusicManager deleteManager;
    private DisplayImageOptions displayOptions;
    /**
     * Receives a message with what 4 and the selected count in arg1 after each selection change.
     */
    private Handler handler;

    public DeleteMusicAdapter(final Context context, Handler handler) {
        this.context = context;
        musicList = new ArrayList<MusicInfo>();
        infoManager = MusicInfoManager.getInstance(this.context);
        deleteManager = DeleteMusicManager.getInstance(this.context);
        this.handler = handler;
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
     * Clears both lists first, so any earlier selection is dropped. Both are refilled from the
     * same stored list in the same order, which keeps them equal in length; getCount uses
     * musicList, while getView reads DeleteMusicManager's list at the same position.
     */
    public void refresh(){
        musicList.clear();
        deleteManager.getList().clear();
        int syncCount = infoManager.getStoredMusics().size();
        if(syncCount > 0){
            musicList.addAll(infoManager.getStoredMusics());
            for (int index = 0; index < syncCount; index++){
                MusicInfo info = infoManager.getStoredMusics().get(index);
                DelMusicInfo delInfo = new DelMusicInfo();
                delInfo.album = info.album;
                delInfo.artist = info.artist;
                delInfo.title = info.title;
                delInfo.duration = info.duration;
                delInfo.filename = info.filename;
                delInfo.size = info.size;
                delInfo.url = info.url;
                delInfo.id = info.id;
                delInfo.albumId = info.albumId;
                // Every entry starts unselected, and refresh sends no count, so the handler keeps
                // its last value until the next tap or selectAll.
                delInfo.deleted = false;
                deleteManager.getList().add(delInfo);
            }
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
        DeleteMusicViewHolder holder;
        if(convertView == null) {
            holder = new DeleteMusicViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.watch_music_delete_list_item, parent, false);
            holder.albumIcon = (ImageView) convertView.findViewById(R.id.ablumicon);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.artistView = (TextView) convertView.findViewById(R.id.artist);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.selicon);
            convertView.setTag(holder);
        } else {
            holder = (DeleteMusicViewHolder) convertView.getTag();
        }
        final int pos = position;
        // Row data comes from the DelMusicInfo list rather than musicList, so the icon shows the
        // same selection the delete request will carry.
        final DelMusicInfo info = deleteManager.getList().get(pos);
        if (info != null) {
            holder.titleView.setText(info.title);
            holder.artistView.setText(info.artist);
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            final Uri uri = ContentUris.withAppendedId(sArtworkUri, info.albumId);
            ImageLoader.getInstance().displayImage(uri.toString(), holder.albumIcon , displayOptions);
            // Bytes to megabytes at 1,048,576 bytes per unit, shown to one decimal: 5,242,880
            // bytes gives 5.0, and 3,000,000 gives 2.9.
            double size = info.size / 1.048576E06;
            String pattern = "%.1f";
            holder.sizeView.setText(context.getString(R.string.watch_music_size, String.format(pattern, size)));
            if(info.deleted){
                holder.selectIcon.setImageResource(R.drawable.ic_del_sel);
            } else {
                holder.selectIcon.setImageResource(R.drawable.ic_del_unsel);
            }

            // A new listener is set on each bind with non-null data, replacing the one from the
            // row's previous track, so a tap acts on the track now shown at pos.
            final DeleteMusicViewHolder holderRef = holder;
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is switched before the flag flips, so this test reads the old
                    // value: an unselected track gets the selected icon and then becomes deleted.
                    if(!info.deleted){
                        holderRef.selectIcon.setImageResource(R.drawable.ic_del_sel);
                    } else {
                        holderRef.selectIcon.setImageResource(R.drawable.ic_del_unsel);
                    }
                    info.deleted = !info.deleted;
                    deleteManager.getList().set(pos, info);
                    // The count is taken after the flip, so it includes this tap.
                    updateSelectedCount();
                }
            });
        }
        return convertView;
    }

    /**
     * Marks every entry deleted, reports the full count, then redraws so every row shows the
     * selected icon.
     */
    public void selectAll(){
        List<DelMusicInfo> list = deleteManager.getList();
        for (int i = 0; i < list.size(); i++){
            list.get(i).deleted = true;
            list.set(i, list.get(i));
        }
        updateSelectedCount();
        notifyDataSetChanged();
    }

    // reports the number of selected items to the handler
    public void updateSelectedCount(){
        // A fresh Message on each call. The count comes from scanning the whole list: for three
        // tracks with two flagged, arg1 is 2.
        android.os.Message message = new android.os.Message();
        message.what = 4;
        int count = 0;
        for (int i = 0; i < deleteManager.getList().size(); i++){
            if(deleteManager.getList().get(i).deleted){
                count++;
            }
        }
        message.arg1 = count;
        handler.sendMessage(message);
    }

    /**
     * Unselected entries are passed too; each one's flag travels as sel in the request to mark
     * which tracks are chosen.
     */
    public void deleteSelected(){
        infoManager.deleteMusics(deleteManager.getList());
    }

    /**
     * Caches a row's views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class DeleteMusicViewHolder{
        public ImageView albumIcon;
        public TextView titleView;
        public TextView artistView;
        public TextView sizeView;
        public ImageView selectIcon;
    }
}
