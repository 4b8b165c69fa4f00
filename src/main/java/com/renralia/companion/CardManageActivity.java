/*
 * Lists the quick cards stored on the connected watch in two sections, shown and hidden, and lets
 * the user reorder cards by dragging, move them between sections and set the count for the
 * "_Onebox" card. On start, while the watch is connected, a background task reads the watch's data
 * items, keeps those from one node, splits them by state and builds a flat row list with a header
 * row before each section. The task's callback hands that list to the adapter. The adapter then
 * changes each card's state and order in place and writes every changed card back through
 * QuickCardStore, using the stored node authority. A drag starts only from a touch on a row's
 * order button, and the row can move only within a range inside its own section.
 */
package com.renralia.companion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemBuffer;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.common.DebugLog;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.view.ConfirmDialog;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.renralia.watch.WatchMessenger;
import com.renralia.wear.quickcard.QuickCardInfo;
import com.renralia.wear.quickcard.QuickCardStore;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Views are built once in onCreate. A load task exists only between onStart and onStop, and the
 * node authority is learned from the first non-empty load.
 */
public class CardManageActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragManager;
    private CardAdapter cardAdapter;
    private CardLoadTask loadTask;
    private ProgressBar progressBar;
    private View emptyView;

    /**
     * Node id of the watch whose cards are listed. It stays null until a load returns a non-empty
     * list. After that it is passed to later load tasks so they skip the node lookup, and it is
     * used for every save.
     */
    private String authority;
    /**
     * Runs on the main thread once the task finishes. A null or empty result only asks the watch
     * to sync and leaves the adapter's items and the authority as they were; the empty view is not
     * shown on this path.
     */
    private OnCardsLoadedListener loadCallback = new OnCardsLoadedListener() {
        @Override
        public void onLoaded(List<CardItem> result, String authority) {
            progressBar.setVisibility(View.GONE);
            if (result == null || result.size() == 0) {
                WatchMessenger.getInstance().send("/companion/sync_glance_info", "");
            } else {
                CardManageActivity.this.authority = authority;
                cardAdapter.setItems(result);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_manage);
        setupViews();
    }

    private void setupViews() {
        showTitleBar();
        setTitleBarTitle(getResources().getString(R.string.title_quick_card));

        emptyView = findViewById(R.id.empty);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        // Long-press start is turned off below, so a drag begins only when onCheckCanStartDrag
        // accepts the touch point.
        dragManager = new RecyclerViewDragDropManager();
        dragManager.setDraggingItemShadowDrawable((NinePatchDrawable) getResources().getDrawable(R.drawable.material_shadow_z3));
        dragManager.setInitiateOnLongPress(false);
        cardAdapter = new CardAdapter();
        // The list gets the wrapper made by the drag manager rather than cardAdapter itself, and
        // CardAdapter's drag callbacks are reached through it.
        wrappedAdapter = dragManager.createWrappedAdapter(cardAdapter);
        final DraggableItemAnimator animator = new DraggableItemAnimator();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        // Below API 21, row shadows are drawn by this decoration.
        if(Build.VERSION.SDK_INT < 21) recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) getResources().getDrawable(R.drawable.material_shadow_z1)));
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(getResources().getDrawable(R.color.divider), true));
        // The drag manager is attached only after the adapter, animator and decorations are set on
        // the list.
        dragManager.attachRecyclerView(recyclerView);
    }

    /**
     * Only onStart calls this, to reflect the watch connection. An empty card list does not switch
     * to the empty view.
     */
    private void setEmptyState(boolean empty) {
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start reloads the cards while the watch is connected. When it is not connected,
        // only the empty view is shown and no task runs.
        if (WatchMessenger.getInstance().isConnected()) {
            setEmptyState(false);
            progressBar.setVisibility(View.VISIBLE);
            if (loadTask == null) {
                // The current authority is handed to the task. On the first run it is null, so the
                // task looks up a connected node itself.
                loadTask = new CardLoadTask(getApplicationContext(),  WatchApiClient.getClient(), loadCallback, authority);
            }
            // An AsyncTask instance can run only once, which is why onStop clears the field and
            // the next start builds a new task.
            loadTask.execute();
        } else {
            setEmptyState(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadTask != null) {
            // cancel(true) may interrupt the blocking calls in doInBackground. Nulling the field
            // lets onStart create a fresh task.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Any drag under way is cancelled before super.onPause().
        dragManager.cancelDrag();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in order: release the drag manager, detach the animator and adapter from
        // the list, then release the wrapper chain. References are nulled so the destroyed views
        // are not kept.
        if (dragManager != null) {
            dragManager.release();
            dragManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        layoutManager = null;
        super.onDestroy();
    }

    /**
     * Header rows are inflated from a different layout, and only titleView is used for them.
     * onCheckCanStartDrag guards against a null orderButton.
     */
    private static class CardViewHolder extends AbstractDraggableItemViewHolder {
        View rootView;
        TextView titleView;
        ImageButton actionButton;
        ImageButton settingButton;
        ImageButton orderButton;
        TextView tipsView;

        public CardViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.title);
            actionButton = (ImageButton) itemView.findViewById(R.id.action);
            settingButton = (ImageButton) itemView.findViewById(R.id.setting);
            orderButton = (ImageButton) itemView.findViewById(R.id.order);
            tipsView = (TextView) itemView.findViewById(R.id.tips);
        }
    }

    /**
     * Owns the flat row list: the shown header at index 0, then the shown cards, then the hidden
     * header, then the hidden cards. Rows are only moved, never added or deleted. Each edit
     * changes card.state (0 shown, 1 hidden) or card.order in place and saves that card.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardViewHolder> implements DraggableItemAdapter<CardViewHolder>{
        private final List<CardItem> items = new ArrayList<>();
        private final HllApiClient client;
        /**
         * Count of cards with state 2. onGetItemDraggableRange keeps drags out of that many rows
         * at the top of the first section.
         */
        private int pinnedCount;

        public CardAdapter() {
            // Ids come from CardItem.sortOrder, which travels with its item, so a row keeps its id
            // after it moves.
            setHasStableIds(true);
            client = WatchApiClient.getClient();
        }

        public void setItems(List<CardItem> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
            // pinnedCount is recounted only here. Later moves and section changes set states 0 and
            // 1, so they do not change it.
            pinnedCount = 0;
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).card.state == 2) {
                    pinnedCount++;
                }
            }
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 (header) inflates the header layout; any other type inflates the card
            // layout.
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 0 ? R.layout.list_header_quickcard : R.layout.list_item_quickcard, parent, false);
            return new CardViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final CardViewHolder holder, final int position) {
            final CardItem item = items.get(position);
            // Header rows get only their title. Everything below applies to card rows.
            holder.titleView.setText(item.card.title);

            if (!item.isHeader()) {
                if ((holder.getDragStateFlags() & 0x80000000) != 0) {
                    holder.rootView.setBackgroundColor(Color.WHITE);
                }

                //数量选择
                if ("_Onebox".equals(item.card.type)) {
                    holder.tipsView.setVisibility(View.VISIBLE);
                    // The count shown comes from the phone's saved setting, not from the watch.
                    int showCount = DeviceSettings.getOneboxCount(getApplicationContext());
                    showOneboxCount(holder, showCount);
                    holder.settingButton.setVisibility(View.VISIBLE);
                    holder.settingButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // While the watch is disconnected, checkConnected shows a toast and no
                            // dialog opens.
                            if (!checkConnected()) {
                                return;
                            }

                            final ConfirmDialog dialog = new ConfirmDialog(CardManageActivity.this);
                            dialog.setContent(getResources().getString(R.string.card_pick_number_title),
                                    getResources().getString(R.string.card_pick_number_message));
                            dialog.setButtonTexts(getResources().getString(R.string.card_cancel_remove),
                                    getResources().getString(R.string.label_ok));
                            dialog.build();
                            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                }
                                @Override
                                public void onSubmit() {
                                    dialog.dismiss();
                                    // The picked number is saved on the phone, shown on this row,
                                    // and sent to the watch as a decimal string.
                                    int selectedNum = dialog.getSelectedNumber();
                                    DeviceSettings.setOneboxCount(getApplicationContext(), selectedNum);
                                    showOneboxCount(holder, selectedNum);
                                    WatchMessenger.getInstance().send("/companion/send_onebox_show_count", String.valueOf(selectedNum));
                                }
                            });
                            dialog.show();
                        }
                    });
                } else {
                    holder.tipsView.setVisibility(View.GONE);
                    holder.settingButton.setVisibility(View.GONE);
                }

                //拖拽按钮
                if (item.card.isSortable() && item.card.state != 1) {
                    holder.orderButton.setVisibility(View.VISIBLE);
                    holder.orderButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.card_order_tip),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    holder.orderButton.setVisibility(View.GONE);
                }

                //移除以及添加按钮
                if (item.card.hasAction()) {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    // A hidden card (state 1) gets the up icon, and a tap moves it to the end of
                    // the shown section.
                    if (item.card.state == 1) {
                        holder.actionButton.setBackgroundResource(R.drawable.ic_appsup_selector);
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!checkConnected()) {
                                    return;
                                }
                                // The row's card is removed by itself: a drag moves rows without
                                // rebinding them, so their bound positions go stale.
                                int start = findNormalStart();
                                items.remove(item);
                                item.card.state = 0;
                                CardItem top = items.get(start - 1);
                                if (top.isHeader()) {
                                    item.card.order = 0;
                                } else {
                                    item.card.order = top.card.order + 1;
                                }
                                items.add(start, item);
                                notifyDataSetChanged();
                                // Only the moved card is saved, since no other card's order
                                // changes.
                                QuickCardStore.save(client, item.card, authority);
                            }
                        });
                    } else if (item.card.state == 0){
                        holder.actionButton.setBackgroundResource(R.drawable.ic_appsdown_selector);
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!checkConnected()) {
                                    return;
                                }
                                final ConfirmDialog dialog = new ConfirmDialog(CardManageActivity.this);
                                dialog.setContent(String.format(getResources().getString(R.string.card_remove_title), item.card.title),
                                        getResources().getString(R.string.card_remove_message));
                                dialog.setButtonTexts(getResources().getString(R.string.card_cancel_remove),
                                        getResources().getString(R.string.card_remove));
                                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onCancel() {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onSubmit() {
                                        dialog.dismiss();
                                        item.card.state = 1;

                                        // start equals the last index only when the hidden header
                                        // is the last row, meaning the hidden section is empty.
                                        // Example: with [H0, A, B, H1, C(order 2)], start is 3 and
                                        // size is 5, so A gets order 3 and ends up after C: [H0,
                                        // B, H1, C, A]. Reading the last row before removing A
                                        // works because A sits above the hidden header.
                                        int start = findNormalStart();
                                        if (start == items.size() - 1) {
                                            item.card.order = 0;
                                        } else {
                                            item.card.order = items.get(items.size()-1).card.order + 1;
                                        }

                                        items.remove(item);
                                        items.add(items.size(), item);
                                        notifyDataSetChanged();
                                        QuickCardStore.save(client, item.card, authority);
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                } else {
                    holder.actionButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks a header and 1 a card, as set by buildSections. This value picks the
            // layout in onCreateViewHolder.
            return items.get(position).viewType;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // buildSections gives each row a distinct sortOrder counting up from 0.
            return items.get(position).sortOrder;
        }


        // Index of the second header, which starts the hidden section
        private int findNormalStart() {
            // The scan starts at 1 to skip the first header at index 0. It returns 0 when there is
            // no second header.
            for(int i = 1; i < items.size(); i++) {
                if (items.get(i).viewType == 0) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            // While disconnected, the list is left as it was and nothing is saved.
            if (!checkConnected()) {
                return;
            }

            // Every row between the two positions changes index, so each one gets a new order,
            // counting up from the order held by the lower-index row before the move. Example:
            // rows 1..3 have orders 4, 5, 6 and row 3 moves to 1. counter is 4, the rows become
            // [old3, old1, old2], and they get orders 4, 5, 6, each saved.
            int start = Math.min(fromPosition, toPosition);
            int end = Math.max(fromPosition, toPosition);
            int counter = items.get(start).card.order;

            // Removing at fromPosition and then inserting at toPosition moves one row correctly in
            // either direction.
            items.add(toPosition, items.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);

            for (int i = start; i <= end; i++) {
                items.get(i).card.order = counter;
                QuickCardStore.save(client, items.get(i).card, authority);
                counter++;
            }
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Any drop inside the range from onGetItemDraggableRange is accepted.
            return true;
        }

        @Override
        public void onItemDragStarted(int position) {
            // Rebinding every row when a drag starts and when it ends refreshes the listeners and
            // button visibility bound to each row.
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        private void showOneboxCount(CardViewHolder holder, int count) {
            holder.tipsView.setText(String.format(getResources().getString(R.string.card_onebox_number), count));
        }

        /**
         * Guard shared by all edits: returns false and shows a short toast when the watch is not
         * connected.
         */
        private boolean checkConnected() {
            if (!WatchMessenger.getInstance().isConnected()) {
                Toast.makeText(getApplicationContext(), R.string.card_lose_connection, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean onCheckCanStartDrag(CardViewHolder holder, int position, int x, int y) {
            // Headers never drag. For a card, the touch must fall strictly inside the order
            // button's left, right, top and bottom, so a touch elsewhere in the row or exactly on
            // an edge starts no drag.
            if (items.get(position).isHeader() || holder.orderButton == null) {
                return false;
            }
            return x > holder.orderButton.getLeft()
                    && x < holder.orderButton.getRight()
                    && y > holder.orderButton.getTop()
                    && y < holder.orderButton.getBottom();
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(CardViewHolder holder, int position) {
            // The range covers the card rows of this row's section; in the first section, start 1
            // is pushed down by pinnedCount. Example: [H0, P(state 2), A, B, H1, C] gives
            // pinnedCount 1. A or B may then move within 2..3, and C only within 5..5.
            int start = findSectionStart(position);
            int end = findSectionEnd(position);
            if (start == 1) {
                start += pinnedCount;
            }
            return new ItemDraggableRange(start, end);
        }

        private int findSectionStart(int position) {
            // Walks back to the row just after the nearest header above, or returns 0 if none is
            // found. It throws when given a header row.
            if (items.get(position).isHeader()) {
                throw new IllegalStateException("section item is expected");
            }

            for (int i = position; i > 0; i--) {
                if (items.get(i - 1).isHeader()) {
                    return i;
                }
            }

            return 0;
        }

        private int findSectionEnd(int position) {
            // Walks forward to the row just before the next header, or stops at the last row.
            if (items.get(position).isHeader()) {
                throw new IllegalStateException("section item is expected");
            }

            int last = getItemCount() - 1;
            for (int i = position; i < last; i++) {
                if (items.get(i + 1).isHeader()) {
                    return i;
                }
            }
            return last;
        }
    }

    /**
     * Row model: a header (viewType 0) or a card (viewType 1). sortOrder also serves as the stable
     * row id.
     */
    private static class CardItem {
        QuickCardInfo card;
        long sortOrder;
        int viewType;

        public boolean isHeader() {
            return viewType == 0;
        }
    }

    /**
     * Loads cards off the main thread using blocking await calls. onPostExecute hands the built
     * rows to the listener on the main thread.
     */
    private static class CardLoadTask extends AsyncTask<Void, Void, List<CardItem>> {
        private Context context;
        private HllApiClient client;
        private OnCardsLoadedListener listener;
        private String authority;

        public CardLoadTask(Context context, HllApiClient client, OnCardsLoadedListener listener, String authority) {
            this.context = context;
            this.client = client;
            this.listener = listener;
            this.authority = authority;
        }

        @Override
        protected List<CardItem> doInBackground(Void[] objects) {
            // Stops before any watch call if the task was cancelled first.
            if (isCancelled()) {
                return null;
            }

            // On a failed fetch, the buffer is released and null is returned, which the callback
            // treats like an empty list.
            DataItemBuffer dataBuffer = Wearable.dataApi.getDataItems(client).await();
            if (!dataBuffer.getStatus().isSuccess()) {
                dataBuffer.release();
                return null;
            }

            // With no authority known yet, the first connected node's id is used. If no node is
            // connected, the authority stays null.
            if (authority == null) {
                NodeApi.GetConnectedNodesResult nodes = Wearable.nodeApi.getConnectedNodes(WatchApiClient.getClient()).await();
                if (nodes.getStatus().isSuccess() && nodes.getNodes().size() > 0) {
                    authority = Wearable.nodeApi.getConnectedNodes(WatchApiClient.getClient()).await().getNodes().get(0).getId();
                }
            }

            List<QuickCardInfo> pinned = new ArrayList<>();
            List<QuickCardInfo> removed = new ArrayList<>();
            for (DataItem item : dataBuffer) {
                // Keeps only items whose URI authority equals the node id, so cards from other
                // nodes are left out.
                if (item == null || !item.getUri().getAuthority().equals(authority)) {
                    continue;
                }

                QuickCardInfo card = QuickCardStore.load(client, item);
                // A null from QuickCardStore.load is skipped. State 1 goes to the hidden list and
                // every other state, 2 included, goes to the shown list.
                if (card != null) {
                    if (card.state == 1) {
                        removed.add(card);
                    } else {
                        pinned.add(card);
                    }
                }
            }
            return buildSections(pinned, removed);
        }

        @Override
        protected void onPostExecute(List<CardItem> result) {
            // The resolved authority travels back with the rows so the activity can keep it for
            // saves and later loads.
            if (!isCancelled() && listener != null) {
                listener.onLoaded(result, authority);
            }
        }

        /**
         * Builds [shown header, shown cards, hidden header, hidden cards] with sortOrder counting
         * up from 0. Example: 2 shown cards and 1 hidden card give 0 for the top header, 1 and 2
         * for the shown cards, 3 for the hidden header and 4 for the hidden card. Returns null
         * when both lists are empty.
         */
        private List<CardItem> buildSections(List<QuickCardInfo> pinned, List<QuickCardInfo> removed) {
            if (pinned.isEmpty() && removed.isEmpty()) {
                return null;
            }

            List<CardItem> items = new ArrayList<>();
            CardItem top = new CardItem();
            top.viewType = 0;
            top.card = new QuickCardInfo("", "", context.getResources().getString(R.string.card_shown), 0, 0);

            CardItem bottom = new CardItem();
            bottom.viewType = 0;
            bottom.card = new QuickCardInfo("", "", context.getResources().getString(R.string.card_hiddel), 0, 0);

            top.sortOrder = 0;
            items.add(top);
            // Each list is sorted by the reverse of QuickCardInfo's natural ordering.
            Collections.sort(pinned, Collections.reverseOrder());
            for (int i = 0; i < pinned.size(); i++) {
                CardItem item = new CardItem();
                item.sortOrder = i + 1;
                item.card = pinned.get(i);
                item.viewType = 1;
                items.add(item);
                if (DebugLog.enabled) {
                    Log.d("CardManagerActivity", item.card.toString());
                }
            }

            bottom.sortOrder = pinned.size() + 1;
            items.add(bottom);
            Collections.sort(removed, Collections.reverseOrder());
            for (int i = 0; i < removed.size(); i++) {
                CardItem item = new CardItem();
                item.sortOrder = bottom.sortOrder + i + 1;
                item.card = removed.get(i);
                item.viewType = 1;
                items.add(item);
                if (DebugLog.enabled) {
                    Log.d("CardManagerActivity", item.card.toString());
                }
            }

            return items;
        }
    }

    /**
     * Main-thread callback from CardLoadTask to the activity. It carries the built rows, or null,
     * and the node id that was used.
     */
    interface OnCardsLoadedListener {
        void onLoaded(List<CardItem> cardItemList,String authority);
    }
}
