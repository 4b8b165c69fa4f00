/*
 * Registers two views with the shared AppMainController while resumed: the activity itself, as
 * APP_DETAIL, receives the app entry and the presenter, and an inner view, as APP_COMMENT,
 * receives the comment data. Both report the same key, so the controller answers both for the same
 * package. The presenter the controller hands over is passed on to the download button, so its
 * clicks reach the controller.
 */
package com.renralia.companion.appstore;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.CategoryData;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.entity.TaskEntry;
import com.renralia.companion.appstore.ui.view.AppCommentScoreView;
import com.renralia.companion.appstore.ui.view.NetAppButton;

/**
 * One app of the store, by its package (extra "_id"): its name, version, size and intro, the
 * download button, and the users' comments with their average score.
 */
public class AppDetailActivity extends AppBaseActivity implements AppMainController.DetailView {

    private String key;
    private AppMainController.AppCallback presenter;
    private TextView titleView;
    private TextView versionView;
    private TextView sizeView;
    private TextView introView;
    private NetAppButton appButton;
    private AppCommentScoreView scoreView;
    private TextView ratingView;
    private LinearLayout commentList;

    /**
     * The comments, asked for under the same key as the app.
     */
    private final AppMainController.CommentView commentView = new AppMainController.CommentView() {
        @Override
        public void setComments(CategoryData data) {
            showComments(data);
        }

        // The comment query's messages, loading and refreshing states are ignored; only its data
        // is shown.
        @Override
        public void showMessage(String message) {
        }

        @Override
        public void setLoading(boolean loading) {
        }

        @Override
        public void setRefreshing(boolean refreshing) {
        }

        @Override
        public AppQueryType getQueryType() {
            return AppQueryType.APP_COMMENT;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public void setPresenter(AppMainController.AppCallback presenter) {
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.app_detail;
    }

    @Override
    protected void handleIntent(android.content.Intent intent, AppNavigator navigator) {
        // Runs inside super.onCreate before the layout is set, so only the key is read here; the
        // views do not exist yet.
        key = intent.getStringExtra("_id");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already read the key and set R.layout.app_detail, so findViewById
        // works from here on.
        super.onCreate(savedInstanceState);
        findViewById(R.id.app_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.app_detail_title);
        versionView = (TextView) findViewById(R.id.app_detail_version);
        sizeView = (TextView) findViewById(R.id.app_detail_size);
        introView = (TextView) findViewById(R.id.app_detail_intro);
        appButton = (NetAppButton) findViewById(R.id.app_detail_button);
        scoreView = (AppCommentScoreView) findViewById(R.id.app_detail_score);
        ratingView = (TextView) findViewById(R.id.app_detail_rating);
        commentList = (LinearLayout) findViewById(R.id.app_detail_comments);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume has already attached the navigator. register sets the presenter and then
        // asks for data, which may arrive at once; the views were found in onCreate, which always
        // runs first. The activity registers before the comment view, and they leave in reverse
        // order.
        getController().register(this);
        getController().register(commentView);
    }

    @Override
    protected void onPause() {
        getController().unregister(commentView);
        getController().unregister(this);
        super.onPause();
    }

    @Override
    public void setApp(DownloadEntry app) {
        // Entries without info are skipped, which also keeps the text already on screen.
        if (app == null || app.info == null) {
            return;
        }
        titleView.setText(app.info.getApkPath());
        versionView.setText(app.info.getFilePath());
        sizeView.setText(Formatter.formatFileSize(this, app.info.getDownloadedBytes()));
        introView.setText(app.info.getCategory());
        // register calls setPresenter before asking for data, so the presenter is already set when
        // the button gets it here.
        appButton.setUiCallBack(presenter);
        appButton.setUpAppStatus(app);
    }

    @Override
    public void setAppUpdate(DownloadEntry app) {
        // An update is shown the same way as a fresh load.
        setApp(app);
    }

    @Override
    public void addApp(DownloadEntry app) {
        // Only entries for this screen's package are taken; the package is matched against info's
        // summary, the key AppListAdapter uses too. A null key, when the intent had no extra,
        // matches nothing.
        if (app.info != null && key != null && key.equals(app.info.getSummary())) {
            appButton.setUpAppStatus(app);
        }
    }

    @Override
    public void removeApp(DownloadEntry app) {
        if (app.info != null && key != null && key.equals(app.info.getSummary())) {
            appButton.setProgress(app.retryCount / 100f, 300);
        }
    }

    private void showComments(CategoryData data) {
        // A null result leaves the previous score and comments in place.
        if (data == null) {
            return;
        }
        scoreView.setScore(data.getRating());
        ratingView.setText(String.valueOf(data.getRating()));
        // The list is cleared before the items are checked, so null items show the score with no
        // comments.
        commentList.removeAllViews();
        if (data.getItems() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (TaskEntry comment : data.getItems()) {
            // Inflating with the parent but attachToRoot false applies the row's layout params
            // without attaching it; addView below adds it.
            View row = inflater.inflate(R.layout.app_comment_item, commentList, false);
            ((TextView) row.findViewById(R.id.comment_name)).setText(comment.getUrl());
            ((TextView) row.findViewById(R.id.comment_content)).setText(comment.getAuthor());
            ((AppCommentScoreView) row.findViewById(R.id.comment_score)).setScore(comment.getProgress());
            commentList.addView(row);
        }
    }

    @Override
    public void setHasDownloading(boolean hasDownloading) {
    }

    @Override
    public void showMessage(String message) {
        // Messages replace the intro text, the only place this screen shows them.
        introView.setText(message);
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_DETAIL;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setPresenter(AppMainController.AppCallback presenter) {
        this.presenter = presenter;
    }
}
