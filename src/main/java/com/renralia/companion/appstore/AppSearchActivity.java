/*
 * Runs a search screen: a text field, a list of past queries supplied by the controller, and a
 * SearchFragment that runs the chosen query. The activity registers with the controller in
 * onResume and unregisters in onPause. While it is registered, setPresenter hands it the callback
 * and setTags delivers the history list, which refreshHistory turns into tappable rows. The search
 * button, the keyboard action, a history row and a list item all end in performSearch.
 * performSearch hides the history panel, records the query with the controller and passes it to
 * the fragment. Any later edit to the text shows the history panel again.
 */
package com.renralia.companion.appstore;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.ui.adapter.SearchHistoryAdapter;
import com.renralia.companion.appstore.ui.fragment.SearchFragment;
import com.renralia.companion.appstore.ui.view.AutoBreakLayout;
import com.renralia.companion.appstore.util.AppStoreDeviceInfo;

import java.util.List;

public class AppSearchActivity extends AppBaseActivity implements TextWatcher,
        View.OnFocusChangeListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
        AppMainController.TagView {

    /**
     * Bound to the thread that creates the activity; here it only posts focusRunnable.
     */
    private Handler handler = new Handler();

    /**
     * Shared by the search, clear, back and clear-history buttons. Any other view given this
     * listener falls to the default branch, which casts it to TextView and searches its text.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_search:
                    submitSearch();
                    break;
                case R.id.btn_clear:
                    // setText fires onTextChanged, which shows the history panel again.
                    // onTextChanged leaves lastQuery alone for empty text, so it is reset here.
                    searchInput.setText("");
                    lastQuery = "";
                    break;
                case R.id.app_search_back:
                    finish();
                    break;
                case R.id.clear_history:
                    // Needs controller, which only setPresenter assigns.
                    controller.showHistory(AppSearchActivity.this);
                    break;
                default:
                    String query = ((TextView) v).getText().toString();
                    performSearch(query);
                    break;
            }
        }
    };

    /**
     * The listener is set on the whole inflated row, so the keyword is read from the row's child
     * TextView rather than from v itself.
     */
    View.OnClickListener historyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String keyword = ((TextView) v.findViewById(R.id.search_history_item))
                    .getText().toString();
            // setText fires onTextChanged first, which makes mainContent visible. performSearch
            // runs after it and hides mainContent again, so swapping these two calls would leave
            // the history panel covering the results.
            searchInput.setText(keyword);
            searchInput.setSelection(keyword.length());
            performSearch(keyword);
        }
    };

    private View searchTitle;
    private EditText searchInput;

    private TextView emptyView;
    private View clearHistoryButton;
    private View historyTitle;
    private LinearLayout historyContainer;
    private List<String> historyList;
    private AppMainController.AppCallback controller;
    /**
     * Last non-empty trimmed text typed into the field; onTextChanged sets it and the clear button
     * empties it.
     */
    private String lastQuery;
    private View mainContent;
    private View hotwordTitle;
    private SearchHistoryAdapter hotwordAdapter;
    private AutoBreakLayout hotwordLayout;
    private SearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_store_search);
        searchTitle = findViewById(R.id.search_main_title);
        findViewById(R.id.btn_search).setOnClickListener(clickListener);
        findViewById(R.id.btn_clear).setOnClickListener(clickListener);
        findViewById(R.id.app_search_back).setOnClickListener(clickListener);
        historyTitle = findViewById(R.id.search_history_title);
        hotwordTitle = findViewById(R.id.search_hotword_title);
        mainContent = findViewById(R.id.search_main);
        historyContainer = (LinearLayout) findViewById(R.id.search_history);
        hotwordAdapter = new SearchHistoryAdapter(this);
        hotwordLayout = (AutoBreakLayout) findViewById(R.id.search_hotword);
        emptyView = (TextView) findViewById(R.id.empty);
        searchInput = (EditText) findViewById(R.id.search_input);
        searchInput.setOnEditorActionListener(this);
        searchInput.setOnFocusChangeListener(this);
        searchInput.addTextChangedListener(this);
        clearHistoryButton = findViewById(R.id.clear_history);
        clearHistoryButton.setOnClickListener(clickListener);
        // Returns null if no fragment was added with this tag, and performSearch then fails when
        // it calls submitQuery.
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(
                "com.renralia.companion.appstore.fragment.SearchFragment");
        // focusRunnable focuses the field and shows the soft keyboard 500 ms after creation.
        handler.postDelayed(focusRunnable, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller's callbacks (setTags, setPresenter) reach this view only between
        // onResume and onPause.
        getController().register(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, mirroring onResume, so controller callbacks stop
        // reaching this view once it pauses.
        getController().unregister(this);
        super.onPause();
        // clearFocus hides the keyboard through onFocusChange only if the field had focus. The
        // explicit hideKeyboard call covers the case where it did not.
        searchInput.clearFocus();
        hideKeyboard(searchInput);
    }

    @Override
    public void setTags(List<String> data) {
        // Kept by reference and rendered at once; a null or empty list hides the whole history
        // section.
        this.historyList = data;
        refreshHistory();
    }

    private void submitSearch() {
        String query = searchInput.getText().toString();
        // TextUtils.isEmpty only checks for null or length 0. Input of "  " passes this check and
        // is searched untrimmed, while "" shows the toast.
        if (TextUtils.isEmpty(query)) {
            Toast.makeText(this, R.string.search_input_content, Toast.LENGTH_SHORT).show();
        } else {
            performSearch(query);
        }
    }

    /**
     * Loading, message and refresh callbacks from the controller have no effect on this screen.
     */
    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_SEARCH_MAIN;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void setPresenter(AppMainController.AppCallback presenter) {
        this.controller = presenter;
    }

    public boolean needsLogin() {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The trimmed text only decides whether lastQuery changes; the search itself reads the
        // untrimmed text.
        String keyword = s.toString().trim();
        // Every keystroke rebuilds all history rows and shows the panel, so any edit after a
        // search brings the history back over the results.
        refreshHistory();
        mainContent.setVisibility(View.VISIBLE);
        // lastQuery changes only for new non-empty text. Typing "ab " after "ab" trims to "ab",
        // which equals lastQuery, so nothing changes.
        if (!TextUtils.isEmpty(keyword) && !TextUtils.equals(lastQuery, keyword)) {
            lastQuery = keyword;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * The query is passed on as given, without trimming. The steps run in this order: hide the
     * history panel, record the query, hand it to the fragment, then drop focus and the keyboard.
     */
    private void performSearch(String query) {
        mainContent.setVisibility(View.GONE);
        controller.addHistory(query);
        searchFragment.submitQuery(query);
        searchInput.clearFocus();
        hideKeyboard(searchInput);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes the adapter's items are Strings; any other type throws ClassCastException.
        performSearch((String) parent.getItemAtPosition(position));
    }

    /**
     * With a non-empty list, the rows are rebuilt from scratch, one per entry in list order, so
     * duplicate entries give duplicate rows. With a null or empty list, the container, title and
     * clear button are hidden.
     */
    public void refreshHistory() {
        if (historyList != null && historyList.size() > 0) {
            historyContainer.setVisibility(View.VISIBLE);
            historyTitle.setVisibility(View.VISIBLE);
            // Without this call, each refresh would append a second copy of every row.
            historyContainer.removeAllViews();
            clearHistoryButton.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(this);
            for (String item : historyList) {
                // Each row fills the width and takes the height AppStoreDeviceInfo.dpToPx returns
                // for 60.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        AppStoreDeviceInfo.dpToPx(this, 60));
                // Inflated with no parent, so the row's size comes from the params passed to
                // addView below.
                View view = inflater.inflate(R.layout.search_history_item, null, false);
                TextView textView = (TextView) view.findViewById(R.id.search_history_item);
                textView.setText(item);
                view.setOnClickListener(historyClickListener);
                historyContainer.addView(view, params);
            }
        } else {
            historyContainer.setVisibility(View.GONE);
            historyTitle.setVisibility(View.GONE);
            clearHistoryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Losing focus in any way, including the clearFocus calls here, hides the soft
            // keyboard.
            hideKeyboard(v);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        // Handles the keyboard's search action and a plain Enter key press that arrives as an
        // unspecified action. Returning true consumes the event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ret = true;
            submitSearch();
        } else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            ret = true;
            submitSearch();
        }
        return ret;
    }

    /**
     * Returns showSoftInput's result, or false for a null view. Focus is requested first because
     * the input method is shown for a focused view.
     */
    public static boolean showKeyboard(View view) {
        if (view != null) {
            if (!view.isFocused()) {
                view.requestFocus();
            }
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    INPUT_METHOD_SERVICE);
            return imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        return false;
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Field initializers run at construction, before onCreate, so this runnable already exists
     * when onCreate posts it.
     */
    private final Runnable focusRunnable = new Runnable() {

        @Override
        public void run() {
            showKeyboard(searchInput);
        }
    };
}
