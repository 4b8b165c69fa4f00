package com.renralia.companion.appstore.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.ui.view.smoothprogressbar.SmoothProgressBar;

/**
 * Fragment showing an {@link AbsListView} together with a loading indicator,
 * an empty text and a refresh bar.
 * 
 * <p>
 * The content must include an {@link AbsListView} with the id
 * android.R.id.list.
 * </p>
 * 
 */
public abstract class BaseListFragment<E extends AbsListView> extends
        Fragment
{
    /**
     * Fixed ids let ensureListView find the views built in onCreateView. They must stay distinct
     * from each other and from android.R.id.list.
     */
    private static final int INTERNAL_EMPTY_ID = 16711681;

    private static final int INTERNAL_PROGRESS_ID = 16711682;

    private static final int INTERNAL_CONTENT_CONTAINER_ID = 16711683;

    private static final int INTERNAL_REFRESH_BAR_ID = 16711684;

    final private Handler handler = new Handler();

    /**
     * Posted from ensureListView and cancelled in onDestroyView, because listView is null once the
     * view is destroyed.
     */
    final private Runnable focusRunnable = new Runnable()
    {
        
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    final private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            onListItemClick((E) parent, view, position, id);
        }
    };

    E listView;

    View emptyView;

    TextView emptyTextView;

    View progressView;

    View contentContainer;

    View refreshBar;

    CharSequence emptyText;

    boolean listShown;

    ListAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final Context context = getActivity();

        final FrameLayout root = new FrameLayout(context);

        // The progress indicator starts GONE. ensureListView decides whether to show it.
        final ProgressBar pb = new ProgressBar(context, null,
                android.R.attr.progressBarStyleLarge);
        pb.setId(INTERNAL_PROGRESS_ID);
        pb.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.addView(pb, lp);

        final FrameLayout inner = new FrameLayout(context);
        inner.setId(INTERNAL_CONTENT_CONTAINER_ID);

        // The empty text sits under the list in the same container. The list shows or hides it
        // once it becomes the list's empty view.
        final TextView emptyTextView = new TextView(getActivity());
        emptyTextView.setId(INTERNAL_EMPTY_ID);
        emptyTextView.setGravity(Gravity.CENTER);
        final int padding = getResources().getDimensionPixelSize(R.dimen.spacing_major);
        emptyTextView.setTextSize(16f);
        emptyTextView.setTextColor(Color.DKGRAY);
        emptyTextView.setPadding(padding, padding, padding, padding);
        inner.addView(
                emptyTextView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        final E list = createListView(context, inflater);
        list.setId(android.R.id.list);
        inner.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Added last so the FrameLayout draws the refresh bar over the list, along the bottom
        // edge.
        SmoothProgressBar refreshBar = new SmoothProgressBar(context, null, R.style.Widget_Custom_AppListRefreshProgress);
        refreshBar.applyStyle(R.style.Widget_Custom_AppListRefreshProgress);
        refreshBar.setId(INTERNAL_REFRESH_BAR_ID);
        refreshBar.setVisibility(View.GONE);
        refreshBar.setIndeterminate(true);
        root.addView(refreshBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    /**
     * 
     * 
     * <p>
     * This method should be called in inflate the view for showing a ListView.
     * The inflated view must include
     * <ul>
     * 
     * <li>{@link AbsListView} with id {@link android.R.id#list}</li>
     * 
     * </ul>
     * 
     * @param context
     * @param inflater
     * @return
     * 
     */
    protected abstract E createListView(Context context, LayoutInflater inflater);

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound here because ensureListView needs getView(), which is only set after
        // onCreateView returns.
        ensureListView();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(focusRunnable);
        // The adapter field is kept, so ensureListView attaches it again to the next view that is
        // created.
        listView = null;
        listShown = false;
        progressView = contentContainer = emptyView = emptyTextView = null;
        
        super.onDestroyView();
    }

    /**
     * <p>
     * Subclasses can override this to handle clicks on an item in
     * the list.
     * </p>
     * 
     * @param l
     *            The {@link AdapterView} that received this click
     * @param v
     *            The {@link View} that was clicked
     * @param position
     *            The position in the adapter backing the {@link ListView}
     *            displayed in this fragment that this click occurred
     * @param id
     *            The id, given by the adapter, of the item clicked
     */
    public void onListItemClick(final E l, final View v, final int position,
            final long id) {
    }

    /**
     * <p>
     * Sets the adapter backing the {@link ListView} displayed in this fragment.
     * </p>
     * 
     * @param adapter
     *            The {@link ListAdapter} to back the {@link ListView} displayed
     *            in this fragment
     */
    public void setListAdapter(final ListAdapter adapter) {
        boolean hadAdapter = BaseListFragment.this.adapter != null;
        BaseListFragment.this.adapter = adapter;

        if (listView != null) {
            listView.setAdapter(adapter);

            // Animates only when the view is attached to a window. Before that, the switch happens
            // without animation.
            if (!listShown && !hadAdapter) {
                // The list was hidden, and previously didn't have an
                // adapter. It is now time to show it.
                setListShownInternal(true, getView().getWindowToken() != null);
            }
        }
    }
    
    /**
     * <p>
     * Get the {@link ListView} displayed by this fragment.
     * </p>
     * 
     * @return The {@link ListView} displayed by this fragment
     */
    public E getListView() {
        // Throws IllegalStateException when called before the view exists or after it is
        // destroyed.
        ensureListView();
        return listView;
    }

    /**
     * <p>
     * Set a text to display when a list is empty
     * </p>
     * 
     * <p>
     * If you are setting a custom empty view using
     * {@link AbsListView#setEmptyView(View)}, <b>DO NOT USE THIS
     * METHOD</b>. Instead set the custom empty field to
     * {@link android.R.id#empty} in the layout.
     * 
     * @param empty
     *            The text to be displayed by a {@link TextView} when an list is
     *            empty
     */
    public void setEmptyText(final CharSequence empty) {
        ensureListView();

        // emptyTextView is null when the root is itself the AbsListView or has no internal empty
        // text view.
        if (emptyTextView == null) {
            // Pre-existing empty view prevents us from revealing our
            // own
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        emptyTextView.setText(empty);

        // Only the first call registers the empty view. Later calls just change its text.
        if (this.emptyText == null) {
            // Did not pre-set, fixup list view
            listView.setEmptyView(emptyTextView);
        }

        this.emptyText = empty;
    }

    /**
     * <p>
     * Show the loading indicator or the list, with animation
     * </p>
     * 
     * @param shown
     *            Whether the loading indicator or list should be shown
     */
    public void setListShown(final boolean shown) {
        setListShownInternal(shown, true /* animate */);
    }

    private void setListShownInternal(final boolean shown, final boolean animate) {
        ensureListView();

        // A missing progress view means there is nothing to swap with the list.
        if (progressView == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        // Repeating the current state returns early so running animations are not restarted.
        if (listShown == shown) return;

        listShown = shown;
        if (shown) {
            if (animate) {
                progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            } else {
                progressView.clearAnimation();
                contentContainer.clearAnimation();
            }

            progressView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            } else {
                progressView.clearAnimation();
                contentContainer.clearAnimation();
            }

            progressView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        }
    }

    private void ensureListView() {
        if (listView != null) {
            return;
        }

        final View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }

        if (root instanceof AbsListView) {
            listView = (E) root;
        } else {
            
            emptyTextView = (TextView) root.findViewById(INTERNAL_EMPTY_ID);
            if (emptyTextView == null) {
                emptyView = root.findViewById(android.R.id.empty);
            } else {
                // Hidden until the list takes it as its empty view and manages its visibility.
                emptyTextView.setVisibility(View.GONE);
            }

            progressView = root.findViewById(INTERNAL_PROGRESS_ID);

            refreshBar = root.findViewById(INTERNAL_REFRESH_BAR_ID);
            contentContainer = root.findViewById(INTERNAL_CONTENT_CONTAINER_ID);
            final View rawListView = root.findViewById(android.R.id.list);
            if (!(rawListView instanceof AbsListView)) {
                if (rawListView == null) {
                    throw new RuntimeException(
                            "Your content must have a ListView whose id attribute is "
                                    + "'android.R.id.list'");
                }
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' "
                                + "that is not a ListView class");
            }
            listView = (E) rawListView;
            if (emptyView != null) {
                listView.setEmptyView(emptyView);
            } else if (emptyText != null) {
                emptyTextView.setText(emptyText);
                listView.setEmptyView(emptyTextView);
            }

        }
        // listShown is set to true first. A stored adapter then shows the list directly, and the
        // call to hide it below is not skipped by the equal-state check.
        listShown = true;
        listView.setOnItemClickListener(itemClickListener);
        if (adapter != null) {
            // Clearing the field before setListAdapter routes the stored adapter to the list view,
            // which did not exist when the adapter was set.
            final ListAdapter adapter = this.adapter;
            this.adapter = null;
            setListAdapter(adapter);
        } else {
            if (progressView != null) {
                // We are starting without an adapter, so assume we
                // won't have our data right away and start with the
                // progress indicator.
                setListShownInternal(false, false);
            }
        }
        // Posted rather than called, so the focus request runs from the handler queue after this
        // method returns.
        handler.post(focusRunnable);
    }

}
