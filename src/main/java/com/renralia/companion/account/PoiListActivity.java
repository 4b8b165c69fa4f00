/*
 * Lets the user pick an address and returns it to the caller as "extra_poi_address" with
 * RESULT_OK. With an empty search box it shows the last known full address, which can be tapped to
 * return it. Otherwise each edit sends a place search with the keyword and the last location's
 * city. Results fill PoiAdapter, which highlights the keyword in each name. Tapping a row returns
 * that row's address.
 */
package com.renralia.companion.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renralia.companion.R;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.PoiListRequestBean;
import com.renralia.companion.account.network.api.PoiListResponseBean;
import com.renralia.companion.account.network.CallbackRequest.ResponseCallback;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.speech.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PoiListActivity extends BaseActivity {
    private TextView currentPositionText;
    private View emptyView;
    private EditText nameEditText;
    private ListView poiListView;
    /**
     * Read from "extra_poi_type" and used only for the title: 501 selects the company title, and
     * any other value, including the default 500, selects the home title.
     */
    private int poiType;
    private PoiAdapter adapter;
    /**
     * Each text change, one character or a paste, starts its own search request. Results are
     * applied in the order responses arrive.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchPoi();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_list);
        initViews();
        initData();
    }

    /**
     * Returns to the caller with RESULT_OK and the chosen address, then closes this screen.
     */
    private void finishWithAddress(String address) {
        Intent intent = new Intent();
        intent.putExtra("extra_poi_address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void initViews() {
        nameEditText = (EditText) findViewById(R.id.name);
        currentPositionText = (TextView) findViewById(R.id.current_position);
        emptyView = findViewById(R.id.empty_content);
        poiListView = (ListView) findViewById(R.id.poi);
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's position matches the list row, so the tapped row maps straight to
                // its Location.
                PoiListResponseBean.Location location = (PoiListResponseBean.Location) adapter.getItem(position);
                String address = location.getAddress();
                finishWithAddress(address);
            }
        });
        findViewById(R.id.ll_cur_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever the current-position label shows at tap time, which stays as
                // the layout set it if no full address was ever known.
                String address = currentPositionText.getText().toString();
                finishWithAddress(address);
            }
        });

        // Starts with an empty list that the adapter creates itself. Search results later fill it
        // in place.
        adapter = new PoiAdapter(this, null);
        poiListView.setAdapter(adapter);
        nameEditText.addTextChangedListener(textWatcher);
    }

    /**
     * A null intent leaves poiType at the field default of 0, which also gets the home title. The
     * initial searchPoi call shows the current address, since the box starts empty.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            poiType = intent.getIntExtra("extra_poi_type", 500);
        }
        if (501 == poiType) {
            getActionBar().setTitle(getResources().getString(R.string.title_company_poi));
        } else {
            getActionBar().setTitle(getResources().getString(R.string.title_home_poi));
        }
        searchPoi();
    }

    private void searchPoi() {
        final String keyword = nameEditText.getText().toString();
        final Location currentLocation = CompanionLocation.getInstance().getLastLocation();
        // An empty keyword sends no request. It only refreshes the current address and swaps the
        // list for the empty view, while the adapter keeps its last rows.
        if (TextUtils.isEmpty(keyword)) {
            if (currentLocation != null && currentLocation.getFullAddress() != null) {
                currentPositionText.setText(currentLocation.getFullAddress());
            }
            emptyView.setVisibility(View.VISIBLE);
            poiListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            poiListView.setVisibility(View.VISIBLE);
            PoiListRequestBean listRequestBean = new PoiListRequestBean();
            listRequestBean.setName(keyword);
            // With no known location, the city is sent as null.
            listRequestBean.setDefaultCity(currentLocation != null ? currentLocation.getCity() : null);
            RequestDispatcher.send(this, listRequestBean,
                    new ResponseCallback<PoiListResponseBean>() {
                        @Override
                        public void onSuccess(PoiListResponseBean responseBean, boolean completed) {
                            // Only completed, successful responses touch the list. A null or empty
                            // result array leaves the previous rows showing.
                            if (completed && responseBean.isSuccess()) {
                                PoiListResponseBean.Location[] locations = responseBean.getLocations();
                                if (locations != null && locations.length > 0) {
                                    // The keyword captured when the request was made is used, so
                                    // highlighting matches the query that produced these rows, not
                                    // the text now in the box.
                                    adapter.setKeyword(keyword);
                                    // Arrays.asList gives a fixed-size view, which setLocations
                                    // copies into the adapter's own list rather than keeping.
                                    List<PoiListResponseBean.Location> exactLocations = Arrays.asList(locations);
                                    adapter.setLocations(exactLocations);
                                }
                            }
                        }

                        // Errors are dropped silently, and the list keeps whatever it showed
                        // before.
                        @Override
                        public void onError(VolleyError volleyError, boolean completed) {

                        }
                    });
        }
    }

    /**
     * Holds one owned, mutable list of search results plus the keyword used to highlight names.
     */
    private static class PoiAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<PoiListResponseBean.Location> locations;
        private String keyword;

        /**
         * A null list is replaced by a new ArrayList. Otherwise the given list is kept as is, and
         * later setLocations calls clear and refill it, so it must be mutable.
         */
        public PoiAdapter(Context context, List<PoiListResponseBean.Location> locations) {
            this.context = context;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (locations == null) {
                this.locations = new ArrayList<PoiListResponseBean.Location>();
            } else {
                this.locations = locations;
            }
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        /**
         * Replaces all rows at once. A null argument is ignored and keeps the current rows.
         */
        public void setLocations(List<PoiListResponseBean.Location> locations) {
            if (locations != null) {
                this.locations.clear();
                this.locations.addAll(locations);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return this.locations.size();
        }

        @Override
        public Object getItem(int position) {
            return this.locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position stands in as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reused rows keep their ViewHolder in the view tag, so the child lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_poi, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PoiListResponseBean.Location location = locations.get(position);
            highlightTitle(holder.titleText, location.getName());
            holder.contentText.setText(location.getAddress());
            // The divider is hidden only under the last row.
            holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        // Colors the first occurrence of the search keyword in the title
        private void highlightTitle(TextView titleText, String text) {
            // Matching uses String.indexOf, which is case-sensitive. For keyword "park" and name
            // "Central park", start is 8, so characters 8 to 12 are colored. If the name or
            // keyword is null, the title view's text is not changed.
            if (text != null && keyword != null) {
                int start = text.indexOf(keyword);
                SpannableString spannable = new SpannableString(text);
                if (start != -1) {
                    spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                            R.color.poi_edit_text_cursor)), start, start + keyword.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                titleText.setText(spannable);
            }
        }
    }

    /**
     * Caches a row's title, address and divider views so getView can bind a reused row without
     * searching its layout again.
     */
    private static class ViewHolder {
        public TextView contentText;
        public View divider;
        public TextView titleText;

        public ViewHolder(View rootView) {
            this.titleText = ((TextView) rootView.findViewById(R.id.title));
            this.contentText = ((TextView) rootView.findViewById(R.id.content));
            this.divider = rootView.findViewById(R.id.divider);
        }
    }
}
