package com.renralia.companion;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose which installed apps go on the notification blacklist. AppLoadTask fills
 * two lists in the background from the installed packages and the saved blacklist; each list
 * starts with a pseudo-entry that serves as its section header. AppListAdapter shows the two lists
 * as one sequence: the blacklist section first, then the other apps. Tapping a row moves the app
 * to the other list, saves the change through NotificationConfig and redraws the whole list. Both
 * lists are created in loadApps before the task starts, and the adapter is attached only after the
 * task has finished filling them.
 */
public class NotifyBlacklistActivity extends BaseActivity {
    private TextView loadingView;
    private RecyclerView recyclerView;
    private List<AppInfo> appList;
    /**
     * Index 0 holds the blacklist section header, and the blacklisted apps follow it.
     */
    private List<AppInfo> blacklistedAppList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist_dialog);
        initViews();
        loadApps();
    }
    
    private void initViews() {
        if(getActionBar() != null) {
            getActionBar().setTitle(getString(R.string.notification_blacklist_set));
        }
        loadingView = (TextView) findViewById(R.id.loading);
        recyclerView = (RecyclerView) findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }
    
    /**
     * Both lists are created fresh here, right before the task runs, because doInBackground
     * appends to them and the adapter indexes into them.
     */
    private void loadApps(){
        appList = new ArrayList<AppInfo>();
        blacklistedAppList = new ArrayList<AppInfo>();
        new AppLoadTask().execute();
    }
    
    /**
     * One holder type serves both layouts. For section headers only name is set in
     * onBindViewHolder; the other views are not used for header rows.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView icon;
        TextView name;
        ImageButton actionButton;
        View divider;
        
        public AppViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            actionButton = (ImageButton) itemView.findViewById(R.id.action);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }
    
    private class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {
        private final Context context;

        public AppListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Type 1 marks the two section headers: position 0 is the blacklist header, and position
         * blacklistedAppList.size() is appList's own header at appList index 0. For example, with
         * a header and two blacklisted apps, positions 0 to 2 are the blacklist section, position
         * 3 is the other header, and apps start at position 4.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0 || position == blacklistedAppList.size()) {
                return 1;
            }
            return 0;
        }

        public AppViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view;

            if(viewType == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.list_section, parent, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.blacklist_item, parent, false);
            }

            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            bindItemViewHolder(holder, position);
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * The position is first mapped to an entry in one of the two lists; the row type then
         * decides whether it is drawn as a header or as an app row.
         */
        public void bindItemViewHolder(AppViewHolder holder, int position) {
            final boolean blacklisted = isBlacklistedPosition(position);
            AppInfo appInfo;

            if(blacklisted){
                appInfo = blacklistedAppList.get(position);
            }else{
                // Positions past the blacklist section are shifted into appList; with a blacklist
                // size of 3, position 4 becomes appList index 1.
                appInfo = appList.get(position - blacklistedAppList.size());
            }
            
            // The entry and the blacklisted flag are fixed when the row is bound.
            // notifyDataSetChanged rebinds every row after each move, so the click handlers never
            // keep an outdated side.
            final AppInfo captured = appInfo;
            if(getItemViewType(position) == 1) {
                holder.name.setText(appInfo.label);
            } else {
                holder.icon.setImageDrawable(appInfo.icon);
                holder.name.setText(appInfo.label);
                // The last item of each section has no divider
                if (position == blacklistedAppList.size() - 1 || position == blacklistedAppList.size() - 1 + appList.size()) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }

                // The button picture shows the direction of the move: the down selector on
                // blacklisted rows and the up selector on the others.
                holder.actionButton.setBackgroundResource(blacklisted ? R.drawable.ic_appsdown_selector : R.drawable.ic_appsup_selector);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!blacklisted) {
                            addToBlacklist(captured);
                        } else {
                            removeFromBlacklist(captured);
                        }
                    }
                });
                
                // Tapping anywhere on the row does the same as the action button.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!blacklisted) {
                            addToBlacklist(captured);
                        } else {
                            removeFromBlacklist(captured);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The total includes both header entries, because each is stored as the first element
            // of its list.
            return appList.size() + blacklistedAppList.size();
        }
        
        private boolean isBlacklistedPosition(int position){
            return position < blacklistedAppList.size();
        }

        /**
         * The app is appended to the end of appList, so it appears at the bottom of the lower
         * section rather than back in its earlier place.
         */
        private void removeFromBlacklist(AppInfo app){
            blacklistedAppList.remove(app);
            appList.add(app);
            NotificationConfig.removeFromBlacklist(getApplicationContext(), app.packageName);
            // A full refresh is needed because the move shifts the boundary between the two
            // sections, and with it every position after the boundary.
            notifyDataSetChanged();
        }
        
        /**
         * This mirrors removeFromBlacklist: the app is appended to the end of the blacklist
         * section, the change is saved under its package name, and every row is rebound.
         */
        private void addToBlacklist(AppInfo app){
            blacklistedAppList.add(app);
            appList.remove(app);
            NotificationConfig.addToBlacklist(getApplicationContext(), app.packageName);
            notifyDataSetChanged();
        }
    }
    
    class AppLoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            // The list stays hidden while loading, and the loading text is shown in its place
            // until onPostExecute swaps them back.
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setText(getResources().getString(R.string.app_list_string));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Header entries are added before any app, so each header sits at index 0 of its list,
            // which is where getItemViewType expects it. Their packageName is just the label and
            // is never saved to the blacklist, because header rows get no click handlers.
            AppInfo appInfo = new AppInfo();
            appInfo.label = getString(R.string.notification_list);
            appInfo.packageName = appInfo.label;
            appList.add(appInfo);
            
            AppInfo blackAppInfo = new AppInfo();
            blackAppInfo.label = getString(R.string.notification_blacklist_list);
            blackAppInfo.packageName = blackAppInfo.label;
            blacklistedAppList.add(blackAppInfo);
            
            // The saved blacklist is matched against installed packages by package name, so a
            // saved name with no installed app behind it produces no row.
            List<String> blacklist = NotificationConfig.getBlacklist(getApplicationContext());
            List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
            
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                AppInfo tmpInfo = new AppInfo();
                tmpInfo.label = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                tmpInfo.packageName = packageInfo.packageName;
                // versionName and versionCode are stored in className and sortIndex as they stand;
                // this screen itself never reads them.
                tmpInfo.className = packageInfo.versionName;
                tmpInfo.sortIndex = packageInfo.versionCode;
                tmpInfo.icon = packageInfo.applicationInfo.loadIcon(getPackageManager());

                // Apps with FLAG_SYSTEM set are skipped, so only apps the user installed are
                // listed in either section.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                    if(blacklist.contains(tmpInfo.packageName)){
                        blacklistedAppList.add(tmpInfo);
                    }else{
                        appList.add(tmpInfo);
                    }
                }
            }
            
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            showAppList(result);
        }

        protected void showAppList(Void result) {
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            
            // The adapter is created only now, after doInBackground has filled both lists, so
            // nothing indexes them while they are still being built.
            AppListAdapter adapter = new AppListAdapter(getApplicationContext());
            recyclerView.setAdapter(adapter);
        }
    }
}
