/*
 * Lists the recordings found in the recorder directory and merges in a list sent from the watch.
 * Names already on disk are shown at once. New watch entries are added to the list, and their
 * assets are downloaded on a thread pool. Each skipped or finished entry raises syncedCount. When
 * the count equals the number of received entries, it sends sync_finish to the watch, closes the
 * progress dialog and refreshes the adapter. Deletion is handed to RecorderDeleteActivity under
 * request 101, whose result 102 carries the remaining list back.
 */
package com.renralia.companion.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.android.wearable.Asset;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.watch.WatchMessenger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 录音列表
 */
public class RecorderActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SyncListener {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Asset downloads run on this pool, one task per new recording, so they stay off the UI
     * thread.
     */
    private ExecutorService executor = Executors.newScheduledThreadPool(cpuCount);
    /**
     * The adapter is built on this same list instance, so appending to it changes what the adapter
     * shows. onActivityResult replaces the instance and must re-point the adapter with setBeans.
     */
    private List<RecorderBean> recorderBeans;
    private RecorderListAdapter adapter;
    private ProgressDialog progressDialog;
    private TextView emptyView, titleView;
    private ImageView backImage, operatorImage;
    private ListView listView;
    /**
     * receivedBeans and assets are parallel lists: entry i of one pairs with asset i of the other,
     * as built by RecorderDataEventReceiver.
     */
    private List<RecorderBean> receivedBeans; //从手表传过来的recorderList
    private List<Asset> assets;
    private List<String> recorderNames;
    private String recorderDir, flag = "";
    /**
     * Counts the received entries handled in the current sync; it is reset to 0 once it reaches
     * receivedBeans.size().
     */
    private int syncedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        initViews();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("RecorderActivity", "onNewIntent: ");
        //重新刷新列表
        receivedBeans = (ArrayList<RecorderBean>) intent.getSerializableExtra("recorderBeanList");
        assets = intent.getParcelableArrayListExtra("assetList");
        flag = intent.getStringExtra("flag");
        // The disk names are re-read so that recordings downloaded by an earlier sync count as
        // existing and are not fetched again.
        recorderNames.clear();
        List<String> names = RecordFileUtil.listRecordNames(recorderDir);
        if (names != null)
            recorderNames.addAll(names);
        recorderBeans.clear();
        refreshList();
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.iv_record_back);
        operatorImage = (ImageView) findViewById(R.id.iv_recorder_operator);
        listView = (ListView) findViewById(R.id.lv_record_list);
        emptyView = (TextView) findViewById(R.id.tv_no_recorder);
        titleView = (TextView) findViewById(R.id.tv_record_title);

        backImage.setOnClickListener(this);
        operatorImage.setOnClickListener(this);
        titleView.setOnClickListener(this);

        listView.setOnItemClickListener(this);  //item点击监听
        listView.setOnItemLongClickListener(this);
    }

    private void initData() {
        // Any non-empty flag, such as "syncRecorder" or "enterRecorder" from the receivers, makes
        // refreshList show the syncing dialog.
        flag = getIntent().getStringExtra("flag");
        recorderBeans = new ArrayList<>();

        adapter = new RecorderListAdapter(this, recorderBeans);
        listView.setAdapter(adapter);

        recorderDir = RecordFileUtil.getRecordDir();
        // A null listing becomes an empty list so the loops and contains checks in refreshList
        // work.
        recorderNames = RecordFileUtil.listRecordNames(recorderDir);
        if (recorderNames == null)
            recorderNames = new ArrayList<>();
        receivedBeans = (ArrayList<RecorderBean>) getIntent().getSerializableExtra("recorderBeanList");
        assets = getIntent().getParcelableArrayListExtra("assetList");
        refreshList();
    }

    /**
     * 刷新列表,显示录音列表
     */
    private void refreshList() {
        // The dialog is created only if none is showing, so repeated refreshes do not stack
        // dialogs.
        if (!TextUtils.isEmpty(this.flag)) {
            //进入录音界面需要提示正在同步
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.syncing), true, true);
            }
        }
        for (int i = 0; i < recorderNames.size(); i++) {
            String recorderTitle = recorderNames.get(i);
            // 向bean中添加公共数据:名称及时间
            RecorderBean bean = new RecorderBean();
            String strSavedTime = RecordFileUtil.getSavedTime(this, recorderTitle);
            // A stored time of "00:00:00" is displayed as the unknown string instead.
            if ("00:00:00".equals(strSavedTime))
                bean.recorderTime = getString(R.string.unknown);
            else
                bean.recorderTime = RecordFileUtil.getSavedTime(this, recorderTitle);
            bean.recorderName = recorderTitle;
            recorderBeans.add(bean);
        }

        // With no watch data, the received list becomes empty, and only under the "syncRecorder"
        // flag is the dialog closed here.
        if (receivedBeans == null) {
            receivedBeans = new ArrayList<>();
            //如果没有接受到手表数据，且此时此刻是同步数据状态，而弹框仍然存在，则此时应该关闭弹框
            if ("syncRecorder".equals(this.flag) && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        
        // Each received entry leads to one increment of syncedCount. Invalid or already present
        // entries count at once. New ones count later, through onSyncFinishOne, because the
        // activity passes itself to downloadAsset as the SyncListener. Example: 3 entries, with 1
        // on disk, 1 invalid and 1 new. The loop brings the count to 2, and the download callback
        // makes it 3, which equals the size, so the sync finishes.
        for (int i = 0; i < receivedBeans.size(); i++) {
            final Asset asset = assets.get(i);
            RecorderBean receivedBean = receivedBeans.get(i);
            String recorderTime = receivedBean.recorderTime;
            final String recorderTitle = receivedBean.recorderName;

            Log.i("RecorderActivity", "recorderTime: " + recorderTime + " recorderTitle: " + recorderTitle);

            boolean isExist = recorderNames.contains(recorderTitle);
            //向bean中添加公共数据:名称及时间
            if (!isPlainFileName(recorderTitle + ".amr")) {
                Log.w("RecorderActivity", "invalid recorderTitle: " + recorderTitle);
                syncedCount++;
                finishSyncIfDone();
            } else if (!isExist) {
                RecorderBean bean = new RecorderBean();
                bean.recorderTime = recorderTime;
                bean.recorderName = recorderTitle;
                // The received time is stored before the download starts, so a later refresh from
                // disk can show it.
                RecordFileUtil.saveTime(this, recorderTitle, recorderTime);//保存接收到的录音时间
                recorderBeans.add(bean);

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        RecordFileUtil.downloadAsset(WatchApiClient.getClient(), asset, recorderTitle + ".amr", RecorderActivity.this);
                    }
                });

            } else {
                syncedCount++;
                finishSyncIfDone();
            }
        }
        if (recorderBeans.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//跳转打开录音
        // The row position indexes recorderBeans, and the file path follows the same directory,
        // name and ".amr" pattern used for downloads.
        String recordTitle = recorderBeans.get(position).recorderName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(recorderDir + "/" + recordTitle + ".amr"));
        // The generic "audio" type with ACTION_VIEW lets the system pick a player for the file.
        intent.setDataAndType(uri, "audio");
        startActivity(intent);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, RecorderDeleteActivity.class);
        // The delete screen gets the whole list, and its edited list returns through
        // onActivityResult.
        intent.putExtra("recorderBeanList", (Serializable) recorderBeans);
        // selectIndex makes the long-pressed row start out selected.
        intent.putExtra("selectIndex", position);
        startActivityForResult(intent, 101);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_record_back://返回
            case R.id.tv_record_title:
                finish();
                break;
            case R.id.iv_recorder_operator://打开删除录音activity,进入选择状态
                // The delete screen opens from this button only when there is at least one
                // recording.
                if (recorderBeans.size() > 0) {
                    Intent intent = new Intent(this, RecorderDeleteActivity.class);
                    intent.putExtra("recorderBeanList", (Serializable) recorderBeans);
                    startActivityForResult(intent, 101);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 102, which RecorderDeleteActivity sets after a confirmed delete, replaces
        // the list; backing out leaves it unchanged.
        if (requestCode == 101 && resultCode == 102) {
            recorderBeans = (List<RecorderBean>) data.getSerializableExtra("recorderBeanList");
            // setBeans is required because recorderBeans now points to a new list that the adapter
            // does not yet hold.
            adapter.setBeans(recorderBeans);
            adapter.notifyDataSetChanged();
            if (recorderBeans.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSyncFinishOne() {
        // Each call counts one finished item. It can come from a worker thread, which is why the
        // count is updated on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncedCount++;
                Log.i("RecorderActivity", "syncFinishOne: " + syncedCount);
                finishSyncIfDone();
            }
        });
    }

    /**
     * 文件名只能是录音目录下的单个文件名，不能包含目录
     */
    private static boolean isPlainFileName(String fileName) {
        // Compares the name with the last path element that File derives from it. Any directory
        // part makes the two differ, so the name is rejected.
        return fileName.equals(new File(fileName).getName());
    }

    private void finishSyncIfDone() {
        // The exact equality fires the finish step once, at the moment the last received entry is
        // counted.
        if (syncedCount == receivedBeans.size()) {
            WatchMessenger.getInstance().sendMessage("/recorder_data_check/sync_finish", "sync_finish");
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // The count is reset so the next sync starts from zero.
            syncedCount = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The adapter is re-pointed at the current recorderBeans before redrawing,
                        // in case the list instance was replaced.
                        adapter.setBeans(recorderBeans);
                        adapter.notifyDataSetChanged();
                        Log.i("RecorderActivity", "refreshRecorderList: 发送同步成功标记");
                    } catch (Exception e) {
                        Log.i("RecorderActivity", "Exception: " + e.getMessage());
                    } finally {
                        listView.invalidate();
                    }
                }
            });
        }
    }
}
