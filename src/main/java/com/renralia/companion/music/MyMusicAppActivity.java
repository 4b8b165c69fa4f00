/*
 * Shows two pages of songs, those already on the watch and those on the phone, and drives syncing
 * phone songs to the watch. onCreate sets up the image loader, a MediaStore observer, the manager
 * singletons and the views. When the phone songs finish loading, onMusicLoaded restores saved sync
 * tasks, asks the watch for its songs and schedules a sync step. Watch replies reach
 * onMessageReceived, which either marks a task finished or failed, or turns the watch's song list
 * and storage figures into a SYNCED_LIST message. The handler runs all follow-up work in order:
 * SYNC_NEXT_TASK advances the queue, UPDATE_LIST redraws the tab titles and empty views, and
 * SYNCED_LIST updates the storage bar.
 */
package com.renralia.companion.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.music.info.BtConnectPrefs;
import com.renralia.companion.music.info.MusicInfoManager;
import com.renralia.companion.music.info.MusicWithSyncInfo;
import com.renralia.companion.music.info.SyncListManager;
import com.renralia.companion.music.info.SyncTaskDbHelper;
import com.renralia.companion.music.info.SyncTaskManager;
import com.renralia.companion.music.observer.MediaStoreObserver;
import com.renralia.companion.music.ui.adapter.MusicPagerAdapter;
import com.renralia.companion.music.ui.list.EmptyTouchListFragment;
import com.renralia.companion.music.ui.list.MusicListFragment;
import com.renralia.companion.music.ui.view.PagerIndicationView;
import com.renralia.companion.music.ui.view.StoreInfoView;
import com.renralia.wear.media.LocalMusicManager;
import com.renralia.wear.media.MusicSyncInfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wearable message and node listeners are added in initManagers and removed in onDestroy. The
 * other callbacks are set on the managers, the pager fragment and the local music loader.
 */
public class MyMusicAppActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MessageApi.MessageListener, NodeApi.NodeListener, SyncTaskManager.SyncFailListener,
        EmptyTouchListFragment.OnDrawableClickListener, LocalMusicManager.OnMusicLoadedListener {
    private TextView titleText;
    private ImageView settingImage;

    private RelativeLayout localMusicTab;
    private RelativeLayout watchSyncMusicTab;
    private TextView localMusicTitle;
    private TextView watchSyncMusicTitle;

    private ViewPager viewPager;
    private MusicPagerAdapter pagerAdapter;
    private PagerIndicationView pageIndicator;

    private StoreInfoView storeInfoView;

    static final String TAG = "MyMusicAppActivity";

    /**
     * Singletons obtained once in initManagers. Every case in the handler reads them.
     */
    private SyncListManager musicInfoManager;
    private LocalMusicManager syncInfoManager;
    private MusicInfoManager watchMusicManager;
    private SyncTaskManager syncManager;
    private SyncTaskDbHelper appMusicManager;

    // pager positions of the two tabs
    private static final int SYNCED_PAGE = 0;
    private static final int LOCAL_PAGE = 1;

    // sync states of a MusicWithSyncInfo
    private static final int STATE_FINISHED = 1001;
    private static final int STATE_ERROR = 1002;
    private static final int STATE_WAITING = 1003;

    /**
     * Starts true, so the action button works until onPeerDisconnected reports otherwise. Only the
     * two node callbacks change it.
     */
    private boolean peerConnected=true;

    private MediaStoreObserver mediaObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImageLoader(MyMusicAppActivity.this);
        registerMediaObserver();
        // Managers are set before initViews because the pager adapter receives the handler, and
        // every handler case uses these managers.
        initManagers();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The observer and both wearable listeners are removed first, so no new callback reaches a
        // destroyed activity.
        getContentResolver().unregisterContentObserver(mediaObserver);
        Wearable.MESSAGE_API.removeListener(WatchApiClient.getClient(), this);
        Wearable.NODE_API.removeListener(WatchApiClient.getClient(), this);
        // The watch song list and the task list live in singletons, so they are emptied here.
        // Tasks are written to the database before the clear; otherwise they would be lost.
        watchMusicManager.getStoredMusics().clear();
        syncManager.saveTasksToDb();
        syncManager.getSyncTasks().clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void registerMediaObserver() {
        mediaObserver = new MediaStoreObserver(handler);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
    }

    private void initManagers() {
        Wearable.MESSAGE_API.addListener(WatchApiClient.getClient(), this);
        Wearable.NODE_API.addListener(WatchApiClient.getClient(), this);
        musicInfoManager = SyncListManager.getInstance(this);
        syncInfoManager = LocalMusicManager.getInstance(this);
        syncInfoManager.setListener(this);
        // load(true) starts reading the phone's songs. This activity is the completion listener,
        // through onMusicLoaded.
        syncInfoManager.load(true);
        watchMusicManager = MusicInfoManager.getInstance(this);
        syncManager = SyncTaskManager.getInstance(this);
        syncManager.setHandler(handler);
        syncManager.setSyncFailListener(this);
        appMusicManager = SyncTaskDbHelper.getInstance(this);
        // Starts from an empty task list. Saved tasks are added back from appMusicManager in
        // onMusicLoaded.
        syncManager.getSyncTasks().clear();
    }

    private void initViews() {
        setContentView(R.layout.my_music_layout);
        titleText = (TextView) findViewById(R.id.fit_player_title);
        settingImage = (ImageView) findViewById(R.id.setting);

        localMusicTitle = (TextView) findViewById(R.id.local_music_title_tab_id);
        watchSyncMusicTitle = (TextView) findViewById(R.id.watch_sync_music_title_tab_id);

        localMusicTab = (RelativeLayout) findViewById(R.id.local_music_tab_id);
        watchSyncMusicTab = (RelativeLayout) findViewById(R.id.watch_sync_music_tab_id);

        storeInfoView = (StoreInfoView) findViewById(R.id.storeInfoViewId);
        titleText.setOnClickListener(this);

        localMusicTab.setOnClickListener(this);
        watchSyncMusicTab.setOnClickListener(this);

        pageIndicator = (PagerIndicationView) findViewById(R.id.tab_panel);
        pageIndicator.setSelectedIndicatorColor(getResources().getColor(R.color.setup_text_color));
        // Converts 2 dp to pixels using the screen density. For example, at density 3.0 this gives
        // 6 px; the cast drops any fraction.
        pageIndicator.setSelectedIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
        pageIndicator.setDividerColor(getResources().getColor(R.color.titlebar_bg));
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The entry order defines the pages: index 0 is the watch tab and index 1 is the phone
        // tab, matching SYNCED_PAGE and LOCAL_PAGE.
        List<NamedValue> dataset = new ArrayList<NamedValue>();
        dataset.add(new NamedValue(2147483646, getString(R.string.watch_sync_music_tab)));
        dataset.add(new NamedValue(Integer.MAX_VALUE, getString(R.string.phone_music_tab)));
        pagerAdapter = new MusicPagerAdapter(getSupportFragmentManager(), this, handler);

        pagerAdapter.setEntities(dataset);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Opens on the synced page, which matches the visible storage bar and the watch-list icon
        // set below.
        viewPager.setCurrentItem(0);

        storeInfoView.setVisibility(View.VISIBLE);
        storeInfoView.setProgress(0);
        // Shows 0 and 0 until the watch's storage reply arrives through SYNCED_LIST.
        storeInfoView.setStoreInfo(getString(R.string.store_percent_show, 0, 0));

        settingImage.setImageResource(R.drawable.ic_watch_music_list);
        settingImage.setOnClickListener(this);

       // Only the synced page's fragment gets the drawable listener. Tapping it calls
       // onDrawableClick, which switches to the phone page.
       EmptyTouchListFragment musicFragment= (EmptyTouchListFragment) pagerAdapter.getItem(0);
       musicFragment.setOnDrawableClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == titleText) {
            finish();
        } else if (v == localMusicTab) {
            viewPager.setCurrentItem(1);
        } else if (v == watchSyncMusicTab) {
            viewPager.setCurrentItem(0);
        } else if (v == settingImage) {
            // Both actions behind this button talk to the watch, so they are blocked while the
            // peer is disconnected.
            if(!peerConnected){
                Toast.makeText(this,getString(R.string.bluetooth_disconnect),Toast.LENGTH_SHORT).show();
                return;
            }
            // The meaning of the button follows the current page. On the synced page it opens the
            // delete screen; on the phone page it submits songs from the sync list.
            if(viewPager.getCurrentItem()==SYNCED_PAGE){
                startActivity(new Intent(this, WatchMusicDelActivity.class));
            }else{
                int size = musicInfoManager.getSyncList().size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        MusicWithSyncInfo item = new MusicWithSyncInfo();
                        item = musicInfoManager.getSyncList().get(i);
                        // Finished items are skipped, so pressing again only resubmits songs that
                        // are waiting or failed.
                        if (item.syncState == STATE_WAITING
                                || item.syncState == STATE_ERROR) {
                            syncManager.submitTask(item);
                        }
                    }

                    // A single SYNC_NEXT_TASK, posted after 100 ms, starts processing. It is
                    // posted whenever the sync list is non-empty, even if no item qualified.
                    handler.sendEmptyMessageDelayed(SYNC_NEXT_TASK, 100);
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, position is the page on the left. The title of that page gets full
        // #f4f4f4 and the other title the same color with 0x80 alpha, which makes it half
        // transparent.
        pageIndicator.setScrollPosition(position, positionOffset);
        switch (position) {
            case SYNCED_PAGE:
                localMusicTitle.setTextColor(Color.parseColor("#80f4f4f4"));
                watchSyncMusicTitle.setTextColor(Color.parseColor("#f4f4f4"));
                break;
            case LOCAL_PAGE:
                watchSyncMusicTitle.setTextColor(Color.parseColor("#80f4f4f4"));
                localMusicTitle.setTextColor(Color.parseColor("#f4f4f4"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Besides moving the indicator, selecting a page shows the storage bar only on the synced
        // page. It also swaps the icon whose action onClick chooses by page, and refreshes that
        // page's empty view.
        pageIndicator.setScrollPosition(position, 0);
        switch (position) {
            case SYNCED_PAGE:
                storeInfoView.setVisibility(View.VISIBLE);
                settingImage.setImageResource(R.drawable.ic_watch_music_list);

                EmptyTouchListFragment emptyTouchListFragment = (EmptyTouchListFragment) pagerAdapter
                        .getItem(position);
                emptyTouchListFragment.updateEmptyView();
                break;
            case LOCAL_PAGE:
                storeInfoView.setVisibility(View.GONE);
                settingImage.setImageResource(R.drawable.ic_local_music_list_sync);

                MusicListFragment localMusic = (MusicListFragment) pagerAdapter.getItem(position);
                localMusic.updateEmptyView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // The payload bytes are decoded with the platform's default charset.
        String data = new String(messageEvent.getData());
        Log.d(TAG, "path: " + path + " ,data: " + data);
        // A sync result names its task by media.id and its outcome by syncsta. Either outcome
        // schedules the next task after 1 s. A reply that fails to parse is only printed, so
        // nothing is scheduled from it.
        if (path.equals("/mediasync/media_resp")) {
            long taskId = 0;
            boolean syncResult;
            try {
                JSONObject jsonObject = new JSONObject(data);
                taskId = jsonObject.getLong("media.id");
                syncResult = jsonObject.getBoolean("syncsta");
                if (!syncResult) {
                    syncManager.updateTaskStatus(taskId, STATE_ERROR);
                } else {
                    syncManager.updateTaskStatus(taskId, STATE_FINISHED);
                }
                handler.sendEmptyMessageDelayed(SYNC_NEXT_TASK, 1000);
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
                long usedStorges = jsonObject.getLong("music.used.storge");
                long availableStorges = jsonObject.getLong("music.avaliable.storge");

                Message msg = new Message();
                msg.what = SYNCED_LIST;
                msg.obj = musicList;
                // Integer division turns bytes into whole megabytes so they fit the int fields.
                // For example, 3,670,016 / 1,048,576 = 3 (3.5 truncated).
                msg.arg1 = (int) (usedStorges / (1024 * 1024));
                msg.arg2 = (int) (availableStorges / (1024 * 1024));
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These what-codes select the cases of handleMessage. The handler is also given to the media
     * observer, the pager adapter and syncManager.
     */
    private static final int SYNCED_LIST = 0x2;
    private static final int UPDATE_LIST = 0x1;
    private static final int SYNC_NEXT_TASK = 0x5;
    private static final int CLEAR_CONTEXT = 0x3;

    /**
     * handle message from phone and watch
     */
    private Handler handler = new Handler() {
        @SuppressWarnings({ "unchecked", "deprecation" })
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_LIST:
                    musicInfoManager.refresh();
                    // Only the visible page's empty view is refreshed.
                    if (viewPager.getCurrentItem() == LOCAL_PAGE) {
                        MusicListFragment localMusic = (MusicListFragment) pagerAdapter.getItem(LOCAL_PAGE);
                        localMusic.updateEmptyView();
                    } else if (viewPager.getCurrentItem() == SYNCED_PAGE) {
                        EmptyTouchListFragment emptyTouchListFragment = (EmptyTouchListFragment) pagerAdapter
                                .getItem(SYNCED_PAGE);
                        emptyTouchListFragment.updateEmptyView();
                    }
                    int localSize = syncInfoManager.getMusicList().size();
                    // Each title shows the tab name, a slash and a count. For example, 12 phone
                    // songs give the phone tab string followed by "/12".
                    localMusicTitle.setText(getString(R.string.phone_music_tab) + "/" + localSize);
                    int watchSize = watchMusicManager.getStoredMusics().size();
                    watchSyncMusicTitle.setText(getString(R.string.watch_sync_music_tab) + "/" + watchSize);
                    break;
                case SYNCED_LIST:
                    List<MusicSyncInfo> musicList = (List<MusicSyncInfo>) msg.obj;
                    // The manager gets the new watch list before the tasks are refreshed against
                    // it.
                    watchMusicManager.loadSyncedMusics(musicList);
                    syncManager.refreshTasks();
                    // shown in megabytes
                    long usedSizes = msg.arg1;
                    long avaliableSizes = msg.arg2;
                    long storgeTotal = usedSizes + avaliableSizes;
                    // Integer percent of the total. For example, 3 MB used and 9 MB available give
                    // a total of 12, and 3*100/12 = 25. A total of 0 gives 0 instead of dividing
                    // by zero.
                    long usedSizesPercent = storgeTotal > 0 ? usedSizes * 100 / storgeTotal : 0;
                    storeInfoView.setStoreInfo(getString(R.string.store_percent_show, usedSizes, avaliableSizes));
                    storeInfoView.setProgress((int) (usedSizesPercent));
                    // Redraws the tab counts with the new watch list.
                    handler.sendEmptyMessage(UPDATE_LIST);
                    break;
                case SYNC_NEXT_TASK:
                    syncManager.refreshTasks();
                    // The list redraw is posted 500 ms later, while processSyncQueue runs right
                    // away on freshly refreshed task states.
                    handler.sendEmptyMessageDelayed(UPDATE_LIST, 500);
                    syncManager.processSyncQueue();
                    break;
                case CLEAR_CONTEXT:
                    // Saves and clears the tasks, then reloads the phone songs. When that load
                    // completes, onMusicLoaded adds the saved tasks back from the database.
                    syncManager.saveTasksToDb();
                    syncManager.getSyncTasks().clear();
                    syncInfoManager.load(true);
                    break;
            }
        }
    };

    @Override
    public void onMusicLoaded() {
        // First redraws the counts for the loaded phone songs. It then restores saved tasks, asks
        // the watch for its songs, and starts a sync step after 500 ms.
        handler.sendEmptyMessage(UPDATE_LIST);
        syncManager.getSyncTasks().addAll(appMusicManager.getAllTasks());
        watchMusicManager.queryMusics();
        handler.sendEmptyMessageDelayed(SYNC_NEXT_TASK, 500);
    }

    @Override
    public void onDrawableClick() {
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onSyncFailed(long taskId) {
        // Follows the same path as a failed watch reply: the task is marked STATE_ERROR and the
        // next one is tried after 1 s.
        syncManager.updateTaskStatus(taskId, STATE_ERROR);
        handler.sendEmptyMessageDelayed(SYNC_NEXT_TASK, 1000);
    }
    /**
     * Configures the global ImageLoader singleton: 10 MB disk cache with MD5-derived file names,
     * newest requests served first (LIFO), only one in-memory size kept per image, and debug
     * logging on.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(10 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onPeerConnected(Node node) {
        peerConnected=true;
        // The connection state is written to BtConnectPrefs as well as kept in the field.
        BtConnectPrefs.setBtConnectPref(this,peerConnected);
    }

    @Override
    public void onPeerDisconnected(Node node) {
        peerConnected=false;
        BtConnectPrefs.setBtConnectPref(this,peerConnected);
    }
}
