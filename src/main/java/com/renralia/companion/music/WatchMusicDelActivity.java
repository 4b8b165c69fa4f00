/*
 * Lets the user pick songs stored on the watch and delete them. The rows come from
 * DeleteMusicAdapter, which is given this activity's handler. The handler's CHECKED_NUMBERS case
 * updates the title and the delete button from a count in arg1. Confirming the dialog calls
 * deleteSelected; cancelling clears DeleteMusicManager's list. Watch replies arrive at the message
 * listener: a delete result becomes a toast or a log line, and a fresh song list becomes a delayed
 * UPDATE_SYNCED_LIST that reloads the managers and the list.
 */
package com.renralia.companion.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.music.info.DeleteMusicManager;
import com.renralia.companion.music.info.MusicInfoManager;
import com.renralia.companion.music.info.SyncTaskManager;
import com.renralia.companion.music.ui.adapter.DeleteMusicAdapter;
import com.renralia.wear.media.MusicSyncInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchMusicDelActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener,
        MessageApi.MessageListener {

    private TextView titleText;
    private TextView selectButton;
    private ListView musicListView;
    private DeleteMusicAdapter musicAdapter;
    private TextView emptyView;
    private TextView deleteButton;
    private MusicInfoManager watchMusicManager;
    private SyncTaskManager syncManager;
    /**
     * Its list is emptied when the delete dialog is cancelled.
     */
    private DeleteMusicManager infoManager;
    private static final String TAG = "WatchMusicDelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_music_del_layout);

        // refreshList runs inside initViews before the manager fields below are set, so at that
        // point only the adapter is used.
        initViews();
        watchMusicManager = MusicInfoManager.getInstance(this);
        syncManager = SyncTaskManager.getInstance(this);
        infoManager = DeleteMusicManager.getInstance(this);
        // Registered last and removed in onDestroy.
        Wearable.MESSAGE_API.addListener(WatchApiClient.getClient(), this);
    }

    @Override
    protected void onDestroy() {
        Wearable.MESSAGE_API.removeListener(WatchApiClient.getClient(), this);
        // Drops a pending list update, which is posted 100 ms after a reply, so it cannot run
        // after the activity is destroyed.
        handler.removeMessages(UPDATE_SYNCED_LIST);
        super.onDestroy();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title);
        selectButton=(TextView)findViewById(R.id.select);
        musicListView = (ListView) findViewById(R.id.delMusicList);
        emptyView = (TextView) findViewById(R.id.empty_view);
        deleteButton = (TextView) findViewById(R.id.del);
        titleText.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        musicAdapter = new DeleteMusicAdapter(this, handler);
        musicListView.setAdapter(musicAdapter);
        refreshList();
        // Starts with 0 selected and the button disabled. CHECKED_NUMBERS updates both the text
        // and the enabled state.
        deleteButton.setText(getString(R.string.del_prompt, "0"));
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);
    }

    private void refreshList() {
        musicAdapter.refresh();
        // An empty adapter shows the empty message in place of the list.
        if (musicAdapter.getCount() <= 0) {
            emptyView.setText(R.string.watch_sync_music_list_empty);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == titleText) {
            finish();
        }else if(v==selectButton){
            musicAdapter.selectAll();
        }  else if (v == deleteButton) {
            // This activity is the listener for both dialog buttons, which are handled in
            // onClick(DialogInterface, int).
            new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.del_message))
                    .setPositiveButton(getString(R.string.del_sure), this)
                    .setNegativeButton(getString(R.string.del_cancel), this).create().show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                musicAdapter.deleteSelected();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancelling leaves the adapter's selection as it is but empties
                // DeleteMusicManager's list.
                infoManager.getList().clear();
                break;
            default:
                break;
        }

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        String data = new String(messageEvent.getData());
        Log.d(TAG, "path: " + path + " ,data: " + data);

        // A delresult of -5 or 0 counts as success and shows a toast; any other value is only
        // logged. get returns the parsed number, which is cast to Integer.
        if (path.equals("/mediasync/media_mul_del_rsp")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                int isSuccess = (Integer) jsonObject.get("delresult");
                if (isSuccess != -5 && isSuccess != 0) {
                    Log.w(TAG, "multiply del fail, cause:" + isSuccess);
                } else {
                    Toast.makeText(WatchMusicDelActivity.this, "multiply delete ok ", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (path.equals("/mediasync/media_info_query_rsp")) {
            try {
                List<MusicSyncInfo> musicList = new ArrayList<MusicSyncInfo>();
                JSONObject jsonObject = new JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray("music.list.info");
                if (null != jsonArray) {
                    musicList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MusicSyncInfo musicSyncInfo = new MusicSyncInfo();
                        musicSyncInfo.title = jsonArray.getJSONObject(i).getString("title");
                        musicSyncInfo.size = jsonArray.getJSONObject(i).getLong("size");
                        musicSyncInfo.duration = jsonArray.getJSONObject(i).getInt("duration");
                        Log.d(TAG, "title: " + musicSyncInfo.title + " size: " + musicSyncInfo.size + " duration:"
                                + musicSyncInfo.duration);
                        musicList.add(musicSyncInfo);
                    }
                }

                // storage sizes of the watch, in bytes
                int usedStorges = (int) jsonObject.getLong("music.used.storge");
                int availableStorges = (int) jsonObject.getLong("music.avaliable.storge");
                Log.e(TAG, "usedSizes: " + usedStorges + " avaliableSizes: " + availableStorges);

                Message msg = new Message();
                msg.what = UPDATE_SYNCED_LIST;
                msg.obj = musicList;
                msg.arg1 = usedStorges;
                msg.arg2 = availableStorges;
                // Posted 100 ms later. onDestroy removes it if it is still pending.
                handler.sendMessageDelayed(msg, 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static final int UPDATE_SYNCED_LIST = 0x2;
    private static final int CHECKED_NUMBERS = 0x4;

    /**
     * Updates the list and the selection state on the UI thread.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_SYNCED_LIST:
                    List<MusicSyncInfo> musicList = (List<MusicSyncInfo>) msg.obj;
                    // The watch list is updated in the manager before refreshList, because the
                    // adapter's refresh rebuilds its rows from it.
                    watchMusicManager.loadSyncedMusics(musicList);
                    syncManager.refreshTasks();
                    refreshList();
                    break;
                case CHECKED_NUMBERS:
                    // For example, arg1 = 3 enables delete and puts 3 in both the title and the
                    // button text. A count of 0 restores the default title and disables the
                    // button.
                    if(msg.arg1>0){
                        deleteButton.setEnabled(true);
                        titleText.setText(getString(R.string.have_select_music,String.valueOf(msg.arg1)));
                    }else{
                        titleText.setText(getString(R.string.watch_music_delete_sel));
                        deleteButton.setEnabled(false);
                    }
                    String text = getString(R.string.del_prompt, String.valueOf(msg.arg1));
                    deleteButton.setText(text);
                    break;
                default:
                    break;
            }
        }
    };

}
