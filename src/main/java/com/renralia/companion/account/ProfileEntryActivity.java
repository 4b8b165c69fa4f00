/*
 * Shows a profile summary with the avatar, the nickname or account ID, and the bound state of two
 * linked services, and closes itself when no account ID is stored. It listens for changes in the
 * AccountStore's preferences, so a new avatar URL or nickname saved from another screen redraws
 * the header at once. To change the avatar, the user takes a photo with the camera or picks an
 * album image, which is then cropped. The image is uploaded on a background thread, and the
 * returned URL is stored locally and sent to the server together with the stored account info. The
 * remaining rows open the detail screen or the binding screens.
 */
package com.renralia.companion.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.account.network.CallbackRequest;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.AccountInfo;
import com.renralia.companion.account.network.api.FileUploadRequestBean;
import com.renralia.companion.account.network.api.FileUploadResponseBean;
import com.renralia.companion.account.network.api.ResponseBean;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.watch.WatchMessenger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Request codes used with onActivityResult: 100 album pick, 101 camera, 102 crop.
 */
public class ProfileEntryActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener {

    private NetworkImageView avatarView;
    private TextView accountIdView;
    private TextView didiIdView;
    private TextView wechatIdView;
    private AccountStore accountStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_entry);
        accountStore = AccountStore.getInstance(getApplicationContext());
        // The listener is registered here and removed in onDestroy, so it stays active while the
        // activity is stopped.
        accountStore.registerListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are refreshed on every start, so the screen reflects changes made on the detail or
        // binding screens. The check that follows closes this screen whenever the stored account
        // ID is empty.
        refreshViews();
        if (TextUtils.isEmpty(accountStore.getAccountId())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        accountStore.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries no Intent is ignored.
        if (data == null) {
            return;
        }
        // 102: cropped album image, 101: camera photo
        if (102 == requestCode
                || 101 == requestCode) {
            if (resultCode == RESULT_OK && data.getExtras() != null) {
                uploadAvatar((Bitmap) data.getExtras().get("data"));
            }
        } else if (100 == requestCode) {
            // image picked from the album, crop it next
            if (resultCode == RESULT_OK && data.getData() != null) {
                // The crop uses request code 102, so its Bitmap comes back through the first
                // branch and is uploaded.
                AccountUtils.startCrop(this, 102, data);
            }
        }
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.profile_page);
        }
        avatarView = (NetworkImageView) findViewById(R.id.avatar);
        accountIdView = (TextView) findViewById(R.id.account_id);
        didiIdView = (TextView) findViewById(R.id.didi_id);
        wechatIdView = (TextView) findViewById(R.id.wechat_id);
        avatarView.setOnClickListener(this);
        findViewById(R.id.ll_info).setOnClickListener(this);
        findViewById(R.id.ll_didi).setOnClickListener(this);
        findViewById(R.id.ll_wechat_sport).setOnClickListener(this);
    }

    private void refreshViews() {
        // The large placeholder is used while the image loads and when it fails.
        avatarView.setDefaultImageResId(R.drawable.ic_head_big);
        avatarView.setErrorImageResId(R.drawable.ic_head_big);
        loadAvatar(accountStore.getHeadUrl());
        refreshAccountId();

        String didiId = DeviceSettings.getDidiId(getApplicationContext());
        // The stored ID is shown in the primary color; when none is stored, the "unbind" text is
        // shown in the hint color.
        if (!TextUtils.isEmpty(didiId)) {
            didiIdView.setText(didiId);
            didiIdView.setTextColor(getResources().getColor(R.color.primary_text));
        } else {
            didiIdView.setText(R.string.unbind);
            didiIdView.setTextColor(getResources().getColor(R.color.hint_text));
        }
        String openId = AccountStore.getInstance(this).getWechatOpenId();
        // Only the presence of an open id is shown here, as "binded" or "unbind"; the id itself is
        // never displayed.
        if (!TextUtils.isEmpty(openId)) {
            wechatIdView.setText(R.string.binded);
            wechatIdView.setTextColor(getResources().getColor(R.color.primary_text));
        } else {
            wechatIdView.setText(R.string.unbind);
            wechatIdView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void refreshAccountId() {
        String nickName = accountStore.getNickName();
        // With no nickname the account ID is shown instead, for example "ID: 12345".
        if (TextUtils.isEmpty(nickName)) {
            accountIdView.setText("ID: " + accountStore.getAccountId());
        } else {
            accountIdView.setText(nickName);
        }
    }

    private void loadAvatar(String url) {
        if (!TextUtils.isEmpty(url)) {
            avatarView.setImageUrl(url, CompanionApplication.getInstance().imageLoader);
        }
    }

    /**
     * Same steps as in the detail screen: a JPEG at quality 100 is written to the avatar file on a
     * background thread and then uploaded, and a missing file ends the task silently.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    File file = AccountUtils.getAvatarFile(ProfileEntryActivity.this);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));
                    }
                    FileUploadRequestBean bean = new FileUploadRequestBean();
                    bean.file = file;
                    RequestDispatcher.send(ProfileEntryActivity.this, bean,
                            new CallbackRequest.ResponseCallback<FileUploadResponseBean>() {

                                @Override
                                public void onSuccess(FileUploadResponseBean response, boolean uiAlive) {
                                    // The URL is used only when the reply reports success, the UI
                                    // is still alive and the reply has a result.
                                    if (response.isSuccess() && uiAlive && response.getResult() != null) {
                                        onAvatarUploaded(response.getResult().getImageUrl());
                                    }
                                }

                                @Override
                                public void onError(VolleyError volleyError, boolean uiAlive) {
                                }
                            });
                } catch (FileNotFoundException e) {
                    // file not found, just ignore it
                }

            }

        });
    }

    /**
     * The header updates before the server confirms. The URL is written to the store and loaded,
     * and that write also fires the preference listener, which loads the same URL again. The
     * stored account info then gets the new URL and is sent as the update request.
     */
    private void onAvatarUploaded(final String url) {
        AccountUtils.getAvatarFile(this).delete();

        if (!TextUtils.isEmpty(url)) {
            accountStore.setHeadUrl(url);
            loadAvatar(url);
            AccountInfo info = accountStore.getAccountInfo();
            info.setHeadUrl(url);
            RequestDispatcher.send(this, info,
                    new CallbackRequest.ResponseCallback<ResponseBean>() {

                        @Override
                        public void onSuccess(ResponseBean response, boolean uiAlive) {
                            if (response.isSuccess()) {
                                // The URL is written again once the server confirms; a failed
                                // update keeps the local URL that was written earlier.
                                accountStore.setHeadUrl(url);
                            }
                        }

                        @Override
                        public void onError(VolleyError volleyError, boolean uiAlive) {
                        }

                    });
        }
    }

    private void openProfileDetail() {
        startActivity(new Intent(this, ProfileDetailActivity.class));
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 101);
    }

    private void showAvatarDialog() {
        final String[] items = new String[]{"\u62cd\u7167", "\u4ece\u76f8\u518c\u9009\u62e9"};
        final ChooserDialog dialog = new ChooserDialog(this);
        dialog.setItems(Arrays.asList(items));
        dialog.setOnChooseListener(new ChooserDialog.OnChooseListener() {

            @Override
            public void onChoose(int which) {
                if (which == 0) {
                    openCamera();
                } else {
                    AccountUtils.pickFromAlbum(ProfileEntryActivity.this, 100);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar:
                showAvatarDialog();
                break;
            case R.id.ll_info:
                openProfileDetail();
                break;
            case R.id.ll_didi:
                // Shows the info screen when an ID is stored; otherwise it opens the bind screen.
                if (!TextUtils.isEmpty(DeviceSettings.getDidiId(this))) {
                    startActivity(new Intent(this, DidiBindInfoActivity.class));
                } else {
                    Intent intent = new Intent(this, DidiBindActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ll_wechat_sport:
                // Binding needs a connected watch; otherwise only a short toast is shown.
                if (WatchMessenger.getInstance().isConnected()) {
                    Intent wechatIntent = new Intent(this, BindWechatSportActivity.class);
                    startActivity(wechatIntent);
                } else {
                    Toast.makeText(this, R.string.connect_wear_first, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys lead to a redraw; changes to any other preference are ignored.
        if ("key_head_url".equals(key)) {
            loadAvatar(accountStore.getHeadUrl());
        } else if ("key_nick_name".equals(key)) {
            refreshAccountId();
        }
    }

}
