/*
 * Shows the about screen: the app version, links to web pages, an update check, an AW status
 * check, the watch's hotword language and hidden debug controls. Tapping the logo four times
 * offers to turn on debug mode, which reveals the ADB-over-Bluetooth toggle, the photo sender and
 * the device id. Hotword taps only send a message to the watch; the icons change later, when the
 * "hotword_type" preference changes, through onSharedPreferenceChanged. Each resume runs
 * AwCheckTask, whose result sets awMode, and the AW button reads awMode to pick the next screen.
 */
package com.renralia.companion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.common.ClipboardHelper;
import com.renralia.companion.ota.OtaUpdateManager;
import com.renralia.companion.packagemanager.PackageUpdateService;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.view.ToggleButton;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.adboverbluetooth.AdbOverBleManager;
import com.renralia.watch.common.NetworkUtils;
import com.renralia.watch.common.WatchConstants;

import java.lang.ref.WeakReference;

public class AboutActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private AdbOverBleManager adbManager;
  private WatchMessenger wearApi;

  /**
   * True when the English (DSP) hotword is selected; initViews overwrites this default from the
   * stored setting.
   */
  private boolean hotWordDsp = true;
  private ImageView hotWordEnglishIcon = null;
  private ImageView hotWordChineseIcon = null;
  private TextView bluetoothDebugStatus = null;
  private TextView deviceIdText = null;
  private ToggleButton bluetoothSwitch = null;
  /**
   * Static, so every instance shares it; showOtaProgress replaces it and dismissOtaProgress clears
   * it.
   */
  private static ProgressDialog otaProgressDialog;

  /**
   * Stays false until AwCheckTask finishes, so the AW button opens the warning screen before the
   * first check completes.
   */
  private boolean awMode;
  private TextView awStatusView;
  private ProgressDialog checkProgressDialog;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    // Listens for the hotword_type and wear_device_id keys; other keys are ignored.
    getSharedPreferences("settings", MODE_PRIVATE)
    .registerOnSharedPreferenceChangeListener(this);
    wearApi = WatchMessenger.getInstance();
    initViews();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Checks AW again on every resume, so the status reflects installs made while the screen was
    // away.
    checkAwInstalled();
  }

  private void initViews() {
    if(mActionBar != null) {
      mActionBar.setTitle(R.string.main_menu_about_us);
    }
    TextView versionTextView = (TextView)findViewById(R.id.version);
    versionTextView.setText(getVersionName());

    // The debug views stay hidden unless debug mode is already enabled.
    if (!DeviceSettings.isDebugModeEnabled()) {
      hideDebugViews();
    }

    hotWordEnglishIcon = (ImageView)findViewById(R.id.hot_word_english_icon);
    hotWordChineseIcon = (ImageView)findViewById(R.id.hot_word_chinese_icon);
    bluetoothDebugStatus = (TextView)findViewById(R.id.bluetooth_debug_status);
    deviceIdText = (TextView)findViewById(R.id.tv_device_id_text);
    awStatusView = (TextView)findViewById(R.id.tv_aw_status);
    bluetoothSwitch = (ToggleButton)findViewById(R.id.bluetooth_switch);

    bindClickById(R.id.logo);
    bindClickById(R.id.check_update);
    bindClickById(R.id.aw_button);
    bindClickById(R.id.home_web);
    bindClickById(R.id.bbs_web);
    bindClickById(R.id.legal_statement);
    bindClickById(R.id.hot_word_english_title);
    bindClickById(R.id.hot_word_chinese_title);
    bindClickById(R.id.photo_viewer);
    bindClick(hotWordEnglishIcon);
    bindClick(hotWordChineseIcon);
    findViewById(R.id.device_id_viewer).setOnLongClickListener(deviceIdLongClickListener);

    // The listener holds the activity weakly, so the manager's callbacks cannot keep a destroyed
    // screen alive; onDestroy unregisters it.
    adbManager = AdbOverBleManager.getInstance(getApplicationContext()).init(new WeakActivityListener(this));
    bluetoothSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override
      public void onToggleChanged(boolean on) {
        adbManager.setAdbEnabled(on);
        bluetoothDebugStatus.setVisibility(on ? View.VISIBLE : View.GONE);
      }
    });


    // Any stored type other than HOTWORD_DSP, including null, selects the Chinese icon.
    hotWordDsp =
        "HOTWORD_DSP".equals(DeviceSettings.getHotwordType(this));
    // Must run after the icons are found above; called earlier, it would dereference null fields.
    updateHotwordIcons();
    changeHotwordType("");
    updateDeviceId();

    String watchType = DeviceSettings.getWatchType(getApplicationContext());
    // Watches whose type lacks the hotword prefix never see the hotword section.
    if (!watchType.startsWith(WatchConstants.HOTWORD_WATCH_TYPE_PREFIX)) {
      View hotWord = findViewById(R.id.hot_word);
      hotWord.setVisibility(View.GONE);
    }
  }

  void bindClickById(int id) {
    // Each view gets its own ClickHandler, so clickCount counts taps on that one view only.
    findViewById(id).setOnClickListener(new ClickHandler());
  }
  void bindClick(View view) {
    view.setOnClickListener(new ClickHandler());
  }

  public String getVersionName() {
    // Example: versionName "2.1" gives "v2.1"; a null or empty name gives ""; a failed lookup
    // leaves version empty and gives "v".
    String version = "";
    try {
      PackageManager manager = getPackageManager();
      PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
      version = info.versionName;
      if (version == null || version.length() <= 0)
        return "";
    } catch (Exception ex) {
      // fall through with whatever was read so far
    }
    version = "v" + version;
    return version;
  }


  private void showOtaProgress(){
    if(otaProgressDialog != null){
      otaProgressDialog.dismiss();
    }
    // Shows a cancelable, indeterminate dialog with no title; the old one is dismissed first, so
    // only one is ever referenced.
    otaProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.ota_updateing), true, true);
  }

  private void changeHotwordType(String currentType){
    // Only informs the watch; hotWordDsp and the icons change later, through the preference
    // listener.
    wearApi.sendMessage("/companion/change_hotword_type", currentType);
  }

  private void updateDeviceId() {
    if (deviceIdText != null) {
      deviceIdText.setText(DeviceSettings.getWearDeviceId(this));
    }
  }

  private void updateHotwordIcons() {
    // Exactly one of the two icons shows the selected state.
    hotWordEnglishIcon.setImageResource(hotWordDsp ? R.drawable.ic_choose_on_selector : R.drawable.ic_choose_off_line_selector);
    hotWordChineseIcon.setImageResource(hotWordDsp ? R.drawable.ic_choose_off_line_selector : R.drawable.ic_choose_on_selector);
  }

  private static void dismissOtaProgress(){
    // Checks for null and clears the field, so onDestroy can call it even when no check ran.
    if(otaProgressDialog != null){
      otaProgressDialog.dismiss();
      otaProgressDialog = null;
    }
  }

  void showDeveloperDialog() {
    // The choice is stored through DeviceSettings, so it also decides whether initViews hides the
    // debug views next time.
    new AlertDialog.Builder(this)
        .setMessage(R.string.develop_message)
        .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DeviceSettings.setDebugModeEnabled(true);
            showDebugViews();
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DeviceSettings.setDebugModeEnabled(false);
            hideDebugViews();
          }
        })
        .show();
  }

  private void showDebugViews() {
    findViewById(R.id.bluetooth_debug).setVisibility(View.VISIBLE);
    findViewById(R.id.bluetooth_line).setVisibility(View.VISIBLE);
    findViewById(R.id.photo_viewer).setVisibility(View.VISIBLE);
    findViewById(R.id.device_id_viewer).setVisibility(View.VISIBLE);
  }

  private void hideDebugViews() {
    findViewById(R.id.bluetooth_debug).setVisibility(View.GONE);
    findViewById(R.id.bluetooth_line).setVisibility(View.GONE);
    findViewById(R.id.photo_viewer).setVisibility(View.GONE);
    findViewById(R.id.device_id_viewer).setVisibility(View.GONE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissOtaProgress();
    // Pairs with the init call in initViews.
    adbManager.unregister();
  }

  private View.OnLongClickListener deviceIdLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // Only device_id_viewer is given this listener; returning true consumes the long press, so
      // no click follows it.
      switch (v.getId()) {
        case R.id.device_id_viewer:
          // The toast appears only when ClipboardHelper reports that the copy succeeded.
          if (ClipboardHelper.copyText(AboutActivity.this, deviceIdText.getText().toString())) {
            Toast.makeText(AboutActivity.this, R.string.tip_saved_to_clipboard, Toast.LENGTH_SHORT).show();
          }
          break;
        default:
          break;
      }
      return true;
    }
  };

  /**
   * Static, with a weak reference, so the manager does not hold the activity; updates that arrive
   * after the activity is collected are dropped.
   */
  private static class WeakActivityListener implements AdbOverBleManager.StatusListener {
    WeakReference<AboutActivity> activityRef;

    public WeakActivityListener(AboutActivity activity) {
      this.activityRef = new WeakReference<AboutActivity>(activity);
    }

    @Override
    public void onAdbEnabledChanged(boolean adbEnabled) {
      AboutActivity activity = activityRef.get();
      if (activity != null) {
        // Keeps the status line and the switch in step with the state the manager reports.
        activity.bluetoothDebugStatus.setVisibility(adbEnabled ? View.VISIBLE : View.GONE);
        if (adbEnabled) {
          activity.bluetoothSwitch.turnOn();
        } else {
          activity.bluetoothSwitch.turnOff();
        }
      }
    }

    @Override
    public void onStatusText(String status) {
      AboutActivity activity = activityRef.get();
      if (activity != null) {
        activity.bluetoothDebugStatus.setText(status);
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // hotword_type recomputes the flag the same way initViews does; wear_device_id refreshes the
    // text; other keys are ignored.
    if (key.equals("hotword_type")){
      hotWordDsp = "HOTWORD_DSP".equals(DeviceSettings.getHotwordType(this));
      updateHotwordIcons();
    } else if (key.equals("wear_device_id")) {
      updateDeviceId();
    }
  }

  class ClickHandler implements View.OnClickListener {
    /**
     * Never reset, so every logo tap from the fourth on opens the dialog again: taps 1 to 3 do
     * nothing, and taps 4 and 5 each show it.
     */
    int clickCount = 0;
    final int tapThreshold = 4;

    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.logo:
          clickCount++;
          if (clickCount >= tapThreshold) {
            showDeveloperDialog();
          }
          break;
        case R.id.photo_viewer:
          wearApi.sendMessage("/companion/start_wear_psplay", "");
          startActivity(new Intent(AboutActivity.this, AddPictureActivity.class));
          break;
        case R.id.check_update:
          // The progress dialog and the update check run only when a network is available;
          // otherwise a short error toast appears instead.
          if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showOtaProgress();
            OtaUpdateManager.getInstance().checkUmengUpdate();
          } else {
            Toast.makeText(getApplicationContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
          }
          break;
        case R.id.aw_button:
          // Uses the last AwCheckTask result: AwSuccessActivity when every AW package is installed
          // and compat mode is on, and AwWarningActivity otherwise.
          Intent intent = new Intent(
              AboutActivity.this, awMode ? AwSuccessActivity.class : AwWarningActivity.class);
          startActivity(intent);
          break;
        // The icon and the title of a language both send the same type to the watch.
        case R.id.hot_word_english_icon:
        case R.id.hot_word_english_title:
          changeHotwordType("HOTWORD_DSP");
          break;
        case R.id.hot_word_chinese_title:
        case R.id.hot_word_chinese_icon:
          changeHotwordType("HOTWORD_AP");
          break;
        case R.id.home_web:
          // The home and forum pages allow back navigation inside the browser; the legal page sets
          // no can_goback extra.
          Intent homeIntent = new Intent(AboutActivity.this, BrowserActivity.class);
          homeIntent.putExtra("url", "http://maker.example/");
          homeIntent.putExtra("can_goback", true);
          startActivity(homeIntent);
          break;
        case R.id.bbs_web:
          Intent bbsIntent = new Intent(AboutActivity.this, BrowserActivity.class);
          bbsIntent.putExtra("url", "http://bbs.maker.example/");
          bbsIntent.putExtra("can_goback", true);
          startActivity(bbsIntent);
          break;
        case R.id.legal_statement:
          Intent legalIntent = new Intent(AboutActivity.this, BrowserActivity.class);
          legalIntent.putExtra("url", "http://maker.example/notices.html");
          startActivity(legalIntent);

      }
    }
  }

  /**
   * 检查AW是否安装
   */
  private void checkAwInstalled() {
    // Creates a new task for each call, since an AsyncTask instance runs only once.
    new AwCheckTask().execute(getPackageManager());
  }

  /**
   * Stores the result that the AW button reads, and shows a matching status text.
   */
  public void setAwStatus(boolean awMode) {
    this.awMode = awMode;
    if (awMode) {
      awStatusView.setText(R.string.aw_mode_enabled);
    } else {
      awStatusView.setText(R.string.aw_mode_disabled);
    }
  }

  /**
   * 显示检测对话框
   */
  public void showCheckingDialog() {
    // Each call creates a new dialog and replaces the field; touches outside the dialog do not
    // dismiss it, though back still can.
    checkProgressDialog = new ProgressDialog(this);
    checkProgressDialog.setIndeterminate(true);
    String message = getString(R.string.aw_checking_message);
    checkProgressDialog.setMessage(message);
    checkProgressDialog.setCanceledOnTouchOutside(false);
    checkProgressDialog.show();
  }

  public void hideCheckingDialog() {
    // Does nothing when no dialog was created or it is already closed.
    if (checkProgressDialog != null && checkProgressDialog.isShowing()) {
      checkProgressDialog.dismiss();
    }
  }

  /**
   * 检查AW是否已经安装
   */
  private class AwCheckTask extends AsyncTask<PackageManager, Void, Boolean> {
    @Override
    protected Boolean doInBackground(PackageManager... params) {
      // Runs on a worker thread, between onPreExecute and onPostExecute, which both run on the
      // main thread.
      return checkAwPackages(params);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showCheckingDialog();
    }

    @Override
    protected void onPostExecute(Boolean awEnabled) {
      super.onPostExecute(awEnabled);
      hideCheckingDialog();
      // awEnabled is never null here, because checkAwPackages returns only true or false.
      setAwStatus(awEnabled);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // A cancelled check hides the dialog but leaves awMode and the status text unchanged.
      hideCheckingDialog();
    }

    protected Boolean checkAwPackages(PackageManager... params) {
      PackageManager pm = params[0];
      // Stops at the first missing package. When all are present, the result depends on compat
      // mode alone, and an empty list goes straight to that test.
      for (String pkg : AwDownloadActivity.packageNames) {
        if (!AwDownloadActivity.isPackageInstalled(pm, pkg)) {
          return false;
        }
      }
      if (!PackageUpdateService.isCompatModeEnabled()) {
        return false;
      }
      return true;
    }

  }
}
