/*
 * Binds a list of DownloadEntry rows to the local_app_list_item layout and keeps each row's
 * buttons, progress bar and changelog panel in step with the entry's download state and flag.
 * getView inflates or reuses a row, caches its child views in a ViewHolder stored as the row's
 * tag, stamps the row's position and view onto the entry, and calls updateItemViews. refreshItem
 * and updateDownloadProgress later reach that same row through item.tag, but only while the
 * entry's position lies inside firstVisiblePosition..lastVisiblePosition, which the owner must
 * keep current. Button clicks go through two listeners to the AppCallback from setActionHandler,
 * or to the system uninstall screen.
 */
package com.renralia.companion.appstore.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.AppCallback;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.module.download.DownloadState;
import com.renralia.companion.appstore.ui.view.TextEllipse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AppDownloadAdapter extends BaseAdapter {
	Context context;
	ArrayList<DownloadEntry> items;
	private AppCallback actionHandler;
	/**
	 * Both bounds start at -1, so until the owner sets them no row passes the visible-range check,
	 * because a position must be at least 0 and at most lastVisiblePosition.
	 */
	public int firstVisiblePosition = -1;
	public int lastVisiblePosition = -1;

	public AppDownloadAdapter(Context context) {
		this.context = context;
	}
	
	public void setActionHandler(AppCallback handler){
		this.actionHandler = handler;
	}

	/**
	 * The caller's list is copied, so later changes to it do not alter the rows; a null or empty
	 * list is stored as null, which getCount reports as 0.
	 */
	public void setItems(List<DownloadEntry> items) {
		if (items != null && items.size() > 0)
			this.items = new ArrayList<DownloadEntry>(items);
		else
			this.items = null;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Throws if items is null; the list only asks for positions below getCount, which is 0 in
		// that case.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only when a row is first inflated; a recycled convertView
		// already carries its holder in the tag.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.local_app_list_item, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_main_list_title);
			holder.sizeText = (TextView) convertView.findViewById(R.id.tv_app_info1);
			holder.versionText = (TextView) convertView.findViewById(R.id.tv_app_info2);
			holder.updateButton = (TextView) convertView.findViewById(R.id.app_list_item_opt1);
			holder.actionButton = (TextView) convertView.findViewById(R.id.app_list_item_opt2);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.downloading_progress);
			holder.changelogText = (TextEllipse) convertView.findViewById(R.id.app_changelog_expend);
			holder.changelogPanel = convertView.findViewById(R.id.app_changelog_panel);
			holder.changelogArrow = (ImageView) convertView.findViewById(R.id.ellipse_arrow);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		DownloadEntry item = (DownloadEntry) getItem(position);
		// The entry remembers its current row so later progress updates can find the holder. When
		// a view is recycled for another entry, the old entry still points at it, and the
		// visible-range check in refreshItem and updateDownloadProgress keeps that stale reference
		// from being used.
		item.position = position;
		item.tag = convertView;
		updateItemViews(holder, item);
		// The changelog panel shows only for flag 4 entries with a non-empty changelog, which also
		// requires item.info to be non-null here. Every other case hides it explicitly, because a
		// recycled row may still show it from a previous entry.
		if(item.flag == 4){
			if(!TextUtils.isEmpty(item.info.getChangelog())){
				holder.changelogPanel.setTag(holder);
				holder.changelogPanel.setOnClickListener(expandListener);
				holder.changelogPanel.setVisibility(View.VISIBLE);
				holder.changelogText.setText(Html.fromHtml(item.info.getChangelog()));
				// The arrow and the collapsed state are reset on each bind only when the text
				// overflows; short text gets no arrow.
				if(holder.changelogText.isOverflowing()){
					holder.changelogExpanded = false;
					holder.changelogArrow.setVisibility(View.VISIBLE);
					holder.changelogArrow.setImageResource(R.drawable.btn_arrow_down_selector);
				}else{
					holder.changelogArrow.setVisibility(View.GONE);
				}
			}else{
				holder.changelogPanel.setVisibility(View.GONE);
			}
		}else{
			holder.changelogPanel.setVisibility(View.GONE);
		}
		// The click listeners read the entry back from the button tags, so these tags are reset on
		// every bind of a recycled row.
		holder.updateButton.setTag(item);
		holder.updateButton.setOnClickListener(primaryActionListener);
		holder.actionButton.setTag(item);
		holder.actionButton.setOnClickListener(secondaryActionListener);
		// The title falls back to label when info is null, so label must then be non-null.
		String title = item.info == null ? item.label.toString() : item.info.getApkPath();
		holder.title.setText(title);
		if (item.icon == null) {
			holder.icon.setImageResource(R.drawable.app_online_default);
		} else {
			holder.icon.setImageBitmap(item.icon);
		}
		return convertView;
	}
	
	/**
	 * Re-runs updateItemViews on the row saved in item.tag by an earlier getView, and only when
	 * the entry's position is inside the visible range.
	 */
	public void refreshItem(DownloadEntry item) {
		// 只更新当前可见的行
		if (item.position >= 0 && item.position >= firstVisiblePosition && item.position <= lastVisiblePosition){
			ViewHolder holder = (ViewHolder) ((View)item.tag).getTag();
			updateItemViews(holder, item);
		}
	}


	/**
	 * Buttons, progress bar and text colours are reset first, so a recycled row keeps nothing from
	 * its previous entry. Example: state Paused with flag 4 gives an update button plus a cancel
	 * action button. A null state, or flag 1, gives an uninstall action button, and flag 4 then
	 * adds an update button.
	 */
	public void updateItemViews(ViewHolder holder, DownloadEntry item) {
		holder.updateButton.setVisibility(View.GONE);
		holder.actionButton.setVisibility(View.GONE);
		holder.actionButton.setEnabled(true);
		holder.progressBar.setVisibility(View.INVISIBLE);
		holder.actionButton.setTextColor(context.getResources().getColor(R.color.app_option_text));
		holder.updateButton.setTextColor(context.getResources().getColor(R.color.app_option_text));

		// The size field shows the downloaded byte count from info, or "--" when there is no info.
		String sizeText = item.info != null ? Formatter.formatFileSize(context, item.info.getDownloadedBytes()) : "--";
		holder.sizeText.setText(sizeText);
		holder.versionText.setText("v"+item.versionName);
				
		if (item.downloadState != null && item.flag != 1) {
			updateDownloadButton(holder, item.downloadState);
			// Only Downloading leaves the action button hidden, so a running download offers just
			// the cancel text on the update button.
			if (item.downloadState != null && item.downloadState != DownloadState.Downloading) {
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.actionButton.setText(context.getResources().getString(R.string.app_cancle));
				holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_cancel_icon_selector), null, null);
			}
		}else{
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setText(context.getResources().getString(R.string.app_uninstall));
			holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_delete_icon_selector), null, null);
			if(item.flag == 1){
			}else if(item.flag == 4){
				holder.updateButton.setVisibility(View.VISIBLE);
				holder.updateButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_update_icon_selector), null, null);
				holder.updateButton.setText(context.getResources().getString(R.string.app_update));
			}
		}
	}

	/**
	 * Always makes the update button visible, then sets its text and icon and the bar for each
	 * state. Waiting uses an indeterminate bar and Downloading a determinate one. Paused and
	 * Failed show update, and Finished shows install. Any other state keeps the text and icon
	 * already on the view.
	 */
	private void updateDownloadButton(ViewHolder holder, DownloadState downloadState) {
		holder.updateButton.setVisibility(View.VISIBLE);
		switch (downloadState) {
		case Waiting:
			holder.updateButton.setText(context.getResources().getString(R.string.app_cancle));
			holder.updateButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_cancel_icon_selector), null, null);
			holder.progressBar.setIndeterminate(true);
			holder.progressBar.setVisibility(View.VISIBLE);
			break;
		case Downloading:
			holder.progressBar.setIndeterminate(false);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.updateButton.setText(context.getResources().getString(R.string.app_cancle));
			holder.updateButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_cancel_icon_selector), null, null);
			break;
		case Paused:
			holder.updateButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_update_icon_selector), null, null);
			holder.updateButton.setText(context.getResources().getString(R.string.app_update));
			break;
		case Finished:
			holder.updateButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_install_icon_selector), null, null);
			holder.updateButton.setText(context.getResources().getString(R.string.app_install));
			break;
		case Failed:
		{
			holder.updateButton.setVisibility(View.VISIBLE);
			holder.updateButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.btn_update_icon_selector), null, null);
			holder.updateButton.setText(context.getResources().getString(R.string.app_update));
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Writes live figures into a visible row. The size field gets progressRatio with one decimal
	 * plus "kb/s", so 12.34 becomes "12.3kb/s". The version field gets downloadPercent and size,
	 * each formatted as a file size and joined by "/". The bar is set to retryCount.
	 */
	public void updateDownloadProgress(DownloadEntry item) {
		if (item.position >= 0 &&  item.position >= firstVisiblePosition && item.position <= lastVisiblePosition) {
			String formatedReceivedSize = Formatter.formatFileSize(context, item.downloadPercent);
			String formatedSize = Formatter.formatFileSize(context, item.size);
			ViewHolder holder = (ViewHolder) ((View)item.tag).getTag();
			DecimalFormat df = new DecimalFormat(".0");
			holder.sizeText.setText(df.format(item.progressRatio)+"kb/s");
			holder.versionText.setText(formatedReceivedSize + "/" + formatedSize);
			holder.progressBar.setProgress(item.retryCount);
		}
	}
	
	/**
	 * Cancels the download when a state exists, it is not Downloading and the flag is not 1. Otherwise it opens the
	 * system uninstall screen. Clicks are ignored while no handler is set.
	 */
	OnClickListener secondaryActionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DownloadEntry item = (DownloadEntry) v.getTag();
			if(actionHandler != null){
				if(item.downloadState != null && item.flag != 1 && item.downloadState != DownloadState.Downloading){
					actionHandler.cancelDownload(item);
				}else{
					// The uninstall intent targets a package: URI built from info.getSummary()
					// when info exists, otherwise from packageName.
					Intent intent = new Intent("android.intent.action.DELETE");
					intent.setData(Uri.parse("package:" + (item.info == null ? item.packageName : item.info.getSummary())));
					context.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * When a state exists and the flag is not 1, Waiting and Downloading cancel, Finished
	 * installs, Failed restarts the download, and Paused does nothing. Otherwise flag 1 opens the
	 * uninstall screen, flags 0 and 4 start a download, and other flags do nothing. Clicks are
	 * ignored while no handler is set.
	 */
	OnClickListener primaryActionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DownloadEntry item = (DownloadEntry) v.getTag();
			if(actionHandler != null){
				if (item.downloadState != null && item.flag != 1) {
					switch (item.downloadState) {
					case Waiting:
						actionHandler.cancelDownload(item);
						break;
					case Downloading:
						actionHandler.cancelDownload(item);
						break;
					case Paused:
						break;
					case Finished:
						actionHandler.installApp(item);
						break;
					case Failed:
						actionHandler.startDownload(item);
						break;
					default:
						break;
					}
				}else if(item.flag == 1){
					Intent intent = new Intent("android.intent.action.DELETE");
					intent.setData(Uri.parse("package:" + (item.info == null ? item.packageName : item.info.getSummary())));
					context.startActivity(intent);
				}else if(item.flag == 0){
					actionHandler.startDownload(item);
				}else if (item.flag == 4) {
					actionHandler.startDownload(item);
				}
			}
		}

	};

	/**
	 * Cached child views of one row, plus that row's changelog expansion flag; the holder is also
	 * set as the changelog panel's tag so expandListener can reach it.
	 */
	public static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView sizeText;
		public TextView versionText;
		public TextView updateButton;
		public TextView actionButton;
		public ProgressBar progressBar;
		public TextEllipse changelogText;
		public View changelogPanel;
		public ImageView changelogArrow;
		public boolean changelogExpanded;
	}
	
	/**
	 * Toggles the changelog between expand and collapse and flips the arrow image, but only when
	 * the text overflows; clicks on short text do nothing.
	 */
	private OnClickListener expandListener = new OnClickListener() {
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if(holder.changelogText.isOverflowing()){
				if(!holder.changelogExpanded){
					holder.changelogText.expand();
					holder.changelogExpanded = true;
					holder.changelogArrow.setImageResource(R.drawable.btn_arrow_up_selector);
				}else{
					holder.changelogExpanded = false;
					holder.changelogText.collapse();
					holder.changelogArrow.setImageResource(R.drawable.btn_arrow_down_selector);
				}
			} 
		}
	};
}
