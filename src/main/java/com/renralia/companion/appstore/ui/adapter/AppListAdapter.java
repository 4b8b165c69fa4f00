/*
 * Binds DownloadEntry rows to an app list item layout whose buttons, progress panel and texts
 * depend on each entry's flag, its download state and the screen that queryProvider reports.
 * getView inflates or reuses a row, records the row view in entry.tag, and calls bindItemState,
 * which resets the row's visibility and then hands off to a screen-specific binder. Two click
 * listeners read the entry back from each button's tag and forward start, cancel or install
 * requests to the AppCallback. refreshItem and updateProgress later reach the same row through
 * entry.tag, so they work only after getView has bound that entry.
 */
package com.renralia.companion.appstore.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.module.download.DownloadState;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

    /**
     * Holds a copy of the last non-empty list given to setItems; null stands for an empty list,
     * which getCount reports as 0.
     */
    ArrayList<DownloadEntry> items;
    Context context;
    /**
     * Receives start, cancel and install requests; while it is null, both click listeners ignore
     * clicks.
     */
    private AppMainController.AppCallback actionListener;
    /**
     * Queried on every bind and every click for the current query type, which selects the button
     * layout and what a click on a Failed entry means.
     */
    AppMainController.AppListView queryProvider;

    public int selectedPosition = -1;
    public int focusedPosition = -1;

    public AppListAdapter(Context context, AppMainController.AppListView queryType) {
        this.context = context;
        queryProvider = queryType;
    }

    public void setActionListener(AppMainController.AppCallback actionListener) {
        this.actionListener = actionListener;
    }


    /**
     * Copies a non-empty list, so later adds or removes on the caller's list don't change the
     * rows; a null or empty list stores null. It does not call notifyDataSetChanged itself.
     */
    public void setItems(List<DownloadEntry> items) {
        if (items == null || items.size() <= 0) {
            this.items = null;
        } else {
            this.items = new ArrayList<DownloadEntry>(items);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row is on offer, so the row is inflated and each child
        // view is looked up once and cached in a ViewHolder kept as the row's tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.app_list_item, viewGroup, false);

            viewHolder.iconView = ((NetworkImageView) view.findViewById(R.id.iv_icon));
            viewHolder.titleView = ((TextView) view.findViewById(R.id.tv_main_list_title));
            viewHolder.sizeView = ((TextView) view.findViewById(R.id.tv_app_size));

            //应用列表界面上的第一个右边按钮
            viewHolder.optionOneView = ((TextView) view.findViewById(R.id.app_list_item_opt1));
            // 应用列表界面上的第二个右边按钮
            viewHolder.optionTwoView = ((TextView) view.findViewById(R.id.app_list_item_opt2));
            //应用列表界面进度
            viewHolder.progressBar = ((ProgressBar) view.findViewById(R.id.downloading_progress));

            //显示应用介绍文字
            viewHolder.introView = ((TextView) view.findViewById(R.id.app_intro));
            //进度文字提示
            viewHolder.progressTextView = ((TextView) view.findViewById(R.id.down_progress_text));
            //应用信息提示
            viewHolder.infoView = view.findViewById(R.id.app_info);
            //显示进度的面板
            viewHolder.progressPanel = view.findViewById(R.id.downloading_progress_panel);

            view.setTag(viewHolder);
        }

        // The holder is read back through the tag on both the fresh and the recycled path, so the
        // rest of the method is the same for either.
        viewHolder = (ViewHolder) view.getTag();
        DownloadEntry entry = (DownloadEntry) getItem(i);
        // Written on every bind, so tag points to the row view this entry was last bound to;
        // refreshItem and updateProgress use it to find the holder.
        entry.position = i;
        entry.tag = view;
        bindItemState(viewHolder, entry);

        // Each button carries its entry in its tag so the shared listeners know which row was
        // clicked; this is redone on every bind because a recycled row shows a different entry.
        viewHolder.optionOneView.setTag(entry);
        viewHolder.optionOneView.setOnClickListener(installClickListener);

        //绑定第二个右侧按钮
        viewHolder.optionTwoView.setTag(entry);
        viewHolder.optionTwoView.setOnClickListener(actionClickListener);

        // Without info the entry's label is shown; otherwise the title text comes from
        // info.getApkPath().
        String title = entry.info == null ? entry.label.toString() : entry.info.getApkPath();
        viewHolder.titleView.setText(title);

        //加载完成前显示的默认图标
        viewHolder.iconView.setDefaultImageResId(R.drawable.app_online_default);
        // A null URL leaves the default icon set just above on screen.
        viewHolder.iconView.setImageUrl(entry.info == null ? null : entry.info.getMd5(), CompanionApplication.getInstance().imageLoader);

        return view;
    }

    /**
     * Handles the second button, whose meaning follows the labels set by bindAppListButtons,
     * bindButtonForState and bindDownloadListItem. With no download state, or with flag 1, the
     * flag decides: 1 does nothing, 0 shows a centered long toast and then starts the download, 4
     * starts it with no toast, and any other flag does nothing. With a state, Waiting and
     * Downloading cancel and Finished installs. Failed cancels on the download list screen but
     * restarts on the app list and search screens. Paused does nothing.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DownloadEntry entry = (DownloadEntry) view.getTag();
            if (actionListener != null) {
                if (entry.downloadState == null || entry.flag == 1) {
                    if (entry.flag == 1) {
                        return;
                    }
                    if (entry.flag == 0) {
                        //下载应用，弹出下载提示框
                        Toast toast = Toast.makeText(context, R.string.app_download_tip, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        //开始下载
                        actionListener.startDownload(entry);
                    } else if (entry.flag == 4) {
                        //升级
                        actionListener.startDownload(entry);
                    }
                } else {
                    switch (entry.downloadState) {
                        case Waiting:
                            actionListener.cancelDownload(entry);
                            break;
                        case Downloading:
                            actionListener.cancelDownload(entry);
                            break;
                        case Finished:
                            actionListener.installApp(entry);
                            break;
                        case Failed:
                            if (queryProvider.getQueryType() == AppQueryType.APP_DOWNLOAD_LIST) {
                                actionListener.cancelDownload(entry);
                            } else if (queryProvider.getQueryType() == AppQueryType.APP_LIST
                                    || queryProvider.getQueryType() == AppQueryType.APP_SEARCH_RESULT) {
                                actionListener.startDownload(entry);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Handles the first button, which bindDownloadListItem shows only for Finished and Failed
     * entries. Failed restarts the download, matching its retry label, and Finished cancels it,
     * matching its cancel label; other states do nothing.
     */
    View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DownloadEntry entry = (DownloadEntry) view.getTag();
            if (actionListener != null) {
                if (entry.downloadState == DownloadState.Failed) {
                    actionListener.startDownload(entry);
                } else if (entry.downloadState == DownloadState.Finished) {
                    actionListener.cancelDownload(entry);
                }
            }
        }
    };

    /**
     * Rebinds one row without a full list refresh. item.tag must hold a view set by getView, or
     * the lookup throws a NullPointerException.
     */
    public void refreshItem(DownloadEntry item) {
        ViewHolder holder = (ViewHolder) ((View) item.tag).getTag();
        bindItemState(holder, item);
    }

    /**
     * Resets the parts that only some states switch on (first button hidden, progress panel
     * hidden, info shown), so a recycled row doesn't keep the previous entry's layout before the
     * current one is applied.
     */
    public void bindItemState(ViewHolder holder, DownloadEntry item) {
        holder.optionOneView.setVisibility(View.GONE);
        holder.progressPanel.setVisibility(View.GONE);
        //清除进度条信息
        holder.infoView.setVisibility(View.VISIBLE);
        bindCommonFields(holder, item);
    }

    /**
     * 绑定通用字段的数据内容
     */
    private void bindCommonFields(ViewHolder holder, DownloadEntry item) {
        // Colors are reset on every bind because the installed case in bindAppListButtons changes
        // the second button's text color.
        holder.optionOneView.setTextColor(context.getResources().getColor(R.color.app_option_text));
        holder.optionTwoView.setTextColor(context.getResources().getColor(R.color.app_option_text));
        // Without info the size text is empty; otherwise it is info.getDownloadedBytes() formatted
        // by Formatter.
        String sizeText = item.info == null ? "" : Formatter.formatFileSize(context, item.info.getDownloadedBytes());
        holder.sizeView.setText(sizeText);
        String intro = item.info == null ? null : item.info.getCategory();
        // The literal string "null" is treated like an empty intro and replaced by the placeholder
        // text.
        if (TextUtils.isEmpty(intro) || intro.equals("null")) {
            intro = context.getResources().getString(R.string.app_store_no_intro);
        }
        holder.introView.setText(intro);

        // Only the three listed query types get their buttons bound; any other type gets no button
        // binding here.
        switch (queryProvider.getQueryType()) {
            case APP_DOWNLOAD_LIST:
                bindDownloadListItem(holder, item);
                break;
            case APP_LIST:
            case APP_SEARCH_RESULT:
                bindAppListButtons(holder, item);
                break;
        }
    }

    /**
     * 绑定应用列表以及搜索结果界面的ListView 中的条目
     */
    private void bindAppListButtons(ViewHolder holder, DownloadEntry item) {
        // Re-enabled first because the installed case disables the button and rows are recycled.
        holder.optionTwoView.setEnabled(true);
        // Flag 1 wins over any download state. Otherwise a missing state falls back to the flag,
        // with 0 showing download and 4 showing update.
        if (item.downloadState == null || item.flag == 1) {
            if (item.flag == 1) {
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_installed));
                holder.optionTwoView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                holder.optionTwoView.setTextColor(context.getResources().getColor(R.color.fragment_main_list_message));
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.optionTwoView.setEnabled(false);
            } else if (item.flag == 0) {
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_download));
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_download_icon_selector), null, null);
            } else if (item.flag == 4) {
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_update_icon_selector), null, null);
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_update));
            }
        } else {
            // bindButtonForState leaves Failed untouched, so the label and icon for that case are
            // set right after it.
            bindButtonForState(holder, item.downloadState);
            if (item.downloadState == DownloadState.Failed) {
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_download));
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_download_icon_selector), null, null);
            }
        }
    }

    /**
     * 依据状态绑定按钮
     */
    private void bindButtonForState(ViewHolder holder, DownloadState state) {
        // Only Waiting and Downloading open the progress panel and hide the info view. Paused and
        // Finished change just the second button. Failed and any other state change nothing,
        // leaving the reset done by bindItemState.
        switch (state) {
            case Waiting:
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_cancle));
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_cancel_icon_selector), null, null);
                // Waiting has no progress to show yet, so the bar spins instead of showing a
                // level.
                holder.progressBar.setIndeterminate(true);
                holder.progressTextView.setText(context.getResources().getString(R.string.down_wait));
                holder.progressPanel.setVisibility(View.VISIBLE);
                //显示进度条，隐藏应用信息
                holder.infoView.setVisibility(View.GONE);
                break;
            case Downloading:
                holder.progressBar.setIndeterminate(false);
                holder.progressTextView.setText(context.getResources().getString(R.string.down_kbs));
                holder.progressPanel.setVisibility(View.VISIBLE);
                holder.infoView.setVisibility(View.GONE);
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_cancle));
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_cancel_icon_selector), null, null);
                break;
            case Paused:
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_download_icon_selector), null, null);
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_download));
                break;
            case Finished:
                holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_install_icon_selector), null, null);
                holder.optionTwoView.setText(context.getResources().getString(R.string.app_install));
                break;
            default:
                break;
        }
    }

    /**
     * 绑定下载列表界面的ListView中的条目
     */
    private void bindDownloadListItem(ViewHolder holder, DownloadEntry entry) {
        // With no download state, nothing is bound beyond the common fields. Each state replaces
        // the intro text set in bindCommonFields, and Paused shows the same text as Waiting.
        if (entry.downloadState != null) {
            bindButtonForState(holder, entry.downloadState);
            switch (entry.downloadState) {
                case Waiting:
                    holder.introView.setText("等待下载");
                    break;
                case Downloading:
                    holder.introView.setText("下载中..");
                    break;
                case Paused:
                    holder.introView.setText("等待下载");
                    break;
                case Finished:
                    holder.introView.setText("下载完成");
                    // Finished shows both buttons: this first one cancels, and the second,
                    // labelled by bindButtonForState, installs.
                    holder.optionOneView.setVisibility(View.VISIBLE);
                    holder.optionOneView.setText(context.getResources().getString(R.string.app_cancle));
                    holder.optionOneView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_cancel_icon_selector), null, null);
                    break;
                case Failed:
                    holder.introView.setText("下载失败");
                    holder.optionOneView.setVisibility(View.VISIBLE);
                    holder.optionOneView.setText(context.getResources().getString(R.string.app_download_retry));
                    holder.optionOneView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_retry_icon_selector), null, null);
                    // Failed swaps the roles: the first button retries and the second cancels,
                    // matching the Failed branch of actionClickListener on this screen.
                    holder.optionTwoView.setText(context.getResources().getString(R.string.app_cancle));
                    holder.optionTwoView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_cancel_icon_selector), null, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates only the progress text and bar of a row already bound by getView, found through
     * entry.tag.
     */
    public void updateProgress(DownloadEntry entry) {
        String speedText = Formatter.formatFileSize(context, entry.downloadPercent);
        String sizeText = Formatter.formatFileSize(context, entry.size);
        ViewHolder holder = (ViewHolder) ((View) entry.tag).getTag();
        // The pattern ".0" keeps one decimal and requires no integer digit, so 12.34 shows as
        // "12.3kb/s" and 0.5 as ".5kb/s".
        DecimalFormat format = new DecimalFormat(".0");
        holder.progressTextView.setText(format.format(entry.progressRatio) + "kb/s");
        holder.progressBar.setProgress(entry.retryCount);
    }

    /**
     * Caches the row's child views so that rebinding a recycled row skips findViewById.
     */
    static public class ViewHolder {
        public NetworkImageView iconView;
        public TextView titleView;
        public TextView sizeView;
        public TextView optionOneView;
        public TextView optionTwoView;
        public TextView introView;
        public TextView progressTextView;
        public View infoView;
        public ProgressBar progressBar;
        public View progressPanel;

    }

}
