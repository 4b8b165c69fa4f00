/*
 * Shows the watch faces reported by the connected watch as a two-column grid and lets the user
 * pick one, which is then sent to the watch as the new current face. onResume registers for data
 * events and, when the watch is connected, starts a WatchFaceLoadTask. Its onWatchFacesLoaded
 * callback sorts the faces by name and hands them to WatchFaceAdapter, and onPause cancels the
 * task and unregisters. currentWatchFaceKey is shared by the activity, the adapter's click handler
 * and a local broadcast receiver, and it decides which grid cell is marked selected. Leaving by
 * the back or home key, or by the title-bar back button, reports that key through MessageSender.
 */
package com.renralia.companion.watchface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataEvent2;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.WatchfaceStore;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.bean.WatchFaceMessage;
import com.renralia.companion.common.DebugLog;
import com.renralia.companion.message.MessageSender;
import com.renralia.companion.view.WatchFacePreviewImageView;
import com.renralia.companion.watchface.layout.GridUtils;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.watchface.DiyWatchActivity;
import com.renralia.watch.apps.watchface.compat.CompatChecker;
import com.renralia.watch.common.JsonUtils;
import com.renralia.watch.common.PackageUtils;
import com.renralia.wear.util.ContactListSerializer;
import com.renralia.wear.watchface.WatchFaceInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewWatchFaceActivity extends BaseActivity implements
		DataApi.DataListener, WatchFaceLoadTask.LoadCallback {
	/**
	 * Bundle key for peerId, so the watch node id survives recreation and is passed again to the
	 * next load task.
	 */
	protected static final String STATE_PEER_ID = "state_peer_id";
	private static final String TAG = "NewWatchFaceActivity";
	private View emptyView;
	/**
	 * Set from the "path" extra of a request-code-100 result, which is the DIY screen launched
	 * from the grid.
	 */
	private String pendingImagePath;
	/**
	 * Node id of the watch whose faces are listed. It is null on first launch, and the load task
	 * then falls back to a connected node and returns the id it used.
	 */
	private String peerId;
	/**
	 * Column count from GridUtils, passed on to the adapter and its span lookup.
	 */
	private int columnCount;
	private RecyclerView recyclerView;
	private WatchFaceAdapter adapter;
	private GridLayoutManager layoutManager;
	private ProgressBar progressBar;
	private WatchFaceLoadTask loadTask;
	private WatchFaceLoadResult loadResult;
	/**
	 * Becomes true once a load result arrives. The delayed spinner checks it so the spinner is not
	 * shown after data is already in.
	 */
	private boolean dataLoaded;
	/**
	 * Key of the face drawn as selected. The stored value, the broadcast receiver and item clicks
	 * can each replace it.
	 */
	private String currentWatchFaceKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_watchface);
		// On a first launch there is no saved state, so peerId stays null.
		if (savedInstanceState != null) {
			peerId = savedInstanceState.getString(STATE_PEER_ID);
		}
		initViews();
		// Seeds the selected key from the store. Items arrive later from the async load, so every
		// bind sees a key that is already set.
		loadCurrentWatchFace();
		// Kept in a field because onDestroy needs the same manager to unregister the receiver
		// registered here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter currentWatchFacefilter = new IntentFilter();
		currentWatchFacefilter.addAction("action_current_watchface");
		broadcastManager.registerReceiver(currentWatchFaceReceiver, currentWatchFacefilter);
	}

	private void loadCurrentWatchFace() {
		currentWatchFaceKey = WatchfaceStore.get(getApplicationContext()).getCurrentWatchface();
	}

	private void initViews() {
		showTitleBar();
		setTitleBarTitle(getResources().getString(
				R.string.watchfaces_center_title));
		dataLoaded = false;
		recyclerView = (RecyclerView) findViewById(R.id.watchface_recycler_view);
		emptyView = findViewById(R.id.empty);
		columnCount = GridUtils.getColumnCount(this);

		progressBar = (ProgressBar) findViewById(R.id.watchface_progress_bar);
		// Two spans per row. WatchFaceSpanSizeLookup gives every item one span, so each row holds
		// two faces.
		layoutManager = new GridLayoutManager(this, 2);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		// The RecyclerView's own size does not depend on its contents, so item changes need no
		// full relayout of the list.
		recyclerView.setHasFixedSize(true);
		int pixel = 10;
		// The same 10 px goes on every side of each cell, so neighbouring cells end up 20 px apart
		// and the outer edge is 10 px.
		recyclerView.addItemDecoration(new ItemSpacingDecoration(pixel, pixel));
		// The spinner appears only if the load has not finished after 500 ms and the empty view is
		// not showing. A fast load therefore never flashes it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!dataLoaded && progressBar != null
						&& emptyView.getVisibility() != View.VISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}, 500);
		// The activity is passed both as the Context and as the owner whose setWatchFace the click
		// handler calls.
		adapter = new WatchFaceAdapter(this, this, columnCount);
		recyclerView.setAdapter(adapter);
		getTitlebarBack().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reports the selected key before finishing, the same as the back key does in
				// onKeyDown.
				MessageSender.sendCurrent(NewWatchFaceActivity.this, currentWatchFaceKey);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back and home both report the current key, then fall through to super, so the default
		// key handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MessageSender.sendCurrent(this, currentWatchFaceKey);
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			MessageSender.sendCurrent(this, currentWatchFaceKey);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Added on every resume and removed in onPause, so events are delivered only while the
		// activity is in the foreground.
		Wearable.dataApi.addListener(WatchApiClient.getClient(), this);
		// Faces are loaded only while the watch is connected. Otherwise the empty view replaces
		// the grid and no task starts.
		if (WatchMessenger.getInstance().isConnected()) {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			startLoading();
		} else {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
		MobclickAgent.onResume(this);
	}

	protected void onSaveInstanceState(Bundle outState) {
		// peerId may be null here, and it is then restored as null.
		outState.putString(STATE_PEER_ID, peerId);
		super.onSaveInstanceState(outState);
	}

    public void setWatchFace(final WatchFaceInfo watchFace) {
        showWatchFaceOnWatch(watchFace);
        if (DebugLog.enabled) {
            Log.d(TAG, "setWatchFace");
        }
    }

	/**
	 * Sorts case-insensitively by name and breaks ties with a case-sensitive compare, so "ABC"
	 * comes before "abc" ('A' is 65, 'a' is 97). A null name throws NullPointerException.
	 */
	private final Comparator<WatchFaceInfo> watchFaceComparator = new Comparator() {
		@Override
		public int compare(Object a, Object b) {
			int res = ((WatchFaceInfo) a).name
					.compareToIgnoreCase(((WatchFaceInfo) b).name);
			if (res == 0) {
				res = ((WatchFaceInfo) a).name
						.compareTo(((WatchFaceInfo) b).name);
			}
			return res;
		}

	};

	/**
	 * Dismisses and drops the dialog if one is set. Called from onDestroy.
	 */
	private void hideDialog() {
		if (dialog != null){
			dialog.dismiss();
			dialog = null;
		}	
	}

    /**
     * True only when the package's application meta-data holds a non-zero int under
     * "com.renralia.fitwear.watchface_diy". A missing package, missing meta-data or a missing key
     * (getInt gives 0) all give false.
     */
    private boolean hasDiyMetaData(String packageName) {
        boolean ret = false;

        PackageManager pkgManager = CompanionApplication.getInstance().getPackageManager();
        Log.i("test", "pkgmanager:" + pkgManager + ",pkgName:" + packageName);

        PackageInfo packageInfo = null;

        try {
            // A missing package is caught below and leaves packageInfo null, which gives false.
            packageInfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
            Log.i("test", "NewWatchFaceActivity,try packageInfo:" + packageInfo);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.metaData != null) {
            int xmlid = packageInfo.applicationInfo.metaData.getInt("com.renralia.fitwear.watchface_diy");
            Log.i("test", "new,xmlid=" + xmlid);
            if (xmlid != 0) {
                ret = true;
            }
        } else {
            Log.i("test", "new,null");
        }

        return ret;
    }


    // 发送消息到watch端，手表端显示当前的表盘
	public void showWatchFaceOnWatch(final WatchFaceInfo watchface) {
		// The key is wrapped in a WatchFaceMessage and sent as JSON. Nothing waits for a reply,
		// and the grid's highlight is changed separately by the click handler.
		String watchFaceKey = watchface.getKey();
		WatchFaceMessage watchFaceMessage = new WatchFaceMessage();
		watchFaceMessage.setMessage(watchFaceKey);
        WatchMessenger.getInstance().sendMessage("/watchface/change_current_watch", JsonUtils.toJson(watchFaceMessage));
    	if (DebugLog.enabled) {
    		Log.d(TAG, "showWatchFaceOnWatch");
    	}
	}

	protected void onPause() {
		// Cancelling also clears loadTask, so the next onResume starts a fresh load. A task
		// cancelled mid-run never calls back, because onPostExecute checks isCancelled.
		cancelLoading();
        Wearable.dataApi.removeListener(WatchApiClient.getClient(), this);
        super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onDestroy(){
		super.onDestroy();
		// Matches the registration in onCreate.
		broadcastManager.unregisterReceiver(currentWatchFaceReceiver);
		hideDialog();
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Only the "action_current_watchface" action with a non-null "current_watchface_key" extra is
	 * applied. The whole grid is then rebound so the highlight moves to the new key.
	 */
	BroadcastReceiver currentWatchFaceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_current_watchface")) {
				if (intent.getExtras().getString("current_watchface_key") != null) {
					currentWatchFaceKey = intent.getExtras().getString("current_watchface_key");
					adapter.notifyDataSetChanged();
				}
			}

		}
	};

	/**
	 * At most one task runs at a time. loadTask is cleared in onWatchFacesLoaded and in
	 * cancelLoading, so a repeated onResume during a load does nothing.
	 */
	private void startLoading() {
		if (loadTask == null) {
			loadTask = new WatchFaceLoadTask(this, WatchApiClient.getClient(),
					this, peerId);
			loadTask.execute();
		}
	}

	private void cancelLoading() {
		if (loadTask != null) {
			// true lets the background thread be interrupted while it blocks on the data API.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onWatchFacesLoaded(WatchFaceLoadResult result,
                                   String peerId) {
		// Cleared first so a later startLoading can run again, even when this callback returns
		// early.
		loadTask = null;
		if (DebugLog.enabled) {
			Log.d(TAG, "onWatchFacesLoaded!!!!");
			if (result.watchFaces != null){
				for (WatchFaceInfo watchFaceInfo : result.watchFaces) {
					Log.d(TAG, String.valueOf(watchFaceInfo));
				}
			}
		}

		if (adapter == null){
			Log.w(TAG, "mAdapter = null.");
			return;
		}
		// WatchFaceLoadTask always builds a result object. A failed or cancelled load comes back
		// with a null watchFaces list, not a null result.
		if (result != null) {
			this.peerId = peerId;
			dataLoaded = true;
			// The grid fades from half to full opacity over 300 ms as the spinner hides.
			recyclerView.setAlpha(0.5f);
            progressBar.setVisibility(View.GONE);
			recyclerView.animate().setDuration(300).alpha(1.0f).start();
            // WatchFaceLoadTask builds its result with null hidden components, so with that task
            // this logging branch is the one taken.
            if (result.hiddenComponents == null) {
                if (DebugLog.enabled) {
                    Log.e(TAG, "dataitem has not hide watchface.");
                }
            } else {
                adapter.addHiddenComponents(result.hiddenComponents);
            }
			loadResult = result;
			// A null or empty list sends an empty sync request to the watch. setItems below still
			// runs and leaves the grid empty until a later load.
			if (loadResult.watchFaces != null && loadResult.watchFaces.size() > 0) {
				Collections.sort(loadResult.watchFaces, watchFaceComparator);
			} else {
				WatchMessenger.getInstance().sendMessage("/companion/sync_watchface_info", "");
            }

            // The adapter then keeps only faces that are compatible or whose package is installed
            // on the phone.
            adapter.setItems(loadResult.watchFaces, peerId);
		} else {
			adapter.clearItems();
			Log.e(TAG, "sync watchface info error.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 100 is the one used when the DIY screen is opened from the grid. The grid
		// is rebound whatever the result, so previews refresh after returning.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			pendingImagePath = data.getStringExtra("path");
			Drawable.createFromPath(pendingImagePath);
		}
		adapter.notifyDataSetChanged();
	}

	private WatchFaceDialog dialog;
	/**
	 * Changes are applied only while the watch is connected. The new visibility is written into
	 * info first, so isDeleted and the serialized message both see it.
	 */
	private WatchFaceDialog.VisibilityListener visibilityListener = new WatchFaceDialog.VisibilityListener() {
		@Override
		public void onVisibilityChanged(WatchFaceInfo info, int visibility) {
			if (WatchMessenger.getInstance().isConnected()) {
                if (DebugLog.enabled) {
                    Log.d(TAG, "watchface visibility change previous is "
                            + info.visibility + ", current is "
                            + visibility);
                }
                info.visibility = visibility;
                if (info.isDeleted()) {
                    // A compatible face is removed from the grid and the watch is told. Otherwise
                    // the system uninstall screen opens for the face's package. Both paths then
                    // report the removal.
                    if (CompatChecker.isCompatible(info)) {
                        adapter.updateItem(info);
                        WatchMessenger.getInstance().sendMessage(
                                "/companion/watchface_visibility_change",
                                ContactListSerializer.serialize(info));
                    } else {
                        Intent uninstall = new Intent(
                                Intent.ACTION_DELETE);
                        uninstall
                                .setData(Uri.fromParts(
                                        "package",
                                        info.component.getPackageName(),
                                        null));
                        startActivity(uninstall);
                    }
                    MessageSender.sendRemoved(NewWatchFaceActivity.this, info);
                } else {
                    // A face that is not deleted is redrawn in place, sent to the watch and
                    // reported with its new visibility.
                    adapter.updateItem(info);
                    WatchMessenger.getInstance().sendMessage(
                            "/companion/watchface_visibility_change",
                            ContactListSerializer.serialize(info));
                    MessageSender.sendVisibilityChanged(NewWatchFaceActivity.this, info, visibility);
                }
			}
		}
	};

	/**
	 * Data events arrive while resumed but are ignored here. The grid changes only through loads,
	 * clicks, the receiver and the visibility listener.
	 */
	@Override
	public void onDataChanged(DataEvent2 dataEvent) {
	}

	/**
	 * Gives every cell equal padding on all four sides from the two values given at construction.
	 */
	public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

		private int vPixel;
		private int hPixel;

		/**
		 * Sole constructor.
		 *
		 */
		public ItemSpacingDecoration(int verticalSpacing, int horizontalSpacing) {
			vPixel = verticalSpacing;
			hPixel = horizontalSpacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
					.getLayoutParams();
			int position = params.getViewPosition();
			int spanSize;
			int spanIndex;
			// Outside a grid layout each item counts as one span, with its adapter position used
			// as the span index.
			if (params instanceof GridLayoutManager.LayoutParams) {
				GridLayoutManager.LayoutParams gridParams = ((GridLayoutManager.LayoutParams) params);
				spanSize = gridParams.getSpanSize();
				spanIndex = gridParams.getSpanIndex();
			} else {
				spanSize = 1;
				spanIndex = position;
			}
			if (spanSize >= 1 && spanIndex >= 0) {
				// Every side gets the full spacing, so the gap between neighbours is twice the gap
				// at the grid edge.
				outRect.left = hPixel;
				outRect.right = hPixel;
				outRect.top = vPixel;
				outRect.bottom = vPixel;
			}

		}
	}

	/**
	 * Holds the filtered face list, the set of hidden components and the component chosen last,
	 * and binds each face to a preview cell.
	 */
	private class WatchFaceAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<WatchFaceInfo> items;
		private com.renralia.companion.watchface.image.PreviewImageLoader imageLoader;
		private Set<ComponentName> hiddenComponents = new HashSet<>();
		private ComponentName currentComponent;
		private NewWatchFaceActivity activity;
		private Context context;
		private int columnCount;
        private String peerId;
		private String[] localDiyNames;

		public WatchFaceAdapter(Context context,
				NewWatchFaceActivity activity, int columnCount) {
			// Previews come from a shared cache, and the fetcher pulls missing ones through the
			// same watch API client.
			imageLoader = new com.renralia.companion.watchface.image.PreviewImageLoader(com.renralia.companion.watchface.cache.PreviewCache.getInstance(),
					new com.renralia.companion.watchface.image.PreviewFetcher(WatchApiClient.getClient()));
			this.context = context;
			this.activity = activity;
			this.columnCount = columnCount;
			items = new ArrayList<>();

			localDiyNames = activity.getResources().getStringArray(R.array.watchface_local_diy_name);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return createItemViewHolder(parent,
					viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			bindItem((WatchFaceViewHolder) holder, position);
		}

		/**
		 * Cache key for a preview: the flattened component plus the preview's id when one exists.
		 * A face with a new preview image therefore gets a new key and not the old cached bitmap.
		 */
		private String itemKey(WatchFaceInfo item) {
			String key = item.component.flattenToString();
			if (item.preview != null) {
				key += item.preview.getId();
			}
			return key;
		}

		/**
		 * Returns the index of the first item matching the component, or -1 when none does.
		 */
		private int findPosition(ComponentName component) {
			int position = -1;
			final int num = items.size();
			for (int i = 0; i < num; i++) {
				if (items.get(i).matches(component)) {
					position = i;
					break;
				}
			}
			return position;
		}

		private void addHiddenComponents(List<ComponentName> components) {
			for (ComponentName component : components) {
				addHiddenComponent(component);
			}
		}

		/**
		 * The currently selected component is never added to the hidden set. Any other component
		 * is added and its cell is refreshed.
		 */
		private void addHiddenComponent(ComponentName component) {
			if (currentComponent != null && currentComponent.equals(component)) {
				Log.w(TAG, component + "is hidden");
			} else {
				hiddenComponents.add(component);
				notifyItemChanged(findPosition(component));
			}
		}

		/**
		 * The position comes from indexOf, so it depends on WatchFaceInfo equality. A deleted face
		 * is announced as removed and dropped; any other face is announced as changed and
		 * replaced.
		 */
		private void updateItem(WatchFaceInfo item) {
			int pos = items.indexOf(item);
			if (item.isDeleted()) {
				notifyItemRemoved(pos);
				items.remove(pos);
			} else {
				notifyItemChanged(pos);
				items.set(pos, item);
			}
		}

		/**
		 * Remove all items.
		 */
		void clearItems() {
			if (items != null) {
				items.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Every cell uses the same layout, so there is a single view type.
			return 1;
		}

		public void bindItem(final WatchFaceViewHolder holder, int position) {
			final WatchFaceInfo info = items.get(position);
			final View view = holder.itemLayout;
			final WatchFacePreviewImageView imageView = holder.previewImage;
			final TextView textView = holder.nameText;
			final ImageView mDiy = holder.diyIcon;
			// Invisible faces keep their cell, but the preview is transparent, a marker icon shows
			// and taps do nothing.
			if (info.isInvisible()) {
				imageView.setAlpha(0.0f);
				holder.invisibleIcon.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(null);
			} else {
				imageView.setAlpha(1.0f);
				holder.invisibleIcon.setVisibility(View.GONE);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // Tapping a face that is not already selected records it as current, sends
                        // it to the watch, rebinds the grid so the highlight moves, and reports
                        // the selection. When disconnected, a toast is shown instead.
                        if (WatchMessenger.getInstance().isConnected()) {
							if (!(info.getKey().equals(currentWatchFaceKey))) {
								currentComponent = info.component;
								currentWatchFaceKey = info.getKey();
                                activity.setWatchFace(info);
								notifyDataSetChanged();
								MessageSender.sendSelected(activity, info);
							}
						}else {
							Toast.makeText(NewWatchFaceActivity.this, getString(R.string.bluetooth_disconnection), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			// Long presses are consumed and do nothing.
			imageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			// Faces with config open the config launcher for this peer. Any other face opens
			// DiyWatchActivity with "package/class" in the package_name extra, under request code
			// 100, which onActivityResult handles.
			mDiy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (info.hasConfig) {
						try {
							com.renralia.wear.watchface.WatchFaceConfigLauncher.launch(context,
									info, peerId);
						} catch (Exception e1) {
							// TODO 处理抛出异常
							e1.printStackTrace();
						}
					} else {
						Intent intent = new Intent();
						intent.putExtra("package_name", info.component.getPackageName() + "/" + info.component.getClassName());
						intent.setClass(activity.getApplicationContext(), DiyWatchActivity.class);
						activity.startActivityForResult(intent, 100);
					}
				}
			});

			// Each hasDiyMetaData call queries PackageManager, and this line and the check below
			// can both make that query for the same face.
			Log.i("test", "new , name=" + info.name + ",config=" + info.hasConfig + ",isMMS=" + hasDiyMetaData(info.component.getPackageName()));
			// The DIY icon shows for the MyPhotoAnalog face of com.renralia.watchface. It also shows
			// for faces that have config and declare the DIY meta-data.
			if ((info.component.getClassName().equals("com.renralia.watchface.services.MyPhotoAnalog") && info.component.getPackageName().equals("com.renralia.watchface")) ||
					(info.hasConfig && hasDiyMetaData(info.component.getPackageName()))) {
				mDiy.setVisibility(View.VISIBLE);
			} else {
				mDiy.setVisibility(View.GONE);
			}

			imageLoader.load(imageView, itemKey(info), info.preview, true);

			String appName = info.name;
			// Names longer than 15 characters become their first 14 plus "...". A 20-character
			// name shows as 17 characters, and a 15-character name stays whole.
			if (appName.length() > 15) {
				appName = appName.substring(0, 14) + "...";
			}
			textView.setText(appName);

			// With a null key no cell is selected.
			if (currentWatchFaceKey != null && currentWatchFaceKey.equals(info.getKey())) {
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}
		}

		/**
		 * Update the items with the given list of watch faces.
		 */
		void setItems(List<WatchFaceInfo> watchFaces, String peerId) {
			// Keeps a face when CompatChecker accepts it or its package is installed on the phone.
			// A null list leaves the grid empty.
			items.clear();
			if (watchFaces != null) {
				for (WatchFaceInfo watchface : watchFaces) {
					boolean isCompatible = CompatChecker.isCompatible(watchface)
							|| PackageUtils.isInstalled(context, watchface.component.getPackageName());
					if (isCompatible) {
						items.add(watchface);
					}
				}
			}
			// A new lookup is set for the filtered list on every update. peerId is stored for the
			// config launcher used by the DIY icon.
			layoutManager.setSpanSizeLookup(new WatchFaceSpanSizeLookup(
					items, columnCount));
            this.peerId = peerId;
            notifyDataSetChanged();
        }

		public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent,
                                                            int viewType) {
			// Inflated without attaching, because the RecyclerView adds the view itself.
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.gridview_watchfaces_item, parent, false);
			return new WatchFaceViewHolder(view);
		}
	}

	/**
	 * A view holder for a watch face item.
	 */
	public class WatchFaceViewHolder extends RecyclerView.ViewHolder {
		protected View itemLayout;
		protected WatchFacePreviewImageView previewImage;
		protected TextView nameText;
		protected ImageView diyIcon;
		protected ImageView invisibleIcon;


		/**
		 * Looks up the cell's views once, so binding does not search the layout again.
		 */
		public WatchFaceViewHolder(View itemView) {
			super(itemView);
			itemLayout = itemView.findViewById(R.id.watchfacesItemLayout);
			previewImage = (WatchFacePreviewImageView) itemView
					.findViewById(R.id.WatchfacesImage);
			nameText =  (TextView) itemView
					.findViewById(R.id.WatchfacesName);
			diyIcon = (ImageView) itemView.findViewById(R.id.iv_diy_watchface);
			invisibleIcon = (ImageView) itemView.findViewById(R.id.icon_invisible);
		}
	}

	/**
	 * Every position takes one span, so in the two-span grid each face fills half a row.
	 */
	private class WatchFaceSpanSizeLookup extends
			GridLayoutManager.SpanSizeLookup {
		public WatchFaceSpanSizeLookup(List<WatchFaceInfo> items, int columnCount) {

		}

		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	}
}
