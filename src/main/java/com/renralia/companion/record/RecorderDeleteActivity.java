/*
 * Lets the user pick recordings and delete them. The list and an optional preselected index come
 * from RecorderActivity. Selection lives in each bean's isDeleteSelect. The title count is updated
 * on row clicks, on select all, and through the adapter's onSelectionChanged callback. Confirming
 * removes the selected .amr files, drops their beans and returns the remaining list with result
 * code 102.
 */
package com.renralia.companion.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.companion.R;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 录音选择删除Activity
 */
public class RecorderDeleteActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, RecorderDeleteAdapter.DeleteSelectionListener {
    private List<RecorderBean> recorderBeans;
    private RecorderDeleteAdapter adapter;
    private TextView emptyView, titleView, selectAllView;
    private ImageView backImage;
    private ListView listView;
    private LinearLayout footerView, footerLayout;
    /**
     * -1 means no row was long-pressed, so nothing starts selected.
     */
    private int selectIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_delete);
        initViews();
        initList();
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.iv_record_back);
        selectAllView = (TextView) findViewById(R.id.tv_recorder_all_select);
        listView = (ListView) findViewById(R.id.lv_record_list);
        emptyView = (TextView) findViewById(R.id.tv_no_recorder);
        titleView = (TextView) findViewById(R.id.tv_record_delete_title);

        // The title is a format string that takes the number of selected rows.
        titleView.setText(String.format(getString(R.string.already_select), 0));//初始化的时候，显示已选择0个

        /**初始化footer**/
        footerView = (LinearLayout) View.inflate(this, R.layout.recorder_delete_footview, null);
        // Clicks on the footer's root layout arrive in onClick under ll_recorder_delete_root and
        // start deletion.
        footerLayout = (LinearLayout) footerView.findViewById(R.id.ll_recorder_delete_root);
        footerLayout.setOnClickListener(this);

        backImage.setOnClickListener(this);
        titleView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    private void initList() {
        loadData();//加载数据
        if (recorderBeans.size() > 0) {
            // The footer is added only when there are rows, so an empty list shows no delete
            // button. It is added before setAdapter, which older ListView versions require.
            listView.addFooterView(footerView);
        }
        adapter = new RecorderDeleteAdapter(this, recorderBeans, this);//添加接口
        listView.setAdapter(adapter);
    }

    private void loadData() {
        recorderBeans = (List<RecorderBean>) getIntent().getSerializableExtra("recorderBeanList");
        // A valid preselected index marks its row and sets the title to 1; the index must lie
        // within the list.
        selectIndex = getIntent().getIntExtra("selectIndex", -1);//长按进入时选中对应position
        if (selectIndex != -1) {
            recorderBeans.get(selectIndex).isDeleteSelect = true;
            titleView.setText(String.format(getString(R.string.already_select), 1));
        }
        if (recorderBeans.size() > 0) {//显示
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//item点击监听
        // Only the flag is flipped here. The redraw sets each row's checkbox, and a changed
        // checkbox fires the adapter's listener, which recounts and updates the title.
        recorderBeans.get(position).isDeleteSelect = !recorderBeans.get(position).isDeleteSelect;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_record_back://返回
            case R.id.tv_record_delete_title:
                finish();
                break;
            case R.id.tv_recorder_all_select://全选/取消全选
                // The mode is chosen by comparing the button's current label with the select-all
                // string, and the label is flipped afterwards.
                if (selectAllView.getText().equals(getString(R.string.record_opt_select_all))) {
                    for (int i = 0; i < recorderBeans.size(); i++) {
                        recorderBeans.get(i).isDeleteSelect = true;
                    }
                    titleView.setText(String.format(getString(R.string.already_select), recorderBeans.size()));
                    adapter.notifyDataSetChanged();
                    selectAllView.setText(getString(R.string.record_opt_unselect_all));
                } else {
                    for (int i = 0; i < recorderBeans.size(); i++) {
                        recorderBeans.get(i).isDeleteSelect = false;
                    }
                    titleView.setText(String.format(getString(R.string.already_select), 0));
                    adapter.notifyDataSetChanged();
                    selectAllView.setText(getString(R.string.record_opt_select_all));
                }
                break;
            case R.id.ll_recorder_delete_root://删除点击事件
                // Selected rows are counted before asking, so that an empty selection shows a
                // toast instead of the dialog.
                int selectCount = 0;
                for (int i = 0; i < recorderBeans.size(); i++) {
                    if (recorderBeans.get(i).isDeleteSelect) {
                        selectCount++;
                    }
                }
                if (selectCount == 0) {//选中删除数量判断，0的话提示语
                    Toast.makeText(this, getString(R.string.select_you_want_to_delete), Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.prompt));//提示
                builder.setMessage(getString(R.string.confirm_delete_recorder));//设置内容
                builder.setPositiveButton(getString(R.string.delete_recorder), new DialogInterface.OnClickListener() {//设置确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a removal, i is decremented so the element shifted into slot i is
                        // checked too. Example: [A*, B*, C] removes A, then B (now at 0), then
                        // keeps C and stops.
                        for (int i = 0; i < recorderBeans.size(); i++) {
                            if (recorderBeans.get(i).isDeleteSelect) {
                                RecordFileUtil.deleteFile(getRecorderDir() + File.separator + recorderBeans.get(i).recorderName + ".amr");
                                recorderBeans.remove(i);
                                i--;
                            }
                        }
                        titleView.setText(String.format(getString(R.string.already_select), recorderBeans.size()));
                        adapter.notifyDataSetChanged();
                        Intent intent = new Intent();
                        intent.putExtra("recorderBeanList", (Serializable) recorderBeans);
                        // 102 is the code RecorderActivity.onActivityResult checks before taking
                        // the returned list.
                        setResult(102, intent);
                        finish();
                    }
                });
                //设置取消按钮
                builder.setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //什么都不要做
                    }
                });
                builder.show();//显示对话框
                break;
        }
    }

    /**
     * 获取保存录音的目录
     */
    public static String getRecorderDir() {
        // Returns null when external storage is not mounted.
        String strRecorderDir = null;
        if (isSdCardMounted()) {
            // The folder sits under the external storage root and is created when missing. The
            // path is returned whether or not creation succeeded.
            File fileRecorderDir = new File(Environment.getExternalStorageDirectory(), "com.renralia.fitwear.recorder");
            if (!fileRecorderDir.exists()) {
                try {
                    fileRecorderDir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            strRecorderDir = fileRecorderDir.getAbsolutePath();
        }
        return strRecorderDir;
    }

    /**
     * 判断是否有SD卡
     */
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        // Only the exact MEDIA_MOUNTED state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onSelectionChanged(int position, int selectedCount) {
        titleView.setText(String.format(getString(R.string.already_select), selectedCount));
    }
}
