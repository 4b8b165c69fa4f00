/*
 * Shows the cached account profile at once, then replaces it with the server copy, and lets the
 * user edit nickname, avatar, birthday, gender, home and company address, weight and height. Every
 * edit is written into the single accountInfo object and sets the modified flag. Edits made on
 * other screens come back through onActivityResult, where the request code selects the field. When
 * the user leaves through Back or the action bar home item, a set flag sends the whole accountInfo
 * to the server; a successful reply stores it locally and announces the account change. A new
 * avatar is written to a JPEG file on a background thread and uploaded, and the returned URL then
 * goes into accountInfo. Logout clears the stored account and opens the account home screen.
 */
package com.renralia.companion.account;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.account.network.CallbackRequest;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.AccountInfo;
import com.renralia.companion.account.network.api.FileUploadRequestBean;
import com.renralia.companion.account.network.api.FileUploadResponseBean;
import com.renralia.companion.account.network.api.GetAccountInfoRequestBean;
import com.renralia.companion.account.network.api.LoginResponseBean;
import com.renralia.companion.account.network.api.LogoutRequestBean;
import com.renralia.companion.account.network.api.ResponseBean;
import com.renralia.companion.account.util.AccountConstant;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.base.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Request codes shared between the launchers and onActivityResult: 100 album pick, 101 camera, 102
 * weight chooser, 103 height chooser, 104 crop, and 500 and 501 for the home and company address
 * lists.
 */
public class ProfileDetailActivity extends BaseActivity implements View.OnClickListener {

    private EditText nickNameEdit;
    private NetworkImageView avatarView;
    private TextView accountIdView;
    private TextView birthdayView;
    private TextView genderView;
    private TextView homeView;
    private TextView companyView;
    private TextView weightView;
    private TextView heightView;

    /**
     * Set by every edit path and not cleared in this class. While it is true, the reply from
     * fetchAccountInfo is dropped, so server data cannot overwrite local edits, and leaving the
     * screen calls syncAccountInfo.
     */
    private boolean modified;
    private AccountStore accountStore;
    /**
     * Working copy that the edits change in place and that syncAccountInfo sends as the request
     * itself; a successful fetch may replace the reference.
     */
    private AccountInfo accountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        initViews();
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent is ignored for every request code, even when it carries
        // RESULT_OK.
        if (data == null) {
            return;
        }
        // 500: home address, 501: company address
        if (requestCode == 500 || requestCode == 501) {
            if (resultCode == RESULT_OK) {
                String address = data.getStringExtra("extra_poi_address");
                if (!TextUtils.isEmpty(address)) {
                    if (requestCode == 500) {
                        // Only a changed address sets modified, so choosing the current address
                        // again does not lead to a sync.
                        if (!address.equals(accountInfo.getHome())) {
                            modified = true;
                            accountInfo.setHome(address);
                            updateHomeView(accountInfo);
                        }
                    } else {
                        if (!address.equals(accountInfo.getCompany())) {
                            modified = true;
                            accountInfo.setCompany(address);
                            updateCompanyView(accountInfo);
                        }
                    }
                }
            }
        } else if (104 == requestCode || 101 == requestCode) {
            // cropped album image or camera photo
            if (resultCode == RESULT_OK && data.getExtras() != null) {
                // Both the camera and the crop step return a Bitmap under the "data" extra. A null
                // bitmap skips the compress step, but uploadAvatar still uploads the avatar file.
                uploadAvatar((Bitmap) data.getExtras().get("data"));
            }
        } else if (100 == requestCode) {
            // image picked from the album, crop it next
            if (resultCode == RESULT_OK && data.getData() != null) {
                // Starts the crop with request code 104, so the cropped image comes back through
                // the branch above.
                AccountUtils.startCrop(this, 104, data);
            }
        } else if (102 == requestCode) {
            if (resultCode == RESULT_OK) {
                String extra = data.getStringExtra("extra_weight");
                // The value is compared with the stored weight as a string; a missing or unchanged
                // value leaves both modified and the view as they were.
                if (extra != null && !extra.equals(accountInfo.getWeight())) {
                    modified = true;
                    accountInfo.setWeight(extra);
                    updateWeightView(accountInfo);
                }
            }
        } else if (103 == requestCode) {
            if (resultCode == RESULT_OK) {
                String extra = data.getStringExtra("extra_height");
                // Same rule as weight, using the extra_height key and request code 103.
                if (extra != null && !extra.equals(accountInfo.getHeight())) {
                    modified = true;
                    accountInfo.setHeight(extra);
                    updateHeightView(accountInfo);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The sync is started before the activity finishes. Its callback does not check uiAlive
        // and touches only the store, so it can still complete after this screen has gone.
        saveIfModified();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation saves in the same way as Back, and the item is still passed on to the
            // superclass.
            saveIfModified();
        }
        return super.onOptionsItemSelected(item);
    }
    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.profile_base_info);
        }
        accountIdView = (TextView) findViewById(R.id.fitwear_id);
        nickNameEdit = (EditText) findViewById(R.id.nickname);
        avatarView = (NetworkImageView) findViewById(R.id.avatar);
        birthdayView = (TextView) findViewById(R.id.birthday);
        genderView = (TextView) findViewById(R.id.gender);
        homeView = (TextView) findViewById(R.id.home);
        companyView = (TextView) findViewById(R.id.company);
        weightView = (TextView) findViewById(R.id.weight);
        heightView = (TextView) findViewById(R.id.height);

        // The same placeholder is used while the image loads and when loading fails.
        avatarView.setDefaultImageResId(R.drawable.ic_head);
        avatarView.setErrorImageResId(R.drawable.ic_head);

        findViewById(R.id.ll_avatar).setOnClickListener(this);
        findViewById(R.id.ll_birthday).setOnClickListener(this);
        findViewById(R.id.ll_home).setOnClickListener(this);
        findViewById(R.id.ll_company).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        findViewById(R.id.ll_gender).setOnClickListener(this);
        findViewById(R.id.ll_weight).setOnClickListener(this);
        findViewById(R.id.ll_height).setOnClickListener(this);

        // The watcher is attached before loadData, so the nickname that refreshViews fills in also
        // passes through it.
        nickNameEdit.addTextChangedListener(nickNameWatcher);
    }

    private void loadData() {
        accountStore = AccountStore.getInstance(getApplicationContext());
        // Cached data fills the screen at once; fetchAccountInfo then replaces it with the server
        // copy unless the user has already edited it.
        accountInfo = accountStore.getAccountInfo();
        refreshViews(accountInfo);

        // The fetch reads the session id from accountInfo, so accountInfo must be loaded from the
        // store first.
        fetchAccountInfo();
    }

    private void saveIfModified() {
        if (modified) {
            syncAccountInfo();
        }
    }

    /**
     * Each text change copies the whole text into accountInfo. The comparison with the stored
     * nickname keeps the fill from refreshViews, which sets the same string, from counting as an
     * edit.
     */
    private TextWatcher nickNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(accountInfo.getNickName())) {
                modified = true;
                accountInfo.setNickName(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void fetchAccountInfo() {
        GetAccountInfoRequestBean requestBean = new GetAccountInfoRequestBean();
        // The session id comes from the cached object loaded in loadData.
        requestBean.setSessionId(accountInfo.getSessionId());
        RequestDispatcher.send(this, requestBean,
                new CallbackRequest.ResponseCallback<LoginResponseBean>() {

                    @Override
                    public void onSuccess(LoginResponseBean response, boolean uiAlive) {
                        if (uiAlive && !modified && response.getResult() != null) {
                            // The server copy replaces accountInfo as a whole, carrying over only
                            // the phone number from the cached object. It is applied only while
                            // the UI is alive and nothing has been edited yet; otherwise, and on
                            // error, the current data stays on screen.
                            accountInfo = AccountInfo.parseFrom(response.getResult(), accountInfo.getPhoneNumber());
                            // Saving the server copy keeps the store matching what the screen now
                            // shows.
                            accountStore.saveAccountInfo(accountInfo);
                            refreshViews(accountInfo);
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError, boolean uiAlive) {
                    }
                });
    }

    /**
     * Most updaters skip an empty field and leave the view's current text unchanged. Weight and
     * height show a hint for an empty field, and gender always sets text.
     */
    private void refreshViews(final AccountInfo info) {
        updateAvatarView(info);
        updateAccountIdView(info);
        updateBirthdayView(info);
        updateGenderView(info);
        updateNothing(info);
        updateHomeView(info);
        updateCompanyView(info);
        updateNickNameView(info);
        updateWeightView(info);
        updateHeightView(info);
    }

    private void updateWeightView(final AccountInfo info) {
        String weight = info.getWeight();
        if (!TextUtils.isEmpty(weight)) {
            // For example, a weight of "65" shows as "65kg" in the list item color; an empty
            // weight shows the hint string in the hint color.
            weightView.setText(weight + "kg");
            weightView.setTextColor(getResources().getColor(R.color.list_item_text));
        } else {
            weightView.setText(R.string.choose_weight_tips);
            weightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void updateHeightView(final AccountInfo info) {
        String height = info.getHeight();
        if (!TextUtils.isEmpty(height)) {
            // For example, a height of "172" shows as "172cm"; an empty height falls back to the
            // hint string and color.
            heightView.setText(height + "cm");
            heightView.setTextColor(getResources().getColor(R.color.list_item_text));
        } else {
            heightView.setText(R.string.choose_height_tips);
            heightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void updateNickNameView(final AccountInfo info) {
        String nickname = info.getNickName();
        if (!TextUtils.isEmpty(nickname)) {
            // An empty nickname leaves the field's current text in place rather than clearing it.
            nickNameEdit.setText(nickname);
        }
    }

    private void updateAvatarView(final AccountInfo info) {
        String url = info.getHeadUrl();
        if (!TextUtils.isEmpty(url)) {
            // The image loads through the application's shared imageLoader; the placeholder set in
            // initViews covers loading and failure.
            avatarView.setImageUrl(url, CompanionApplication.getInstance().imageLoader);
        }
    }

    private void updateAccountIdView(final AccountInfo info) {
        String id = info.getAccountId();
        if (!TextUtils.isEmpty(id)) {
            accountIdView.setText(id);
        }
    }

    private void updateBirthdayView(final AccountInfo info) {
        String birthday = info.getBirthday();
        if (!TextUtils.isEmpty(birthday)) {
            birthdayView.setText(birthday);
        }
    }

    private void updateGenderView(final AccountInfo info) {
        // getSex is used directly as an index into Sex.values(), so it must lie between 0 and the
        // number of constants minus one.
        AccountConstant.Sex sex = AccountConstant.Sex.values()[info.getSex()];

        genderView.setText(sex.getName());
    }

    private void updateNothing(final AccountInfo info) {
    }

    private void updateHomeView(final AccountInfo info) {
        String home = info.getHome();
        if (!TextUtils.isEmpty(home)) {
            homeView.setText(home);
        }
    }

    private void updateCompanyView(final AccountInfo info) {
        String company = info.getCompany();
        if (!TextUtils.isEmpty(company)) {
            companyView.setText(company);
        }
    }

    private String formatDate(int year, int monthIndex, int dateOfMonth) {
        // monthIndex is zero-based, as DatePicker gives it, hence the +1. No zero padding is
        // added, so 2001, 0, 5 gives "2001.1.5"; the yyyy.MM.dd pattern in parseBirthday still
        // reads single-digit fields back.
        return year + "." + (monthIndex + 1) + "." + dateOfMonth;
    }

    private void openAccountHome() {
        startActivity(new Intent(this, AccountHomeActivity.class));
    }

    private void openPoiList(int type) {
        Intent intent = new Intent(this, PoiListActivity.class);
        intent.putExtra("extra_poi_type", type);
        // The POI type doubles as the request code, so 500 or 501 comes back to onActivityResult
        // and selects home or company.
        startActivityForResult(intent, type);
    }

    private void onAvatarUploaded(String url) {
        // The temporary avatar file is deleted even when the returned URL is empty.
        AccountUtils.getAvatarFile(this).delete();
        if (!TextUtils.isEmpty(url)) {
            // The new URL reaches the server only through syncAccountInfo when the user leaves the
            // screen.
            modified = true;
            accountInfo.setHeadUrl(url);
            updateAvatarView(accountInfo);
        }
    }

    private Calendar parseBirthday(String birthdayStr) {
        // Starts from the current time, so an empty or unparsable birthday opens the picker on
        // today's date.
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(birthdayStr)) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).parse(birthdayStr));
            } catch (ParseException e) {
                // ignore invalid input
            }
        }
        return calendar;
    }

    private void showBirthdayPicker() {
        Calendar birthday = parseBirthday(accountInfo.getBirthday());
        new DatePickerDialog(this,
                DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The chosen date is applied only while the picker view is shown, and only
                        // a different date string sets modified.
                        if (view.isShown()) {
                            String birthday = formatDate(year, monthOfYear, dayOfMonth);
                            if (!birthday.equals(accountInfo.getBirthday())) {
                                modified = true;
                                accountInfo.setBirthday(birthday);
                                updateBirthdayView(accountInfo);
                            }
                        }
                    }
                },
                birthday.get(Calendar.YEAR),
                birthday.get(Calendar.MONTH),
                birthday.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Work runs on AsyncTask's shared executor. The bitmap is written to the avatar file as a JPEG
     * at quality 100, and that file is uploaded. A FileNotFoundException from opening the stream
     * ends the task with no upload and no message.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    File file = AccountUtils.getAvatarFile(ProfileDetailActivity.this);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));
                    }
                    FileUploadRequestBean bean = new FileUploadRequestBean();
                    bean.file = file;
                    RequestDispatcher.send(ProfileDetailActivity.this, bean,
                            new CallbackRequest.ResponseCallback<FileUploadResponseBean>() {

                                @Override
                                public void onSuccess(FileUploadResponseBean response, boolean uiAlive) {
                                    // The new URL is applied only when the reply reports success,
                                    // the UI is still alive and the reply has a result.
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

    private void syncAccountInfo() {
        // The accountInfo object itself is sent as the request. Errors are ignored and modified
        // stays set, so the edits stay only in memory until a later sync succeeds.
        RequestDispatcher.send(this, accountInfo,
                new CallbackRequest.ResponseCallback<ResponseBean>() {

                    @Override
                    public void onSuccess(ResponseBean response, boolean uiAlive) {
                        if (response.isSuccess()) {
                            accountStore.saveAccountInfo(accountInfo);
                            AccountUtils.notifyAccountChanged(getApplicationContext());
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError, boolean uiAlive) {
                    }
                });
    }

    private void logout() {
        LogoutRequestBean bean = new LogoutRequestBean();
        // The session id is read from the store here, not from accountInfo.
        bean.setSessionId(accountStore.getSessionId());
        RequestDispatcher.send(this, bean,
                new CallbackRequest.ResponseCallback<ResponseBean>() {

                    @Override
                    public void onSuccess(ResponseBean response, boolean uiAlive) {
                        if (response.isSuccess()) {
                            // The stored account is cleared and the change announced even when the
                            // UI is gone; only the navigation below depends on uiAlive.
                            accountStore.clearAccount();
                            AccountUtils.notifyAccountChanged(getApplicationContext());
                            if (uiAlive) {
                                // This screen is closed first, and the account home screen is then
                                // opened in its place.
                                finish();
                                openAccountHome();
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError, boolean uiAlive) {
                    }
                });
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 101);
    }

    private void showAvatarDialog() {
        // Index 0 opens the camera with request code 101. Any other index picks from the album
        // with request code 100, and that result then goes on to the crop step.
        final String[] items = new String[]{"\u62cd\u7167", "\u4ece\u76f8\u518c\u9009\u62e9"};
        final ChooserDialog dialog = new ChooserDialog(this);
        dialog.setItems(Arrays.asList(items));
        dialog.setOnChooseListener(new ChooserDialog.OnChooseListener() {

            @Override
            public void onChoose(int which) {
                if (which == 0) {
                    takePhoto();
                } else {
                    AccountUtils.pickFromAlbum(ProfileDetailActivity.this, 100);
                }
            }
        });
        dialog.show();
    }

    private void showGenderDialog() {
        final String[] genders = new String[]{"\u7537", "\u5973"};
        final ChooserDialog dialog = new ChooserDialog(this);
        dialog.setItems(Arrays.asList(genders));
        dialog.setOnChooseListener(new ChooserDialog.OnChooseListener() {

            @Override
            public void onChoose(int which) {
                // The chosen label is turned into a sex index by Sex.indexOf, and only a value
                // that differs from the current one sets modified.
                int sex = AccountConstant.Sex.indexOf(genders[which]);
                if (sex != accountInfo.getSex()) {
                    modified = true;
                    accountInfo.setSex(sex);
                    updateGenderView(accountInfo);
                }
            }
        });
        dialog.show();
    }

    private void openHeightChooser() {
        Intent heightIntent = new Intent(this, ChooseHeightActivity.class);
        // The current height is passed so the chooser can start from it; the new value comes back
        // under the same key with request code 103.
        heightIntent.putExtra("extra_height", accountInfo.getHeight());
        startActivityForResult(heightIntent, 103);
    }

    private void openWeightChooser() {
        Intent weightIntent = new Intent(this, ChooseWeightActivity.class);
        // The current weight is passed in the same way, and the result returns under extra_weight
        // with request code 102.
        weightIntent.putExtra("extra_weight", accountInfo.getWeight());
        startActivityForResult(weightIntent, 102);
    }

    @Override
    public void onClick(View v) {
        // Each row leads to one handler. The home and company rows pass their POI type, which also
        // serves as their request code.
        switch (v.getId()) {

            case R.id.ll_avatar:
                showAvatarDialog();
                break;
            case R.id.ll_gender:
                showGenderDialog();
                break;
            case R.id.ll_birthday:
                showBirthdayPicker();
                break;
            case R.id.ll_height:
                openHeightChooser();
                break;
            case R.id.ll_weight:
                openWeightChooser();
                break;
            case R.id.ll_home:
                openPoiList(500);
                break;
            case R.id.ll_company:
                openPoiList(501);
                break;
            case R.id.logout:
                logout();
                break;
            default:
                break;
        }
    }

}
