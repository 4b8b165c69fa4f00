/*
 * Lists recordings that arrive as wearable data items, plays one at a time through a
 * VoiceRecorder, and lets the user select rows to rename, share or delete the matching files.
 * onResume starts a LoadRecordingsTask when WatchMessenger reports a connection. onResult fills
 * RecordAdapter and then acts on any "title" extra by marking that row for a simulated click.
 * Playback state is shared through currentHolder and playingPosition: clicks set them,
 * VoiceRecorder callbacks run refreshState, and a Handler ticker repaints progress every 500 ms
 * while playing. Edit mode swaps the title panels and shows the operation panel, while the adapter
 * keeps a selection flag per row.
 */
package com.renralia.watch.apps.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.watch.WatchMessenger;
import com.renralia.companion.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecorderActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		HllApiClient.ConnectionCallbacks, HllApiClient.OnConnectionFailedListener,
		VoiceRecorder.StateListener, RenameDialog.OnRenameListener,
		LoadRecordingsTask.ResultCallback2 {
	/**
	 * Shared with the adapter's getView and the progress code; every use formats two integers,
	 * minutes then seconds, so 125 seconds is passed as 2 and 5.
	 */
	private static String timerFormat;

	private VoiceRecorder recorder;

	/**
	 * True between onPause and onResume; progressTicker checks it, so the 500 ms re-posting chain
	 * ends while the activity is in the background and is restarted by refreshState in onResume.
	 */
	private boolean paused;
	private boolean recordingStopped = false;
	/**
	 * When non-null, reaching the idle state shows this text as a toast instead of the plain
	 * stopped toast; entering playback clears it.
	 */
	private String errorMessage = null;

	private final Handler handler = new Handler();

	private BroadcastReceiver mediaReceiver = null;

	private TextView emptyText;
	private ListView listView;
	private RecordAdapter adapter;
	private ProgressBar progressBar;
	/**
	 * Row views of the item being played. Rows are recycled, so getView reassigns this whenever it
	 * binds the row at playingPosition, and the idle state sets it back to null.
	 */
	private ViewHolder currentHolder;

	private View disconnectView;

	private ImageView moreImage;
	private PopupWindow popupWindow;
	private View popupView;

	private RelativeLayout normalTitlePanel;
	private RelativeLayout editTitlePanel;// 在编辑态显示

	private View optPanel;
	private RenameDialog renameDialog;

	private TextView selectNumText;
	private TextView selectAllText;

	private AlertDialog deleteDialog;
	private View deleteDialogView;

	private ImageButton renameButton;
	private TextView renameText;
	private boolean renameEnabled = true;

	/**
	 * The title extra is only acted on once the list has loaded, because its position comes from
	 * the adapter's items; onResult sets this and calls handleIntent again.
	 */
	private boolean listLoaded;

	/**
	 * In edit mode Back only leaves edit mode; otherwise the default handling runs, which finishes
	 * the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			if (adapter.getMode() == RecordAdapter.MODE_EDIT) {
				exitEditMode();
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * The recorder and its listener are set up before the media receiver is registered, because
	 * the receiver calls recorder.reset. The intent handled here does nothing yet, since
	 * listLoaded is false until onResult.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.recorder);

		recorder = new VoiceRecorder(this);
		recorder.setListener(this);
		registerMediaReceiver();
		setResult(RESULT_CANCELED);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		timerFormat = getResources().getString(R.string.timer_format);

		initViews();
		listLoaded = false;
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Looks the "title" extra up in the loaded list. If found, the adapter keeps it as a pending
	 * position and the list scrolls there, and getView then simulates a click on that row when
	 * binding it, which starts playback. The extra is removed before the lookup, so a later
	 * onResult does not act on it again, including when the title was not found and the toast was
	 * shown.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			String title = intent.getStringExtra("title");
			if (!TextUtils.isEmpty(title) && listLoaded) {
				intent.removeExtra("title"); // remove to handle once
				int pos = -1;
				if (adapter != null) {
					pos = adapter.findPosition(title);
				}
				if (pos == -1) {
					Toast.makeText(this,
						this.getResources().getString(R.string.record_play_fail), Toast.LENGTH_SHORT).show();
					return;
				}
				adapter.setPendingPosition(pos);
				listView.setSelection(pos);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Header and footer are added as non-selectable views before setAdapter. The "more" icon stays
	 * hidden until onResult receives a non-empty list.
	 */
	private void initViews() {
		disconnectView = findViewById(R.id.disconnect_view);
		listView = (ListView) findViewById(R.id.audio_list);
		View headerView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.record_list_header, null);
		listView.addHeaderView(headerView, null, false);
		View footerView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.record_list_footer, null);
		listView.addFooterView(footerView, null, false);
		listView.setOnScrollListener(this);
		findViewById(R.id.app_store_title).setOnClickListener(this);
		emptyText = (TextView) findViewById(R.id.empty);
		listView.setEmptyView(emptyText);
		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		timerFormat = getResources().getString(R.string.timer_format);

		moreImage = (ImageView) findViewById(R.id.iv_more);
		moreImage.setOnClickListener(this);
		moreImage.setVisibility(View.GONE);

		normalTitlePanel = (RelativeLayout) findViewById(R.id.normal_title_panel);
		editTitlePanel = (RelativeLayout) findViewById(R.id.edit_title_panel);
		findViewById(R.id.opt_select_cancle).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		selectAllText = (TextView) findViewById(R.id.opt_select_all);
		selectAllText.setOnClickListener(this);
		selectNumText = (TextView) findViewById(R.id.opt_select_num);

		optPanel = findViewById(R.id.record_opt_panel);
		renameButton = (ImageButton) findViewById(R.id.record_rename);
		renameButton.setOnClickListener(this);
		findViewById(R.id.record_send).setOnClickListener(this);
		findViewById(R.id.record_delete).setOnClickListener(this);
		renameText = (TextView) findViewById(R.id.record_rename_text);

		// 初始化弹出菜单
		popupView = LayoutInflater.from(this).inflate(
				R.layout.record_main_more_pop, null);
		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// Giving the popup a background drawable is what lets outside touches and Back dismiss it
		// on older Android releases.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupView.findViewById(R.id.tv_modify).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						enterEditMode();
						popupWindow.dismiss();
					}
				});
		// Starts an activity for a file URI of the recordings directory in a new, cleared task;
		// when none can handle it, the error is logged and a toast is shown, and the popup is
		// dismissed in both cases.
		popupView.findViewById(R.id.tv_open).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent i = new Intent();
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setData(Uri.parse("file://"
									+ FileUtils.recordingsPath));
							startActivity(i);
						} catch (ActivityNotFoundException exp) {
							Log.e("Companion:Record", "Not found file explorer",
									exp);
							Toast.makeText(RecorderActivity.this,
									R.string.record_open_fail,
									Toast.LENGTH_SHORT).show();
						}
						popupWindow.dismiss();
					}
				});
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the view id; play and pause buttons carry their row's ViewHolder as a tag,
		// set in getView.
		switch (view.getId()) {
		case R.id.app_store_title:
			finish();
			break;
		case R.id.opt_select_cancle:
			exitEditMode();
			break;
		case R.id.opt_select_all:
			adapter.toggleSelectAll();
			updateSelectionCount();
			if (adapter.isAllSelected()) {
				selectAllText.setText(getResources().getString(
						R.string.record_opt_unselect_all));
			} else {
				selectAllText.setText(getResources().getString(
						R.string.record_opt_select_all));
			}
			break;
		case R.id.btn_cancel:
			adapter.setMode(RecordAdapter.MODE_NORMAL);
			exitEditMode();
			break;
		// Play on the current row while paused resumes from the recorder's saved fraction. Any
		// other row stops and releases current playback, highlights the tapped row and loads the
		// file named by the item's "title", but only when its canonical path lies inside the
		// voice_recorder directory and the file exists.
		case R.id.btn_record_play:
			ViewHolder tappedHolder = (ViewHolder) view.getTag();
			if (currentHolder != null && tappedHolder.position == currentHolder.position
					&& recorder.getState() == VoiceRecorder.STATE_PAUSED) {
				currentHolder = tappedHolder;
				recorder.playFrom(recorder.getProgress());
				break;
			}
			recorder.stopAndRelease();
			currentHolder = (ViewHolder) view.getTag();
			playingPosition = currentHolder.position;
			showPlayingView(currentHolder);
			DataItem item = currentHolder.item;
			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/voice_recorder");
			File wavFilePath = new File(f, item.getDataMap().getString("title"));
			if (isInside(f, wavFilePath) && wavFilePath.exists()) {
				recorder.load(wavFilePath);
			}
			break;
		case R.id.btn_record_pause:
			// The tapped row becomes currentHolder, so the pause state change repaints the row
			// that is on screen now.
			currentHolder = (ViewHolder) view.getTag();
			recorder.pause();
			break;
		case R.id.iv_more:
			popupWindow.showAsDropDown(view);
			break;
		// Rename needs exactly one selected item; updateSelectionCount disables the button in
		// every other case.
		case R.id.record_rename:
			ArrayList<RecordItem> selectedItems = adapter.getSelectedItems();
			if (selectedItems != null && selectedItems.size() == 1) {
				renameDialog = new RenameDialog(this,
						selectedItems.get(0).item, RecorderActivity.this);
				renameDialog.show();
			}
			break;
		case R.id.record_delete:
			selectedItems = adapter.getSelectedItems();
			if (selectedItems != null && selectedItems.size() > 0) {
				showDeleteDialog();
			}
			break;
		case R.id.record_send:
			sendSelected();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the file list from the selected titles under FileUtils.recordingsPath, skips any
	 * whose canonical path falls outside that directory (a title of "../x.wav" resolves above it),
	 * and passes the rest to FileUtils.shareFiles.
	 */
	private void sendSelected() {
		ArrayList<RecordItem> selectedItems = adapter.getSelectedItems();
		if (selectedItems != null && selectedItems.size() > 0) {
			ArrayList<File> sendingFiles = new ArrayList<File>();
			File dir = new File(FileUtils.recordingsPath, ".");
			for (RecordItem selectedItem : selectedItems) {
				File f = new File(FileUtils.recordingsPath, selectedItem.item
						.getDataMap().getString("title"));
				if (isInside(dir, f)) {
					sendingFiles.add(f);
				}
			}
			FileUtils.shareFiles(this, sendingFiles);
		}
	}

	/**
	 * Returns a row to its idle look. Removing the seek listener keeps a recycled row from driving
	 * playback through the shared seekListener.
	 */
	private void resetItemView(ViewHolder holder) {
		holder.seekBar.setOnSeekBarChangeListener(null);
		holder.seekBarLayout.setVisibility(View.GONE);
		holder.playButton.setVisibility(View.VISIBLE);
		holder.iconView.setVisibility(View.GONE);
		holder.pauseButton.setVisibility(View.GONE);
		holder.rowView.setBackgroundColor(getResources().getColor(
				R.color.record_item));
		holder.titleText
				.setTextColor(getResources().getColor(R.color.text_white));
	}

	/**
	 * Counterpart of resetItemView: only the playing row gets seekListener, the seek bar, the icon
	 * and the highlighted colours.
	 */
	private void showPlayingView(ViewHolder holder) {
		holder.titleText.setTextColor(getResources().getColor(
				R.color.record_select));
		holder.seekBar.setOnSeekBarChangeListener(seekListener);
		holder.seekBarLayout.setVisibility(View.VISIBLE);
		holder.playButton.setVisibility(View.GONE);
		holder.iconView.setVisibility(View.VISIBLE);
		holder.pauseButton.setVisibility(View.VISIBLE);
		holder.rowView.setBackgroundColor(getResources().getColor(
				R.color.record_item_select));
	}

	/**
	 * refreshState brings the rows back in line with the recorder and restarts the progress
	 * ticker. Without a connection the list is cleared and the empty text blanked, so only the
	 * disconnect view shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		refreshState();
		if (WatchMessenger.getInstance().isConnected()) {
			loadRecordings();
			disconnectView.setVisibility(View.GONE);
		} else {
			disconnectView.setVisibility(View.VISIBLE);
			adapter.clear();
			emptyText.setText("");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before the recorder is released, so a late media broadcast
		// cannot reset a released recorder.
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		recorder.stopAndRelease();
		super.onDestroy();
	}

	/**
	 * Registered at most once. Any mount, unmount or eject broadcast resets the recorder and
	 * repaints the UI. The "file" data scheme is required, because these media broadcasts carry
	 * file URIs and a filter without it matches none of them.
	 */
	private void registerMediaReceiver() {
		if (mediaReceiver == null) {
			mediaReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					recordingStopped = false;
					recorder.reset();
					refreshState();
				}
			};
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addDataScheme("file");
			registerReceiver(mediaReceiver, intentFilter);
		}
	}

	/**
	 * While the recorder is playing this re-posts itself every 500 ms. The seek bar takes
	 * progress scaled to 0..100, and the time is shown as minutes and seconds, e.g. 125 gives 2
	 * and 5.
	 */
	private void updateProgress() {
		if (recorder.getState() == VoiceRecorder.STATE_PLAYING) {
			handler.postDelayed(progressTicker, 500);
			// firstVisible and lastVisible come from onScroll. Writes go to currentHolder only
			// while the playing row is on screen; otherwise the holder may already be bound to a
			// different item.
			if (currentHolder != null && playingPosition >= 0
					&& playingPosition >= adapter.firstVisible
					&& playingPosition <= adapter.lastVisible) {
				currentHolder.seekBar
						.setProgress((int) (100 * recorder.getProgress()));
				int pos = recorder.getPosition();
				currentHolder.startTimeText.setText(String.format(timerFormat,
						pos / 60, pos % 60));
			}
		}
	}

	/**
	 * Adapter index of the row being played, or -1 for none; getView compares each bound position
	 * with it to reattach currentHolder after recycling.
	 */
	private int playingPosition = -1;

	/**
	 * Attached only to the playing row. Starting a drag pauses and releasing resumes at the bar's
	 * fraction, so progress 40 plays from 0.4. While the user drags, the start time previews the
	 * target: a duration of 200 at progress 40 gives 200 * 40 / 100 = 80, shown as 1 and 20. The
	 * multiplication runs before the division so small values are not truncated to zero.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			recorder.playFrom((float) seekBar.getProgress() / 100);
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			// Pause while seeking, will resume after stop seeking
			recorder.pause();
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress,
				final boolean fromUser) {
			if (fromUser && currentHolder != null && playingPosition >= 0
					&& playingPosition >= adapter.firstVisible
					&& playingPosition <= adapter.lastVisible) {
				final long elapsed = recorder.getDuration() * progress / 100;
				final String elapsedStr = String.format(timerFormat,
						elapsed / 60, elapsed % 60);
				currentHolder.startTimeText.setText(elapsedStr);
			}
		}
	};

	/**
	 * On each state change while playing, the start time is set to zero and the total to the
	 * recorder's duration; the next progress tick overwrites the start time with the real
	 * position.
	 */
	private void updateTimeText() {
		if (currentHolder != null && playingPosition >= 0
				&& playingPosition >= adapter.firstVisible
				&& playingPosition <= adapter.lastVisible
				&& recorder.getState() == VoiceRecorder.STATE_PLAYING) {
			currentHolder.startTimeText.setText(String.format(timerFormat, 0, 0));
			currentHolder.totalTimeText.setText(String.format(timerFormat,
					recorder.getDuration() / 60, recorder.getDuration() % 60));
		}
	}

	/**
	 * Maps the recorder state onto the current row. Idle releases the row, forgets the playing
	 * position and shows either the error text or the stopped toast, never both. Every path ends
	 * by updating the time text and progress, which re-arms the ticker when playing.
	 */
	private void refreshState() {
		switch (recorder.getState()) {
		case VoiceRecorder.STATE_IDLE: // stopped
			if (currentHolder != null) {
				resetItemView(currentHolder);
			}
			currentHolder = null;
			playingPosition = -1;
			if (recordingStopped && errorMessage == null) {
				Toast.makeText(this, R.string.recording_stopped,
						Toast.LENGTH_SHORT).show();
			}
			if (errorMessage != null) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			}
			break;
		case VoiceRecorder.STATE_PLAYING:
			if (currentHolder != null) {
				currentHolder.pauseButton.setVisibility(View.VISIBLE);
				currentHolder.playButton.setVisibility(View.GONE);
			}
			break;
		case VoiceRecorder.STATE_PAUSED:
			if (currentHolder != null) {
				currentHolder.pauseButton.setVisibility(View.GONE);
				currentHolder.playButton.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
		updateTimeText();
		updateProgress();
	}

	@Override
	public void onStateChanged(final int state) {
		// Entering STATE_PLAYING clears the stop flag and any error, so a later stop does not show a
		// stale message.
		switch (state) {
		case VoiceRecorder.STATE_PLAYING:
			recordingStopped = false;
			errorMessage = null;
			break;
		}
		refreshState();
	}

	/**
	 * Maps recorder error codes to messages; a code matching no case shows nothing. The dialog is
	 * not cancelable, so only its OK button closes it.
	 */
	@Override
	public void onError(final int error) {
		final Resources res = getResources();

		String message = null;
		switch (error) {
		case VoiceRecorder.ERROR_RECORDING:
			message = res.getString(R.string.error_sdcard_access);
			break;
		case VoiceRecorder.ERROR_PLAYING:
		case 3:
			message = res.getString(R.string.error_app_internal);
			break;
		}
		if (message != null) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(R.string.button_ok, null)
					.setCancelable(false).show();
		}
	}

	/**
	 * Each run calls updateProgress, which posts this again only while playing, so the chain stops
	 * by itself on pause or stop.
	 */
	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (!paused) {
				updateProgress();
			}
		}
	};

	/**
	 * The load runs asynchronously; the spinner stays visible until onResult hides it.
	 */
	private void loadRecordings() {
		new LoadRecordingsTask(this, this).execute();
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * A null or empty result leaves the list empty and is logged. handleIntent is re-run at the
	 * end because a title extra from launch could not be resolved before the list existed.
	 */
	@Override
	public void onResult(List<DataItem> dataItems) {
		progressBar.setVisibility(View.GONE);
		listLoaded = true;
		if (adapter != null) {
			disconnectView.setVisibility(View.GONE);
			emptyText.setText(getResources().getString(R.string.list_empty));
			adapter.setItems(dataItems);
			if (dataItems != null && dataItems.size() > 0) {
				moreImage.setVisibility(View.VISIBLE);
			} else {
				adapter.clear();
				Log.e("RecorderActivity", "sync voice info error.");
			}

			handleIntent(getIntent());
		}
	}

	/**
	 * Row clicks from getView arrive here with the holder's adapter index, so no header offset
	 * applies. In edit mode a click flips that row's selection. Otherwise a click on a new row
	 * stops current playback and loads the new file, and a click on the current row pauses while
	 * playing and resumes from the saved fraction in any other state.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter.getMode() == RecordAdapter.MODE_EDIT) {
			RecordItem r = (RecordItem) adapter.getItem(position);
			r.selected = !r.selected;
			adapter.notifyDataSetChanged();
			updateSelectionCount();
		} else {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (currentHolder == null || holder.position != currentHolder.position) {
				recorder.stopAndRelease();
				currentHolder = (ViewHolder) view.getTag();
				playingPosition = currentHolder.position;
				showPlayingView(currentHolder);
				DataItem item = currentHolder.item;
				File f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/voice_recorder");
				File wavFilePath = new File(f, item.getDataMap()
						.getString("title"));
				if (isInside(f, wavFilePath) && wavFilePath.exists()) {
					recorder.load(wavFilePath);
				}
			} else {
				if (recorder.getState() == VoiceRecorder.STATE_PLAYING) {
					currentHolder = (ViewHolder) view.getTag();
					recorder.pause();
				} else {
					currentHolder = (ViewHolder) view.getTag();
					playingPosition = currentHolder.position;
					showPlayingView(currentHolder);
					recorder.playFrom(recorder.getProgress());
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	/**
	 * A new connection triggers a fresh load of the list.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		loadRecordings();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (adapter != null) {
			// List positions count the header views; adapter positions do not.
			int headers = listView.getHeaderViewsCount();
			adapter.firstVisible = firstVisibleItem - headers;
			// With the first visible item at 3 and 5 visible, lastVisible is 8 less the header
			// count. Playback UI updates are written to currentHolder only while playingPosition
			// falls in this range.
			adapter.lastVisible = firstVisibleItem + visibleItemCount - headers;
		}
	}

	/**
	 * The rename goes ahead only when both names resolve inside the voice_recorder directory, the
	 * source exists and the target does not. After a successful file rename, the item's data map
	 * gets a "rename" sub-map with the old and new titles and its "title" is replaced, the item is
	 * sent as a put-data request and the list is reloaded. A failed renameTo sends nothing.
	 */
	private void renameRecording(DataItem item, String newTitle) {
		File f = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/voice_recorder");
		String title = item.getDataMap().getString("title");
		File srcFile = new File(f, title);
		File rcvFile = new File(f, newTitle);

		if (isInside(f, srcFile) && isInside(f, rcvFile)
				&& srcFile.exists() && !rcvFile.exists()) {
			if (srcFile.renameTo(rcvFile)) {
				DataMap renameMap = new DataMap();
				DataMap dataMap = item.getDataMap();
				// The old title must be read before "title" is overwritten two lines below.
				renameMap.putString("rename_old",
						dataMap.getString("title"));
				renameMap.putString("rename_new", newTitle);
				dataMap.putDataMap("rename", renameMap);
				dataMap.putString("title", newTitle);
				WearableSender.sendData(
						PutDataBuilder.fromDataMapRequest(item)
								.asPutDataRequest());
				loadRecordings();
			}
		}
	}

	/**
	 * Removes the local file when its canonical path is inside the recordings directory; the
	 * item's URI is passed to WearableSender.sendUri whether or not a file was removed.
	 */
	private void deleteRecording(DataItem item) {
		String title = item.getDataMap().getString("title");
		File f = new File(FileUtils.recordingsPath, title);
		if (isInside(new File(FileUtils.recordingsPath, "."), f)) {
			f.delete();
		}
		WearableSender.sendUri(item.getUri());
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
	 * separator keeps a sibling such as ".../voice_recorder2/a" from matching
	 * ".../voice_recorder", and it means the directory itself does not count as inside. Paths that
	 * cannot be resolved give false.
	 */
	private static boolean isInside(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The view and dialog are built once and reused; only the count text is refreshed on each
	 * show. Confirming deletes every selected item, reloads the list once and leaves edit mode;
	 * cancelling only dismisses.
	 */
	private void showDeleteDialog() {
		if (deleteDialogView == null) {
			deleteDialogView = getLayoutInflater().inflate(
					R.layout.record_delete_dialog, null);
			deleteDialogView.findViewById(R.id.cancle).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (deleteDialog != null) {
								deleteDialog.dismiss();
							}
						}
					});
			deleteDialogView.findViewById(R.id.delete).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (deleteDialog != null) {
								deleteDialog.dismiss();
							}
							ArrayList<RecordItem> selectedItems = adapter
									.getSelectedItems();
							if (selectedItems != null
									&& selectedItems.size() > 0) {
								for (RecordItem selectedItem : selectedItems) {
									deleteRecording(selectedItem.item);
								}
								loadRecordings();
							}
							exitEditMode();
						}
					});
			deleteDialog = new ContentDialog(this, deleteDialogView);
		}
		int num = adapter.getSelectedItems() != null ? adapter
				.getSelectedItems().size() : 0;
		TextView textView = (TextView) deleteDialogView
				.findViewById(R.id.content);
		textView.setText(getResources().getString(
				R.string.record_dialog_delete_content, num));
		deleteDialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// 对于处于编辑模式的项目的长按，忽略，若未处于编辑模式，则置当前项为选中，进入编辑模式
		if (adapter.getMode() != RecordAdapter.MODE_EDIT) {
			RecordItem record = (RecordItem) adapter.getItem(position);
			record.selected = true;
			enterEditMode();
		}
		// Returning true consumes the long press, so the row's click listener does not fire as
		// well.
		return true;
	}

	/**
	 * setMode(NORMAL) clears every row's selection flag; clearSelectAll resets only the select-all
	 * flag, so the next toggle selects all rows.
	 */
	private void exitEditMode() {
		adapter.setMode(RecordAdapter.MODE_NORMAL);
		editTitlePanel.setVisibility(View.GONE);
		normalTitlePanel.setVisibility(View.VISIBLE);
		optPanel.setVisibility(View.GONE);
		adapter.clearSelectAll();
	}

	/**
	 * Updating the count here makes a long-pressed row count as one selection, which enables
	 * rename.
	 */
	private void enterEditMode() {
		adapter.setMode(RecordAdapter.MODE_EDIT);
		editTitlePanel.setVisibility(View.VISIBLE);
		normalTitlePanel.setVisibility(View.GONE);
		optPanel.setVisibility(View.VISIBLE);
		updateSelectionCount();
	}

	/**
	 * The count shows zero when the adapter has no items, because getSelectedItems returns null
	 * then. Rename is enabled only for exactly one selection.
	 */
	private void updateSelectionCount() {
		ArrayList<RecordItem> selectedItems = adapter.getSelectedItems();
		int selectCount = selectedItems != null ? selectedItems.size() : 0;
		selectNumText.setText(getResources().getString(
				R.string.record_select_num, selectCount));
		if (selectedItems != null && selectedItems.size() == 1) {
			setRenameEnabled(true);
		} else {
			setRenameEnabled(false);
		}
	}

	/**
	 * Skips the redraw when the state does not change; renameEnabled starts true, so the first
	 * call with false disables the button.
	 */
	private void setRenameEnabled(boolean enabled) {
		if (renameEnabled != enabled) {
			renameEnabled = enabled;
			applyRenameState();
		}
	}

	private void applyRenameState() {
		if (!renameEnabled) {
			renameButton.setBackgroundResource(R.drawable.ic_rename_disabled);
			renameText.setTextColor(getResources().getColor(
					R.color.record_rename_disable_text));
			renameButton.setEnabled(false);
		} else {
			renameButton
					.setBackgroundResource(R.drawable.record_rename_selector);
			renameText.setTextColor(getResources().getColor(
					R.color.record_more_opt_text));
			renameButton.setEnabled(true);
		}
	}

	/**
	 * Callback from RenameDialog: renames and syncs the item, closes the dialog and leaves edit
	 * mode.
	 */
	@Override
	public void onRename(DataItem item, String name) {
		renameRecording(item, name);
		if (renameDialog != null) {
			renameDialog.dismiss();
		}
		exitEditMode();
	}

	/**
	 * position is the adapter index written on each bind; click handlers compare it with
	 * currentHolder's to tell a tap on the playing row from a tap on another row.
	 */
	static class ViewHolder {
		public View divider;
		public View rowView;
		public DataItem item;
		public RelativeLayout infoPanel;
		public TextView titleText, durationText, dateText;
		public SeekBar seekBar;
		public TextView startTimeText, totalTimeText;
		public ImageView playButton, pauseButton;
		public ImageView chooseOnButton, chooseButton;
		public RelativeLayout seekBarLayout;
		public View iconView;
		public int position = -1;
	}

	static class RecordItem {
		DataItem item;
		boolean selected;

		public RecordItem(DataItem item) {
			this.item = item;
			this.selected = false;
		}
	}

	/**
	 * firstVisible and lastVisible are written by the activity's onScroll. pendingPosition holds a
	 * row waiting for a simulated click and goes back to -1 once getView has performed it.
	 */
	private class RecordAdapter extends BaseAdapter {
		private Context context;
		private List<RecordItem> items;
		int firstVisible = -1;
		int lastVisible = -1;
		int mode = MODE_NORMAL;

		boolean allSelected = false;
		public static final int MODE_EDIT = 0x01, MODE_NORMAL = 0x02;

		int pendingPosition = -1;

		public RecordAdapter(Context context) {
			this.context = context;
			this.items = new ArrayList<RecordItem>();
		}

		/**
		 * Switching to normal mode clears every selection flag before the list is redrawn.
		 */
		public void setMode(int mode) {
			this.mode = mode;
			if (mode == MODE_NORMAL && items != null && items.size() > 0) {
				for (RecordItem record : items) {
					record.selected = false;
				}
			}
			notifyDataSetChanged();
		}

		public int getMode() {
			return mode;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Row views are recycled, and the play and pause buttons are tagged with their holder so
		 * onClick can find the row. Edit mode shows the selection marks. In normal mode the row at
		 * playingPosition becomes currentHolder again, and when paused its times and seek bar are
		 * restored from the recorder. Click listeners are replaced on every bind so they follow
		 * the holder's current position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.file_list_row_layout, null, true);
				viewHolder = new ViewHolder();
				viewHolder.divider = convertView.findViewById(R.id.line);
				viewHolder.titleText = (TextView) convertView
						.findViewById(R.id.tv_main_list_title);
				viewHolder.durationText = (TextView) convertView
						.findViewById(R.id.audio_duartion);
				viewHolder.dateText = (TextView) convertView
						.findViewById(R.id.audio_data);
				viewHolder.seekBar = (SeekBar) convertView
						.findViewById(R.id.play_seek_bar);
				viewHolder.startTimeText = (TextView) convertView
						.findViewById(R.id.starttime);
				viewHolder.totalTimeText = (TextView) convertView
						.findViewById(R.id.totaltime);
				viewHolder.playButton = (ImageView) convertView
						.findViewById(R.id.btn_record_play);
				viewHolder.pauseButton = (ImageView) convertView
						.findViewById(R.id.btn_record_pause);
				viewHolder.chooseButton = (ImageView) convertView
						.findViewById(R.id.btn_choose);
				viewHolder.chooseOnButton = (ImageView) convertView
						.findViewById(R.id.btn_choose_on);
				viewHolder.seekBarLayout = (RelativeLayout) convertView
						.findViewById(R.id.play_seek_bar_layout);
				viewHolder.infoPanel = (RelativeLayout) convertView
						.findViewById(R.id.info_panel);
				viewHolder.iconView = convertView
						.findViewById(R.id.iv_icon);
				convertView.setTag(viewHolder);
				viewHolder.playButton.setOnClickListener(RecorderActivity.this);
				viewHolder.playButton.setTag(viewHolder);
				viewHolder.pauseButton
						.setOnClickListener(RecorderActivity.this);
				viewHolder.pauseButton.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.rowView = convertView;
			RecordItem record = items.get(position);
			viewHolder.item = record.item;
			DataMap dataMap = record.item.getDataMap();
			viewHolder.titleText
					.setText(dataMap.getString("title"));
			int duration = dataMap.getInt("duration");
			String durationStr = String.format(timerFormat, duration / 60,
					duration % 60);
			viewHolder.durationText.setText("时长 " + durationStr);
			viewHolder.dateText.setText(new SimpleDateFormat("yyyy年MM月dd日 HH:mm")
					.format(new Date(dataMap.getLong("create_time"))));
			// The divider under the last row is hidden; because views are recycled, every other
			// row must set it visible again.
			if (position == getCount() - 1) {
				viewHolder.divider.setVisibility(View.GONE);
			} else {
				viewHolder.divider.setVisibility(View.VISIBLE);
			}
			if (mode == MODE_EDIT) {
				viewHolder.iconView.setVisibility(View.GONE);
				if (record.selected) {
					viewHolder.titleText.setTextColor(getResources().getColor(
							R.color.record_select));
					viewHolder.chooseButton.setVisibility(View.GONE);
					viewHolder.chooseOnButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.titleText.setTextColor(getResources().getColor(
							R.color.text_white));
					viewHolder.chooseButton.setVisibility(View.VISIBLE);
					viewHolder.chooseOnButton.setVisibility(View.GONE);
				}
			} else {
				viewHolder.chooseButton.setVisibility(View.GONE);
				viewHolder.chooseOnButton.setVisibility(View.GONE);
				if (playingPosition == position) {
					currentHolder = viewHolder;
					showPlayingView(currentHolder);
					if (recorder.getState() == VoiceRecorder.STATE_PAUSED) {
						viewHolder.playButton.setVisibility(View.VISIBLE);
						viewHolder.pauseButton.setVisibility(View.GONE);
						int pos = recorder.getPosition();
						viewHolder.startTimeText.setText(String.format(
								timerFormat, pos / 60, pos % 60));
						viewHolder.totalTimeText
								.setText(String.format(timerFormat,
										recorder.getDuration() / 60,
										recorder.getDuration() % 60));
						viewHolder.seekBar.setProgress((int) (100 * recorder
								.getProgress()));
					}
				} else {
					resetItemView(viewHolder);
				}
			}
			viewHolder.position = position;
			viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder holder = (ViewHolder) view.getTag();
					onItemClick(listView, view, holder.position, 0);
				}
			});
			viewHolder.rowView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					ViewHolder holder = (ViewHolder) view.getTag();
					return onItemLongClick(listView, view, holder.position, 0);
				}
			});
			// This runs after position is stored, since onItemClick reads it from the tag; the
			// pending index is reset so the click happens only once.
			if (pendingPosition == position) {
				onItemClick(listView, viewHolder.rowView, viewHolder.position, 0);
				pendingPosition = -1;
			}
			return convertView;
		}

		/**
		 * Wraps each data item with its selection cleared; a null or empty list leaves the adapter
		 * empty.
		 */
		public void setItems(List<DataItem> items) {
			this.items.clear();
			if (items != null && items.size() > 0) {
				for (DataItem i : items) {
					this.items.add(new RecordItem(i));
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Returns null when the adapter has no items and a possibly empty list otherwise, so
		 * callers check both.
		 */
		public ArrayList<RecordItem> getSelectedItems() {
			ArrayList<RecordItem> selectedItems = null;
			if (items != null && items.size() != 0) {
				selectedItems = new ArrayList<RecordItem>();
				for (RecordItem r : items) {
					if (r.selected) {
						selectedItems.add(r);
					}
				}
			}
			return selectedItems;
		}

		/**
		 * Chooses by the allSelected flag, not by counting selected rows.
		 */
		public void toggleSelectAll() {
			if (allSelected) {
				deselectAll();
			} else {
				selectAll();
			}
		}

		public void selectAll() {
			allSelected = true;
			if (items != null && items.size() != 0) {
				for (RecordItem r : items) {
					r.selected = true;
				}
				notifyDataSetChanged();
			}
		}

		public void deselectAll() {
			allSelected = false;
			if (items != null && items.size() != 0) {
				for (RecordItem r : items) {
					r.selected = false;
				}
				notifyDataSetChanged();
			}
		}

		public boolean isAllSelected() {
			return allSelected;
		}

		public void clearSelectAll() {
			allSelected = false;
		}

		/**
		 * Returns the index of the first item whose title matches exactly, or -1; items with empty
		 * titles never match.
		 */
		public int findPosition(String title) {
			if (items == null || items.size() == 0) {
				return -1;
			}
			for (int i = 0; i < items.size(); i++) {
				String itemTitle = items.get(i).item.getDataMap().getString("title");
				if (!TextUtils.isEmpty(itemTitle) && itemTitle.equals(title)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Notifying forces a rebind, so getView sees the pending index when it binds that row.
		 */
		public void setPendingPosition(int pos) {
			pendingPosition = pos;
			notifyDataSetChanged();
		}

		void clear() {
			if (items != null) {
				items.clear();
				notifyDataSetChanged();
			}
		}
	}

}
